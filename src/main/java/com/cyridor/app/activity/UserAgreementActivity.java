/*
 * Shows a screen inflated from a layout resource, sets its title from a string resource, and wires
 * the back button to close the activity.
 */
package com.cyridor.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;

public class UserAgreementActivity extends BaseAcivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the inflated views take their attributes
        // from it.
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_user_ruler);
        initViews();
    }

    /**
     * Must run after setContentView, because findViewById only searches the inflated layout.
     */
    private void initViews() {
        ((ImageView) findViewById(R.id.btn_back)).setOnClickListener(new BackClickListener(this));
        ((TextView) findViewById(R.id.title_text)).setText(getResources().getString(R.string.user_agreement));
    }

    static class BackClickListener implements View.OnClickListener {
        final UserAgreementActivity activity;

        BackClickListener(UserAgreementActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Finishing the held activity returns the user to the previous screen.
            this.activity.finish();
        }
    }
}
