/*
 * Shows the about screen, with a back button that closes it, a title, the installed version name
 * and a row that opens the user agreement screen. The version name comes from the package manager,
 * looked up by this app's own package name, and is formatted into the version_num string.
 */
package com.cyridor.app.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;

public class AboutOurActivity extends BaseAcivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate but before the layout is inflated, so the views
        // created by setContentView use it.
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_about_our);
        initViews();
    }

    private void initViews() {
        ImageView back = (ImageView) findViewById(R.id.btn_back);
        TextView title = (TextView) findViewById(R.id.title_text);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title.setText(this.getResources().getString(R.string.about_our));
        TextView versionNo = (TextView) findViewById(R.id.tv_version_num);
        RelativeLayout rl_UserRule = (RelativeLayout) findViewById(R.id.rl_user_rule);
        // The version name fills the placeholder in the version_num resource through
        // String.format.
        versionNo.setText(String.format(getString(R.string.version_num), getVersionName(getApplicationContext())));
        rl_UserRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutOurActivity.this,
                        UserAgreementActivity.class));
            }
        });
    }

    public static String getVersionName(Context context) {
        return getPackageInfo3(context).versionName;
    }

    /**
     * Asks the package manager for this app's package info; if the lookup throws, the stack trace
     * is printed and null is returned.
     */
    private static PackageInfo getPackageInfo3(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }
}
