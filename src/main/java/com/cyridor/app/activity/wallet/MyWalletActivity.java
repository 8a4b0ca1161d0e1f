/*
 * Shows the user's wallet balance and opens the recharge, withdraw and trade-record screens. The
 * balance is set two ways: onResume fetches the current user's profile and shows its wallet value,
 * and a chat listener registered in onCreate updates it when a message from the wallet sender
 * carries a "wallet" attribute. The listener is kept in a field so that onDestroy can remove that
 * same instance from the chat manager.
 */
package com.cyridor.app.activity.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.model.PTProfile;

public class MyWalletActivity extends BaseAcivity{

    /**
     * Written by both the profile callback and the chat listener, each using the "#0.00" format,
     * e.g. 7 shows as "7.00".
     */
    TextView balanceText;

    private PTChatManager.OnChatMessageChangeListener chatListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_mywallet);
        initViews();
        registerChatListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetched on every resume, so the balance is refreshed after returning from recharge or
        // withdraw. With no current user, nothing is fetched and the previous text stays.
        if (HubUser.current() != null) {
            PTProfile.getUserProfile(HubUser.current().getName(), new PTProfile.GetProfileCallback() {
                @Override
                public void onProfile(final PTProfile user) {
                    // A null profile leaves the balance shown before unchanged.
                    if (user != null) {
                        balanceText.setText(new java.text.DecimalFormat("#0.00")
                                .format(user.getWallett()));
                    }
                }

            });
        }
    }


    // Balance updates arrive as chat messages from the wallet system sender
    private void registerChatListener() {
        PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).
                addChatMessageChangedListener(chatListener = new PTChatManager.OnChatMessageChangeListener() {
                    @Override
                    public void OnChatMessageChanged(final PTChatMessage chatMessage, boolean hasMore) {
                        // The hasMore flag is ignored; each message is handled alone, and messages
                        // from any other sender are skipped.
                        if(chatMessage != null)
                            if("$#wallet".equals(chatMessage.getFrom())){
                                if(chatMessage.hasExtendAttribute("wallet")){
                                    // Read before posting and held in a final local so the
                                    // Runnable can capture it. runOnUiThread runs the update
                                    // immediately when already on the UI thread, and posts it
                                    // there otherwise.
                                    final double wallet = chatMessage.getExtendDoubleAttribute("wallet");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            balanceText.setText(new java.text.DecimalFormat("#0.00")
                                                    .format(wallet));
                                        }
                                    });
                                }
                            }
                    }
                }
                );
    }

    @Override
    protected void onDestroy() {
        // The manager is obtained through the application context, so the listener is removed
        // before the activity is torn down. Setting the field to null means a repeated call does
        // nothing.
        if (chatListener != null) {
            PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext())
                    .removeChatMessageChangedListener(chatListener);
            chatListener = null;
        }
        super.onDestroy();
    }

    private void initViews() {
        ImageView backButton = (ImageView) this.findViewById(R.id.btn_back);
        TextView titleText = (TextView) this.findViewById(R.id.title_text);
        balanceText = (TextView) this.findViewById(R.id.tv_balance);
        titleText.setText(this.getResources().getString(R.string.wallet));
        RelativeLayout rechargeLayout = (RelativeLayout) this.findViewById(R.id.rl_recharge);
        RelativeLayout withdrawLayout = (RelativeLayout) this.findViewById(R.id.rl_withdraw);
        RelativeLayout tradeRecordLayout = (RelativeLayout) this.findViewById(R.id.rl_trade_record);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        rechargeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateTo(RechargeActivity.class);
            }
        });

        withdrawLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateTo(WithdrawActivity.class);
            }
        });

        tradeRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateTo(WalletChangeActivity.class);
            }
        });
    }

    /**
     * Starts the given screen with no extras, leaving this activity on the back stack.
     */
    final void navigateTo(Class<?> disClass) {
        Intent intent = new Intent(MyWalletActivity.this,disClass);
        startActivity(intent);
    }
}
