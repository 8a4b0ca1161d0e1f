/*
 * Writes profile fields from the given map into the current HubUser's scopes on a background
 * thread, then saves the user and passes the result to the caller's DataCallBack. Only keys whose
 * map values are non-null are written. Every non-null result reaches the callback, and an
 * unsuccessful one is also passed to DemoApplication.handleHubException. A null result shows a
 * toast and does not call back.
 */
package com.cyridor.app.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;

import java.util.Map;

public class MyLoadDataFromServer {
	Context context;
	private Map<String, String> map = null;

	public interface DataCallBack {
		public void onDataCallBack(HubResult<HubUser> result);
	}

	public MyLoadDataFromServer(Context context, Map<String, String> map) {
		this.map = map;
		this.context = context;
	}

	@SuppressLint("HandlerLeak")
	public void getData(final DataCallBack dataCallBack) {
		final HubHandler<HubUser> handler = new HubHandler<HubUser>() {
			@Override
			public void handle(HubResult<HubUser> result) {
				if (result != null) {
					dataCallBack.onDataCallBack(result);
					if(!result.isSuccess()){
						DemoApplication.handleHubException(result.error());
					}
				} else {
					Toast.makeText(context, "访问服务器出错...", Toast.LENGTH_LONG).show();
				}
			}
		};

		Thread worker = new Thread() {
			private HubUser.Scope permission;

			@Override
			public void run() {
				// privacy controls both the PRIVATE-scope privacy and chatOptions entries; without
				// it neither is written.
				String permissionNum = map.get("privacy");
				HubUser uHubUser = HubUser.current();
				if (permissionNum == null) {
					permission = HubUser.Scope.PRIVATE;
				} else {
					uHubUser.getScope(HubUser.Scope.PRIVATE).put("privacy",
							permissionNum);
					if (map.get("chatOptions") != null) {
						uHubUser.getScope(HubUser.Scope.PRIVATE).put("chatOptions", map.get("chatOptions"));
					}
					// Maps 1 to PRIVATE, 2 to FRIEND, 3 to REGISTERED and 4 to PUBLIC; any other
					// value leaves permission unchanged.
					if (permissionNum.equals("1")) {
						permission = HubUser.Scope.PRIVATE;
					} else if (permissionNum.equals("2")) {
						permission = HubUser.Scope.FRIEND;
					} else if (permissionNum.equals("3")) {
						permission = HubUser.Scope.REGISTERED;
					} else if (permissionNum.equals("4")) {
						permission = HubUser.Scope.PUBLIC;
					}
				}
				// Profile entries go to the REGISTERED scope, except region, which goes to
				// PRIVATE; imageUrl is stored under the avator key.
				if (map.get("imageUrl") != null)
					uHubUser.getScope(HubUser.Scope.REGISTERED).put("avator",
							map.get("imageUrl"));
				if (map.get("newNick") != null)
					uHubUser.getScope(HubUser.Scope.REGISTERED).put("nickname",
							map.get("newNick"));
				if (map.get("sex") != null)
					uHubUser.getScope(HubUser.Scope.REGISTERED).put("sex", map.get("sex"));
				if (map.get("fxid") != null)
					uHubUser.getScope(HubUser.Scope.REGISTERED).put("fxid", map.get("fxid"));
				if (map.get("newRegion") != null)
					uHubUser.getScope(HubUser.Scope.PRIVATE).put("region",
							map.get("newRegion"));
				if (map.get("newSign") != null)
					uHubUser.getScope(HubUser.Scope.REGISTERED).put("sign",
							map.get("newSign"));
				// Saved once after all puts; the handler above receives the outcome.
				uHubUser.save(handler);
			}
		};
		worker.start();

	}
}
