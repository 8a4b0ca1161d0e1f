/*
 * Holds one record of the task_order collection on the Hub backend and converts it to and from
 * plain Java fields. parse reads a HubDocument key by key through the setters, and saveInternal
 * writes a seven-key subset back. The two save overloads decide whether to update a given or
 * fetched document or to create a new one, then report through SaveCallback. The static query
 * methods fetch one or many documents, build a fresh instance for each one through parse, and pass
 * the list to a GetCallback. The status codes used by getStringState and getChatRecord come from
 * the same s key that parse fills into orderStatus.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.baas.android.Grant;
import com.zenmeza.baas.android.HubACL;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.SaveMode;
import com.zenmeza.baas.android.json.JsonArray;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.bean.AppealInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PTCampaigner implements Serializable {

	/**
	 * Collection name used by every fetch, fetchAll and new HubDocument in this class, so changing
	 * it moves reads and writes together.
	 */
	public static final String collection = "task_order";

	/**
	 * Document key names. parse, saveInternal and the chat-list projection all look fields up
	 * through these constants, so a renamed server key needs only one edit here.
	 */
	private static final String KeyId = "id";
	private static final String KeyLogoUrl = "avator";
	private static final String KeyNickName = "nickname";
	private static final String KeySEX = "gender";

	private static final String KeyUserId = "c_id";
	private static final String KeyOrderId = "t_id";
	private static final String KeyMessage = "msg";// return message
	private static final String KeyAppealMessage = "c_msg";
	private static final String KeyApplea = "apl";
	private static final String KeyJoinTime = "ts";

	private static final String KeyStartTime = "contest_ts";
	private static final String KeyChoosedTime = "sel_ts";// 当被雇主选中该任务
															// 任务为已中签
	private static final String KeyCancelTime = "contest_cxl_ts";

	private static final String KeyUid = "uid";

	private static final String KeyOnline = "ol";
	private static final String KeyTaskAddress = "loc";
	private static final String KeyTaskPrice = "fee";
	private static final String KeyTaskStatus = "s";
	private static final String KeyTaskTitle = "t";

	private static final String KeyTagType = "to";
	private static final String KeyTaskDesc = "d";
	private static final String KeyPassword = "pwd";
	private static final String KeyStartTaskTime = "start_ts";
	private static final String KeyOrderOuttime = "exp_ts";
	private static final String KeyTaskCanceledTime = "cxl_ts";
	private static final String KeyTaskPassedTime = "pass_ts";
	private static final String KeyReviewTime = "rev_ts";
	private static final String KeyTaskAppealTime = "c_ts";

	private static final String KeyTaskAcceptTime = "check_ts";

	private static final String KeyTaskAppealResultTime = "c_end_ts";
	private static final String KeyTaskEndTime = "end_ts";
	private static final String KeyRequtation = "like";
	private static final String KeyCommentScore = "cr_score";
	private static final String KeyCheckTime = "unpass_ts";

	/**
	 * Same string as KeyCommentScore, so parse reads the cr_score key twice: first into both
	 * commentScore and cr_sorce, then again into cr_sorce alone.
	 */
	private static final String KeyCrSorce = "cr_score";

	/**
	 * Only referenced in the projection of getCmpOrderChatList.
	 */
	private static final String KeyOrderChat = "chat";

	/**
	 * Set from the map flag inside the to object during parse.
	 */
	private boolean isMap;
	private String password;

	private PTChat chat;

	private String appealMessage;

	/**
	 * Filled through getTaskbyUser during parse: the number of task_order documents whose c_id
	 * equals this record's user id.
	 */
	private int joiningOrderNum;
	private int orderStatus;
	private long orderOuttime;
	private long startTaskTime;
	private long choosedTime;// 任务中签时间
	private long taskCanceledTime;// 任务取消时间
	private long passedTime;// 任务完成提交时间
	private long appealTime;// 申诉提交时间
	private long appealFailTime;// 申诉失败时间
	private long appealSuccTime;// 申诉成功时间
	private long endTime;
	/**
	 * Read from the unpass_ts array. acceptTime, declared below, comes from check_ts. Both hold
	 * one long per array element.
	 */
	private long[] checkTime;
	private long joinTime;

	private int sex;
	private String taskAddress;
	private String evaluate;
	private String orderId;
	private String userId;
	private String message;

	private long startTime;
	private long cancelTime;

	/** 任务标题 */
	private String taskTitle;
	/** 备注 */
	private String taskintroduce;

	/** id: id */
	private String id;
	/** uid: 用户账号 */
	private String uid;

	/** nickname: 用户昵称 */
	private String nickname;
	/** logo_url: 用户头像 */
	private String logo_url;

	private String tag_id;

	/**
	 * task_tag:目标标签
	 */
	private String task_tag;

	/**
	 * arr_user_id:目标为用户时 用户账号
	 */

	private ArrayList<String> arr_user_id;

	/**
	 * arr_group_id:目标为用户群时 群账号
	 */
	private ArrayList<String> arr_group_id;

	/**
	 * arr_tag:目标为 指定服务时 接单服务者id
	 */
	private ArrayList<Map<String, String>> arr_tag;

	/**
	 * arr_nearby:目标为 附近的人时 附近的人ID
	 */
	private ArrayList<String> arr_nearby;

	/**
	 * Copied from the ol key by parse and included in the chat-list projection.
	 */
	private int onLine;

	/** taskPrice: 任务悬赏价格 */
	private double taskPrice;

	private long reviewTime; // 验收时间

	private int commentScore;// 评分

	private int cr_sorce;

	private int reputation;// 信誉度

	/** isTagOrder: 用户是否为指定服务订单 */
	private boolean isTagOrder = false;
	/** 申诉信息 */
	private AppealInfo appealInfo;

	/** 验收时间 */
	private long[] acceptTime;

	/**
	 * Status codes stored under key s. getStringState and getChatRecord switch on these and also
	 * on the bare literals 10, 11, 12, -8 and -9.
	 */
	private static final int CANCEL = -1;
	private static final int CANCELED = -2;
	private static final int OVERED = -3;
	private static final int COMPETING = 1;
	private static final int COMPETED = 2;
	private static final int TASKEXECUTING = 3;
	private static final int TASKACCEPTING = 7;
	private static final int TASKFINISHED = 8;
	private static final int TASKAPPEALING = 9;
	private static final int TASKCANCELED = -4;

	public PTChat getChat() {
		return chat;
	}

	public void setChat(PTChat chat) {
		this.chat = chat;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isMap() {
		return isMap;
	}

	public void setMap(boolean isMap) {
		this.isMap = isMap;
	}

	public int getOnLine() {
		return onLine;
	}

	public void setOnLine(int onLine) {
		this.onLine = onLine;
	}

	public ArrayList<String> getArr_nearby() {
		return arr_nearby;
	}

	public void setArr_nearby(ArrayList<String> arr_nearby) {
		this.arr_nearby = arr_nearby;
	}

	public AppealInfo getAppealInfo() {
		return appealInfo;
	}

	public void setAppealInfo(AppealInfo appealInfo) {
		this.appealInfo = appealInfo;
	}

	public long getReviewTime() {
		return reviewTime;
	}

	public void setReviewTime(long reviewTime) {
		this.reviewTime = reviewTime;
	}

	public ArrayList<String> getArr_group_id() {
		return arr_group_id;
	}

	public void setArr_group_id(ArrayList<String> arr_group_id) {
		this.arr_group_id = arr_group_id;
	}

	public ArrayList<String> getArr_user_id() {
		return arr_user_id;
	}

	public void setArr_user_id(ArrayList<String> arr_user_id) {
		this.arr_user_id = arr_user_id;
	}

	public ArrayList<Map<String, String>> getArr_tag() {
		return arr_tag;
	}

	public void setArr_tag(ArrayList<Map<String, String>> arr_tag) {
		this.arr_tag = arr_tag;
	}

	public String getTask_tag() {
		return task_tag;
	}

	public void setTask_tag(String task_tag) {
		this.task_tag = task_tag;
	}

	public String getTag_id() {
		return tag_id;
	}

	public void setTag_id(String tag_id) {
		this.tag_id = tag_id;
	}

	public String getAppealMessage() {
		return appealMessage;
	}

	public void setAppealMessage(String appealMessage) {
		this.appealMessage = appealMessage;
	}

	public int getReputation() {
		return reputation;
	}

	public void setReputation(int reputation) {
		this.reputation = reputation;
	}

	public int getCommentScore() {
		return commentScore;
	}

	public void setCommentScore(int commentScore) {
		this.commentScore = commentScore;
	}

	public long getOrderOuttime() {
		return orderOuttime;
	}

	public void setOrderOuttime(long orderOuttime) {
		this.orderOuttime = orderOuttime;
	}

	public long getChoosedTime() {
		return choosedTime;
	}

	public void setChoosedTime(long choosedTime) {
		this.choosedTime = choosedTime;
	}

	public long getStartTaskTime() {
		return startTaskTime;
	}

	public void setStartTaskTime(long startTaskTime) {
		this.startTaskTime = startTaskTime;
	}

	public long getTaskCanceledTime() {
		return taskCanceledTime;
	}

	public void setTaskCanceledTime(long taskCanceledTime) {
		this.taskCanceledTime = taskCanceledTime;
	}

	public long getPassedTime() {
		return passedTime;
	}

	public void setPassedTime(long passedTime) {
		this.passedTime = passedTime;
	}

	public long getAppealTime() {
		return appealTime;
	}

	public void setAppealTime(long appealTime) {
		this.appealTime = appealTime;
	}

	public long getAppealFailTime() {
		return appealFailTime;
	}

	public void setAppealFailTime(long appealFailTime) {
		this.appealFailTime = appealFailTime;
	}

	public long getAppealSuccTime() {
		return appealSuccTime;
	}

	public void setAppealSuccTime(long appealSuccTime) {
		this.appealSuccTime = appealSuccTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * True only when the last non-empty target array that parse saw was tag.
	 */
	public boolean isTagOrder() {
		return isTagOrder;
	}

	public void setIsTagOrder(boolean isTagOrder) {
		this.isTagOrder = isTagOrder;
	}

	public long[] getAcceptTime() {
		return acceptTime;
	}

	public void setAcceptTime(long[] acceptTime) {
		this.acceptTime = acceptTime;
	}

	public String getTaskTitle() {
		return taskTitle;
	}

	public void setTaskTitle(String taskTitle) {
		this.taskTitle = taskTitle;
	}

	public String getTaskintroduce() {
		return taskintroduce;
	}

	public void setTaskintroduce(String taskintroduce) {
		this.taskintroduce = taskintroduce;
	}

	public double getTaskPrice() {
		return taskPrice;
	}

	public void setTaskPrice(double taskPrice) {
		this.taskPrice = taskPrice;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getCancelTime() {
		return cancelTime;
	}

	public void setCancelTime(long cancelTime) {
		this.cancelTime = cancelTime;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLogo_url() {
		return logo_url;
	}

	public void setLogo_url(String logo_url) {
		this.logo_url = logo_url;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getEvaluate() {
		return evaluate;
	}

	public void setEvaluate(String evaluate) {
		this.evaluate = evaluate;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getJoinTime() {
		return joinTime;
	}

	public void setJoinTime(long joinTime) {
		this.joinTime = joinTime;
	}

	public int getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes the caller makes show through this
	 * object.
	 */
	public long[] getCheckTime() {
		return checkTime;
	}

	public void setCheckTime(long[] checkTime) {
		this.checkTime = checkTime;
	}

	public int getJoiningOrderNum() {
		return joiningOrderNum;
	}

	public void setJoiningOrderNum(int joiningOrderNum) {
		this.joiningOrderNum = joiningOrderNum;
	}

	public String getTaskAddress() {
		return taskAddress;
	}

	public void setTaskAddress(String taskAddress) {
		this.taskAddress = taskAddress;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getCr_sorce() {
		return cr_sorce;
	}

	public void setCr_sorce(int cr_sorce) {
		this.cr_sorce = cr_sorce;
	}

	/**
	 * Arrays.toString prints the contents of checkTime and acceptTime instead of array identities.
	 */
	@Override
	public String toString() {
		return "PTCampaigner{" + "taskAddress='" + taskAddress + '\'' + ", id='"
				+ id + '\'' + ", logo_url='" + logo_url + '\'' + ", nickname='"
				+ nickname + '\'' + ", evaluate='" + evaluate + '\''
				+ ", orderId='" + orderId + '\'' + ", userId='" + userId + '\''
				+ ", message='" + message + '\'' + ", joinTime=" + joinTime
				+ ", commentScore=" + commentScore + ", arr_group_id="
				+ arr_group_id + ", arr_user_id=" + arr_user_id + ", arr_tag="
				+ arr_tag + ", arr_nearby=" + arr_nearby + ", task_tag='"
				+ task_tag + '\'' + ", tag_id='" + tag_id + '\''
				+ ", reviewTime=" + reviewTime + ", appealInfo=" + appealInfo
				+ ", onLine=" + onLine + ", isMap=" + isMap + ", password='"
				+ password + '\'' + ", appealMessage='" + appealMessage + '\''
				+ ", reputation=" + reputation + ", orderOuttime="
				+ orderOuttime + ", startTaskTime=" + startTaskTime
				+ ", choosedTime=" + choosedTime + ", orderStatus="
				+ orderStatus + ", checkTime=" + Arrays.toString(checkTime)
				+ ", joiningOrderNum=" + joiningOrderNum + ", taskCanceledTime="
				+ taskCanceledTime + ", passedTime=" + passedTime
				+ ", appealTime=" + appealTime + ", appealFailTime="
				+ appealFailTime + ", appealSuccTime=" + appealSuccTime
				+ ", endTime=" + endTime + ", startTime=" + startTime
				+ ", cancelTime=" + cancelTime + ", uid='" + uid + '\''
				+ ", taskTitle='" + taskTitle + '\'' + ", taskintroduce='"
				+ taskintroduce + '\'' + ", taskPrice=" + taskPrice
				+ ", isTagOrder=" + isTagOrder + ", acceptTime="
				+ Arrays.toString(acceptTime) + ", sex='" + sex + '\''
				+ ", cr_sorce=" + cr_sorce + '}';
	}

	/**
	 *
	 * @param status
	 *            订单状态
	 * @param detailed
	 *            是否详细
	 * @return 状态文字
	 */
	public static String getStringState(int status, boolean detailed) {
		// The short label and the longer detail are set together for each status, and the flag at
		// the end only picks one. Example: -2 (CANCELED) and -4 (TASKCANCELED) share the same
		// short label but have different details.
		String result = null;
		String detail = null;
		switch (status) {
		case CANCEL:
			result = "已取消";
			detail = "你已取消了订单";
			break;
		case CANCELED:
			result = "被取消";
			detail = "未选中你";
			break;
		case OVERED:
			result = "竞单结束";
			detail = "未开始任务";
			break;
		case COMPETING:
			result = "竞单中";
			detail = "竞选开始";
			break;
		case COMPETED:
			result = "竞单成功";
			detail = "竞单成功";
			break;
		case TASKEXECUTING:
			result = "执行中";
			detail = "开始执行任务";
			break;
		case TASKACCEPTING:
			result = "待验收";
			detail = "提交申请验收";
			break;
		case TASKFINISHED:
			result = "交易完成";
			detail = "同意验收，交易完成";
			break;
		case TASKAPPEALING:
			result = "申诉中";
			detail = "已提交验收申诉";
			break;
		case TASKCANCELED:
			result = "被取消";
			detail = "已取消任务";
			break;
		case 10:
			result = "任务结束";
			detail = "双方超时未处理，任务结束";
			break;
		case 11:
			result = "申诉成功";
			detail = "申请投诉成功";
			break;
		case 12:
			result = "已评价";
			detail = "已评价";
			break;
		case -9:
			result = "申诉失败";
			detail = "申请投诉失败";
			break;
		case -8:
			result = "验收不通过";
			detail = "验收不通过";
			break;

		// Unknown codes leave both strings null, so callers get null whichever flag they pass.
		default:
			detail = null;
			result = null;
			break;
		}
		if (detailed)
			return detail;
		else
			return result;
	}

	/**
	 * Builds one chat-log line for a status, placing cmpName or taskName according to who acted.
	 * Example: COMPETING with cmpName A and taskName B gives A接了B的任务. Status 10 uses neither name.
	 * Status 12 has no case here, so it and any unknown code return null, unlike getStringState.
	 */
	public static String getChatRecord(int status, String cmpName,
			String taskName) {
		String result = null;
		switch (status) {
		case CANCEL:
			result = cmpName + "已取消了订单";
			break;
		case CANCELED:
			result = taskName + "未选中你";
			break;
		case OVERED:
			result = cmpName + "未开始任务";
			break;
		case COMPETING:
			result = cmpName + "接了" + taskName + "的任务";
			break;
		case COMPETED:
			result = cmpName + "竞单成功";
			break;
		case TASKEXECUTING:
			result = taskName + "选中" + cmpName + "执行任务";
			break;
		case TASKACCEPTING:
			result = cmpName + "申请任务验收";
			break;
		case TASKFINISHED:
			result = taskName + "已确定任务完成";
			break;
		case TASKAPPEALING:
			result = taskName + "发起了申诉，等待平台处理";
			break;
		case TASKCANCELED:
			result = taskName + "已取消任务";
			break;
		case 10:
			result = "双方超时未处理，任务结束";
			break;
		case 11:
			result = taskName + "申请投诉成功";
			break;
		case -8:
			result = taskName + "验收不通过";
			break;
		case -9:
			result = cmpName + "申请投诉失败";
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Copies each known key present in doc onto this object. Keys missing from doc leave the
	 * current field untouched, so parsing into a reused instance keeps old values. A null doc does
	 * nothing. All reads share one try block: the first exception is printed and skips every later
	 * key, while fields already set stay set.
	 */
	public void parse(HubDocument doc) {
		if (doc != null) {
			try {
				// The document's own id wins. The stored id key is only read when getId gives null
				// or an empty string.
				setId(doc.getId());
				if (id == null || id.length() == 0) {
					if (doc.contains(KeyId)) {
						setId(doc.getString(KeyId, null));
					}
				}

				// The appeal object carries a reason r, a message msg and an optional image array
				// i. A missing i gives an empty image list, not null.
				if (doc.contains(KeyApplea)) {
					JsonObject data = doc.getObject(KeyApplea);
					AppealInfo appealInfo = new AppealInfo();
					appealInfo.setReason(data.getString("r"));
					appealInfo.setMessage(data.getString("msg"));
					JsonArray arr = data.getArray("i");
					ArrayList<String> arr_img = new ArrayList<String>();
					if (arr != null) {
						for (int i = 0; i < arr.size(); i++)
							arr_img.add(arr.getString(i));
					}
					appealInfo.setArr_img(arr_img);
					setAppealInfo(appealInfo);
				}

				// The target block holds up to four arrays: group ids g, user ids u, service tags
				// tag and nearby ids n.
				if (doc.contains(KeyTagType)) {
					JsonObject obj = doc.getObject(KeyTagType);
					JsonArray tmp;
					ArrayList<String> arr_user_id = new ArrayList<String>();
					ArrayList<String> arr_group_id = new ArrayList<String>();
					ArrayList<Map<String, String>> arr_tag = new ArrayList<Map<String, String>>();
					// Nearby ids are collected here and stored through setArr_nearby. When obj is
					// non-null, all four lists are assigned, and each is empty when its array is
					// absent.
					ArrayList<String> arr_urban = new ArrayList<String>();

					setMap(obj.getBoolean("map"));
					if (obj != null) {
						// 好友群
						tmp = obj.getArray("g");
                        if(tmp!=null) {
                            // The arrays are checked in the order g, u, tag, n, and each non-empty
                            // one overwrites task_tag and isTagOrder, so the last non-empty array
                            // decides. Example: tag with two entries and n with one leave task_tag
                            // at the nearby text and isTagOrder false, while tag_id still holds
                            // the first tag's id.
                            if (tmp.size() > 0) {
                                for (int i = 0; i < tmp.size(); i++) {
                                    arr_group_id.add(tmp.getString(i));
                                }
                                setTask_tag("好友");
                                setIsTagOrder(false);
                            }
                        }
						// 好友
						tmp = obj.getArray("u");
                        if(tmp!=null) {
                            if (tmp.size() > 0) {
                                for (int i = 0; i < tmp.size(); i++) {
                                    arr_user_id.add(tmp.getString(i));
                                }
                                setTask_tag("好友");
                                setIsTagOrder(false);
                            }
                        }
						// 服务标签
						tmp = obj.getArray("tag");
                        if(tmp!=null) {
                            if (tmp.size() > 0) {
                                for (int i = 0; i < tmp.size(); i++) {
                                    // Each tag element is an object. Its id and t values are kept
                                    // under the map keys id and tag.
                                    Map<String, String> taginformation = new HashMap<String, String>();
                                    taginformation.put("id", tmp.getObject(i).getString("id"));
                                    taginformation.put("tag", tmp.getObject(i).getString("t"));
                                    arr_tag.add(taginformation);
                                }
                                // Only the first tag's id is copied to tag_id. The full list stays
                                // in arr_tag.
                                setTag_id(arr_tag.get(0).get("id"));
                                setTask_tag("指定服务");
                                setIsTagOrder(true);
                            }
                        }
						// 附近的人
						tmp = obj.getArray("n");
                        if(tmp!=null) {
                            if (tmp.size() > 0) {
                                for (int i = 0; i < tmp.size(); i++) {
                                    arr_urban.add(tmp.getString(i));
                                }
                                setTask_tag("附近的人");
                                setIsTagOrder(false);
                            }
                        }

						setArr_nearby(arr_urban);
						setArr_group_id(arr_group_id);
						setArr_user_id(arr_user_id);
						setArr_tag(arr_tag);
					}
				}
				if (doc.contains(KeyOnline)) {
					setOnLine(doc.getInt(KeyOnline));
				}

				if (doc.contains(KeyTaskAddress)) {
					setTaskAddress(doc.getString(KeyTaskAddress, null));
				}
				if (doc.contains(KeyOrderId)) {
					setOrderId(doc.getString(KeyOrderId, null));
				}
				if (doc.contains(KeyLogoUrl)) {
					setLogo_url(doc.getString(KeyLogoUrl, null));
				}
				if (doc.contains(KeyPassword)) {
					setPassword(doc.getString(KeyPassword));
				}
				if (doc.contains(KeyNickName)) {
					setNickname(doc.getString(KeyNickName, null));
				}
				if (doc.contains(KeyCommentScore)) {
					// cr_score may arrive as a JSON string or as a number, and its runtime type in
					// the raw JSON picks parseInt or getInt. A string that is not an integer
					// throws NumberFormatException, which ends parse through the outer catch.
					if (doc.toJson().get(KeyCommentScore) instanceof String) {
						setCommentScore(Integer.parseInt(doc
								.getString(KeyCommentScore)));
						setCr_sorce(Integer.parseInt(doc
								.getString(KeyCommentScore)));
					} else {
						setCommentScore(doc.getInt(KeyCommentScore));
						setCr_sorce(doc.getInt(KeyCommentScore));
					}
				}
				if (doc.contains(KeyRequtation)) {
					setReputation(doc.getInt(KeyRequtation));
				}
				if (doc.contains(KeyTaskDesc)) {
					setTaskintroduce(doc.getString(KeyTaskDesc, null));
				}
				if (doc.contains(KeyUserId)) {
					setUserId(doc.getString(KeyUserId, null));
					// Starts a second query that counts this user's task_order documents. The
					// count can arrive later through that query's handler instead of through the
					// returned value; see getTaskbyUser.
					setJoiningOrderNum(getTaskbyUser(doc.getString(KeyUserId,
							null), this));
				}
				if (doc.contains(KeyMessage)) {
					setMessage(doc.getString(KeyMessage, null));
				}

				if (doc.contains(KeyAppealMessage)) {
					setAppealMessage(doc.getString(KeyAppealMessage, null));
				}
				if (doc.contains(KeyTaskTitle)) {
					setTaskTitle(doc.getString(KeyTaskTitle, null));
				}
				if (doc.contains(KeyTaskPrice)) {
					setTaskPrice(doc.getDouble(KeyTaskPrice));
				}
				if (doc.contains(KeyJoinTime)) {
					setJoinTime(doc.getLong(KeyJoinTime));
				}

				if (doc.contains(KeyStartTime)) {
					setStartTime(doc.getLong(KeyStartTime));
				}
				if (doc.contains(KeyChoosedTime)) {
					setChoosedTime(doc.getLong(KeyChoosedTime));
				}
				if (doc.contains(KeyCancelTime)) {
					setCancelTime(doc.getLong(KeyCancelTime));
				}
				if (doc.contains(KeyStartTaskTime)) {
					setStartTaskTime(doc.getLong(KeyStartTaskTime));
				}

				if (doc.contains(KeyOrderOuttime)) {
					setOrderOuttime(doc.getLong(KeyOrderOuttime));
				}
				if (doc.contains(KeyTaskCanceledTime)) {
					setTaskCanceledTime(doc.getLong(KeyTaskCanceledTime));
				}
				if (doc.contains(KeyTaskPassedTime)) {
					setPassedTime(doc.getLong(KeyTaskPassedTime));
				}
				if (doc.contains(KeyReviewTime)) {
					setReviewTime(doc.getLong(KeyReviewTime));
				}
				if (doc.contains(KeyTaskAppealTime)) {
					setAppealTime(doc.getLong(KeyTaskAppealTime));
				}
				// Both appeal outcome times read the same c_end_ts key, so when it is present
				// appealSuccTime and appealFailTime end up equal.
				if (doc.contains(KeyTaskAppealResultTime)) {
					setAppealSuccTime(doc.getLong(KeyTaskAppealResultTime));
				}
				if (doc.contains(KeyTaskAppealResultTime)) {
					setAppealFailTime(doc.getLong(KeyTaskAppealResultTime));
				}
				if (doc.contains(KeyTaskEndTime)) {
					setEndTime(doc.getLong(KeyTaskEndTime));
				}
				if (doc.contains(KeyUid)) {
					setUid(doc.getString(KeyUid, null));
				}
				if (doc.contains(KeyTaskStatus)) {
					setOrderStatus(doc.getInt(KeyTaskStatus));
				}
				// acceptTime is only replaced when the array has elements. An empty check_ts keeps
				// the previous value, which may be null.
				if (doc.contains(KeyTaskAcceptTime)) {
					JsonArray data = doc.getArray(KeyTaskAcceptTime);
					if (data.size() > 0) {
						long[] arr_checkTime = new long[data.size()];
						for (int i = 0; i < data.size(); i++) {
							arr_checkTime[i] = data.getLong(i);
						}
						setAcceptTime(arr_checkTime);
					}
				}
				// Unlike check_ts, an empty unpass_ts still sets checkTime, to a zero-length
				// array.
				if (doc.contains(KeyCheckTime)) {
					JsonArray data = doc.getArray(KeyCheckTime);
					long[] arr_checkTime = new long[data.size()];
					if (data.size() > 0) {
						for (int i = 0; i < data.size(); i++) {
							arr_checkTime[i] = data.getLong(i);
						}
					}
					setCheckTime(arr_checkTime);
				}
				if (doc.contains(KeySEX)) {
					// Gender is stored as a string and converted with parseInt. A non-numeric
					// value throws, and the catch then skips the final cr_score read.
					setSex(Integer.parseInt(doc.getString(KeySEX)));
				}
				// Same key as KeyCommentScore. This getInt overwrites the cr_sorce value set
				// earlier in this method.
				if (doc.contains(KeyCrSorce)) {
					setCr_sorce(doc.getInt(KeyCrSorce));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static String Tag = "PTCampaigner";

	/**
	 * When doc is non-null, this saves into the caller's document. When doc is null, it creates a
	 * new document only if this object has no id yet. With doc null and an id already set, neither
	 * branch runs: nothing is written and the callback is never called. Without a current user the
	 * callback gets false at once.
	 */
	public void save(HubDocument doc, SaveCallback callback) {

		HubUser user = HubUser.current();
		if (user == null) {
			Log.e(Tag, "save user is null");
			if (callback != null)
				callback.onSaved(false);
		} else {
			if (doc != null) {// not first
				saveInternal(doc, callback);
			}
			String id = getId();
			if (doc == null && id == null) {// first
				saveInternal(null, callback);
			}
		}
	}

	/**
	 * A null id creates a new document. Otherwise the stored document is fetched first and handed
	 * to saveInternal, so the other keys already in it go back unchanged in the same save.
	 */
	public void save(final SaveCallback callback) {
		HubUser user = HubUser.current();
		if (user == null) {
			Log.e(Tag, "save user is null");
			if (callback != null)
				callback.onSaved(false);
		} else {
			String id = getId();
			if (id == null) {// first
				saveInternal(null, callback);
			} else {
				HubDocument.fetch(collection, this.getId(),
						new HubHandler<HubDocument>() {
							@Override
							public void handle(HubResult<HubDocument> res) {
								if (res.isSuccess()) {
									HubDocument result = res.value();
									if (result != null) {
										Log.d(Tag, "save fetch" + result);
										saveInternal(result, callback);
									} else {
										Log.d(Tag, "save fetch is null");
										saveInternal(null, callback);
									}
								} else {
									Log.e(Tag, "save fetch Error", res.error());
									Log.i(Tag, res.error().getMessage());
									// The callback hears false before the shared exception handler
									// runs.
									if (callback != null)
										callback.onSaved(false);
									TimeApplication.handleHubException(res
											.error());
								}
							}
						});
			}
		}

	}

	/**
	 * Writes only order id, user id, message, join time, status, price and password. The target
	 * lists, timestamps and other fields of this object are not sent. A null doc is replaced by a
	 * new document in the collection.
	 */
	public void saveInternal(HubDocument doc, final SaveCallback callback) {

		if (doc == null) {
			doc = new HubDocument(collection);
			Log.i(Tag, "saveInternal  doc: " + doc.toJson().toString());
		}
		doc.put(KeyOrderId, getOrderId());
		doc.put(KeyUserId, getUserId());
		doc.put(KeyMessage, getMessage());// return message
		doc.put(KeyJoinTime, getJoinTime());
		doc.put(KeyTaskStatus, getOrderStatus());
		doc.put(KeyTaskPrice, getTaskPrice());
		doc.put(KeyPassword, getPassword());

		// Saves with SaveMode.IGNORE_VERSION and an ACL that grants READ to the role named
		// anonymous.
		doc.save(SaveMode.IGNORE_VERSION,
				HubACL.grantRole("anonymous", Grant.READ),
				new HubHandler<HubDocument>() {
					@Override
					public void handle(HubResult<HubDocument> res) {
						Log.d(Tag, "saveInternal.isSuccess=" + res.isSuccess());
						if (res.isSuccess()) {
							HubDocument doc = res.value();
							// Storing the returned id makes a later save(callback) take the
							// fetch-and-update path instead of creating another document.
							setId(doc.getId());
							Log.d(Tag, "saveInternal: " + res.value());
							if (callback != null)
								callback.onSaved(true);
						} else {
							Log.d(Tag, "saveInternal.error=" + res.error());
							TimeApplication.handleHubException(res.error());
							if (callback != null)
								callback.onSaved(false);
						}
					}
				});
	}

	/**
	 * Lists the participant records of one order. The where clause is the JSON text of an object
	 * with t_id set to orderId. No current user, a null list and an empty list all lead to
	 * onSuccess(null), never an empty list. Only a failed fetch reaches onFailure, with code 0.
	 */
	public static void getTaskUser(String orderId, final GetCallback callback) {
		HubUser user = HubUser.current();
		if (user == null) {
			Log.d(Tag, "getTaskuser user is null");
			if (callback != null)
				callback.onSuccess(null);
		} else {
			JsonObject queries = new JsonObject();
			queries.put(PTCampaigner.KeyOrderId, orderId);
			HubDocument.fetchAll(PTCampaigner.collection, HubQuery
					.builder().where(queries.toString()).criteria(),
					new HubHandler<List<HubDocument>>() {
						@Override
						public void handle(HubResult<List<HubDocument>> res) {
							Log.d(Tag, "getTaskUser res.isSuccess="
									+ res.isSuccess());
							if (res.isSuccess()) {
								List<HubDocument> list = res.value();
								if (list != null && list.size() > 0) {
									Log.d(Tag, "getTaskUser list.size="
											+ list.size());

									ArrayList<PTCampaigner> ordersList = new ArrayList<PTCampaigner>();
									for (HubDocument doc : list) {
										// Null entries are skipped, so the delivered list can be
										// shorter than the fetched one.
										if (doc != null) {
											Log.d(Tag, "getTaskUser Doc: "
													+ doc.toString());
											Log.d(Tag, "getTaskUser Doc.JSON="
													+ doc.toJson().toString());
											PTCampaigner task = new PTCampaigner();
											// parse starts one extra count query for each document
											// that has c_id, so N such documents lead to N more
											// fetches.
											task.parse(doc);
											ordersList.add(task);
										}
									}

									if (callback != null)
										callback.onSuccess(ordersList);
								} else {
									Log.d(Tag, "getTaskUser list = null");
									if (callback != null)
										callback.onSuccess(null);
								}
							} else {
								Log.e(Tag, "getTaskUser Error", res.error());
								if (callback != null)
									callback.onFailure(0);
								TimeApplication.handleHubException(res.error());
							}
						}
					});
		}
	}

	/**
	 * Result callback for the static queries. onSuccess may receive null when there is no user or
	 * no result, and every caller shown passes 0 to onFailure.
	 */
	public interface GetCallback {
		public void onSuccess(ArrayList<PTCampaigner> list);

		public void onFailure(int err);
	}

	/**
	 * Counts task_order documents whose c_id equals userId. The one-element array lets the
	 * anonymous handler write the count back. The method returns whatever the array holds when
	 * fetchAll returns, which is 0 unless the handler has already run. The handler also writes a
	 * non-zero count straight into campaigner, so that object gets the value whenever the result
	 * arrives. A missing current user is only logged, and the query still runs.
	 */
	public static int getTaskbyUser(String userId, final PTCampaigner campaigner) {
		final int[] joiningorderNum = { 0 };
		HubUser user = HubUser.current();
		if (user == null) {
			Log.d(Tag, "getTaskbyUser user is null");

		}
		JsonObject queries = new JsonObject();
		queries.put(PTCampaigner.KeyUserId, userId);

		HubDocument.fetchAll(PTCampaigner.collection,
				HubQuery.builder().where(queries.toString()).criteria(),
				new HubHandler<List<HubDocument>>() {
					@Override
					public void handle(HubResult<List<HubDocument>> res) {
						Log.d(Tag, "getTaskbyUser res.isSuccess="
								+ res.isSuccess());
						if (res.isSuccess()) {
							List<HubDocument> list = res.value();
							if (list != null && list.size() > 0) {
								Log.d(Tag, "getTaskbyUser list.size="
										+ list.size());

								joiningorderNum[0] = list.size();
								campaigner.setJoiningOrderNum(joiningorderNum[0]);

							} else {
								Log.d(Tag, "getTaskbyUser list = null");
								// An empty result sets the array to 0 but leaves campaigner's
								// stored count as it was.
								joiningorderNum[0] = 0;

							}
						} else {
							Log.e(Tag, "getTaskbyUser Error", res.error());
							TimeApplication.handleHubException(res.error());
						}
					}
				});

		return joiningorderNum[0];

	}

	/**
	 * Fetches part of the whole collection: where {} matches every document, offset and batchSize
	 * go to pagination unchanged, and results are sorted by _creation_date descending, newest
	 * first. Empty results and failures are reported the same way as in getTaskUser.
	 */
	public static void getCmpOrder(int offset, int batchSize,
			final GetCallback callback) {
		HubUser user = HubUser.current();
		if (user == null) {
			Log.d(Tag, "getOrder Orderlist is null");
			if (callback != null)
				callback.onSuccess(null);
		} else {
			HubDocument.fetchAll(PTCampaigner.collection, HubQuery.builder()
					.pagination(offset, batchSize).where("{}")
					.orderBy("_creation_date desc").criteria(),
					new HubHandler<List<HubDocument>>() {
						@Override
						public void handle(HubResult<List<HubDocument>> res) {
							Log.d(Tag, "getOrder res.isSuccess="
									+ res.isSuccess());
							if (res.isSuccess()) {
								List<HubDocument> list = res.value();
								if (list != null && list.size() > 0) {
									Log.d(Tag, "getOrder list.size="
											+ list.size());

									ArrayList<PTCampaigner> ordersList = new ArrayList<PTCampaigner>();
									for (HubDocument doc : list) {
										Log.d(Tag,
												"getOrder Doc: "
														+ doc.toString());
										Log.d(Tag, "getOrder Doc.JSON="
												+ doc.toJson().toString());
										PTCampaigner task = new PTCampaigner();
										task.parse(doc);
										ordersList.add(task);
									}

									if (callback != null)
										callback.onSuccess(ordersList);
								} else {
									Log.d(Tag, "getOrder list = null");
									if (callback != null)
										callback.onSuccess(null);
								}
							} else {
								Log.e(Tag, "getOrder Error", res.error());
								if (callback != null)
									callback.onFailure(0);
								TimeApplication.handleHubException(res.error());
							}
						}
					});
		}

	}

	/**
	 * get orders which match this query
	 * 
	 * @param query
	 *            search where sentence
	 * @param callback
	 *            callback on come back
	 * @param offset
	 *            paging support
	 * @param batchSize
	 *            paging support
	 */
	public static void getCmpOrderByStatus(String query, int offset,
			int batchSize, final GetCallback callback) {
		// query goes to where verbatim, so it must be JSON where text such as the object
		// getTaskUser builds. Paging, sort order and empty-result handling match getCmpOrder.
		HubUser user = HubUser.current();
		if (user == null) {
			Log.d(Tag, "getCmpOrderByStatus Orderlist is null");
			if (callback != null)
				callback.onSuccess(null);
		} else {
			HubDocument.fetchAll(
					PTCampaigner.collection,
					HubQuery.builder().pagination(offset, batchSize)
							.where(query).orderBy("_creation_date desc")
							.criteria(), new HubHandler<List<HubDocument>>() {
						@Override
						public void handle(HubResult<List<HubDocument>> res) {
							Log.d(Tag, "getCmpOrderByStatus res.isSuccess="
									+ res.isSuccess());
							if (res.isSuccess()) {
								List<HubDocument> list = res.value();
								if (list != null && list.size() > 0) {
									Log.d(Tag, "getCmpOrderByStatus list.size="
											+ list.size());

									ArrayList<PTCampaigner> ordersList = new ArrayList<PTCampaigner>();
									for (HubDocument doc : list) {
										Log.d(Tag,
												"getCmpOrderByStatus Doc: "
														+ doc.toString());
										Log.d(Tag,
												"getCmpOrderByStatus Doc.JSON="
														+ doc.toJson()
																.toString());
										PTCampaigner order = new PTCampaigner();
										order.parse(doc);
										ordersList.add(order);
									}
									if (callback != null)
										callback.onSuccess(ordersList);
								} else {
									Log.d(Tag,
											"getCmpOrderByStatus list = null");
									if (callback != null)
										callback.onSuccess(null);
								}
							} else {
								Log.e(Tag, "getCmpOrderByStatus Error",
										res.error());
								if (callback != null)
									callback.onFailure(0);
								TimeApplication.handleHubException(res.error());
							}
						}
					});
		}

	}

	/**
	 * get the order which matches the id
	 * 
	 * @param id
	 *            document id
	 * @param callback
	 *            callback on come back
	 */
	public static void getCmpOrderByID(final String id,
			final GetCallback callback) {

		// This query has no current-user check. A found document is wrapped in a one-element list
		// to fit GetCallback, and a missing one gives onSuccess(null).
		HubDocument.fetch(PTCampaigner.collection, id,
				new HubHandler<HubDocument>() {
					@Override
					public void handle(HubResult<HubDocument> res) {
						if (res.isSuccess()) {
							HubDocument doc = res.value();
							ArrayList<PTCampaigner> ordersList = new ArrayList<PTCampaigner>();
							if (doc != null) {

								Log.d(Tag,
										"getOrdersByID Doc: "
												+ doc.toJson().toString());
								PTCampaigner task = new PTCampaigner();
								task.parse(doc);
								ordersList.add(task);
								Log.i(Tag, "ordersList:  "
										+ ordersList.toString());
								if (callback != null)
									callback.onSuccess(ordersList);
							} else {
								Log.d(Tag, "getTaskByID doc = null");
								if (callback != null)
									callback.onSuccess(null);
							}
						} else {
							Log.e(Tag, "getTaskByID Error", res.error());
							if (callback != null)
								callback.onFailure(0);
							TimeApplication.handleHubException(res.error());
						}
					}
				});
	}

	/**
	 * get all orders with the fields needed for the chat list
	 * 
	 * @param callback
	 *            callback on come back
	 */
	public static void getCmpOrderChatList(final GetCallback callback) {

		// The projection limits each fetched document to the listed keys, so parse leaves every
		// other field at its default. No pagination, sort order or current-user check is applied,
		// so the whole collection is requested in one call.
		HubDocument.fetchAll(
				PTCampaigner.collection,
				HubQuery.builder().where("{}")
						.projection(KeyId, KeyOrderId, KeyTaskTitle,
								KeyTaskPrice, KeyOnline, KeyJoinTime,
								KeyOrderChat, KeyUserId, KeyUid, KeyTaskStatus)
						.criteria(), new HubHandler<List<HubDocument>>() {
					@Override
					public void handle(HubResult<List<HubDocument>> res) {
						if (res.isSuccess()) {
							List<HubDocument> list = res.value();
							if (list != null && list.size() > 0) {
								Log.d(Tag,
										"getCmpOrderByStatus list.size="
												+ list.toString());
								ArrayList<PTCampaigner> ordersList = new ArrayList<PTCampaigner>();
								for (HubDocument doc : list) {
									PTCampaigner order = new PTCampaigner();
									order.parse(doc);
									ordersList.add(order);
								}
								if (callback != null)
									callback.onSuccess(ordersList);
							} else {
								Log.d(Tag,
										"getCmpOrderByStatus list = null");
								if (callback != null)
									callback.onSuccess(null);
							}
						} else {
							Log.e(Tag,
									"getCmpOrderByStatus Error",
									res.error());
							if (callback != null)
								callback.onFailure(0);

							TimeApplication.handleHubException(res.error());
						}
					}
				});
	}

	/**
	 * Single outcome flag for saves: true only after the backend reports success and the returned
	 * id has been stored on this object.
	 */
	public interface SaveCallback {
		public void onSaved(boolean succ);
	}

}
