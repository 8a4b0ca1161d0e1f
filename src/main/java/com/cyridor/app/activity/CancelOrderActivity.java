/*
 * Lets the buyer cancel an order whose id arrives in the "purchaseid" extra, with a reason chosen
 * from four radio buttons. init shows a waiting overlay and fetches the order, and the overlay is
 * hidden only once the fetch returns at least one order, which is then stored in orders.
 * Submitting sets status -1 with the reason and saves; success returns RESULT_OK and closes the
 * screen, failure restores status 1 so the user can try again.
 */
package com.cyridor.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.cyridor.app.R;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.utils.ToastUtil;

import java.util.List;

public class CancelOrderActivity extends AppCompatActivity implements View.OnClickListener{
    private View main_view;
    private RelativeLayout waiting;
    private Button btn_submit;
    private RadioGroup radioGroup;
    private RadioButton radioButton1,radioButton2,radioButton3,radioButton4;
    /**
     * Trimmed label of the checked radio button; null until one is picked, and saveOrder sends it
     * as it stands.
     */
    private String reason;
    /**
     * Filled by the getOrder callback; while null, submit does nothing.
     */
    private PTOrders orders;
    public static final String TAG = "CancelOrderActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_order);
        init();
    }

    private void init() {
        waiting = (RelativeLayout) findViewById(R.id.waiting);
        waiting.setVisibility(View.VISIBLE);
        String orderID = getIntent().getStringExtra("purchaseid");
        // With a missing or empty id nothing is fetched and the overlay stays up; getOrder also
        // needs more than 2 characters.
        if(orderID != null && orderID.length() > 0) {
            getOrder(orderID);
        }

        main_view = findViewById(R.id.main_view);


        Button btn_return = (Button) findViewById(R.id.btn_return);
        btn_return.setOnClickListener(this);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
        radioButton2 = (RadioButton) findViewById(R.id.radioButton2);
        radioButton3 = (RadioButton) findViewById(R.id.radioButton3);
        radioButton4 = (RadioButton) findViewById(R.id.radioButton4);

        radioGroup = (RadioGroup) findViewById(R.id.radiogroup1);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each case copies the label of the button that is now checked; the logs only
                // record the id and the reason.
                int radioButtonId = group.getCheckedRadioButtonId();
                switch (radioButtonId){
                    case R.id.radioButton1:
                        reason = radioButton1.getText().toString().trim();
                        Log.i(TAG, "getProfileCallback "+radioButtonId+"=======2131361988    ,理由："+reason);
                        break;
                    case R.id.radioButton2:
                        reason = radioButton2.getText().toString().trim();
                        Log.i(TAG, "getProfileCallback "+radioButtonId+"=========2131361989    ,理由："+reason);
                        break;
                    case R.id.radioButton3:
                        reason = radioButton3.getText().toString().trim();
                        Log.i(TAG, "getProfileCallback "+radioButtonId+"=========2131361990    ,理由："+reason);
                        break;
                    case R.id.radioButton4:
                        reason = radioButton4.getText().toString().trim();
                        Log.i(TAG, "getProfileCallback "+radioButtonId+"=========2131361991    ,理由："+reason);
                        break;
                }

            }
        });

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_submit:
                // Submit is the only path that changes the order.
                saveOrder(view);
                break;
        }

    }

    private void saveOrder(View view) {
        if(orders != null ) {
            // only an order in status 1 can be cancelled; it then gets status -1
            if (orders.getStatus() == 1) {
                orders.setBuyerCancelReason(reason);
                // The status is changed locally before saving so the new value is sent with the
                // reason.
                orders.setStatus(-1);

                orders.save(new PTOrders.SaveCallback() {
                    @Override
                    public void saveCallback(boolean r) {
                        if (r) {
                            // RESULT_OK tells the calling screen the cancel went through.
                            setResult(RESULT_OK);
                            ToastUtil.showSnackbar(getString(R.string.save_success), main_view);
                            finish();
                        } else {
                            // Putting status 1 back lets a retry pass the status check again.
                            orders.setStatus(1);
                            ToastUtil.showSnackbar(getString(R.string.save_fail), main_view);
                        }
                    }
                });
            } else if (orders.getStatus() == 2) {
                ToastUtil.showSnackbar(getString(R.string.save_fail2), main_view);
            }
        }
    }

    private void getOrder(String orderID) {
        // Ids of 2 characters or fewer are not fetched.
        if(orderID != null && orderID.length() > 2) {
            PTOrders.getOrdersByID(orderID, new PTOrders.GetCallback() {
                @Override
                public void getCallback(List<PTOrders> listPTOrders) {
                    // Only the first order is used; a null or empty result leaves the overlay
                    // visible and orders null.
                    if(listPTOrders != null && listPTOrders.size() > 0) {
                        Log.i(TAG, listPTOrders.toString());
                        orders = listPTOrders.get(0);
                        waiting.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
