/*
 * Lets a seller reject one order with a chosen reason. The order id comes from the launching
 * intent, and getOrder fetches the order asynchronously into the orders field. The radio group
 * listener keeps the reason field in step with the checked option. On submit, saveOrder writes
 * both fields back through PTOrders.save. On success it sets RESULT_OK and closes the screen
 * shortly afterwards.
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

public class RejectOrderActivity extends AppCompatActivity implements View.OnClickListener{
	
	public static final String TAG = "RejectOrderActivity";
	public static final int DEMAXIYASTART = 0x112;
	private View main_view;
	private Button btn_return,btn_submit;
	private RadioGroup radioGroup;
	private RadioButton radioButton1,radioButton2,radioButton3,radioButton4;
	/**
	 * Stays null until an option is checked, so a submit before any choice stores a null reason.
	 */
	private String reason;
	private RelativeLayout waiting,sip_init_waiting;

	/**
	 * Filled only by getOrder's callback, and saveOrder does nothing while it is still null.
	 */
	private PTOrders orders;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reject_order);
        init();
	}

	private void init(){
		waiting = (RelativeLayout)findViewById(R.id.waiting);
		sip_init_waiting = (RelativeLayout)findViewById(R.id.sip_init_waiting);

		// The overlay is hidden only when the fetch returns at least one order, so with a missing
		// id it stays visible.
		waiting.setVisibility(View.VISIBLE);
		String orderID = getIntent().getStringExtra("id");
		// getOrder applies a stricter check, so an id such as "ab" passes here but is ignored
		// there.
		if (orderID != null && orderID.length() > 0){
			this.getOrder(orderID);
		}
		main_view = findViewById(R.id.main_view);
		btn_return = (Button) findViewById(R.id.btn_return);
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
				// Reads the checked id from the group rather than the checkedId argument, and each
				// case copies that button's trimmed label into reason.
				int radioButtonId = group.getCheckedRadioButtonId();
				switch (radioButtonId) {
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

				default:
					break;
				}
			}
		});
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_return:
			this.finish();
			break;
		case R.id.btn_submit:
			// Shown before saving and hidden again only on the success path.
			sip_init_waiting.setVisibility(View.VISIBLE);
			this.saveOrder(v);
			break;
		default:
			break;
		}
	}

	private void saveOrder(View v){
		if (orders != null){
			orders.setSellerRejectReason(this.reason);
			// The status is set alongside the reason so that one save writes both fields.
			orders.setStatus(-2);
			orders.save(new PTOrders.SaveCallback() {
				@Override
				public void saveCallback(boolean success) {
					Log.i(TAG,"是否保存成功："+ success);
					if (success){
						RejectOrderActivity.this.setResult(RESULT_OK);
						// A background thread waits 500 ms and then returns to the UI thread to
						// hide the overlay and finish, which leaves time for the snackbar below to
						// appear.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								RejectOrderActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										sip_init_waiting.setVisibility(View.GONE);
										finish();
									}
								});
							}
						}).start();
						ToastUtil.showSnackbar(RejectOrderActivity.this.getString(R.string.save_success),main_view);
					}else{
						// On failure the progress overlay stays visible and the screen remains
						// open.
						ToastUtil.showSnackbar(RejectOrderActivity.this.getString(R.string.save_fail),main_view);
					}
				}
			});
		}
	}
	/**
	 * 根据ID获取一个订单
	 * @param orderID
	 */
	private void getOrder(String orderID){
		Log.i(TAG,"orderID="+orderID);
		if (orderID == null || orderID.length()<=2)
			return;
		PTOrders.getOrdersByID(orderID, new PTOrders.GetCallback() {
			@Override
			public void getCallback(List<PTOrders> ordersList) {
				if (ordersList == null || ordersList.size() <= 0)
					return;
				Log.i(TAG,ordersList.toString());
				// Only the first order in the result list is used.
				orders = ordersList.get(0);

				waiting.setVisibility(View.GONE);
			}
		});

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


}
