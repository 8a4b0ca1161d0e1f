/*
 * Collects a packet count, a total amount and a blessing for a multi-packet red envelope, checks
 * limits and builds a JSON payload. One TextWatcher serves both fields: it copies the trimmed text
 * into hb_num and total_money, then parses it into hbs and m and warns in red as the user types.
 * The tv_put_in click re-checks count, total, the 100-packet, 5000 and 200-per-packet limits,
 * stores the JSON in jsonString and clears HongBaoSingleActivity.active. sendHongBao puts
 * jsonString on the launching intent and finishes with RESULT_OK.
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
 * 发多个红包
 */
public class HongBaoActivity extends BaseActivity{
	
	private EditText et_num;
	private EditText et_money;
	private EditText et_words;
	private TextView tv_put_in;
	private TextView tv_hb_total_money;
	/**
	 * Raw trimmed field text, set to "0" when a field is empty; jsonString holds the last valid
	 * payload.
	 */
	private String hb_num,total_money,jsonString;
	/**
	 * Parsed count; Integer.MAX_VALUE when the text does not parse, so the over-100 checks reject
	 * it.
	 */
	private int hbs;
	/**
	 * Total amount as a double; 0 when the text does not parse.
	 */
	private double m;
	
	public static HongBaoActivity instance;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_hongbao);
		instance = this;
		initView();
		setupView();
	}

	private void setupView() {
		et_money.addTextChangedListener(textWatcher);
		et_num.addTextChangedListener(textWatcher);
		tv_put_in.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Before any typing, hb_num is still null, which isEmpty treats as empty.
				if (TextUtils.isEmpty(hb_num) || "0".equals(hb_num)) {
					Toast.makeText(HongBaoActivity.this, "请输入要发送的红包数", Toast.LENGTH_SHORT).show();
					return;
				}
				if (TextUtils.isEmpty(total_money) || "0".equals(total_money) || m == 0) {
					Toast.makeText(HongBaoActivity.this, "请输入要发送的红包金额", Toast.LENGTH_SHORT).show();
					return;
				}
				if (hbs > 100) {
					Toast.makeText(HongBaoActivity.this, "一次最多可发100个红包", Toast.LENGTH_SHORT).show();
					return;
				}
				if (m > 5000) {
					Toast.makeText(HongBaoActivity.this, "单次支付总额不可超过5000元", Toast.LENGTH_SHORT).show();
					return;
				}
				// Average per packet: 3 packets and 700 give 233.33, which is over 200 and
				// rejected; 4 packets and 700 give 175, which passes.
				if (hbs != 0 && m / hbs > 200) {
					Toast.makeText(HongBaoActivity.this, "单个红包金额不可超过200元", Toast.LENGTH_SHORT).show();
					return;
				}
				String blessings=et_words.getText().toString().trim();
				if (TextUtils.isEmpty(blessings)) {
					// An empty blessing is replaced by a fixed default greeting.
					blessings="恭喜发财，大吉大利！";
				}
				JSONObject jsonObject=new JSONObject();
				try {
					jsonObject.put("hbSum", hbs);
					jsonObject.put("money", m);
					jsonObject.put("blessings", blessings);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonString=jsonObject.toString();
				// A valid multi-packet payload clears the single-packet screen's static flag.
				HongBaoSingleActivity.active=false;
			}
		});
	}
	
	private TextWatcher textWatcher =new TextWatcher() {
		// Counters that keep the count and per-packet toasts from firing on every keystroke; each
		// is reset to 0 in its else branch.
		private int numWarnCount=0;
		private int priceWarnCount=0;
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Both fields are read whichever one changed, so the state always matches both inputs.
			total_money = et_money.getText().toString().trim();
			hb_num = et_num.getText().toString().trim();
			if (total_money == null || total_money.length() == 0) {
				total_money = "0";
			}
			if (hb_num==null||hb_num.length()==0) {
				hb_num="0";
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			DecimalFormat df = new DecimalFormat("0.00");
			String money;
			try {
				// BigDecimal formats to two places, e.g. "12.5" shows 12.50; text such as "."
				// throws NumberFormatException and shows 0.00 with m set to 0.
				money = df.format(new BigDecimal(total_money));
				m=Double.valueOf(total_money);
			} catch (NumberFormatException e) {
				money = df.format(0);
				m=0;
			}
			tv_hb_total_money.setText("￥" + money);
			
			try {
				hbs=Integer.parseInt(hb_num);
			} catch (NumberFormatException e) {
				// An overflowing count such as "99999999999" also lands here and becomes
				// MAX_VALUE.
				hbs=Integer.MAX_VALUE;
			}
			
			if (hbs>100&&numWarnCount==0) {
				et_num.setTextColor(Color.RED);
				Toast.makeText(HongBaoActivity.this, "一次最多可发100个红包", Toast.LENGTH_SHORT).show();
				++numWarnCount;
			}else {
				et_num.setTextColor(Color.BLACK);
				numWarnCount=0;
				// The 5000 total check has no counter, so it warns on every change while over the
				// limit.
				if (m > 5000) {
					et_money.setTextColor(Color.RED);
					Toast.makeText(HongBaoActivity.this, "单次支付总额不可超过5000元", Toast.LENGTH_SHORT).show();
				}else {
					et_money.setTextColor(Color.BLACK);
					if (hbs != 0 && m/hbs > 200&&priceWarnCount==0) {
						Toast.makeText(HongBaoActivity.this, "单个红包金额不可超过200元", Toast.LENGTH_SHORT).show();
						++priceWarnCount;
					}else {
						priceWarnCount=0;
					}
				}
			}
		}
	};

	/**
	 * Returns the last built payload. jsonString stays null until tv_put_in has been clicked with
	 * both fields filled and within the limits.
	 */
	public void sendHongBao(View view){
		Intent intent=getIntent();
		intent.putExtra("jsonString", jsonString);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void initView() {
		et_num=(EditText) findViewById(R.id.et_num);
		et_money=(EditText) findViewById(R.id.et_money);
		et_words=(EditText) findViewById(R.id.et_words);
		tv_hb_total_money=(TextView) findViewById(R.id.tv_hb_total_money);
		tv_put_in=(TextView) findViewById(R.id.tv_put_in);
	}
	
}
