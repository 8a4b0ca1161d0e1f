/*
 * Lets the user edit a name and address pair. Any PTAddress passed in the "address" extra fills
 * the two inputs. OK sends a new PTAddress built from the current text back under the same extra
 * with RESULT_OK. Back finishes without setting a result.
 */
package com.cyridor.app.ui.publish;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.model.PTAddress;

/**
 * 服务地址：编辑传入的地址（extra "address"），确定后以同名 extra 返回
 */
public class AddressListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_list);
		final EditText inputName = (EditText) findViewById(R.id.input_name);
		final EditText inputAddress = (EditText) findViewById(R.id.input_address);
		// With no extra, both inputs start empty.
		PTAddress address = (PTAddress) getIntent().getSerializableExtra("address");
		if (address != null) {
			inputName.setText(address.getName());
			inputAddress.setText(address.getAddress());
		}
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built from whatever text is in the inputs, including empty strings, and nothing
				// is validated.
				PTAddress result = new PTAddress();
				result.setName(inputName.getText().toString());
				result.setAddress(inputAddress.getText().toString());
				setResult(RESULT_OK, new Intent().putExtra("address", result));
				finish();
			}
		});
	}
}
