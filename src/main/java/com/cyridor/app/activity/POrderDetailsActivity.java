/*
 * Shows the buyer's view of one order, fetched by the "id" extra, and can open a chat with that
 * order's seller. The order field stays null until the lookup callback delivers a non-empty list,
 * and only the first entry is used. Until then the chat button does nothing.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.model.PTOrders;

import java.util.List;

/**
 * 买家的订单详情：按 intent 的 "id" 取订单，显示服务、卖家、价格和说明，可联系卖家
 */
public class POrderDetailsActivity extends BaseActivity {
	public static final String ORDER_ID = "id";
	private PTOrders order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details_purchase);
		findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_chat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (order == null) {
					return;
				}
				Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
				// The chat screen receives the order id under this literal key and the seller id
				// as the peer user.
				intent.putExtra("@#$Beloonging@#$", order.getId());
				intent.putExtra(ChatActivity.EXTRA_USER_ID, order.getSellerId());
				startActivity(intent);
			}
		});
		PTOrders.getOrdersByID(getIntent().getStringExtra(ORDER_ID), new PTOrders.GetCallback() {
			@Override
			public void getCallback(List<PTOrders> listPTOrders) {
				if (listPTOrders != null && listPTOrders.size() > 0) {
					// The fields are filled from the first order. The seller line falls back to
					// the seller id when the nickname is null, and the price line is given the
					// unit price, the hours and the total.
					order = listPTOrders.get(0);
					((TextView) findViewById(R.id.tv_order_tag)).setText(order.getTag());
					((TextView) findViewById(R.id.tv_order_seller)).setText(getString(R.string.purchase_order_seller,
							order.getNickName() == null ? order.getSellerId() : order.getNickName()));
					((TextView) findViewById(R.id.tv_order_price)).setText(getString(R.string.purchase_order_price,
							order.getPrice(), order.getHours(), order.getTotalPrice()));
					((TextView) findViewById(R.id.tv_order_description)).setText(order.getDescription());
				}
			}
		});
	}
}
