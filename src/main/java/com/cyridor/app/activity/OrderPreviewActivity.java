/*
 * Previews one order, whose id, help type and distance come from the launching intent. onCreate
 * shows a waiting overlay, reads those extras and starts an async order lookup. When the lookup
 * returns at least one order, setData hides the overlay and fills the views from the first one.
 * The OK button then closes this screen and opens ChatActivity with the order's id and seller id.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.widget.cameraview.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.List;

public class OrderPreviewActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra keys that callers use to pass the order id, the help type and the distance.
     */
    public static final String KeyorderID = "KeyorderID";
    public static final String KeyType = "KeyType";
    public static final String KeyDistance = "KeyDistance";
    private static final String TAG = "PaymentActivity";

    private PTOrders order;
    private String orderType;
    /**
     * Distance read from the intent; it is 0.1 when the caller passes none.
     */
    private double distances;

    private RelativeLayout waiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_preview);

        init();
        getData();
    }

    private void init() {

        waiting = (RelativeLayout) findViewById(R.id.waiting);
        // The overlay stays visible until setData runs, which happens only after an order has been
        // found.
        waiting.setVisibility(View.VISIBLE);

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        TextView btn_ok = (TextView) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
    }

    private void getData() {
        Intent iend = getIntent();

        String orderID = iend.getStringExtra(KeyorderID);
        // A missing or empty id starts no lookup, so the overlay is never hidden.
        if(orderID != null && orderID.length() > 0) {
            Log.i(TAG," getIntent   orderID:" + orderID);
            getOrder(orderID);
        }

        orderType = iend.getStringExtra(KeyType);
        if(orderType != null && orderType.length() > 0) {
            Log.i(TAG," getIntent   orderType:" + orderType);
        }

        distances = iend.getDoubleExtra(KeyDistance, 0.1);
        Log.i(TAG," getIntent   distance:" + distances);
    }

    public void setData(PTOrders order) {

        waiting.setVisibility(View.GONE);

        CircleImageView avatar = (CircleImageView) findViewById(R.id.avatar);
        TextView tag = (TextView) findViewById(R.id.tag);
        TextView price = (TextView) findViewById(R.id.price);
        TextView username = (TextView) findViewById(R.id.username);
        TextView distance = (TextView) findViewById(R.id.distance);

        TextView tv_year = (TextView) findViewById(R.id.tv_year);
        TextView tv_am = (TextView) findViewById(R.id.tv_am);
        TextView tv_times = (TextView) findViewById(R.id.tv_times);
        TextView tv_help_way = (TextView) findViewById(R.id.tv_help_way);
        TextView tv_hour = (TextView) findViewById(R.id.tv_hour);
        TextView total_fee = (TextView) findViewById(R.id.total_fee);

        Utils.getUriToView(this, order.getAvator(), avatar);
        tag.setText(order.getTag());
        price.setText("￥" + order.getPrice());
        username.setText(order.getNickName());
        // Always two decimals followed by "m": 0.1 shows "0.10m" and 3.5 shows "3.50m".
        distance.setText(new DecimalFormat("#0.00m").format(distances));

        tv_hour.setText(order.getHours() + "");
        total_fee.setText("￥" + order.getTotalPrice());

        // Characters 0-3, 5-6 and 8-9 are taken as year, month and day and joined with slashes; a
        // string shorter than 10 characters throws here.
        String AppointmentDay = order.getAppointmentDay();
        String year = AppointmentDay.substring(0,4);
        String month = AppointmentDay.substring(5,7);
        String day = AppointmentDay.substring(8,10);
        tv_year.setText(year + "/" + month + "/" + day);

        // Help type "0", "1" or "2" picks the label; any other value leaves the layout's default
        // text.
        if("0".equals(orderType)) {
            tv_help_way.setText(getString(R.string.type_online_short));
        }else if("1".equals(orderType)) {
            tv_help_way.setText(getString(R.string.type_go_there));
        }else if("2".equals(orderType)) {
            tv_help_way.setText(getString(R.string.type_go_here));
        }

        // Sections 0, 1 and 2 each set a matching label and time-range pair; other values leave
        // both views unchanged.
        int AppointmentSection = order.getAppointmentSection();
        if(AppointmentSection == 0) {
            tv_am.setText(getString(R.string.order_appointment_time_1));
            tv_times.setText(getString(R.string.order_appointment_time_11));
        } else if(AppointmentSection == 1) {
            tv_am.setText(getString(R.string.order_appointment_time_2));
            tv_times.setText(getString(R.string.order_appointment_time_22));
        } else if(AppointmentSection == 2) {
            tv_am.setText(getString(R.string.order_appointment_time_3));
            tv_times.setText(getString(R.string.order_appointment_time_33));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // order is assigned only in the getOrder callback, so this path does nothing until the
            // order has loaded.
            case R.id.btn_ok:
                if (order == null) {
                    break;
                }
                // Finishing before starting the chat means Back from the chat does not return to
                // this preview.
                finish();
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("@#$Beloonging@#$", order.getId());
                intent.putExtra(ChatActivity.EXTRA_USER_ID, order.getSellerId());
                // The chat screen receives the order id under "@#$Beloonging@#$", the seller as
                // the user id, and a fixed type of 10011.
                intent.putExtra("ordertype", 10011);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Takes the first order returned; a null or empty result leaves order null, so the view is not
     * filled and OK stays inactive.
     */
    private void getOrder(final String id) {
        PTOrders.getOrdersByID(id, new PTOrders.GetCallback() {
            @Override
            public void getCallback(List<PTOrders> listPTOrders) {
                order = (listPTOrders != null && !listPTOrders.isEmpty()) ? listPTOrders.get(0) : null;
                Log.i(TAG, "listPTOrders=" + listPTOrders);
                if(order != null) {
                    setData(order);
                }
            }
        });
    }
}
