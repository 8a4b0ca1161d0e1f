/*
 * Holds one system notification and turns it into display text. loadAll copies every stored
 * message from the SysMsgDAO singleton into new beans and passes the list to a callback.
 * parseExtras works out the numeric type from a push payload, using the top-level subject together
 * with the ext.desc and ext.s fields. getDisplayText maps that type to a title or body string,
 * filling in the fee, time or pid. The type field links these paths: it starts at 99, and any
 * value the switch does not list yields null text.
 */
package com.cyridor.app.bean;

import android.content.Context;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.db.SysMsgDAO;
import com.cyridor.app.db.SystemMessageInfo;
import com.cyridor.app.utils.LongToDate;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SystemMsgListBean {
	/**
	 * Raw timestamp; getDisplayText formats it through LongToDate but only type 3 puts it in the
	 * text.
	 */
	private long time;
	/**
	 * Amount shown by getDisplayText with two decimals, e.g. 12.5 is shown as "12.50".
	 */
	private double fee;
	/**
	 * Filled from the stored in/out value in loadAll or from ext.type in parseExtras;
	 * getDisplayText never reads it.
	 */
	private String kind;
	/**
	 * Only types 4, -4, 5 and 6 put the pid into their text.
	 */
	private String pid;
	//0:new user bonus,1:pending withdraw req,2:success withdraw req,3:complaint score,4:complaint order success,5:task cancel order,
	//6:red packet back fee,7:chat heart back fee,8:identity auth success,-8:identity auth failure,-1:fail withdraw req
    //9:钱包退回
	//10:订单过期钱包退回
	//-4:投诉订单失败
	//11:任务被淘汰
	//12:任务被取消
	//16:红包奖励
    //99：默认类型
	private int type = 99;
	/**
	 * Kept as a string; parseExtras compares it with literals such as "0", "1", "2", "11" and "-9"
	 * to choose the type.
	 */
	private String status;
	/**
	 * Neither loadAll nor parseExtras sets it, so it stays null unless a caller sets it.
	 */
	private String content;
	private String score;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public double getFee() {
		return fee;
	}

	public void setFee(double fee) {
		this.fee = fee;
	}



	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}
	
	public String getPid(){
		return pid;
	}
	
	public void setPid(String pid){
		this.pid = pid;
	}
	
	public String getStatus(){
		return status;
	}
	
	public void setStatus(String status){
		this.status = status;
	}
	public String getScore(){
		return score;
	}
	
	public void setScore(String score){
		this.score = score;
	}

	public void setContent(String content){
		this.content = content;
	}
	
	public String getContent(){
		return content;
	}

	/**
	 * Runs synchronously on the calling thread and calls onLoaded exactly once. Content is not
	 * copied from the stored rows. A null or empty result from the DAO still leads to a call with
	 * an empty list, so the callback never receives null, but it must itself be non-null.
	 */
	public static void loadAll(GetCallback callback){
		List<SystemMsgListBean> list = new ArrayList<>();
		ArrayList<SystemMessageInfo> infos = SysMsgDAO.getInstance(TimeApplication.getInstance().getApplicationContext()).getAllMessages();
		if (infos != null && infos.size() > 0) {
			for (int i = 0;i < infos.size();i++){
				SystemMsgListBean temp = new SystemMsgListBean();
				temp.setStatus(infos.get(i).getState());
				temp.setTime(infos.get(i).getTime());
				temp.setFee(infos.get(i).getFee());
				temp.setKind(infos.get(i).getInOut());
				temp.setPid(infos.get(i).getPid());
				temp.setScore(infos.get(i).getScore());
				temp.setType(infos.get(i).getType());
				list.add(temp);
			}
		}
		callback.onLoaded(list);
	}


	private static void parseExtras(JSONObject extras, SystemMsgListBean bean) {
        // A JSONException ends parsing at the point where it is thrown. Fields already set stay on
        // the bean, and the type keeps its current value.
        try {
            String subject = extras.has("subject") ? extras.getString("subject") : null;
            String desc = null;
            if (extras.has("ext")) {
                JSONObject msgExt = extras.getJSONObject("ext");
                if (msgExt.has("type")) {
                    bean.setKind(msgExt.getString("type"));
                }
                if (msgExt.has("pid")) {
                    bean.setPid(msgExt.getString("pid"));
                }
                if (msgExt.has("s")) {
                    bean.setStatus(msgExt.getString("s"));
                }
                if (msgExt.has("fee")) {
                    bean.setFee(msgExt.getDouble("fee"));
                }
                if (msgExt.has("score")) {
                    bean.setScore(msgExt.getString("score"));
                }
                if (msgExt.has("desc")) {
                    desc = msgExt.getString("desc");
                }
            }

            // This is the status just read from ext, or whatever the bean held before if ext had
            // no "s"; the rules below rely on ext being read first.
            String s = bean.getStatus();
            // Within the wallet subject, desc picks the type. For desc "out" the status decides:
            // "0" gives 1, "1" gives 2, and anything else, including null, gives -1. Example: desc
            // "out", s "1", fee 12.5 yields type 2.
            if ("$#wallet".equals(subject)){
                if ("reg_bonus".equals(desc)){
                    bean.setType(0);
                }
                if ("out".equals(desc)){
                    if("0".equals(s)){
                        bean.setType(1);
                    } else if("1".equals(s)){
                        bean.setType(2);
                    } else {
                        bean.setType(-1);
                    }
                }
                if ("taskOrderBack".equals(desc)){
                    bean.setType(5);
                }
                if ("taskTimeout".equals(desc)){
                    bean.setType(10);
                }
                if ("feeBack".equals(desc)){
                    bean.setType(6);
                }
                if ("chatBack".equals(desc)){
                    bean.setType(7);
                }
                if ("taskBack".equals(desc)){
                    bean.setType(9);
                }
            }

            if ("$#cr_score".equals(subject)){
                bean.setType(3);
            }

            // An order status other than "11", "-9", "-2" or "-4" leaves the type unchanged, which
            // is 99 by default.
            if ("$#taskOrder".equals(subject)){
                if ("11".equals(s)){
                    bean.setType(4);
                }
                if ("-9".equals(s)){
                    bean.setType(-4);
                }
                if ("-2".equals(s)){
                    bean.setType(11);
                }
                if ("-4".equals(s)){
                    bean.setType(12);
                }
            }

            if ("$#auth".equals(subject)){
                // Any status other than "2", including a missing one, gives the failure type -8.
                if("2".equals(s)){
                    bean.setType(8);
                } else {
                    bean.setType(-8);
                }
            }

        } catch (Exception e) {
        }
    }

	/**
	 * true:get title,false:get content
	 */
    public static String getDisplayText(SystemMsgListBean message, boolean isTitle) {
        // Both a title and a body are built for the type, and isTitle decides which one is
        // returned. A type with no case, such as the default 99, leaves both null, so null is
        // returned.
        int type = message.getType();
		String text = null;
        Context context = TimeApplication.getInstance().getApplicationContext();

		// The pattern "#0.00" keeps at least one integer digit and exactly two decimals: 0 becomes
		// "0.00", and 12.5 becomes "12.50".
		String money = new DecimalFormat("#0.00").format(message.getFee());
		// Time and pid are worked out for every type but are used only by the cases whose format
		// string takes them.
		String time = LongToDate.formatDate(message.getTime());
		String pid = message.getPid();
		String title = null;
		switch (type) {
			case 0:
				title = context.getString(R.string.title_newuser_bonus);
				text = String.format(context.getString(R.string.newuser_bonus), money);
				break;
			case 1:
				title = context.getString(R.string.title_withdraw_request);
				text = String.format(context.getString(R.string.withdraw_request), money);
				break;
			case 2:
				title = context.getString(R.string.title_withdraw_request_success);
				text = String.format(context.getString(R.string.withdraw_success), money);
				break;
			case -1:
				title = context.getString(R.string.title_withdraw_request_fail);
				text = String.format(context.getString(R.string.withdraw_fail), money);
				break;
			case 3:
				title = context.getString(R.string.title_complaint_score);
				text = String.format(context.getString(R.string.complaint_score), time, money);
				break;
			case 4:
				title = context.getString(R.string.title_complaint_order_success);
				text = String.format(context.getString(R.string.complaint_order_success), pid);
				break;
			case -4:
				title = context.getString(R.string.title_complaint_order_fail);
				text = String.format(context.getString(R.string.complaint_order_fail), pid);
				break;
			case 5:
				title = context.getString(R.string.task_cancel);
				text = String.format(context.getString(R.string.order_cancel_back_fee), pid, money);
				break;
			case 9:
				// Type 9 reuses the order-cancel template and passes an empty string where the pid
				// would go.
				title = context.getString(R.string.task_cancel);
				text = String.format(context.getString(R.string.order_cancel_back_fee), "", money);
				break;
			case 6:
				title = context.getString(R.string.title_red_packet_back_fee);
				text = String.format(context.getString(R.string.red_packet_back_fee),pid, money);
				break;
			case 7:
				title = context.getString(R.string.title_chat_heart_back_fee);
				text = String.format(context.getString(R.string.chat_heart_back_fee), money);
				break;
			case 8:
				title = context.getString(R.string.title_identify_success);
				text = context.getString(R.string.identify_success);
				break;
			case -8:
				title = context.getString(R.string.title_identify_fail);
				text = context.getString(R.string.identify_fail);
				break;
			case 10:
				// From here on the texts are built from literals in code rather than string
				// resources; only the type 10 title comes from resources.
				title = context.getString(R.string.title_order_back_fee);
				text = String.format("您发布的订单已过期，退回佣金%1$s元", money);
				break;
			case 11:
				title = "任务被淘汰";
				text = "您竞选的任务没有选中您";
				break;
			case 12:
				title = "任务被取消";
				text = "您竞选的任务被取消了";
				break;
			case 16:
				title = "红包奖励";
				text = "您在抢红包获得手气最佳，奖励"+money+"元";
				break;
		}
		return isTitle ? title : text;
    }

    /**
     * Receives the list built by loadAll, on the thread that called loadAll.
     */
    public interface GetCallback {
		void onLoaded(List<SystemMsgListBean> list);
	}
}
