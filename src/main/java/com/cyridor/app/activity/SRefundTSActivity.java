package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cyridor.app.R;

/**
 * Both pass and reject return RESULT_OK, so the caller cannot tell them apart by result code.
 * Reject first opens PApplyRefundActivity as the seller.
 */
public class SRefundTSActivity extends Activity implements View.OnClickListener{
    private String id;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sold_refund_time_stamp);
        this.init();
    }



    private void init(){
        // Read under the "purchaseid" key and forwarded to PApplyRefundActivity as its order id.
        id = this.getIntent().getStringExtra("purchaseid");

        Button btn_return = (Button) findViewById(R.id.btn_return);
        btn_return.setOnClickListener(this);
        Button btn_pass = (Button) findViewById(R.id.btn_pass);
        btn_pass.setOnClickListener(this);
        Button btn_reject = (Button) findViewById(R.id.btn_reject);
        btn_reject.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // This local shadows the field, so this.id below means the purchase ID.
        int id = v.getId();
        switch (id){
            case R.id.btn_return:
                this.finish();
                break;
            case R.id.btn_pass:
                this.setResult(RESULT_OK);
                this.finish();
                break;
            case R.id.btn_reject:
                Intent intent = new Intent(getApplicationContext(),PApplyRefundActivity.class);
                intent.putExtra(PApplyRefundActivity.KeyOrderId,this.id);
                intent.putExtra(PApplyRefundActivity.KeyOrderType,PApplyRefundActivity.ORDER_SELLER);
                startActivity(intent);
                this.setResult(RESULT_OK);
                this.finish();
                break;
        }
    }
}
