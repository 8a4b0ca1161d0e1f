/*
 * Collects one amount and a blessing for a single red envelope, checks the 200 limit and builds a
 * JSON payload. The TextWatcher copies the field into total_money, parses it with BigDecimal into
 * m and shows the formatted total. A valid tv_put_in click stores the JSON in jsonString and sets
 * the static active flag. sendHongBao then returns jsonString on the launching intent with
 * RESULT_OK.
 */
package com.cyridor.app.fx;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发单个红包
 */
public class HongBaoSingleActivity extends BaseActivity{
	
	private EditText et_money;
	private EditText et_words;
	private TextView tv_put_in;
	private TextView tv_hb_total_money;
	/**
	 * Amount taken from the BigDecimal parse; 0 when the text does not parse.
	 */
	private double m;
	private String total_money,jsonString;
	public static HongBaoSingleActivity instance;
	/**
	 * Set true by a valid click here and set false by a valid click on the multi-packet screen.
	 */
	public static boolean active=false;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_hongbao_single);
		instance = this;
		initView();
		setupView();
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only if it still points to this activity, so destroying an
		// older instance does not null out a newer one.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void setupView() {
		et_money.addTextChangedListener(textWatcher);
		tv_put_in.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// total_money is "0" after empty or unparseable input, so both cases are rejected
				// here.
				if (TextUtils.isEmpty(total_money) || "0".equals(total_money) || m == 0) {
					Toast.makeText(HongBaoSingleActivity.this, "请输入要发送的红包金额", Toast.LENGTH_SHORT).show();
					return;
				}
				if (m > 200) {
					Toast.makeText(HongBaoSingleActivity.this, "单个红包金额不可超过200元", Toast.LENGTH_SHORT).show();
					return;
				}
				String blessings=et_words.getText().toString().trim();
				if (TextUtils.isEmpty(blessings)) {
					blessings="恭喜发财，大吉大利！";
				}
				JSONObject jsonObject=new JSONObject();
				try {
					// hbSum is fixed at 0 here, whereas the multi-packet screen sends its packet
					// count.
					jsonObject.put("hbSum", 0);
					jsonObject.put("money", m);
					jsonObject.put("blessings", blessings);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonString=jsonObject.toString();
				active=true;
			}
		});
	}
	
	private TextWatcher textWatcher =new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			total_money = et_money.getText().toString().trim();
			if (total_money == null || total_money.length() == 0) {
				total_money = "0";
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			DecimalFormat df = new DecimalFormat("0.00");
			BigDecimal amount;
			try {
				amount = new BigDecimal(total_money);
			} catch (NumberFormatException e) {
				// Resetting to "0" makes the click handler reject input such as "." even though
				// the field still shows it.
				total_money = "0";
				amount = BigDecimal.ZERO;
			}
			String money = df.format(amount);
			tv_hb_total_money.setText("￥" + money);
			
			m=amount.doubleValue();
			// Warns on every change while above 200; the click handler rejects the same amounts.
			if (m > 200) {
				et_money.setTextColor(Color.RED);
				Toast.makeText(HongBaoSingleActivity.this, "单个红包金额不可超过200元", Toast.LENGTH_SHORT).show();
			}else {
				et_money.setTextColor(Color.BLACK);
			}
		}
	};
	
	public void sendHongBao(View view){
		Intent intent=getIntent();
		intent.putExtra("jsonString", jsonString);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void initView() {
		et_money=(EditText) findViewById(R.id.et_money);
		et_words=(EditText) findViewById(R.id.et_words);
		tv_hb_total_money=(TextView) findViewById(R.id.tv_hb_total_money);
		tv_put_in=(TextView) findViewById(R.id.tv_put_in);
	}
	
}
