/*
 * Loads purchase and sold orders that involve the user whose ID comes from the intent, and hides a
 * waiting view when a request comes back empty. init reads KeyUserID, and when the ID is longer
 * than one character it starts MyThread, which requests purchase orders and then sold orders. Each
 * callback keeps only orders whose seller (purchases) or buyer (sales) equals userId. An empty or
 * null reply posts DEMAXIYA_NO to myHandler, which hides the waiting view on the main thread.
 */
package com.cyridor.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyridor.app.R;
import com.cyridor.app.model.PTOrders;

import java.util.ArrayList;
import java.util.List;

public class MyorderActivity extends AppCompatActivity implements View.OnClickListener{
	private final String TAG = "MyorderActivity";
	private RelativeLayout waiting;
    /**
     * Intent extra key holding the user ID that orders are filtered by.
     */
    public static final String KeyUserID = "userId";

	
	//写一个handler处理数据
	protected static final int	DEMAXIYA	= 0x101;
	protected static final int DEMAXIYA_NO = 0x105;
	/**
	 * Both message codes only hide the waiting view, on the thread that built the activity.
	 */
	private Handler myHandler = new Handler() {  
	     public void handleMessage(Message msg) {
	          switch (msg.what) {  
	          case DEMAXIYA:  
	        	  waiting.setVisibility(View.GONE);
	        	   break;  
	          case DEMAXIYA_NO:  
	        	  waiting.setVisibility(View.GONE);
	               break;
	          }  
	          super.handleMessage(msg);  
	     }    
	};
    private String userId;
    private List<PTOrders> purchaseOrders;
    private List<PTOrders> soldOrders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order);
		init();
	}
	private void init(){
        userId = getIntent().getStringExtra(KeyUserID);
        waiting = (RelativeLayout)findViewById(R.id.waiting);
        // An ID of one character or fewer skips loading, and the waiting view stays as the layout
        // left it.
        if(userId.length() > 1){
            new MyThread().start();
        }


        ListView view = (ListView)findViewById(R.id.list_order);
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

	}

    private class MyThread extends Thread {
        @Override
        public void run() {
            getPurchaseOrders();
            getSoldOrders();
        }
    }

    private void getPurchaseOrders() {
        // Reset before each request so the callback adds to a fresh list.
        purchaseOrders = new ArrayList<PTOrders>();
        PTOrders.getMyPurchaseOrders(new PTOrders.GetCallback() {
            @Override
            public void getCallback(List<PTOrders> listPTOrders) {
                if (listPTOrders != null && listPTOrders.size() > 0) {
                    for (PTOrders items : listPTOrders) {
                        // Keeps purchase orders whose seller ID equals userId.
                        if (items.getSellerId().equals(userId)) {
                            purchaseOrders.add(items);
                        }
                    }
                } else {
                    // Sent only for an empty or null reply. A non-empty reply fills the list
                    // without posting a message.
                    Message message = new Message();
                    message.what = DEMAXIYA_NO;
                    myHandler.sendMessage(message);
                }
            }
        });
    }


    private void getSoldOrders() {
        soldOrders = new ArrayList<PTOrders>();
        PTOrders.getMySoldOrders(new PTOrders.GetCallback() {
            @Override
            public void getCallback(List<PTOrders> listPTOrders) {
                if (listPTOrders != null && listPTOrders.size() > 0) {
                    for (PTOrders items : listPTOrders) {
                        // Keeps sold orders whose buyer ID equals userId.
                        if (items.getBuyerId().equals(userId)) {
                            soldOrders.add(items);
                        }
                    }
                } else {
                    Message message = new Message();
                    message.what = DEMAXIYA_NO;
                    myHandler.sendMessage(message);
                }
            }
        });
    }

	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.btn_back:
			super.finish();
			break;
		default:
			break;
		}
	}
	

}
