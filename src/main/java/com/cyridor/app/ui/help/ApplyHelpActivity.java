/*
 * Screen where the user applies for a help service by setting hours, price and a description on a
 * PTHelper and saving it. The helper comes from the intent, or is built from the passed price and
 * service ID with one hour and the current user's name. A positive passed price is shown
 * read-only; otherwise the user types a price. Each change to hours or price goes through
 * updateTotalFeeAndHourView, which recomputes the total fee that the apply button checks before
 * saving. RESULT_OK is set only after a successful save.
 */
package com.cyridor.app.ui.help;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.model.PTHelper;

import java.text.DecimalFormat;

public class ApplyHelpActivity extends BaseActivity {
	private static final String Tag = "ApplyHelpActivity";

	public static final String KeyPrice = "KeyPrice";
	public static final String KeyHelper = "KeyHelper";
	public static final String KeyHelpID = "KeyHelpID";

	private PTHelper mHelper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_apply_help);

		// Defaults to cancelled, so leaving the screen any way other than a successful save
		// reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		
		View btn_back = findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Intent i = getIntent();
		final String helperID = i.getStringExtra(KeyHelpID);
		// -1 when no price extra is given, which selects the editable price layout below.
		final double price = i.getDoubleExtra(KeyPrice, -1);
		mHelper = (PTHelper)i.getSerializableExtra(KeyHelper);
		Log.e(Tag, "mHelper=" + mHelper);
		Log.e(Tag, "helperID=" + helperID);
		// Example: price 50 gives 1 hour and total 50; with price -1 the total starts at -1, but
		// the later updateTotalFeeAndHourView call resets it to 0.
		if(mHelper == null){
			mHelper = new PTHelper();
			mHelper.setHour(1);
			mHelper.setPrice(price);
			mHelper.setHelpServiceID(helperID);
			mHelper.setTotalFee(mHelper.getHour() * price);
			HubUser user = HubUser.current();
			if(user != null)
				mHelper.setUserID(user.getName());
		}

        final EditText inputDesc = (EditText)findViewById(R.id.input_des);
        inputDesc.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				int count;
				String desc = inputDesc.getText().toString();
				TextView des_count = (TextView) findViewById(R.id.des_count);
				count = (desc == null) ? 0 : desc.length();
				des_count.setText(count + "");
				
			}
		});
        // Set after the watcher is attached, so the counter also reflects a description carried in
        // with the helper.
        inputDesc.setText(mHelper.getDescription());
        
        View input_fee_layout = findViewById(R.id.input_fee_layout);
        View display_fee_layout = findViewById(R.id.display_fee_layout);
        // The read-only branch shows the passed price; the editable branch pre-fills the helper's
        // own price when it is positive.
        if(price > 0){
        	TextView fee  = (TextView) findViewById(R.id.fee);
        	fee.setText(new DecimalFormat("￥#0.00").format(price));
        	display_fee_layout.setVisibility(View.VISIBLE);
        	input_fee_layout.setVisibility(View.GONE);
        } else {
        	display_fee_layout.setVisibility(View.GONE);
        	input_fee_layout.setVisibility(View.VISIBLE);
            final TextView input_fee = (TextView)findViewById(R.id.input_fee);
            if(mHelper.getPrice() > 0)
            	input_fee.setText(new DecimalFormat("#0.00").format(mHelper.getPrice()));
            input_fee.addTextChangedListener(new TextWatcher() {

    			@Override
    			public void onTextChanged(CharSequence s, int start, int before,
    					int count) {
    				
    			}

    			@Override
    			public void beforeTextChanged(CharSequence s, int start, int count,
    					int after) {
    				
    			}

    			@Override
    			public void afterTextChanged(Editable s) {
    				// Empty or unparsable text counts as 0, which stores price 0 and blanks the
    				// total; a negative value such as -5 is replaced with "0", which fires this
    				// watcher again and takes the non-negative path.
    				String feeStr = input_fee.getText().toString();
    				if(feeStr == null || feeStr.length() == 0)
    					feeStr = "0";
    				double fee;
    				try {
    					fee = Double.parseDouble(feeStr);
    				} catch (NumberFormatException e) {
    					// 无法解析的输入按0处理
    					fee = 0;
    				}
    				if(fee < 0)
    					input_fee.setText("0");
    				else {
    					mHelper.setPrice(fee);
    					updateTotalFeeAndHourView();
    				}
    			}
    		});
        }

        View btn_less = findViewById(R.id.btn_less);
        View btn_more = findViewById(R.id.btn_more);
        btn_less.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hours never drop below 1, so a click at 1 hour does nothing.
                int hour = mHelper.getHour() - 1;
                if(hour >= 1){
                	mHelper.setHour(hour);
                    updateTotalFeeAndHourView();
                }
            }
        });
        btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Each click adds one hour, with no upper limit: for example, price 30 at 2 hours
            	// becomes 3 hours and ¥90.00.
            	mHelper.setHour(mHelper.getHour() + 1);
                updateTotalFeeAndHourView();
            }
        });

        updateTotalFeeAndHourView();

		View btn_apply = findViewById(R.id.btn_apply);
		btn_apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(Tag, "mHelper.getHelpServiceID()=" + mHelper.getHelpServiceID());
				// Nothing happens without a positive total or a service ID, so a zero price is
				// never submitted.
				if(mHelper.getTotalFee() <= 0 || mHelper.getHelpServiceID() == null)
					return;
				final View waiting = findViewById(R.id.waiting);
				// The overlay swallows clicks, so the form can't be edited or submitted again
				// while the save runs.
				waiting.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 拦截点击动作
					}
				});
				waiting.setVisibility(View.VISIBLE);
				mHelper.setDescription(inputDesc.getText().toString());

				// On failure the overlay hides and the form stays editable for another try.
				mHelper.setTimestamp(System.currentTimeMillis());
				mHelper.save(new PTHelper.SaveCallback() {
					@Override
					public void onSaved(boolean succeed) {
						if(succeed){
							setResult(RESULT_OK);
							finish();
						}
						else {
							waiting.setVisibility(View.GONE);
							DemoApplication.showToast(ApplyHelpActivity.this, R.string.failed_to_apply, true);
						}
					}
				});
			}
		});
	}

	/**
	 * 数量或价格改动后刷新时长和总价
	 */
	private void updateTotalFeeAndHourView(){
        // The total is price times hours: for example, 25.5 × 2 = 51, shown as ¥51.00. A price of
        // 0 or less stores a total of 0 and blanks the label.
        TextView tv_number = (TextView) findViewById(R.id.tv_number);
        tv_number.setText(mHelper.getHour() + "");
        TextView total_fee = (TextView)findViewById(R.id.total_fee);
        if(mHelper.getPrice() > 0){
            mHelper.setTotalFee(mHelper.getPrice() * mHelper.getHour());
            total_fee.setText(new DecimalFormat("￥#0.00").format(mHelper.getTotalFee()));
        } else {
        	mHelper.setTotalFee(0);
        	total_fee.setText("");
        } 
	}
}
