package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.json.JsonArray;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.utils.LogUtil;
import com.cyridor.app.utils.PTAsyncImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Profile assembled from the three scopes of a HubUser (registered, private, public). The static
 * caches below are not part of the serialized state, because Java serialization skips static
 * fields.
 */
public class PTProfile implements Serializable
{
	public static final String Tag = "PTProfile";
	private int auth_status;
	public int getAuth_status() {
		return auth_status;
	}

	public void setAuth_status(int auth_status) {
		this.auth_status = auth_status;
	}
	/*get profile from local cache*/
	public static PTProfile getProfileFromLocalCache(String username)
	{
		// Returns null when nothing has been cached for this name. Entries are added only by parse
		// and the static loaders, and never removed.
		if(mapProfile.containsKey(username))
		{
			return mapProfile.get(username);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Profiles by username. The values are the same objects handed to callbacks.
	 */
	static Map<String, PTProfile> mapProfile = new HashMap<String, PTProfile>();
	
	/*用户id*/
	String username;
	private String usernameID; 
	/*用户头像*/
	private List<String> userIcon;
	/*用户昵称*/
	private String nickname;
	/*用户图象*/
	private String avator;
	/*时光女神id*/
	private String timeID;
	/*用户性别*/
	private int gender;
	/*用户生日*/
	private String birthday;
	/*个人描述*/
	private String description;
	/*个人语音描述文件URL*/
	private String desAudioUrl;
	/*语音文件的时间长度*/
	private int DesAudioDuration;
	/*毕业学校*/
	private String School;
	/*专业*/
	private List<String> majors;
	/*公司名称*/
	private String company;
	/*职称*/
	private String jobTitle;
	
	/*推荐人*/
	private String recommendedNumber;
	/*手机号码*/
	private String phone;
	/*帐户余额*/
	private String wallet;
	/*消息费用*/
	private double messageFee;
	/*通话费用*/
	private double callFee;
	/*系统时间差*/
	private long systemTimeOffset;
	/*支付密码*/
	private String payPassword;
	
	private boolean ischangeUsername;
	private boolean ischangeRecommendNumber;
	
	/*作用描述标签*/
	private List<ServeTags> servetags;

	private String skills;

	private List<String> jobPosition;
	/*家乡*/
	private String home;
	/*邮箱*/
	private String mailbox;
 
	/*时间服务清单*/
	private List<PTTimeService> listTimeService;
	/*求助服务清单*/
	private List<PTHelpService> listHelpService;
	
	private double distance;
	private double lat;
	private double lng;
	private int onlineStatus;
	public boolean isExpand;
	
	private int reputation_index;/*信誉指数*/
	private int order_num;/*订单数*/
	private int task_num;/*任务数*/
	

	/**
	 * Last known balance per username. It outlives profile instances and lets the balance lookups
	 * answer when the private scope is missing.
	 */
	private static Map<String, Double> mapWallet = new HashMap<String, Double>();

	public static final String KeyNickname = "nickname";
	public static final String KeyAvator = "avator";
	public static final String KeyUsernameID = "uid";
	public static final String KeyTimeID = "timeID";
	public static final String KeyGender = "gender";
	public static final String KeyBirthday = "b-day";
	public static final String KeyDescription = "desc";
	public static final String KeyDesAudioUrl = "desAudioUrl";
	public static final String KeyDesAudioDuration = "desAudioDuration";	
	public static final String KeySchool = "school";
	public static final String KeyMajor = "major";
	public static final String KeyCompany = "co";
	public static final String KeyJobTitle = "jobTitle";	
	public static final String KeyRecommendedNumber = "recommender";
	// USED FOR CHAT
	public static final String KeyWallet = "_wallet";
	/**
	 * Same key string as KeyWallet, so one server value fills wallett, wallet and mapWallet.
	 */
	public static final String KeyWallett = "_wallet";// 用户账户余额

	public static final String KeyAuthStatus = "id_auth";
	
	public static final String KeyPhone = "_phone";
	public static final String KeyMessageFee = "_msfee";
	public static final String KeyCallFee = "_csfee";
	public static final String KeySystemTime = "_ts";
	public static final String KeyDistance = "dis";
	public static final String KeyLatitude = "lat";
	public static final String KeyLongitude = "lng";
	public static final String KeyOnlineStatus = "p";
	// FIELD NAME
	public static final String KeyLocation = "l";

	public static final String KeyPayPassword = "_paypassword";
	
	
	public static final String KeyIschangeUsername = "ischangeUsername";
	public static final String KeyIschangeRecommendNumber = "ischangeRecommendNumber";
	
	public static final String KeyServetag = "servetags";
	public static final String KeySkills= "skills";
	public static final String KeyJobPosition= "pro";
	public static final String KeYHome= "home";
	public static final String KeyMailbox= "mailbox";
	
	public static final String KeyReputationIndex= "cr_score";
	public static final String KeyTaskNum= "task_sum";
	public static final String KeyOrderNum= "order_sum";
	
	

	public static final String KeyUserIcon = "userIcon";
	 
	public int getOnlineStatus() {
		return onlineStatus;
	}

	public void setOnlineStatus(int onlineStatus) {
		this.onlineStatus = onlineStatus;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}


	public List<String> getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(List<String> userIcon) {
		Log.d(Tag, "setUserIcon=" + userIcon);
		this.userIcon = userIcon;
	}

	public boolean ischangeUsername() {
		return ischangeUsername;
	}

	public void setIschangeUsername(boolean ischangeUsername) {
		this.ischangeUsername = ischangeUsername;
	}

	public boolean ischangeRecommendNumber() {
		return ischangeRecommendNumber;
	}

	public void setIschangeRecommendNumber(boolean ischangeRecommendNumber) {
		this.ischangeRecommendNumber = ischangeRecommendNumber;
	}

	public String getAvator() {
		return avator;
	}

	public void setAvator(String avator) {
		this.avator = avator;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getTimeID() {
		return timeID;
	}

	public void setTimeID(String timeID) {
		this.timeID = timeID;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDesAudioUrl() {
		return desAudioUrl;
	}

	public void setDesAudioUrl(String desAudioUrl) {
		this.desAudioUrl = desAudioUrl;
	}

	public int getDesAudioDuration() {
		return DesAudioDuration;
	}

	public void setDesAudioDuration(int desAudioDuration) {
		DesAudioDuration = desAudioDuration;
	}

	public String getSchool() {
		return School;
	}

	public void setSchool(String school) {
		School = school;
	}

	public List<String> getMajor() {
		return majors;
	}
	
	public void setMajor(List major) {
		this.majors = major;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getRecommendedNumber() {
		return recommendedNumber;
	}

	public void setRecommendedNumber(String recommendedNumber) {
		this.recommendedNumber = recommendedNumber;
	}

	public String getPhone() {
		return phone;
	}

	public String getWallet() {
		return wallet;
	}

	public List<PTTimeService> getListTimeService() {
		return listTimeService;
	}

	public void setListTimeService(List<PTTimeService> listTimeService) {
		this.listTimeService = listTimeService;
	}

	public List<PTHelpService> getListHelpService() {
		return listHelpService;
	}

	public void setListHelpService(List<PTHelpService> listHelpService) {
		this.listHelpService = listHelpService;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setWallet(String wallet) {
		this.wallet = wallet;
	}

	public double getMessageFee() {
		return messageFee;
	}

	public void setMessageFee(double messageFee) {
		this.messageFee = messageFee;
	}

	public double getCallFee() {
		return callFee;
	}

	public void setCallFee(double callFee) {
		this.callFee = callFee;
	}

	public long getSystemTimeOffset() {
		return systemTimeOffset;
	}

	public void setSystemTimeOffset(long systemTimeOffset) {
		this.systemTimeOffset = systemTimeOffset;
	}

	public String getPayPassword() {
		return payPassword;
	}

	public void setPayPassword(String payPassword) {
		// The field holds the result of PTAsyncImageLoader.encode, not the raw input. parsePrivate
		// assigns the field directly, so a value read from the server is kept exactly as stored.
		this.payPassword = PTAsyncImageLoader.encode(payPassword);
	}
	
	public List<String> getJobPosition() {
		return jobPosition;
	}

	public void setJobPosition(List jobPosition) {
		this.jobPosition = jobPosition;
	}
	
	public String getSkills() {
		return skills;
	}

	public void setSkills(String skills) {
		this.skills = skills;
	}
	
	public String getHome() {
		return home;
	}

	public void setHome(String home) {
		this.home = home;
	}
	
	public String getMailbox() {
		return mailbox;
	}

	public void setMailbox(String mailbox) {
		this.mailbox = mailbox;
	}

	public List<ServeTags> getServetags() {
		return servetags;
	}

	public void setServetags(List<ServeTags> servetags) {
		this.servetags = servetags;
	}
	
	
	@Override
	public String toString() {
		return "PTProfile{" +
				"userIcon=" + userIcon +
				", nickname='" + nickname + '\'' +
				", avator='" + avator + '\'' +
				", timeID='" + timeID + '\'' +
				", gender=" + gender +
				", birthday='" + birthday + '\'' +
				", description='" + description + '\'' +
				", desAudioUrl='" + desAudioUrl + '\'' +
				", DesAudioDuration=" + DesAudioDuration +
				", School='" + School + '\'' +
				", majors=" + majors +
				", company='" + company + '\'' +
				", jobTitle='" + jobTitle + '\'' +
				", username='" + username + '\'' +
				", recommendedNumber='" + recommendedNumber + '\'' +
				", phone='" + phone + '\'' +
				", usernameID='" + usernameID + '\'' +
				", wallet='" + wallet + '\'' +
				", messageFee=" + messageFee +
				", callFee=" + callFee +
				", systemTimeOffset=" + systemTimeOffset +
				", payPassword='" + payPassword + '\'' +
				", ischangeUsername=" + ischangeUsername +
				", ischangeRecommendNumber=" + ischangeRecommendNumber +
				", servetags=" + servetags +
				", skills='" + skills + '\'' +
				", jobPosition=" + jobPosition +
				", home='" + home + '\'' +
				", mailbox='" + mailbox + '\'' +
				", listTimeService=" + listTimeService +
				", listHelpService=" + listHelpService +
				", distance=" + distance +
				", lat=" + lat +
				", lng=" + lng +
				", onlineStatus=" + onlineStatus +
				", isExpand=" + isExpand +
				", auth_status=" + auth_status +
				", reputation_index=" + reputation_index +
				", order_num=" + order_num +
				", task_num=" + task_num +
				'}';
	}

	/**
	 * SCOPE is the registered scope, where most profile fields are saved and parsed.
	 */
	static HubUser.Scope SCOPE = HubUser.Scope.REGISTERED;
	static HubUser.Scope PRIVATE = HubUser.Scope.PRIVATE;
	static HubUser.Scope PUBLIC = HubUser.Scope.PUBLIC;
	/**
	 * Each lookup calls exactly one of these: onBalance with a value, or onUnavailable when no
	 * balance is known.
	 */
	public interface GetAccountBalanceCallback
	{
		void onUnavailable();
		void onBalance(double balance);
	}
	
	public interface GetProfileCallback
	{
		default void onProfile(PTProfile profile) { getProfileCallback(profile); }
		default void getProfileCallback(PTProfile profile) {}
	}
	public interface SaveProfileCallback
	{
		void onSaved(boolean result);
	}
	
	private double wallett;
	public double getWallett() {
		return wallett;
	}

	public void setWallett(double wallett) {
		this.wallett = wallett;
	}
	
	public int getTask_num() {
		return task_num;
	}

	public void setTask_num(int task_num) {
		this.task_num = task_num;
	}

	public int getOrder_num() {
		return order_num;
	}

	public void setOrder_num(int order_num) {
		this.order_num = order_num;
	}
	
	public int getReputation_index() {
		return reputation_index;
	}

	public void setReputation_index(int reputation_index) {
		this.reputation_index = reputation_index;
	}

	/* 解析后台服务器返回的用户资料 */
	final void parse(JsonObject jsonObject) {
		if (jsonObject != null) {
			Log.d(Tag, "parse jsonObject=" + jsonObject.toString());		
			if (jsonObject.contains(KeyAuthStatus)) {
				setAuth_status(jsonObject.getInt(KeyAuthStatus));
			}	
			int i = 0;
			int size = 0;
			List<String> listString = new ArrayList<String>();
			if (jsonObject.contains(KeyUserIcon)) {
	
				JsonArray userIconArray = jsonObject.getArray(KeyUserIcon);
				if (userIconArray != null) {
	
					size = userIconArray.size();
					for (i = 0; i < size; i++) {
						String sUserIcon = userIconArray.getString(i);
						if (sUserIcon != null) {
							listString.add(sUserIcon);
						}
					}
				}
				// An explicit null array still replaces the icons with an empty list. Only an
				// absent key keeps the old value.
				this.setUserIcon(listString);
			}

			if (jsonObject.contains(KeyServetag)) {

				JsonArray serveTags = jsonObject.getArray(KeyServetag);

				if (serveTags != null) {
					
					List<ServeTags> servetags = new ArrayList<ServeTags>();
					for (int j = 0; j < serveTags.size(); j++) {

						JsonObject obj = serveTags.getObject(j);

						// Each tag must be an object that carries an imagesurls array. Every
						// element of that array must be an object with an imagesurl string.
						String tagname = obj.getString("tagname");
						String taskdetail = obj.getString("taskdetail");
						String voiceurl = obj.getString("voiceurl");
						String videosurl = obj.getString("videosurl");
						JsonArray imgarr = obj.getArray("imagesurls");
						
						List<String> imgList = new ArrayList<String>();
						for (int k = 0; k < imgarr.size(); k++) {
							imgList.add(imgarr.getObject(k).getString("imagesurl"));
						}
						ServeTags servetagsDetail = new ServeTags();
						servetagsDetail.setTag_id(obj.getString("id"));
						servetagsDetail.setImagesurl(imgList);
						servetagsDetail.setTagname(tagname);
						servetagsDetail.setTaskdetail(taskdetail);
						servetagsDetail.setVideosurl(videosurl);
						servetagsDetail.setVoiceurl(voiceurl);
						servetags.add(servetagsDetail);	
					}
					this.setServetags(servetags);
				}
			}

			if (jsonObject.contains(KeyIschangeUsername)) {
				// A value that cannot be read as a boolean becomes false.
				setIschangeUsername(jsonObject.getBoolean(KeyIschangeUsername,
						false));
			}

			// Only this flag is guarded. An exception is logged and leaves ischangeRecommendNumber
			// unchanged.
			try {
				if (jsonObject.contains(KeyIschangeRecommendNumber)) {
					setIschangeRecommendNumber(jsonObject.getBoolean(
							KeyIschangeRecommendNumber, false));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(Tag, e.toString());
			}

			if (jsonObject.contains(KeyAvator))
				setAvator(jsonObject.getString(KeyAvator));

			if (jsonObject.contains(KeyDistance))
				setDistance(jsonObject.getDouble(KeyDistance, 0));

			if (jsonObject.contains(KeyRecommendedNumber))
				setRecommendedNumber(jsonObject
						.getString(KeyRecommendedNumber));

			if (jsonObject.contains(KeyNickname))
				setNickname(jsonObject.getString(KeyNickname));

			if (jsonObject.contains(KeyTimeID))
				setTimeID(jsonObject.getString(KeyTimeID));

			if (jsonObject.contains(KeyGender))
				setGender(jsonObject.getInt(KeyGender, 0));

			if (jsonObject.contains(KeyBirthday))
				setBirthday(jsonObject.getString(KeyBirthday));

			if (jsonObject.contains(KeyDescription))
				setDescription(jsonObject.getString(KeyDescription));

			if (jsonObject.contains(KeyDesAudioUrl))
				setDesAudioUrl(jsonObject.getString(KeyDesAudioUrl));

			if (jsonObject.contains(KeyDesAudioDuration))
				setDesAudioDuration(jsonObject.getInt(KeyDesAudioDuration, 0));

			if (jsonObject.contains(KeySchool))
				setSchool(jsonObject.getString(KeySchool));

			/* 专业有多个值 */
			i = 0;
			size = 0;
			List<String> majorSs = new ArrayList<String>();
			if (jsonObject.contains(KeyMajor)) {
	
				if (jsonObject.contains(KeyMajor)) {
				JsonArray jsonArrayMajor = jsonObject
						.getArray(KeyMajor);
	
				if (jsonArrayMajor != null) {
	
					size = jsonArrayMajor.size();
					for (i = 0; i < size; i++) {
						String major = jsonArrayMajor.getString(i);
						if (major != null) {
							majorSs.add(major);
						}
					}
				}
				// As with icons, a present but null major array replaces the majors with an empty
				// list.
				setMajor(majorSs);
				}
			}

			if (jsonObject.contains(KeyCompany))
				setCompany(jsonObject.getString(KeyCompany));

			if (jsonObject.contains(KeyJobTitle))
				setJobTitle(jsonObject.getString(KeyJobTitle));
						
			// Caches this very object, not a copy, so later setter calls show up for every holder
			// of the cache entry. It only happens when username was assigned before parse is
			// called, as the static loaders do.
			if (username != null)
				mapProfile.put(getUsername(), this);
			
			if (jsonObject.contains(KeySkills))
				setSkills(jsonObject.getString(KeySkills));
			
			/*工作职位*/	
			i = 0;
			size = 0;
			List<String> jobPositionStrings = new ArrayList<String>();
			if (jsonObject.contains(KeyJobPosition)) {
	
				if (jsonObject.contains(KeyJobPosition)) {
				
					// stored either as a JsonArray or as a JSON array string
					boolean jsonArrayFlag = jsonObject.get(KeyJobPosition) instanceof JsonArray;
					if(jsonArrayFlag){
						
						JsonArray positionJsonArray = jsonObject.getArray(KeyJobPosition);
	
						if (positionJsonArray != null) {
			
							size = positionJsonArray.size();
							for (i = 0; i < size; i++) {
								String job_position = positionJsonArray.getString(i);
								if (job_position != null) {
									jobPositionStrings.add(job_position);
								}
							}
						}
						setJobPosition(jobPositionStrings);
					}else{
						
						try {
							// When the value is not a JsonArray, it is parsed from its string form
							// with org.json. A malformed string throws JSONException, which is
							// caught, so jobPosition keeps its previous value.
							JSONArray positionJsonArray = new JSONArray(jsonObject.getString(KeyJobPosition));
							i = 0;
							size = 0;
							if (positionJsonArray != null) {
								size = positionJsonArray.length();
								for (i = 0; i < size; i++) {
									String job_position = positionJsonArray.getString(i);
									if (job_position != null) {
										jobPositionStrings.add(job_position);
									}
								}
							}
							setJobPosition(jobPositionStrings);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			
			if (jsonObject.contains(KeYHome))
				setHome(jsonObject.getString(KeYHome));

			if (jsonObject.contains(KeyMailbox))
				setMailbox(jsonObject.getString(KeyMailbox));
			
			if (jsonObject.contains(KeyReputationIndex)) {
				setReputation_index(jsonObject.getInt(KeyReputationIndex));
			}
			
		}
	}

	/* 保存到服务器cloud */
	public void save(final SaveProfileCallback callback, boolean needEncode) {
		// Saving is refused with onSaved(false) in three cases: there is no username, no user is
		// logged in, or the profile belongs to someone other than the current user. These refusals
		// call back synchronously, while a real save calls back later from user.save.
		if (username == null) {
			if (callback != null)
				callback.onSaved(false);
		} else {
			HubUser user = HubUser.current();
			LogUtil.log("PersonalDataEditActivity", "profile save  current user="+user);
			if (user == null) {
				if (callback != null)
					callback.onSaved(false);
			} else if (!username.equals(user.getName())) {
				if (callback != null)
					callback.onSaved(false);
			} else 
			{
				
				
				/*作用描述标签*/ 
				JsonArray servetagsArray = new JsonArray();
				if(servetags != null){
					for(int i = 0; i<getServetags().size(); i++){
						JsonObject imgJsonObject1 = new JsonObject();
						imgJsonObject1.put("id", getServetags().get(i).getTag_id());
						imgJsonObject1.put("tagname", getServetags().get(i).getTagname());
						imgJsonObject1.put("taskdetail", getServetags().get(i).getTaskdetail());
						imgJsonObject1.put("voiceurl", getServetags().get(i).getVoiceurl());
						imgJsonObject1.put("videosurl", getServetags().get(i).getVideosurl());
						
						JsonArray imgJsonArray = new JsonArray();
						if(getServetags().get(i).getImagesurl() != null){
							for(int j = 0; j<getServetags().get(i).getImagesurl().size(); j++){				
								JsonObject imgJsonObject2 = new JsonObject();
								imgJsonObject2.put("imagesurl", getServetags().get(i).getImagesurl().get(j));
								imgJsonArray.add(imgJsonObject2);
							}
						}
						imgJsonObject1.put("imagesurls", imgJsonArray);
						
						servetagsArray.add(imgJsonObject1);
					}
				}
				
				/*用户头像*/		
				JsonArray userIconsArray = new JsonArray();
				Log.d(Tag, "save userIcon=" + userIcon);
				if(userIcon != null){		
					for(String urln : userIcon){
						Log.d(Tag, "urln=" + urln);
						// Null and empty entries are dropped. The same applies to majors and job
						// positions, so the saved arrays can be shorter than the in-memory lists.
						if(urln != null && urln.length() > 0){
							userIconsArray.add(urln);
						}
					}
				}
				/* 专业有多个值 */		
				JsonArray majorsArray = new JsonArray();
				if(majors != null){		
					for(String major : majors){
						if(major != null && major.length() > 0){
							majorsArray.add(major);
						}
					}
				}	
				/* 工作职位有多个值 */		
				JsonArray jobPositionArray = new JsonArray();
				if(jobPosition != null){		
					for(String sjobPosition : jobPosition){
						if(sjobPosition != null && sjobPosition.length() > 0){
							jobPositionArray.add(sjobPosition);
						}
					}
				}
				
				user.getScope(SCOPE).put(KeyServetag, servetagsArray);
		
				user.getScope(SCOPE).put(KeyUserIcon, userIconsArray);
				// Null strings are written as "" so every key is always overwritten. After a
				// reload these fields read back as "", not null.
				user.getScope(SCOPE).put(KeyNickname, nickname != null ? nickname : "");
				user.getScope(SCOPE).put(KeyTimeID, timeID != null ? timeID : "");
				user.getScope(SCOPE).put(KeyGender, gender);
				user.getScope(SCOPE).put(KeyBirthday, birthday != null ? birthday : "");
				user.getScope(SCOPE).put(KeyDescription, description != null ? description : "");
				user.getScope(SCOPE).put(KeyDesAudioUrl, desAudioUrl != null ? desAudioUrl : "");
				user.getScope(SCOPE).put(KeyDesAudioDuration, getDesAudioDuration());
				user.getScope(SCOPE).put(KeySchool, School != null ? School : "");	
				user.getScope(SCOPE).put(KeyMajor, majorsArray);
				user.getScope(SCOPE).put(KeyCompany, company != null ? company : "");	
				user.getScope(SCOPE).put(KeyJobTitle, jobTitle != null ? jobTitle : "");
				user.getScope(SCOPE).put(KeyAvator, avator != null ? avator : "");
				user.getScope(SCOPE).put(KeyRecommendedNumber, recommendedNumber != null ? recommendedNumber : "");
				user.getScope(SCOPE).put(KeyIschangeUsername, ischangeUsername);
				user.getScope(SCOPE).put(KeyIschangeRecommendNumber, ischangeRecommendNumber);	
				// The pay password is written only when needEncode is true. Otherwise the private
				// scope is left as it is on the server.
				if (needEncode)
					user.getScope(PRIVATE).put(KeyPayPassword, payPassword != null ? payPassword : "");
				
				user.getScope(SCOPE).put(KeySkills, skills != null ? skills : "");
				user.getScope(SCOPE).put(KeyJobPosition, jobPositionArray);
				user.getScope(SCOPE).put(KeYHome, home != null ? home : "");
				
				// Fees go to the public scope, where parsePublic reads them back. Every other
				// profile field goes to the registered scope.
				user.getScope(PUBLIC).put(KeyMessageFee, messageFee);
				user.getScope(PUBLIC).put(KeyCallFee, callFee);	
				user.getScope(SCOPE).put(KeyMailbox, mailbox != null ? mailbox : "");
				
				user.save(new HubHandler<HubUser>() {
					@Override
					public void handle(HubResult<HubUser> r) {
						if (r.isSuccess()) {
							Log.d(Tag, "User data has been saved");
							if (callback != null)
								callback.onSaved(true);
						} else {
							Log.e(Tag, "save user data error" + r.error());
							if (callback != null)
								callback.onSaved(false);
							TimeApplication.handleHubException(r.error());
						}
					}
				});
			}
		}
	}

	/* 解析后台服务器返回的私有数据 */
	final void parsePrivate(String username, JsonObject jsonObject) {
		if (jsonObject != null) {
			Log.d(Tag, "parsePrivate");			
			if (jsonObject.contains(KeyOrderNum)) {
				setOrder_num(jsonObject.getInt(KeyOrderNum));
			}
			if (jsonObject.contains(KeyTaskNum)) {
				setTask_num(jsonObject.getInt(KeyTaskNum));
			}
			
			if (jsonObject.contains(KeyWallett)) {
				setWallett(jsonObject.getDouble(KeyWallett));
			}
			if (jsonObject.contains(KeyPhone))
				phone = jsonObject.getString(KeyPhone);
			
			// The balance is kept in two forms: the raw value's string form for display, and a
			// double cached per user. The cached double is the fallback for the balance lookups.
			if (jsonObject.contains(KeyWallet)){			
				wallet = jsonObject.get(KeyWallet).toString();		
				
				// A value that cannot be read as a double is cached as 0.
				double dWallet = jsonObject.getDouble(KeyWallet, 0);
				if (username != null)
					mapWallet.put(username, dWallet);
			}
			
			if(jsonObject.contains(KeyPayPassword))
			payPassword = jsonObject.getString(KeyPayPassword,null);
			
			if(jsonObject.contains(KeyUsernameID))
				usernameID=jsonObject.getString(KeyUsernameID);
		}
	}

	/* 解析后台服务器返回的公开数据 */
	final void parsePublic(JsonObject jsonObject) {
		if (jsonObject != null) {
			Log.d(Tag, "parsePublic jsonObject=" + jsonObject.toString());
		
			if (jsonObject.contains(KeySystemTime)) {
				// The offset is server time minus a local clock taken 500 ms early, so it comes
				// out 500 ms larger than the raw difference. Example: local clock 1,000,000, so
				// now is 999,500; server _ts 1,002,000 gives an offset of 2,500. If _ts is present
				// but unreadable, getLong falls back to now and the offset is 0.
				long now = System.currentTimeMillis() - 500;
				long systemTime = jsonObject.getLong(KeySystemTime, now);
				setSystemTimeOffset(systemTime - now);
			}
			
			if (jsonObject.contains(KeyMessageFee))
				setMessageFee(jsonObject.getDouble(KeyMessageFee));
			
			if (jsonObject.contains(KeyCallFee))
				setCallFee(jsonObject.getDouble(KeyCallFee));
			
			// Resetting to null first means a missing or empty "s" array leaves no stale list
			// behind. Callers must handle null rather than an empty list.
			setListTimeService(null);			
			if (jsonObject.contains("s")) {
				JsonArray ScheduleJsonArray = jsonObject.getArray("s");	
				if (ScheduleJsonArray != null && ScheduleJsonArray.size() > 0) {
					List<PTTimeService> ListTimeService = new ArrayList<PTTimeService>();
					JsonObject objSchedule = null;
					PTTimeService objTimeService = null;
					int size = ScheduleJsonArray.size();
					for (int i = 0;i < size; i++) {			
						objSchedule = ScheduleJsonArray.getObject(i);
						objTimeService = new PTTimeService();
						// Passes the username field, so it must be set before parsePublic runs.
						objTimeService.parseJsonObject(username, objSchedule);
						ListTimeService.add(objTimeService);
					}
					setListTimeService(ListTimeService);
				}
			}
			
			// Same reset for the help list keyed by "h".
			setListHelpService(null);
			if (jsonObject.contains("h")) {
				JsonArray ScheduleJsonArray = jsonObject.getArray("h");
				if (ScheduleJsonArray != null && ScheduleJsonArray.size() > 0) {			
					List<PTHelpService> ListHelpService = new ArrayList<PTHelpService>();
					JsonObject objSchedule = null;
					PTHelpService objHelpService = null;
					int size = ScheduleJsonArray.size();
					for (int i = 0; i < size; i++) {			
						objSchedule = ScheduleJsonArray.getObject(i);
						objHelpService = new PTHelpService();
						objHelpService.parseJsonObject(username, objSchedule);
						ListHelpService.add(objHelpService);
					}
					setListHelpService(ListHelpService);
				}
			}
		}
	}
	
	public void parseForTimeService(HubDocument hubdoc) {
		if (hubdoc != null) {
		
			// In this path the document id is taken as the username.
			setUsername(hubdoc.getId());
			Log.e(Tag, " username=" + username);
			
			int i = 0;
			List<String> listString = new ArrayList<String>();
			if (hubdoc.contains(KeyUserIcon)) {
				JsonArray userIconArray = hubdoc.getArray(KeyUserIcon);
				if (userIconArray != null) {
	
					int size = userIconArray.size();
					for (i = 0; i < size; i++) {
						String sUserIcon = userIconArray.getString(i);
						if (sUserIcon != null) {
							listString.add(sUserIcon);
						}
					}
				}
				
				this.setUserIcon(listString);
			}
			if (hubdoc.contains(KeyAvator)){
				String avatorStr = hubdoc.getString(KeyAvator);
				Log.e(Tag, "avator="+avatorStr+"|");
				if(avatorStr!=null){
					// Removes every double-quote character. The Java literal is the regex \" which
					// matches a plain ".
					String a = avatorStr.replaceAll("\\\"", "");
					Log.e(Tag, "avator 2="+a);
					setAvator(a);
				}
			}
			if (hubdoc.contains(KeyRecommendedNumber))
				setRecommendedNumber(hubdoc.getString(KeyRecommendedNumber));

			if (hubdoc.contains(KeyNickname)) {
				String nicknameStr = hubdoc.getString(KeyNickname);
				if(nicknameStr != null){
					// Same quote stripping as for the avatar. A null nickname leaves the previous
					// one.
					nicknameStr = nicknameStr.replaceAll("\\\"", "");
					setNickname(nicknameStr);
				}
				
			}
			if (hubdoc.contains(KeyTimeID))
				setTimeID(hubdoc.getString(KeyTimeID));

			if (hubdoc.contains(KeyGender))
				setGender(hubdoc.getInt(KeyGender, 0));
			
			if (hubdoc.contains(KeyIschangeUsername))
				setIschangeUsername(hubdoc.getBoolean(KeyIschangeUsername, false));
			
			if (hubdoc.contains(KeyIschangeRecommendNumber))
				setIschangeRecommendNumber(hubdoc.getBoolean(KeyIschangeRecommendNumber, false));

			if (hubdoc.contains(KeyBirthday))
				setBirthday(hubdoc.getString(KeyBirthday));

			if (hubdoc.contains(KeyDescription))
				setDescription(hubdoc.getString(KeyDescription));

			if (hubdoc.contains(KeyDesAudioUrl))
				setDesAudioUrl(hubdoc.getString(KeyDesAudioUrl));

			if (hubdoc.contains(KeyDesAudioDuration))
				setDesAudioDuration(hubdoc.getInt(KeyDesAudioDuration, 0));

			if (hubdoc.contains(KeySchool))
				setSchool(hubdoc.getString(KeySchool));

			if (hubdoc.contains(KeyCompany))
				setCompany(hubdoc.getString(KeyCompany));

			if (hubdoc.contains(KeyJobTitle))
				setJobTitle(hubdoc.getString(KeyJobTitle));
			
			if (hubdoc.contains(PTProfile.KeyDistance))
				setDistance(hubdoc.getDouble(PTProfile.KeyDistance));
			
			// The online status is read only from documents in this path. parse never sets it.
			if (hubdoc.contains(PTProfile.KeyOnlineStatus))
				setOnlineStatus(hubdoc.getInt(PTProfile.KeyOnlineStatus));
			
			if (hubdoc.contains(PTProfile.KeyLocation)) {			
				JsonObject objLocation = hubdoc.getObject(PTProfile.KeyLocation);
				// Latitude and longitude are read only when present inside the location object.
				// Otherwise they keep their earlier values.
				if (objLocation.contains(PTProfile.KeyLatitude))
					setLat(objLocation.getDouble(PTProfile.KeyLatitude));
				if (objLocation.contains(PTProfile.KeyLongitude))
					setLng(objLocation.getDouble(PTProfile.KeyLongitude));
			}
			
			setListTimeService(null);			
			if (hubdoc.contains("s")) {
				JsonArray ScheduleArray = hubdoc.getArray("s");
				
				if (ScheduleArray != null && ScheduleArray.size() > 0) {			
					List<PTTimeService> ListTimeService = new ArrayList<PTTimeService>();
					int size = ScheduleArray.size();
					for (int k = 0; k < size; k++) {			
						JsonObject objSchedule = ScheduleArray.getObject(k);
						PTTimeService objTimeService = new PTTimeService();
						// The profile distance has to be parsed above before this loop, because
						// every time service copies it before parsing.
						objTimeService.setDistance(getDistance());
						objTimeService.parseJsonObject(username, objSchedule);
						ListTimeService.add(objTimeService);
					}
					setListTimeService(ListTimeService);
				}
			}
			
			setListHelpService(null);
			if (hubdoc.contains("h")) {
				JsonArray schedule = hubdoc.getArray("h");
				if (schedule != null && schedule.size() > 0) {			
					List<PTHelpService> ListHelpService = new ArrayList<PTHelpService>();
					for (int kg = 0; kg < schedule.size(); kg++) {			
						JsonObject objSchedule = schedule.getObject(kg);
						PTHelpService objHelpService = new PTHelpService();
						objHelpService.parseJsonObject(username, objSchedule);
						ListHelpService.add(objHelpService);
					}
					setListHelpService(ListHelpService);
				}
			}
		}
	}
	
	/**
	 * The callback fires synchronously with data already held by the current user. It gets null
	 * when nobody is logged in.
	 */
	public static void getCurrentUserProfile(final GetProfileCallback callback) {

		HubUser currentUser = HubUser.current();
		if (currentUser == null) {
			Log.e(Tag, "getCurrentUserProfile user is null");
			if (callback != null)
				callback.onProfile(null);
		} else {
			PTProfile profile = new PTProfile();
			// username must be set before parse so parse can register this profile in mapProfile.
			profile.username = currentUser.getName();
			profile.parsePrivate(currentUser.getName(),currentUser.getScope(PRIVATE));
			profile.parse(currentUser.getScope(SCOPE));
			profile.parsePublic(currentUser.getScope(PUBLIC));
			if (callback != null)
				callback.onProfile(profile);
		}
	}

	/**
	 * Returns null when nobody is logged in; otherwise it builds the profile and caches it.
	 */
	public static PTProfile getLocalCurrentUserProfile() {
		PTProfile profile = null;
		HubUser currentUser = HubUser.current();
		if (currentUser == null) {
			
		} else {
			profile = new PTProfile();
			profile.username = currentUser.getName();
			profile.parse(currentUser.getScope(SCOPE));
			profile.parsePrivate(currentUser.getName(),currentUser.getScope(PRIVATE));
			profile.parsePublic(currentUser.getScope(PUBLIC));	
			mapProfile.put(profile.getUsername(), profile);
		}
		return profile;
	}

	public static void getProfile(HubUser user, final GetProfileCallback callback) {
		if (user == null) {
			Log.e(Tag, "getProfile username is null");
			if (callback != null)
				callback.onProfile(null);
		} else {
			PTProfile profile = new PTProfile();
			profile.username = user.getName();
			profile.parse(user.getScope(SCOPE));
			profile.parsePrivate(user.getName(),user.getScope(PRIVATE));
			profile.parsePublic(user.getScope(PUBLIC));	
			mapProfile.put(profile.getUsername(), profile);
			if (callback != null)
				callback.onProfile(profile);
		}
	}

	/**
	 * Fetches the user from the server asynchronously. On failure the callback gets null and the
	 * error is also passed to TimeApplication.handleHubException.
	 */
	public static void getUserProfile(final String username, final GetProfileCallback callback) {
		if (username == null) {
			Log.e(Tag, "getUserProfile username is null");
			if (callback != null)
				callback.onProfile(null);
		} else {
			// The callback runs later in the fetch handler, never before this method returns,
			// apart from the null-username case above.
			HubUser.fetch(username, new HubHandler<HubUser>() {
				@Override
				public void handle(HubResult<HubUser> r) {
					Log.d(Tag, "getUserProfile r=" + r.isSuccess());
					if (r.isSuccess()) {
						HubUser user = r.value();
						Log.i(Tag, "getUserProfile user=" + user.toString());
						PTProfile profile = new PTProfile();
						profile.username = user.getName();
						profile.parse(user.getScope(SCOPE));
						profile.parsePrivate(user.getName(),user.getScope(PRIVATE));
						profile.parsePublic(user.getScope(PUBLIC));	
						mapProfile.put(profile.getUsername(), profile);
						if (callback != null)
							callback.onProfile(profile);
					} else {
						Log.e(Tag, "getUserProfile error:" + r.error());
						if (callback != null)
							callback.onProfile(null);
						TimeApplication.handleHubException(r.error());
					}
				}
			});		
		}
	}

	/**
	 * Returns the first element of the _alipay array in the private scope. It returns null when
	 * there is no user, no private scope or no such key.
	 */
	public static String getAlipayAccount() {
		String acc = null;
		HubUser user = HubUser.current();
		if (user == null) {
			Log.e(Tag, "getAccountBalance user is null");
		} else {
			HubUser.Scope scope = HubUser.Scope.PRIVATE;
			JsonObject obj = user.getScope(scope);
			if (obj != null) {
				if (obj.contains("_alipay")) {
					JsonArray balanceArray = obj.getArray("_alipay");
					// Only the first account in the array is returned; any others are ignored.
					acc = balanceArray.getString(0);
				}
			}
		}
		return acc;
	}

	public static void getAccountBalance(final GetAccountBalanceCallback callback) {
		HubUser user = HubUser.current();
		if (user == null) {
			Log.e(Tag, "getAccountBalance user is null");
			if (callback != null)
				callback.onUnavailable();
		} else {
			HubUser.Scope scope = HubUser.Scope.PRIVATE;
			JsonObject obj = user.getScope(scope);
			double dWallet;
			if(obj!=null){
				// A missing _wallet key yields 0 and caches 0. The cached fallback is used only
				// when the private scope itself is null.
				dWallet = obj.getDouble(KeyWallet, 0);
				mapWallet.put(user.getName(), dWallet);
			}
			else {
				// fall back to the last cached balance
				if(!mapWallet.containsKey(user.getName())) {
					if (callback != null)
						callback.onUnavailable();
					// Without a cached balance the caller gets onUnavailable and never onBalance.
					return;
				}
				dWallet=mapWallet.get(user.getName());
			}
			if(callback!=null)
				callback.onBalance(dWallet);
		}
	}

	/**
	 * Unlike getAccountBalance, a missing _wallet key also falls back to the cached balance. It
	 * reports unavailable only when there is no cached balance either.
	 */
	public static void getAccountBalanceByChat(final GetAccountBalanceCallback callback) {
		boolean bError = true;
		double dWallet = 0;
		HubUser user = HubUser.current();
		if (user == null) {
			Log.e(Tag, "getAccountBalanceByChat user is null");
			if (callback != null)
				callback.onUnavailable();
		} else {
			JsonObject obj;
			// The private scope is looked up twice; only the first result is null-checked.
			if (user.getScope(HubUser.Scope.PRIVATE) != null) {
				obj = user.getScope(HubUser.Scope.PRIVATE);
				if (!obj.contains(KeyWallet)) {
					Log.e(Tag, "getAccountBalanceByChat KeyWallet is null");
				}else{
					dWallet = obj.getDouble(KeyWallet, 0);
					mapWallet.put(user.getName(), dWallet);
					bError = false;
				}
			} else {
				Log.e(Tag, "getAccountBalanceByChat Scope.PRIVATE is null");
			}
			
			// fall back to the last cached balance
			if (bError) {
				if (mapWallet.containsKey(user.getName())) {
					dWallet = mapWallet.get(user.getName());
					bError = false;
				}
			}
			if(callback!=null){
				if (bError) {
					callback.onUnavailable();
				} else {
					callback.onBalance(dWallet);
				}
			}
		}
	}
}
