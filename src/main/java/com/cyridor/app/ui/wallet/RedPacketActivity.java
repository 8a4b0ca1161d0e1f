/*
 * Lets the user type a red-packet amount, trims it to two decimals as it is typed, and keeps
 * redPacket and a formatted header in sync. Pressing OK sends the amount, payment type "3" and the
 * target id to PaymentActivity. If that activity returns RESULT_OK, this screen passes the amount
 * back and closes.
 */
package com.cyridor.app.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;

import java.text.DecimalFormat;

public class RedPacketActivity extends BaseActivity {

    public static final String KeyRedPacket = "KeyRedPacket";
    /**
     * Incoming extra, forwarded to PaymentActivity under "KeyPaymentRID".
     */
    public static final String KeyTargetID = "KeyTargetID";
    /**
     * The last parsed amount; it falls back to 0 when the field is blank or cannot be parsed.
     */
    private double redPacket;
    private static final String Tag = "RedPacketActivity";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_packet);

        setResult(RESULT_CANCELED);

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Shows 0.00 right away, because redPacket starts at 0.
        refreshRedPacketView();

        final EditText input_fee = (EditText) findViewById(R.id.input_fee);
        input_fee.addTextChangedListener(new TextWatcher() {
            // Guards against re-entry: setText inside afterTextChanged fires this watcher again,
            // and the flag makes that nested call do nothing.
            private boolean isChanged = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!isChanged) {
                    isChanged = true;
                    String value = s.toString();
                    // For "12.345", position is 2 and the length 6 exceeds 5, so the text becomes
                    // "12.34". setText runs whenever a dot is present, even with no trimming, and
                    // the cursor is moved back to the end.
                    int position = value.indexOf(".");
                    if (position >= 0) {
                        //最多保留两位小数
                        if (value.length() > position + 3) {
                            value = value.substring(0, position + 3);
                        }
                        input_fee.setText(value);
                        input_fee.setSelection(input_fee.length());
                    }
                    isChanged = false;

                    // The field is read again because setText above may have changed it.
                    value = input_fee.getText().toString();
                    // Blank text or a lone "." makes parseDouble throw, which resets the amount to
                    // 0.
                    try {
                        redPacket = Double.parseDouble(value);
                        refreshRedPacketView();
                    } catch (Exception e) {
                        e.printStackTrace();
                        redPacket = 0;
                        refreshRedPacketView();
                    }

                    return;
                }

            }
        });

        View btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero and negative amounts are rejected, including the 0 left by unparseable
                // input.
                if (redPacket <= 0) {
                    DemoApplication.showToast(RedPacketActivity.this, R.string.please_input_correct_red_packet, true);
                } else {
                    Log.e(Tag, "redPacket=" + redPacket);
                    Intent i = new Intent(RedPacketActivity.this, PaymentActivity.class);
                    i.putExtra("KeyPayFee", redPacket);
                    // These literal keys equal the constants declared in RechargeActivity.
                    i.putExtra("KeyPaymentType", "3");
                    i.putExtra("KeyPaymentRID", getIntent().getStringExtra(KeyTargetID));
                    // The request code 111 is matched again in onActivityResult.
                    startActivityForResult(i, 111);
                }
            }
        });
    }

    private void refreshRedPacketView() {
        TextView red_packet_top = (TextView) findViewById(R.id.red_packet_top);
        // "#0.00" always prints two decimals and at least one integer digit, after the fixed
        // prefix character. For example, 5.5 prints as 5.50 and 0 as 0.00.
        DecimalFormat decimalFormat = new DecimalFormat("\uffe5#0.00");
        red_packet_top.setText(decimalFormat.format(redPacket));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from request 111 is handled; any other result leaves this
        // screen open so the user can try again.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            // The amount is added to PaymentActivity's returned intent, so the caller gets that
            // activity's extras plus KeyRedPacket.
            data.putExtra(KeyRedPacket, redPacket);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
