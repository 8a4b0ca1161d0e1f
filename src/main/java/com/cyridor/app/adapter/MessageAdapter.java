/*
 * Binds one chat conversation's messages to ListView rows, with a separate view type and layout
 * for each message body type in each direction (sent or received). getView looks up the message
 * and, for a new row, inflates a layout and caches its child views in a ViewHolder. It then
 * applies picker-mode checkboxes and calls the handler for that body type. Last it wires the
 * resend tap on sent rows, shows or hides the timestamp, and sets the avatar. The per-bind field
 * orderId, the timers map with the single-thread pool, and the playing-voice fields oldView and
 * oldBackGround are shared across binds. The constructor needs an Activity context, and
 * stopThreadPool ends the background work.
 */
package com.cyridor.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.msgbody.PTCommentMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTFavoriteMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTFileMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTSipAudioMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTTextMessageBody;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.activity.message.LocationPickerActivity;
import com.cyridor.app.db.ContacterDao;
import com.cyridor.app.manager.MediaManager;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.model.PTCampaigner;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.DateUtils;
import com.cyridor.app.utils.ImageCache;
import com.cyridor.app.utils.PathUtil;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.SpanStringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rows are recycled per view type, so a row built for one type is only ever rebound to a message
 * of that same type.
 */
public class MessageAdapter extends BaseAdapter {

	public static final String IMAGE_DIR = "chat/image/";
	public static final String VIDEO_DIR = "chat/video";
	public static final String VOICE_DIR = "chat/audio/";

	private static final String TAG = "msg";
	/**
	 * Each MESSAGE_TYPE constant is a ListView view type and must stay in 0..21, since
	 * getViewTypeCount returns 22; every body type takes one received and one sent slot.
	 */
	private static final int MESSAGE_TYPE_SENT_TXT = 1;
	private static final int MESSAGE_TYPE_RECV_TXT = 0;

	private static final int MESSAGE_TYPE_SENT_IMAGE = 2;
	private static final int MESSAGE_TYPE_SENT_LOCATION = 3;
	private static final int MESSAGE_TYPE_RECV_LOCATION = 4;
	private static final int MESSAGE_TYPE_RECV_IMAGE = 5;
	private static final int MESSAGE_TYPE_SENT_VOICE = 6;
	private static final int MESSAGE_TYPE_RECV_VOICE = 7;
	private static final int MESSAGE_TYPE_SENT_VIDEO = 8;
	private static final int MESSAGE_TYPE_RECV_VIDEO = 9;
	private static final int MESSAGE_TYPE_SENT_FILE = 10;
	private static final int MESSAGE_TYPE_RECV_FILE = 11;
	private static final int MESSAGE_TYPE_SENT_VOICE_CALL = 12;
	private static final int MESSAGE_TYPE_RECV_VOICE_CALL = 13;
	private static final int MESSAGE_TYPE_SENT_REDPACKET = 14;
	private static final int MESSAGE_TYPE_RECV_REDPACKET=15;
	private static final int MESSAGE_TYPE_SENT_PEOPLE = 16;
    private static final int MESSAGE_TYPE_RECV_PEOPLE = 17;
	private static final int MESSAGE_TYPE_SENT_FAVORITE = 18;
	private static final int MESSAGE_TYPE_RECV_FAVORITE = 19;
	private static final int MESSAGE_TYPE_SENT_COMMENT = 20;
	private static final int MESSAGE_TYPE_RECV_COMMENT = 21;

	Handler handler;
	String oppositeUserID;
	String oppositeUserAvator;
	String oppositeUsername;
	private String ownAvator = null;

	int oppositeGender;
	private int ownGender;

	String ownUserID;
	/**
	 * Keyed by message ID, these are the progress timers started for received images still in
	 * progress. Hashtable rejects null keys, so every message put here needs a non-null ID.
	 * Nothing in this class removes an entry, so a message gets at most one timer while the
	 * adapter lives.
	 */
	Map<String, Timer> timers = new Hashtable<String, Timer>();
	/**
	 * When true, rows show a selection checkbox and voice-call rows skip their click listeners.
	 */
	boolean isPicker = false;
	/**
	 * Holds the messages ticked in picker mode. Membership is tested with contains, so it relies
	 * on PTChatMessage equality.
	 */
	List<PTChatMessage> selectedMsgList = new ArrayList<PTChatMessage>();
	/**
	 * A single worker, so tasks for sending image rows run one at a time in the order they were
	 * submitted.
	 */
	ExecutorService pool;
	/**
	 * The resting background resource of the voice icon that is playing now, put back when another
	 * voice starts.
	 */
	private int oldBackGround;
	/**
	 * The voice icon that last started playing, so playVoice can restore it before it animates a
	 * new one.
	 */
	private ImageView oldView = null;
	private LayoutInflater inflater;
	/**
	 * Voice bubble width bounds in pixels, set to 15% and 70% of the screen width in the
	 * constructor.
	 */
	private int mMinItemWith;
	private int mMaxItemWith;
	Context context;
	Activity activity;
	private PTCampaigner campaigner;

	/**
	 * Stores the value and forces every visible row to rebind.
	 */
	public void setCampaigner(PTCampaigner p) {
		campaigner = p;
		notifyDataSetChanged();
	}
	
	/**
	 * Only sets the flag. The caller must call notifyDataSetChanged for visible rows to show or
	 * hide their checkboxes.
	 */
	public void setPickerEnabled(boolean val) {
		isPicker = val;
	}

	/**
	 * Returns the live list and not a copy, so changes made by the caller also change which
	 * checkboxes show as ticked.
	 */
	public List<PTChatMessage> getSelectedMsgList() {
		return selectedMsgList;
	}

	/**
	 * Opens the location screen for one location row, holding that row's coordinates and address.
	 */
	private class MapClickListener implements OnClickListener {
		LatLng location;

		String address;

		public MapClickListener(LatLng loc, String address) {
			location = loc;
			this.address = address;
		}

		@Override
		public void onClick(View v) {
			// The isOnlyDisplay extra opens the picker as a read-only view of the given point. The
			// activity captured in the constructor starts it.
			Intent intent = new Intent(context, LocationPickerActivity.class);
			intent.putExtra("isOnlyDisplay", true);
			intent.putExtra("latitude", location.latitude);
			intent.putExtra("longitude", location.longitude);
			intent.putExtra("address", address);
			activity.startActivity(intent);
		}
	}

	/**
	 * The message source for every position-based method. getCount returns 0 while it is null.
	 */
	PTChat conversation;
	private ArrayList<Thread> arr_send = new ArrayList<Thread>();

	/**
	 * Set from each message at the start of getView and read by the text, image, voice and
	 * location handlers during the same bind. An empty or missing value is what enables the
	 * heartChat backgrounds.
	 */
	String orderId = null;

	/**
	 * Loads the local profile, asks for the other user's gender, opens the conversation and
	 * measures the screen. The type argument selects the conversation, and null is passed on as
	 * "".
	 */
	public MessageAdapter(Context context, Handler handler,
			String oppositeUserID, String oppositeUserAvator, String oppositeUsername,String type) {
		this.handler = handler;
		this.oppositeUserID = oppositeUserID;
		this.oppositeUserAvator = oppositeUserAvator;
		this.oppositeUsername = oppositeUsername;
		this.context = context;
		pool = Executors.newSingleThreadExecutor();
		// isPicker still holds its false initial value here, so the cast always runs and context
		// must be an Activity.
		if (!isPicker) {
			activity = (Activity) context;
		}

		// With no local profile, ownAvator stays null and ownGender stays 0, so sent rows get the
		// default women avatar.
		PTProfile profile = PTProfile.getLocalCurrentUserProfile();
		if (profile != null) {
			ownAvator = profile.getAvator();

			ownGender = profile.getGender();
			ownUserID = profile.getUsername();
		}

		if (this.oppositeUserID != null) {
			// The gender arrives through a callback. Until it does, oppositeGender is 0 and
			// received rows without an avatar URL show the women default.
			PTProfile.getUserProfile(this.oppositeUserID,
					new PTProfile.GetProfileCallback() {

						@Override
						public void onProfile(PTProfile user) {
							if (user != null) oppositeGender = user.getGender();

						}
					});

		}

		// Opening the conversation also clears its unread count, so opening the adapter marks the
		// chat as read.
		conversation = PTChatManager.getInstance(
				context.getApplicationContext()).getchat(oppositeUserID,
						type==null? "":type);
		conversation.resetAllUnreadMessage();

		inflater = LayoutInflater.from(context);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Example on a 1080 px wide screen: mMaxItemWith = 756 and mMinItemWith = 162.
        mMaxItemWith = (int) (dm.widthPixels * 0.7f);
		mMinItemWith = (int) (dm.widthPixels * 0.15f);

	}

	/**
	 * c must be non-null because its unread count is reset right away before the rebind.
	 */
	public void setConversation(PTChat c) {
		conversation = c;
		conversation.resetAllUnreadMessage();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Messages come from the conversation itself, so a count change is shown only after
		// notifyDataSetChanged.
		return conversation == null ? 0 : conversation.getMsgCount();
	}

	@Override
	public PTChatMessage getItem(int position) {
		if (position >= 0
				&& position >= conversation.getMsgCount()) {

		}
		// A list position maps straight to the conversation's message index, and getItemId returns
		// that same position.
		return conversation.getMessage(position);

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Maps body type and direction to one of the 22 view types, for example a received IMAGE
		// to 5 and a sent IMAGE to 2. A TXT message with is_voice_call still gets a text type.
		PTChatMessage message = conversation.getMessage(position);
		if (message.getBodyType() == PTChatMessage.BodyType.TXT) {
			return message.isReceived() ? MESSAGE_TYPE_RECV_TXT
					: MESSAGE_TYPE_SENT_TXT;
		} else if (message.getBodyType() == PTChatMessage.BodyType.IMAGE) {
			return message.isReceived() ? MESSAGE_TYPE_RECV_IMAGE
					: MESSAGE_TYPE_SENT_IMAGE;

		} else if (message.getBodyType() == PTChatMessage.BodyType.LOCATION) {
			return message.isReceived() ? MESSAGE_TYPE_RECV_LOCATION
					: MESSAGE_TYPE_SENT_LOCATION;
		} else if (message.getBodyType() == PTChatMessage.BodyType.VOICE) {
			return message.isReceived() ? MESSAGE_TYPE_RECV_VOICE
					: MESSAGE_TYPE_SENT_VOICE;

		} else if (message.getBodyType() == PTChatMessage.BodyType.VIDEO) {
			return message.isReceived() ? MESSAGE_TYPE_RECV_VIDEO
					: MESSAGE_TYPE_SENT_VIDEO;
		} else if (message.getBodyType() == PTChatMessage.BodyType.FILE) {
			return message.isReceived() ? MESSAGE_TYPE_RECV_FILE
					: MESSAGE_TYPE_SENT_FILE;
		 } else if (message.getBodyType() == PTChatMessage.BodyType.SIP_AUDIO) {
			 return message.isReceived() ? MESSAGE_TYPE_RECV_VOICE_CALL
					 : MESSAGE_TYPE_SENT_VOICE_CALL;
		 } else if (message.getBodyType() == PTChatMessage.BodyType.FAVORITE) {
		return message.isReceived() ? MESSAGE_TYPE_RECV_FAVORITE
				: MESSAGE_TYPE_SENT_FAVORITE;
		}else if (message.getBodyType() == PTChatMessage.BodyType.PEOPLE) {
			   //判断是不是接收
			return   message.isReceived() ? MESSAGE_TYPE_RECV_PEOPLE
					   : MESSAGE_TYPE_SENT_PEOPLE;
		 }else if (message.getBodyType() == PTChatMessage.BodyType.RedPacket) {
			 //判断是不是接收
			 return   message.isReceived() ? MESSAGE_TYPE_RECV_REDPACKET
					 : MESSAGE_TYPE_SENT_REDPACKET;
		 }else if (message.getBodyType() == PTChatMessage.BodyType.COMMENT) {
			//判断是不是接收
			   return message.isReceived() ? MESSAGE_TYPE_RECV_COMMENT
					   : MESSAGE_TYPE_SENT_COMMENT;
		   }else {
			// -1 equals the ListView constant for ignored item types, so such rows are never
			// recycled.
			return -1;// invalid
		   }
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct MESSAGE_TYPE values (0 through 21) for recycling to
		// work.
		return 22;
	}

	/**
	 * Picks the row layout from body type and direction. The position argument has no effect on
	 * the choice.
	 */
	private View createViewByMessage(PTChatMessage message, int position) {
		View view;

		switch (message.getBodyType()) {
		case LOCATION: {
			// With a null root, the row root's layout_ attributes are dropped, and ListView gives
			// the row default layout params when it adds it.
			view = message.isReceived() ? inflater.inflate(
					R.layout.row_received_location, null) : inflater.inflate(
							R.layout.row_sent_location, null);
			break;
		}
		case IMAGE: {
			view = message.isReceived() ? inflater.inflate(
					R.layout.row_received_picture, null) : inflater.inflate(
							R.layout.row_sent_picture, null);
			break;
		}
		case VOICE: {

			view = message.isReceived() ? inflater.inflate(
					R.layout.row_received_voice, null) : inflater.inflate(
							R.layout.row_sent_voice, null);
			break;
		}
		case VIDEO: {
			view = message.isReceived() ? inflater.inflate(
					R.layout.row_received_video, null) : inflater.inflate(
							R.layout.row_sent_video, null);
			break;
		}
		case FILE: {
			view = message.isReceived() ? inflater.inflate(
					R.layout.row_received_file, null) : inflater.inflate(
							R.layout.row_sent_file, null);
			break;
		}
		case SIP_AUDIO: {
			view = message.isReceived() ? inflater.inflate(
					R.layout.row_received_voice_call, null) : inflater.inflate(
							R.layout.row_sent_voice_call, null);
			break;
		}
			case FAVORITE://收藏消息
			{
				view = message.isReceived() ? inflater.inflate(
						R.layout.row_received_favorite, null) : inflater.inflate(
						R.layout.row_sent_favorite, null);
				break;
			}
			case PEOPLE://名片消息
			{
				view = message.isReceived() ?  inflater.inflate(
						R.layout.row_received_people, null) : inflater.inflate(
						R.layout.row_sent_people, null);

				break;
			}
			case RedPacket:
			{
				view = message.isReceived() ? inflater.inflate(
						R.layout.row_received_red_packet, null) : inflater.inflate(
						R.layout.row_sent_red_packet, null);
				break;
			}
			case COMMENT:
			{
				view = message.isReceived() ? inflater.inflate(
						R.layout.row_received_comment, null) : inflater.inflate(
						R.layout.row_sent_comment, null);
				break;
			}
		// TXT and any body type not listed above land here. The is_voice_call flag chooses the
		// call layout over the plain text one.
		default:
			// 文本消息，或以文本形式发送的语音通话
			view = message.getExtendBooleanAttribute("is_voice_call") ?
					(message.isReceived() ? inflater.inflate(
							R.layout.row_received_voice_call, null) : inflater.inflate(
							R.layout.row_sent_voice_call, null))
					:
					(message.isReceived() ? inflater.inflate(
							R.layout.row_received_message, null) : inflater.inflate(
							R.layout.row_sent_message, null));
		}
		return view;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PTChatMessage message = getItem(position);
		// Must be assigned before the type handlers below run, because they read this field to
		// choose heartChat styling.
		orderId = message.getExtendStringAttribute("@#$Beloonging@#$");

		ViewHolder holder;
		// New rows get a holder that caches the child views this body type uses. Recycled rows
		// reuse the holder that was built for the same view type.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createViewByMessage(message, position);
			holder.rowView = convertView;
			if (message.getBodyType() == PTChatMessage.BodyType.IMAGE) {
				// findViewById returns null for ids not in the layout. A ClassCastException aborts
				// the rest of this block and leaves the later fields null.
				try {
					holder.pictureView = ((ImageView) convertView
							.findViewById(R.id.iv_sendPicture));
					holder.avatarView = ((ImageView) convertView
							.findViewById(R.id.iv_userhead));
					holder.contentText = ((TextView) convertView
							.findViewById(R.id.percentage));
					holder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.progressBar);
					holder.statusIcon = ((ImageView) convertView
							.findViewById(R.id.msg_status));
					holder.userIdText = ((TextView) convertView
							.findViewById(R.id.tv_userid));

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (message.getBodyType() == PTChatMessage.BodyType.TXT
					|| message.getBodyType() == null) {
				try {
					holder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.pb_sending);
					holder.statusIcon = ((ImageView) convertView
							.findViewById(R.id.msg_status));
					holder.avatarView = ((ImageView) convertView
							.findViewById(R.id.iv_userhead));
					holder.contentText = ((TextView) convertView
							.findViewById(R.id.tv_chatcontent));
					holder.userIdText = ((TextView) convertView
							.findViewById(R.id.tv_userid));

				} catch (Exception e) {
					e.printStackTrace();
				}

				// The call layout reuses the pictureView slot for its call icon.
				if (message.getExtendBooleanAttribute("is_voice_call")) {
					// show voice call layout for text message
					holder.pictureView = (ImageView) convertView
							.findViewById(R.id.iv_call_icon);
					holder.contentText = ((TextView) convertView
							.findViewById(R.id.tv_chatcontent));
				}
			} else if (message.getBodyType() == PTChatMessage.BodyType.VOICE) {
				// 语音消息
				try {
					holder.pictureView = ((ImageView) convertView
							.findViewById(R.id.iv_voice));

					holder.avatarView = ((ImageView) convertView
							.findViewById(R.id.iv_userhead));
					holder.contentText = ((TextView) convertView
							.findViewById(R.id.tv_length));
					holder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.pb_sending);
					holder.statusIcon = ((ImageView) convertView
							.findViewById(R.id.msg_status));
					holder.userIdText = ((TextView) convertView
							.findViewById(R.id.tv_userid));
					holder.unreadIcon = (ImageView) convertView
							.findViewById(R.id.iv_unread_voice);

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (message.getBodyType() == PTChatMessage.BodyType.LOCATION) {
				try {
					holder.locationLayout = (LinearLayout) convertView
							.findViewById(R.id.ll_location);
					holder.avatarView = ((ImageView) convertView
							.findViewById(R.id.iv_userhead));
					holder.contentText = ((TextView) convertView
							.findViewById(R.id.tv_chat_location));
					holder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.pb_sending);
					holder.statusIcon = ((ImageView) convertView
							.findViewById(R.id.msg_status));
					holder.userIdText = ((TextView) convertView
							.findViewById(R.id.tv_userid));

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (message.getBodyType() == PTChatMessage.BodyType.VIDEO) {
				try {
					holder.pictureView = ((ImageView) convertView
							.findViewById(R.id.chatting_content_iv));
					holder.avatarView = ((ImageView) convertView
							.findViewById(R.id.iv_userhead));
					holder.contentText = ((TextView) convertView
							.findViewById(R.id.percentage));
					holder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.progressBar);
					holder.statusIcon = ((ImageView) convertView
							.findViewById(R.id.msg_status));
					holder.sizeText = ((TextView) convertView
							.findViewById(R.id.chatting_size_iv));
					holder.lengthText = ((TextView) convertView
							.findViewById(R.id.chatting_length_iv));
					holder.statusButton = ((ImageView) convertView
							.findViewById(R.id.chatting_status_btn));
					holder.statusContainer = (LinearLayout) convertView
							.findViewById(R.id.container_status_btn);
					holder.userIdText = ((TextView) convertView
							.findViewById(R.id.tv_userid));
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (message.getBodyType() == PTChatMessage.BodyType.FILE) {
				try {
					holder.avatarView = ((ImageView) convertView
							.findViewById(R.id.iv_userhead));
					holder.fileNameText = ((TextView) convertView
							.findViewById(R.id.tv_file_name));
					holder.fileSizeText = ((TextView) convertView
							.findViewById(R.id.tv_file_size));
					holder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.pb_sending);
					holder.statusIcon = ((ImageView) convertView
							.findViewById(R.id.msg_status));
					holder.fileStateText = ((TextView) convertView
							.findViewById(R.id.tv_file_state));
					holder.fileContainer = (LinearLayout) convertView
							.findViewById(R.id.ll_file_container);
					holder.contentText = ((TextView) convertView
							.findViewById(R.id.percentage));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					holder.userIdText = ((TextView) convertView
							.findViewById(R.id.tv_userid));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (message.getBodyType() == PTChatMessage.BodyType.SIP_AUDIO) {
				// The condition reduces to received, or sent without end_not_enough_money. Only
				// the sent-and-flagged case takes the else branch, which has no call icon because
				// getView draws it with handleTextMessage.
				if (message.isReceived() || (!message.isReceived() && !message
						.getExtendBooleanAttribute("end_not_enough_money"))) {
					try {
						holder.progressBar = (ProgressBar) convertView
								.findViewById(R.id.pb_sending);
						holder.statusIcon = ((ImageView) convertView
								.findViewById(R.id.msg_status));
						holder.avatarView = ((ImageView) convertView
								.findViewById(R.id.iv_userhead));
						holder.contentText = ((TextView) convertView
								.findViewById(R.id.tv_chatcontent));
						holder.userIdText = ((TextView) convertView
								.findViewById(R.id.tv_userid));
					} catch (Exception e) {
						e.printStackTrace();
					}
					holder.pictureView = (ImageView) convertView
							.findViewById(R.id.iv_call_icon);
					holder.contentText = ((TextView) convertView
							.findViewById(R.id.tv_chatcontent));

				} else {
					try {
						holder.progressBar = (ProgressBar) convertView
								.findViewById(R.id.pb_sending);
						holder.statusIcon = ((ImageView) convertView
								.findViewById(R.id.msg_status));
						holder.avatarView = ((ImageView) convertView
								.findViewById(R.id.iv_userhead));
						holder.contentText = ((TextView) convertView
								.findViewById(R.id.tv_chatcontent));
						holder.userIdText = ((TextView) convertView
								.findViewById(R.id.tv_userid));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if(message.getBodyType() == PTChatMessage.BodyType.PEOPLE){
				// 名片
				try {
					holder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.pb_sending);
					holder.statusIcon = ((ImageView) convertView
							.findViewById(R.id.msg_status));
					holder.avatarView = ((ImageView) convertView
							.findViewById(R.id.iv_userhead));
					holder.contentText = ((TextView) convertView
							.findViewById(R.id.tv_chatcontent));
					holder.userIdText = ((TextView) convertView
							.findViewById(R.id.tv_userid));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(message.getBodyType() == PTChatMessage.BodyType.FAVORITE){
				try {
					holder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.pb_sending);
					holder.statusIcon = ((ImageView) convertView
							.findViewById(R.id.msg_status));
					holder.avatarView = ((ImageView) convertView
							.findViewById(R.id.iv_userhead));
					holder.contentText = ((TextView) convertView
							.findViewById(R.id.tv_chatcontent));
					holder.userIdText = ((TextView) convertView
							.findViewById(R.id.tv_userid));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if (message.getBodyType() == PTChatMessage.BodyType.RedPacket) {
				try {
					holder.avatarView = ((ImageView) convertView
							.findViewById(R.id.iv_userhead));
					holder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.pb_sending);
					holder.statusIcon = ((ImageView) convertView
							.findViewById(R.id.msg_status));
					holder.redPacketReceivedText = ((TextView) convertView
							.findViewById(R.id.tv_redpackge_reced));
                    holder.redPacketTitleText = ((TextView) convertView
							.findViewById(R.id.tv_redpackge_title));
					holder.contentText = ((TextView) convertView
							.findViewById(R.id.tv_chatcontent));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(message.getBodyType() == PTChatMessage.BodyType.COMMENT){
			try {
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.pb_sending);
				holder.statusIcon = ((ImageView) convertView
						.findViewById(R.id.msg_status));
				holder.avatarView = ((ImageView) convertView
						.findViewById(R.id.iv_userhead));
				holder.contentText = ((TextView) convertView
						.findViewById(R.id.tv_chatcontent));
				holder.userIdText = ((TextView) convertView
						.findViewById(R.id.tv_userid));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

			// The holder is stored as the tag so that later binds, and updataView, can fetch it
			// from the row.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// set correct icon for picker mode
		if (isPicker) {
			// Only layouts that contain btn_icon get a checkbox. Each tap toggles this message in
			// selectedMsgList and rebinds so the icon redraws.
			View iconView = convertView.findViewById(R.id.btn_icon);
			if (iconView != null) {
				iconView.setVisibility(View.VISIBLE);
				iconView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if (selectedMsgList.contains(message)){
							selectedMsgList.remove(message);
						}else{
							selectedMsgList.add(message);
						}
						notifyDataSetChanged();
					}
				});
				// Runs on every bind so that recycled rows show the selection state of their
				// current message.
				ImageView iconImageView = (ImageView)convertView.findViewById(R.id.icon);
				if (iconImageView != null) {
					if (selectedMsgList.contains(message)){
						iconImageView.setBackgroundResource(R.mipmap.my_publish_checkbox_focus);
					}else{
						iconImageView.setBackgroundResource(R.mipmap.my_publish_checkbox_default);
					}
				}
			}
		} else {
			// Hides a checkbox that may still be showing from picker mode on a recycled row.
			View iconView = convertView.findViewById(R.id.btn_icon);
			if (iconView != null) {
				iconView.setVisibility(View.GONE);
			}
		}
		
		if (!message.isReceived()) {
			// Looked up on every bind of a sent row, since these ids are not cached when the
			// holder is built.
			holder.ackText = ((TextView) convertView.findViewById(R.id.tv_ack));
			holder.deliveredText = ((TextView) convertView
					.findViewById(R.id.tv_delivered));
		}

		// Dispatches to the handler for the body type. Handlers fill only the holder fields that
		// their layout supplied.
		switch (message.getBodyType()) {
		case TXT:
			// 文本消息
			handleTextMessage(message, holder, position);
			break;
		case LOCATION: {
			// 位置消息
			handleLocationMessage(message, holder);
			break;
		}
		case IMAGE: {
			// 图片消息
			handleImageMessage(message, holder, position, convertView);
			break;
		}
		case VOICE: {
			handleVoiceMessage(message, holder);
			break;
		}
		case VIDEO: {
			// 视频消息
			handleVideoMessage(message, holder, position, convertView);
			break;
		}
		case FILE: {
			// 普通文件消息
			handleFileMessage(message, holder, position, convertView);
			break;
		}
		case SIP_AUDIO: {
			// Same split as in holder creation: a sent call flagged end_not_enough_money is drawn
			// by handleTextMessage, which shows the balance text.
			if (message.isReceived() || (!message.isReceived() && !message
					.getExtendBooleanAttribute("end_not_enough_money")))
				handleVoiceCallMessage(message, holder, position);
			else
				// show as normal text message
				handleTextMessage(message, holder, position);
			break;
		}
            case PEOPLE:{// 名片
                handlePeopleMessage(message,holder,position);
            }break;
            case RedPacket: {// 红包
                    handleRedPacketMessage(message,holder,position);
			}
			break;
			case FAVORITE:
            handleFavoriteMessage(message,holder,position);
			break;
            case COMMENT: {
            handleCommentMessage(message,holder,position);
        }
		default:
			// not supported
			break;
		}

		// 如果是发送的消息，有消息状态标识
		if (!message.isReceived()) {
			// Tapping the status icon on any sent row asks the conversation to resend by message
			// ID. So every sent layout must supply msg_status, or this line throws.
			holder.statusIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					conversation.resend(message.getMessageID());
				}

			});
			if (holder.avatarView != null)
				holder.avatarView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
		} else {
			if (holder.avatarView != null)
				holder.avatarView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
		}

		// Every row layout must contain a timestamp view, since it is used with no null check.
		TextView timestamp = (TextView) convertView
				.findViewById(R.id.timestamp);
		// The first row always shows its time. Later rows show it only when the gap to the
		// previous message is not one that DateUtils.isCloseTime treats as close.
		if (position == 0) {
			timestamp.setText(DateUtils
					.formatTimestamp(new Date(message.getTime())));
			timestamp.setVisibility(View.VISIBLE);
		} else {
			// 判断消息时间间隔
			PTChatMessage prevMessage = conversation
					.getMessage(position - 1);

			if (DateUtils.isCloseTime(message.getTime(), prevMessage
					.getTime())) {
				timestamp.setVisibility(View.GONE);
			} else {
				timestamp.setText(DateUtils.formatTimestamp(new Date(message
						.getTime())));
				timestamp.setVisibility(View.VISIBLE);
			}
		}

		// Received rows use the other user's avatar URL and sent rows use the local one. Each
		// falls back to a gender default.
		if (message.isReceived()) {
			if (oppositeUserAvator != null && !oppositeUserAvator.isEmpty()) {
				SetImgUtil.loadImage(context, oppositeUserAvator,
						holder.avatarView, R.mipmap.my_personal_img_default);
			} else {
				// Gender 0 selects the women default and any other value selects the men default.
				if (oppositeGender == 0)
					holder.avatarView.setImageDrawable(context.getResources()
							.getDrawable(R.mipmap.default_women_img));
				else
					holder.avatarView.setImageDrawable(context.getResources()
							.getDrawable(R.mipmap.default_men_img));
			}
		} else {
			if (ownAvator != null && !"".equals(ownAvator))
				SetImgUtil.loadImage(context, ownAvator,
						holder.avatarView, R.mipmap.my_personal_img_default);
			else {
				if (ownGender == 0)
					holder.avatarView.setImageDrawable(context.getResources()
							.getDrawable(R.mipmap.default_women_img));
				else
					holder.avatarView.setImageDrawable(context.getResources()
							.getDrawable(R.mipmap.default_men_img));
			}
		}

		return convertView;
	}
	
	/**
	 * Draws TXT rows and flagged SIP_AUDIO rows. Special subjects or attributes show a
	 * system-notice layout, and everything else shows a normal bubble with its delivery status.
	 */
	private void handleTextMessage(PTChatMessage message, ViewHolder holder,
								   final int position) {
		View systemLayout = holder.rowView.findViewById(R.id.system_msg_layout);
		View myLayout = holder.rowView.findViewById(R.id.normal_layout);
		// heartChat styling applies only when orderId is empty. If heartChat is present but false,
		// no background is set, so the row keeps what it had from its last bind.
		if (message.hasExtendAttribute("heartChat") && TextUtils.isEmpty(orderId)) {
			if (message.getExtendBooleanAttribute("heartChat")) {
				if (message.isReceived()) {
					holder.contentText.setBackgroundResource(R.drawable.xinyikuang);
					holder.contentText.setTextColor(context.getResources().getColor(R.color.white));
				} else {
					holder.contentText.setBackgroundResource(R.drawable.xinyikuang01);
				}
			}
		} else {
			if (message.isReceived()) {
				holder.contentText.setTextColor(context.getResources().getColor(R.color.title_text_color));
				holder.contentText.setBackgroundResource(R.drawable.bg_chat_voice_left);
			} else {
				holder.contentText.setBackgroundResource(R.drawable.bg_chat_voice_right);
			}
		}
		// Sent rows always hide the system "more" button, so their layouts must contain
		// system_msg_title_more.
		if (!message.isReceived()) {
			TextView moreButton = (TextView) holder.rowView.findViewById(R.id.system_msg_title_more);
			moreButton.setVisibility(View.GONE);
			moreButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
				}
			});
		}
 		// The first matching test wins, in this order: $#favo or $#unfavo subject,
 		// KeySubmitComment, $#following or $#unfollow, pay_failure, $#taskOrder. Only when none
 		// match does the normal bubble show.
 		if ("$#favo".equals(message.getSubject()) || "$#unfavo".equals(message.getSubject())) {
			systemLayout.setVisibility(View.VISIBLE);
			myLayout.setVisibility(View.GONE);
			ImageView imageView = (ImageView)holder.rowView.findViewById(R.id.system_msg_icon);
			imageView.setImageResource(R.mipmap.message_grift_small_icon);
			TextView textView = (TextView)holder.rowView.findViewById(R.id.system_msg_title);
			if ("$#favo".equals(message.getSubject())) {
				String payUnit = context.getResources().getString(R.string.open_chat_with_fee);
				String fee = message.getExtendStringAttribute("fee");
				textView.setText(String.format(payUnit, oppositeUsername, fee));
			}else {
				String unfavoUnit = context.getResources().getString(R.string.close_chat_with_fee);
				textView.setText(String.format(unfavoUnit, oppositeUsername));
			}
		} else if (message.getExtendBooleanAttribute("KeySubmitComment")) {
			systemLayout.setVisibility(View.VISIBLE);
			myLayout.setVisibility(View.GONE);
			ImageView imageView = (ImageView)holder.rowView.findViewById(R.id.system_msg_icon);
			imageView.setImageResource(R.mipmap.message_report_small_icon);
			TextView textView = (TextView)holder.rowView.findViewById(R.id.system_msg_title);
			textView.setText(R.string.submit_comment_from);
		} else if ("$#following".equals(message.getSubject()) || "$#unfollow".equals(message.getSubject())) {
			// relation 0, 1 and 2 pick the unfollow, follow and mutual texts. Any other value
			// leaves the title text as the recycled row had it.
			int relation = message.getExtendIntAttribute("relation");
			systemLayout.setVisibility(View.VISIBLE);
			myLayout.setVisibility(View.GONE);
			ImageView imageView = (ImageView)holder.rowView.findViewById(R.id.system_msg_icon);
			imageView.setImageResource(R.mipmap.icon_chat_notify);
			TextView textView = (TextView)holder.rowView.findViewById(R.id.system_msg_title);
			if (message.isReceived()) {
				Log.i("RECEIVEDPUSHID",relation+"");
				// A null or empty oppositeUsername is replaced by "", so the text starts straight
				// with the localized phrase.
				if (relation == 0) {
					String username = oppositeUsername;
					if (username == null || username.length() == 0) {
						username = "";
					}
					textView.setText(username + context.getString(R.string.unfollow_you));
				} else if (relation == 1) {//=====被关注/被添加
					String username = oppositeUsername;
					if (username == null || username.length() == 0) {
						username = "";
					}
					textView.setText(username + context.getString(R.string.follow_you));
				} else if (relation == 2) {//=====互相关注/互相添加
					if (oppositeUsername != null && oppositeUsername.length() != 0) {
						textView.setText(String.format(context.getString(R.string.become_friends), oppositeUsername));
					} else
						textView.setText(context.getString(R.string.become_friends_2));
				}
			}else {
				Log.i("SENTPUSHID",relation+"");
				if (relation == 0) {
					String username = oppositeUsername;
					if (username == null || username.length() == 0) {
						username = "";
					}
					textView.setText(context.getString(R.string.you_unfollow) + username);
				} else if (relation == 1) {//====关注/添加
					String username = oppositeUsername;
					if (username == null || username.length() == 0) {
						username = "";
					}
					textView.setText(context.getString(R.string.you_follow) + username);
				} else if (relation == 2) {//====互相关注/添加
					if (oppositeUsername != null && oppositeUsername.length() != 0) {
						textView.setText(String.format(context.getString(R.string.become_friends), oppositeUsername));
					} else
						textView.setText(context.getString(R.string.become_friends_2));
				}
			}
		}else if (message.hasExtendAttribute("pay_failure")) {
			systemLayout.setVisibility(View.VISIBLE);
			myLayout.setVisibility(View.GONE);
			ImageView imageView = (ImageView)holder.rowView.findViewById(R.id.system_msg_icon);
			imageView.setImageResource(R.mipmap.icon_chat_notify);
			TextView textView = (TextView)holder.rowView.findViewById(R.id.system_msg_title);
		} else if ("$#taskOrder".equals(message.getSubject())) {
			systemLayout.setVisibility(View.VISIBLE);
			myLayout.setVisibility(View.GONE);
			ImageView imageView = (ImageView)holder.rowView.findViewById(R.id.system_msg_icon);
			imageView.setImageResource(R.mipmap.icon_chat_notify);
			TextView textView = (TextView)holder.rowView.findViewById(R.id.system_msg_title);

			// s is the task status passed to PTCampaigner.getChatRecord, and uid names the party
			// that started the task.
			int status = message.getExtendIntAttribute("s");
			String uid = message.getExtendStringAttribute("uid");
			String nickname = message.getExtendStringAttribute("nickname");

			String current = HubUser.current().getName();
			// Example: uid "b" with current user "a" takes the first branch and passes "you"
			// first. A null uid or current name falls to the second branch.
			if (uid != null && current != null && !current.equals(uid)) { // 他人发起
				textView.setText(PTCampaigner.getChatRecord(status, context.getString(R.string.you), nickname));
			} else { // 我发起
				textView.setText(PTCampaigner.getChatRecord(status, nickname, context.getString(R.string.you)));
			}
		} else {
			// Normal bubble: the system layout is hidden so a recycled system row does not keep
			// its notice.
			systemLayout.setVisibility(View.GONE);
			myLayout.setVisibility(View.VISIBLE);
			// Only a sent call flagged end_not_enough_money reaches here with a SIP_AUDIO body,
			// and it shows the balance message because it has no text body.
			if (message.getBodyType() == PTChatMessage.BodyType.SIP_AUDIO) {
				// a sent call that ended because the caller's balance ran out
				holder.contentText.setText(R.string.account_balance_is_not_enough);
			} else {
				// The body must be a PTTextMessageBody for TXT rows. SpanStringUtils turns the raw
				// text into a spannable for display.
				PTTextMessageBody body = (PTTextMessageBody) message.getBody();
				holder.contentText.setText(SpanStringUtils.buildSpannable(1, context, holder.contentText, body.getMessage()));
			}

			// if sending is message, deal with progressbar and send failed
			// icon.
			if (!message.isReceived())
			{
				// Delivered or None hides both indicators, Sending shows the progress bar, and
				// each DeliveryFailed status shows the tappable resend icon. Any other status
				// leaves both as they were.
				PTMessage.MessageStatus status = message.getStatus();
				if (status == PTMessage.MessageStatus.Delivered ||status == PTMessage.MessageStatus.None)
				{
					holder.progressBar.setVisibility(View.GONE);
					holder.statusIcon.setVisibility(View.GONE);

				}
				else if (status == PTMessage.MessageStatus.Sending)
				{
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.statusIcon.setVisibility(View.GONE);

				}
				else if (status == PTMessage.MessageStatus.DeliveryFailed
						|| status == PTMessage.MessageStatus.DeliveryFailedTimeout
						|| status == PTMessage.MessageStatus.DeliveryFailedNoConnection
						|| status == PTMessage.MessageStatus.DeliveryFailedNoTargetID
						|| status == PTMessage.MessageStatus.DeliveryFailedEmptyMessage
						|| status == PTMessage.MessageStatus.DeliveryFailedServerUnreachable
						|| status == PTMessage.MessageStatus.DeliveryFailedNetworkUnreachable
						|| status == PTMessage.MessageStatus.DeliveryFileFailed)
				{
					holder.progressBar.setVisibility(View.GONE);
					holder.statusIcon.setVisibility(View.VISIBLE);
				}
			}
		}

	}

    /**
     * Draws a contact-card row from the avatarUrl, id and name extended attributes, then applies
     * the same delivery-status mapping as text rows.
     */
    private void handlePeopleMessage(PTChatMessage message,ViewHolder holder,
                                   final int position)
	{
        String avatarUrl = message.getExtendStringAttribute("avatarUrl");
        String id = message.getExtendStringAttribute("id");
        String name = message.getExtendStringAttribute("name");
        TextView tv_name=(TextView) holder.rowView.findViewById(R.id.tv_name);
        tv_name.setText(name);
        TextView tv_id=(TextView) holder.rowView.findViewById(R.id.tv_id);
        LinearLayout row_recv=(LinearLayout)holder.rowView.findViewById(R.id.row_recv);
        tv_id.setText(id);
        // Unlike text, image, voice and location rows, orderId is not checked here, so the
        // heartChat background depends only on the attribute.
        if (message.hasExtendAttribute("heartChat")) {
            if (message.getExtendBooleanAttribute("heartChat")) {
                if (message.isReceived()) {
                    row_recv.setBackgroundResource(R.mipmap.bg_shili_mingpian_xinyin);
                } else {
                    row_recv.setBackgroundResource(R.mipmap.bg_shili_mingpian01_xinyin);
                }
            }
        } else {
            if (message.isReceived()) {
                row_recv.setBackgroundResource(R.mipmap.bg_shili_mingpian);
            } else {
                row_recv.setBackgroundResource(R.mipmap.bg_shili_mingpian01);
            }
        }
        CircleImageView avatarView=(CircleImageView) holder.rowView.findViewById(R.id.pepole_avatar);
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            SetImgUtil.loadImage(context, avatarUrl,
                    avatarView, R.mipmap.my_personal_img_default);
        } else {
            // Without an avatar URL, the card's gender comes from the local contact table by id,
            // with 0 meaning the women default.
            if ( ContacterDao.getInstance(context).getGender(id) == 0)
                avatarView.setImageDrawable(context.getResources()
                        .getDrawable(R.mipmap.default_women_img));
            else
                avatarView.setImageDrawable(context.getResources()
                        .getDrawable(R.mipmap.default_men_img));
        }
        // Same status mapping as in handleTextMessage.
        if (!message.isReceived()) {
            PTMessage.MessageStatus status = message.getStatus();
            if (status == PTMessage.MessageStatus.Delivered ||status == PTMessage.MessageStatus.None)
            {
                holder.progressBar.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);

            }
            else if (status == PTMessage.MessageStatus.Sending)
            {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.GONE);

            }
            else if (status == PTMessage.MessageStatus.DeliveryFailed
                    || status == PTMessage.MessageStatus.DeliveryFailedTimeout
                    || status == PTMessage.MessageStatus.DeliveryFailedNoConnection
                    || status == PTMessage.MessageStatus.DeliveryFailedNoTargetID
                    || status == PTMessage.MessageStatus.DeliveryFailedEmptyMessage
                    || status == PTMessage.MessageStatus.DeliveryFailedServerUnreachable
                    || status == PTMessage.MessageStatus.DeliveryFailedNetworkUnreachable
                    || status == PTMessage.MessageStatus.DeliveryFileFailed)
            {
                holder.progressBar.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.VISIBLE);
            }
        }
        // Setting a click listener makes row_recv clickable, so taps on the card are handled here
        // and not by the list row. The long-click returns false, so it does not consume the event.
        row_recv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        row_recv.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                return false;
            }
        });


	}

	/**
	 * Draws a favorite row from a PTFavoriteMessageBody title, info and image URL, and shows the
	 * delivery status when sent.
	 */
	private void handleFavoriteMessage(final PTChatMessage message,ViewHolder holder,
									 final int position)
	{
		PTFavoriteMessageBody body = (PTFavoriteMessageBody) message.getBody();
		TextView  tv_title = (TextView)holder.rowView.findViewById(R.id.tv_title);
		tv_title.setText(body.getTitle());
		TextView tv_info = (TextView)holder.rowView.findViewById(R.id.tv_info);
		tv_info.setText(body.getInfo());
		CircleImageView  circleImageView = (CircleImageView)holder.rowView.findViewById(R.id.img);
		String imgUrl = body.getImgUrl();
		if (imgUrl != null && imgUrl.length() > 0)
		{
			// Uses the cached bitmap when there is one. If not, it starts a load and, until the
			// next bind, the view keeps whatever image it already had.
			Bitmap bitmap = PTAsyncImageLoader.getCachedBitmap(imgUrl);
			if (bitmap != null)
				circleImageView.setImageBitmap(bitmap);
			else
				new PTAsyncImageLoader().loadImage(imgUrl, new PTAsyncImageLoader.PTAsyncImageLoaderListner() {

					@Override
					public void onImageLoaded(Bitmap bitmap) {
						// The loaded bitmap is ignored. Rebinding the list makes this method query
						// getCachedBitmap again.
						notifyDataSetChanged();
					}
				}, null);
		}
		else
		{
			// An empty or null URL shows the default avatar image.
			circleImageView.setImageResource(R.mipmap.my_personal_img_default);
		}
		if (!message.isReceived()) {
			PTMessage.MessageStatus status = message.getStatus();
			if (status == PTMessage.MessageStatus.Delivered ||status == PTMessage.MessageStatus.None)
			{
				holder.progressBar.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);

			}
			else if (status == PTMessage.MessageStatus.Sending)
			{
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.statusIcon.setVisibility(View.GONE);

			}
			else if (status == PTMessage.MessageStatus.DeliveryFailed
					|| status == PTMessage.MessageStatus.DeliveryFailedTimeout
					|| status == PTMessage.MessageStatus.DeliveryFailedNoConnection
					|| status == PTMessage.MessageStatus.DeliveryFailedNoTargetID
					|| status == PTMessage.MessageStatus.DeliveryFailedEmptyMessage
					|| status == PTMessage.MessageStatus.DeliveryFailedServerUnreachable
					|| status == PTMessage.MessageStatus.DeliveryFailedNetworkUnreachable
					|| status == PTMessage.MessageStatus.DeliveryFileFailed)
			{
				holder.progressBar.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.VISIBLE);
			}
		}

		// Registering these listeners makes row_main_layout clickable. The long-click returns
		// false, so the event is not consumed.
		View rowLayout = holder.rowView.findViewById(R.id.row_main_layout);
		rowLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		rowLayout.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
				return false;
			}
		});
	}

    /**
     * Draws a red-packet row: the fee amount, a received or sent title, and for sent rows the
     * usual delivery status.
     */
    private void handleRedPacketMessage(final PTChatMessage message,ViewHolder holder,
                                     final int position)
    {
        String payUnit = context.getString(R.string.chat_msg_pay_unit);
        double fee_count=message.getExtendDoubleAttribute("fee");
		// The localized unit becomes a prefix of the pattern, so a fee of 12.5 prints as the unit
		// followed by 12.50, and 0.456 rounds to 0.46.
		DecimalFormat df = new DecimalFormat(payUnit + "#0.00"); // format decimal data
        holder.contentText.setText(df.format(fee_count)+"");

        holder.rowView.findViewById(R.id.rl).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The received marker shows only on received packets. Sent packets hide it so a recycled
        // row does not keep it.
        if (message.isReceived() == true)
        {
            holder.redPacketReceivedText.setVisibility(View.VISIBLE);
            holder.redPacketTitleText.setText(R.string.got_redpacket);
        }
        else {
            holder.redPacketReceivedText.setVisibility(View.GONE);
            holder.redPacketTitleText.setText(R.string.send_redpacket);
        }

		if (!message.isReceived()) {
			PTMessage.MessageStatus status = message.getStatus();
			if (status == PTMessage.MessageStatus.Delivered ||status == PTMessage.MessageStatus.None)
			{
				holder.progressBar.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);

			}
			else if (status == PTMessage.MessageStatus.Sending)
			{
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.statusIcon.setVisibility(View.GONE);

			}
			else if (status == PTMessage.MessageStatus.DeliveryFailed
					|| status == PTMessage.MessageStatus.DeliveryFailedTimeout
					|| status == PTMessage.MessageStatus.DeliveryFailedNoConnection
					|| status == PTMessage.MessageStatus.DeliveryFailedNoTargetID
					|| status == PTMessage.MessageStatus.DeliveryFailedEmptyMessage
					|| status == PTMessage.MessageStatus.DeliveryFailedServerUnreachable
					|| status == PTMessage.MessageStatus.DeliveryFailedNetworkUnreachable
					|| status == PTMessage.MessageStatus.DeliveryFileFailed)
			{
				holder.progressBar.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.VISIBLE);
			}
		}

    }

    /**
     * Shows the PTCommentMessageBody reason text, with the same delivery-status mapping as text
     * rows.
     */
    private void handleCommentMessage(final PTChatMessage message,ViewHolder holder,
										   final int position)
	{
		PTCommentMessageBody body = (PTCommentMessageBody) message.getBody();
		holder.contentText.setText(body.getReason());

		if (!message.isReceived()) {
			PTMessage.MessageStatus status = message.getStatus();
			if (status == PTMessage.MessageStatus.Delivered ||status == PTMessage.MessageStatus.None)
			{
				holder.progressBar.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);

			}
			else if (status == PTMessage.MessageStatus.Sending)
			{
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.statusIcon.setVisibility(View.GONE);

			}
			else if (status == PTMessage.MessageStatus.DeliveryFailed
					|| status == PTMessage.MessageStatus.DeliveryFailedTimeout
					|| status == PTMessage.MessageStatus.DeliveryFailedNoConnection
					|| status == PTMessage.MessageStatus.DeliveryFailedNoTargetID
					|| status == PTMessage.MessageStatus.DeliveryFailedEmptyMessage
					|| status == PTMessage.MessageStatus.DeliveryFailedServerUnreachable
					|| status == PTMessage.MessageStatus.DeliveryFailedNetworkUnreachable
					|| status == PTMessage.MessageStatus.DeliveryFileFailed)
			{
				holder.progressBar.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Millisecond constants used by getDurationString.
	 */
	private final static long OneMinute = 60 * 1000;
	private final static long OneHour = 60 * OneMinute;

	/**
	 * Formats milliseconds as hh:mm:ss. Example: 3725000 gives hour 1, min 2, second 5, so
	 * "01:02:05". Hours are not wrapped, so 360000000 gives "100:00:00".
	 */
	public static String getDurationString(long millSecond) {
		int hour = (int) (millSecond / OneHour);
		int min = (int) (millSecond % OneHour / OneMinute);
		int second = (int) (millSecond % OneMinute / 1000);

		StringBuilder sb = new StringBuilder();
		// Each part is zero-padded to two digits by hand, so 5 becomes "05" and 12 stays "12".
		if (hour < 10) {
			sb.append("0");
		}
		sb.append(hour);
		sb.append(":");
		if (min < 10) {
			sb.append("0");
		}
		sb.append(min);
		sb.append(":");
		if (second < 10) {
			sb.append("0");
		}
		sb.append(second);
		return sb.toString();
	}

	/**
	 * Draws a call row: the call length for connected calls, otherwise an end reason chosen by
	 * direction.
	 */
	private void handleVoiceCallMessage(PTChatMessage message, ViewHolder holder, final int position) {
		PTSipAudioMessageBody body = (PTSipAudioMessageBody)message.getBody();
		Log.i("BODYTIME","通话时长"+body.getDuration());
		// getDuration is treated as milliseconds. For example 65000 shows the duration label
		// followed by "00:01:05".
		if (body.isConnected()) {
			holder.contentText.setText(String.format("%s%s", context.getString(R.string.audio_call_duration),getDurationString(body.getDuration())));
		}else {
			// not connected, display end reason
			int status = message.getExtendIntAttribute("end_status");
			// end_status 1, 2, 3 and 5 map to no answer, hang-up by caller, hang-up by callee and
			// busy. Received rows use the _to strings and sent rows the _from strings. Any other
			// value, such as 0 or 4, shows the unaccepted-call text.
			if (message.isReceived()) {
				if (status == 1) { // no answer
					holder.contentText.setText(R.string.end_call_status_no_answer_to);
				} else if (status == 2) { // hang up by initiator
					holder.contentText.setText(R.string.end_call_status_hangup_by_initiator_to);
				} else if (status == 3) { // hang up by target
					holder.contentText.setText(R.string.end_call_status_hangup_by_target_to);
				} else if (status == 5) { // busy
					holder.contentText.setText(R.string.end_call_status_busy_to);
				} else {
					holder.contentText.setText(R.string.audio_call_unaccepted_incoming_call);
				}
			} else {
				if (status == 1) { // no answer
					holder.contentText.setText(R.string.end_call_status_no_answer_from);
				} else if (status == 2) { // hang up by initiator
					holder.contentText.setText(R.string.end_call_status_hangup_by_initiator_from);
				} else if (status == 3) { // hang up by target
					holder.contentText.setText(R.string.end_call_status_hangup_by_target_from);
				} else if (status == 5) { // busy
					holder.contentText.setText(R.string.end_call_status_busy_from);
				} else {
					holder.contentText.setText(R.string.audio_call_unaccepted_outgoing_call);
				}
			}
		}
		
		// Outside picker mode these listeners make the text and rl_picture clickable. In picker
		// mode they are not set here.
		View clickView = holder.rowView.findViewById(R.id.rl_picture);
		if (!isPicker) {
			holder.contentText.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
				}
			});
			
			clickView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
				}
				
			});
		}
	}

	/**
	 * Draws an image row. Received images show progress while the message is Inprogress or load
	 * from the image directory. Sent images load from the local path and show the delivery status.
	 */
	private void handleImageMessage(final PTChatMessage message,
                                    final ViewHolder holder, final int position, View convertView) {
		// The row's position goes into the progress bar tag so that a download timer can tell
		// whether this holder still shows the same row.
		holder.progressBar.setTag(position);
		String fileName = message.getExtendStringAttribute("remoteUrl");
		String localPath = message.getExtendStringAttribute("localurl");
		// The received file is looked up under the image directory by the remoteUrl attribute. If
		// that attribute is missing, the name becomes the text "null".
		String imgPath = PathUtil.getInstance().getImagePath() + "/" + fileName;
		initPictureClickListener(holder, message, position);
		ImageView iv_img = (ImageView) holder.rowView.findViewById(R.id.iv_chat_with_heart);
		// The heart badge shows only for heartChat with an empty orderId. If heartChat is present
		// but false, the badge keeps its previous visibility.
		if (message.hasExtendAttribute("heartChat") && TextUtils.isEmpty(orderId)) {
			if (message.getExtendBooleanAttribute("heartChat")) {
				iv_img.setVisibility(View.VISIBLE);
			}
		} else {
			iv_img.setVisibility(View.GONE);
		}
		

		// Received: an Inprogress message starts a simulated progress display. Otherwise the image
		// loads if the file exists, or the default image is shown.
		if (message.isReceived()) {
			if (message.getStatus() == PTMessage.MessageStatus.Inprogress) {
				holder.pictureView.setImageResource(R.mipmap.default_img);
				showDownloadImageProgress(message, holder, imgPath);
			}else{
				if (SetImgUtil.isFileExists(imgPath)) {
					holder.progressBar.setVisibility(View.GONE);
					holder.contentText.setVisibility(View.GONE);
					SetImgUtil.loadImage(context, imgPath,
							holder.pictureView, R.mipmap.default_img);
				} else {
					holder.pictureView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.mipmap.default_img, null));
					if (SetImgUtil.isFileExists(imgPath)) {
						holder.progressBar.setVisibility(View.GONE);
						holder.contentText.setVisibility(View.GONE);
						SetImgUtil.loadImage(context, imgPath,
								holder.pictureView, R.mipmap.default_img);
					} else {
						holder.pictureView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.mipmap.default_img, null));
					}
				}
			}
		} else {
			// Sent images prefer the localurl path. With no path, the default image is shown.
			if(localPath != null){
				SetImgUtil.loadImage(context, localPath, holder.pictureView, R.mipmap.default_img);
			}else{
				holder.pictureView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.mipmap.default_img, null));
			}
			PTMessage.MessageStatus status = message.getStatus();
			if (status == PTMessage.MessageStatus.DeliveryFailed
					|| status == PTMessage.MessageStatus.DeliveryFailedTimeout
					|| status == PTMessage.MessageStatus.DeliveryFailedNoConnection
					|| status == PTMessage.MessageStatus.DeliveryFailedNoTargetID
					|| status == PTMessage.MessageStatus.DeliveryFailedEmptyMessage
					|| status == PTMessage.MessageStatus.DeliveryFailedServerUnreachable
					|| status == PTMessage.MessageStatus.DeliveryFailedNetworkUnreachable
					|| status == PTMessage.MessageStatus.DeliveryFileFailed) {
				holder.progressBar.setVisibility(View.GONE);
				holder.contentText.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.VISIBLE);
			} else if(status == PTMessage.MessageStatus.Sending) {
				holder.statusIcon.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.contentText.setVisibility(View.VISIBLE);

				// Submits one task per bind while no timer is recorded for this message ID. The
				// Thread object is only used as a Runnable, so its run executes on the pool's
				// worker and the thread is never started itself.
				if (!timers.containsKey(message.getMessageID())) {
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							updateSendedView(message, holder);
						}
					});

					pool.execute(thread);

				}
			} else {
				holder.progressBar.setVisibility(View.GONE);
				holder.contentText.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);
			}
		}
	}

	/*
	 * 加载消息图片时刷新
	 */
	public void updataView(int position, ListView listview, String path) {

		// Redraws one row from a downloaded image path if that row is on screen. The row's tag
		// must be a ViewHolder with the picture, progress and text views set, as image rows have.
		int firstItemPosition = listview.getFirstVisiblePosition();
		int lastitemPosition = listview.getLastVisiblePosition();
		if (position >= firstItemPosition && position <= lastitemPosition) {
			// The child index is relative to the first visible row. For example, with rows 10 to
			// 15 visible, position 12 is child 2.
			View view = listview.getChildAt(position - firstItemPosition);
			ViewHolder holder = (ViewHolder) view.getTag();
			if (SetImgUtil.isFileExists(path)) {
				holder.progressBar.setVisibility(View.GONE);
				holder.contentText.setVisibility(View.GONE);
				SetImgUtil.loadImage(context, path, holder.pictureView,
						R.mipmap.default_img);
			} else {
				holder.pictureView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.mipmap.default_img, null));
			}
		}
	}
	
	/**
	 * shutdownNow interrupts the worker and drops queued tasks. Any later pool.execute from a
	 * Sending image row throws RejectedExecutionException, so call this only once the list will no
	 * longer bind rows.
	 */
	public void stopThreadPool() {
		if (pool != null) {
			if (pool.isShutdown() == false) {
				pool.shutdownNow();
			}
		}
	}

	/**
	 * Gives the picture a click listener, which also makes it clickable so taps stop at the image.
	 */
	private void initPictureClickListener(final ViewHolder holder,PTChatMessage message, int position ) {
		holder.pictureView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	private void handleVideoMessage(PTChatMessage message, ViewHolder holder,
                                    final int position, View convertView) {
    }

	/**
	 * Shows a video thumbnail only when ImageCache already holds it under thumbKey. On a miss, the
	 * ImageView is left as it is.
	 */
	private void showVideoThumbView(final String thumbKey, final ImageView iv,
			final String videoPath, final PTChatMessage message) {
		Bitmap bitmap = ImageCache.getInstance().get(thumbKey);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			iv.setClickable(true);
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

		}

	}

	/**
	 * Draws a voice row: a bubble sized by clip length, a tap that plays the local file, heartChat
	 * or normal styling, the unread dot for received clips, and the status for sent ones.
	 */
	private void handleVoiceMessage(final PTChatMessage message,
                                    final ViewHolder holder) {
		String fileName = message.getExtendStringAttribute("remoteUrl");
		// The clip is looked up in the voice directory by the remoteUrl attribute, so playback
		// depends on the file already being there.
		String filePath = PathUtil.getInstance().getVoicePath() + "/" + fileName;
		final File file = new File(filePath);

		int voiceLength = message.getExtendIntAttribute("length");

		RelativeLayout item = (RelativeLayout)holder.rowView.findViewById(R.id.main_body);
		ViewGroup.LayoutParams lp = item.getLayoutParams();
		// Width grows linearly with seconds. With mMinItemWith 162 and mMaxItemWith 756, a
		// 10-second clip is 162 + 12.6 × 10 = 288 px and a 60-second clip is 918 px. Longer clips
		// keep growing, so 90 seconds gives 1296 px.
		lp.width = (int) (mMinItemWith + mMaxItemWith / 60f * voiceLength);
		item.setLayoutParams(lp);
		// Shows the length in seconds followed by a double quote, for example 12".
		holder.contentText.setText(String.format("%d\"", voiceLength));
		final ImageView voiceImageView = holder.pictureView;
		// Only checks that the attribute exists, not its value, to choose the icons used while
		// playing.
		final boolean isHeartChat = message.hasExtendAttribute("heartChat");
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping does nothing if the file is absent. When it exists, res is the resting
				// icon put back when playback ends, and resId is the background animated while
				// playing.
				if (file.exists()) {
					int res = R.mipmap.yuyin_you_00012;
					int resId = R.mipmap.yuyin_you_00012;
					if (isHeartChat) {
						// change receiver
						if (!message.isReceived()) {
							resId = R.mipmap.yuyin_you_00012;
							res = R.mipmap.yuyin_you_00012;
						} else {
							// change sender
							resId = R.mipmap.yuyin_heart_zuo_xinyi_00013;
							res = R.mipmap.yuyin_heart_zuo_00012;
						}
					} else {
						// change receiver
						if (!message.isReceived()) {
							res = R.mipmap.yuyin_you_00012;
							resId = R.mipmap.yuyin_you_anim;
						} else {
							// change sender
							res = R.mipmap.yuyin_20_00012;
							resId = R.anim.voice_from_icon;
						}
					}
					
					// The clip is marked listened when playback starts. The unread dot disappears
					// only at the next bind.
					playVoice(voiceImageView , file, res, resId);
					message.setListened(true);
				}
			}
		});

		// The heartChat background applies only when orderId is empty, the same rule as for text
		// rows.
		if (isHeartChat && TextUtils.isEmpty(orderId)) {
			if (message.getExtendBooleanAttribute("heartChat")) {
				if (message.isReceived()) {
					item.setBackgroundResource(R.drawable.xinyi_voice_kuang);
					holder.pictureView.setBackgroundResource(R.mipmap.yuyin_heart_zuo_xinyi_00013);
				} else {
					item.setBackgroundResource(R.drawable.xinyi_voice_kuang01);
				}
			}
		} else {
			if (message.isReceived()) {
				holder.pictureView.setBackgroundResource(R.mipmap.yuyin_you_00012);
				item.setBackgroundResource(R.drawable.bg_chat_voice_left);
			} else {
				item.setBackgroundResource(R.drawable.bg_chat_voice_right);
			}
		}
		// Received clips show the unread dot until listened. Sent clips handle only Delivered,
		// DeliveryFileFailed and Sending; other statuses leave the indicators as they were.
		if (message.isReceived()) {
			if (message.isListened()) {
				// 隐藏自己未播放这条语音消息的标志
				holder.unreadIcon.setVisibility(View.INVISIBLE);
			} else {
				holder.unreadIcon.setVisibility(View.VISIBLE);
			}
		} else {
			// 如果是发送的消息
			if (message.getStatus() == PTMessage.MessageStatus.Delivered) {
				holder.progressBar.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);
			} else if (message.getStatus() == PTMessage.MessageStatus.DeliveryFileFailed) {
				holder.progressBar.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.VISIBLE);
			} else if (message.getStatus() == PTMessage.MessageStatus.Sending) {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.statusIcon.setVisibility(View.GONE);
			}
		}

	}
	
	/**
	 * Restores the previously playing icon, animates this one and plays the file. The completion
	 * callback puts the resting icon back.
	 */
	final void playVoice(final ImageView voiceImageView ,File voiceFile, final int oldResId, int playResId) {
		// Only one icon animates at a time. The last one goes back to the resting resource saved
		// when it started.
		if (oldView != null) {
			oldView.setBackgroundResource(oldBackGround);
		}
		oldBackGround = oldResId;
		voiceImageView.setBackgroundResource(playResId);
		// playResId must be an animation-list drawable, or this cast throws ClassCastException
		// before playback begins.
		AnimationDrawable frameAnim = (AnimationDrawable) voiceImageView.getBackground();
		frameAnim.start();
		if(voiceFile.exists()){
			// The completion callback resets this icon even if another clip has started since.
			MediaManager.playUrl(voiceFile.getAbsolutePath(), new MediaPlayer.OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer mp) {
					voiceImageView.setBackgroundResource(oldResId);
				}
				
			});
		}
		// Saved so that the next playVoice call can restore this icon.
		oldView = voiceImageView;
	}

	private void handleFileMessage(final PTChatMessage message, final ViewHolder holder,
								   final int position, View convertView) {
    }

	
	/**
	 * Draws a location row from the address, latitude and longitude attributes, and opens the map
	 * screen on tap.
	 */
	private void handleLocationMessage(final PTChatMessage message,
			final ViewHolder holder) {
		String address = message.getExtendStringAttribute("address");
		Double latitude = message.getExtendDoubleAttribute("latitude");
		Double longitude = message.getExtendDoubleAttribute("longitude");
		// address must be present, since trim is called on it directly.
		holder.contentText.setText(address
                .trim());
		// The coordinates are captured into the click listener, so the map opens at the message's
		// point.
		LatLng loc = new LatLng(latitude, longitude);
		// heartChat backgrounds need an empty orderId. Otherwise the direction-specific normal
		// bubble is used.
		if (message.hasExtendAttribute("heartChat") && TextUtils.isEmpty(orderId)) {
			if (message.getExtendBooleanAttribute("heartChat")) {
				if (message.isReceived()) {
					holder.locationLayout.setBackgroundResource(R.mipmap.bg_shili_weizhi02_xinyi);
				} else {
					holder.locationLayout.setBackgroundResource(R.mipmap.bg_shili_weizhi01_xinyi);
				}
			}
		} else {
			if (message.isReceived()) {
				holder.locationLayout.setBackgroundResource(R.mipmap.bg_shili_weizhi02);
			} else {
				holder.locationLayout.setBackgroundResource(R.mipmap.bg_shili_weizhi01);
			}
		}
		// A new listener is set on every bind, replacing the one for whatever message the recycled
		// row showed before.
		holder.locationLayout.setOnClickListener(new MapClickListener(loc, address));
		// Sending shows the bar but leaves the status icon as it was. Delivered and
		// DeliveryFileFailed set both indicators.
		if (!message.isReceived()) {// 如果是发送的消息
			if (message.getStatus() == PTMessage.MessageStatus.Delivered) {
				holder.progressBar.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);
			} else if (message.getStatus() == PTMessage.MessageStatus.DeliveryFileFailed) {
				holder.progressBar.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.VISIBLE);
			} else if (message.getStatus() == PTMessage.MessageStatus.Sending) {
				holder.progressBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Switches a row to the sending state: hides the resend icon and shows the progress bar.
	 */
	public void sendMsgInBackground(final PTChatMessage message,
            final ViewHolder holder) {
		holder.statusIcon.setVisibility(View.GONE);
		holder.progressBar.setVisibility(View.VISIBLE);

		System.currentTimeMillis();
	}

	/**
	 * Shows a timed progress display for a received image, then loads it once the timer finishes.
	 * The percentage comes from a tick count, not from the transfer.
	 */
	private void showDownloadImageProgress(final PTChatMessage message,
			final ViewHolder holder , final
			String path) {
		System.err.println("!!! show download image progress");
		// The body must be a PTFileMessageBody, or the cast throws before any progress shows.
		PTFileMessageBody file = (PTFileMessageBody) message.getBody();

		if (holder.progressBar != null)
			holder.progressBar.setVisibility(View.VISIBLE);
		if (holder.contentText != null) {
			holder.contentText.setVisibility(View.VISIBLE);

			// At most one timer per message ID, and it is recorded before scheduling so that
			// rebinds of the same message do not start another.
			if (!timers.containsKey(message.getMessageID())) {
				final Timer timer = new Timer();
				timers.put(message.getMessageID(), timer);
				// 每半秒刷新一次下载进度
				final Object rowTag = holder.progressBar.getTag();
				// The tag read here is the position this holder showed when the timer started. It
				// is compared on each tick with the current tag.
				timer.schedule(new TimerTask() {

					int i = 0;

					@Override
					public void run() {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {

								// bound is false once the holder is recycled for another position,
								// so text updates and the final image load are skipped for that
								// row.
								boolean bound = rowTag != null && rowTag.equals(holder.progressBar.getTag());
								// Ticks come every 500 ms starting at once, and i rises by 10 each
								// tick. Tick 1 shows 5% and tick 20 shows 100%. Tick 21, at 10
								// seconds, stops the timer.
								if (i < 200) {
									i += 10;
									if (bound)
										holder.contentText.setText(i / 2 + "%");
								} else {
									// The timer is stopped first, even when the row has moved on,
									// so it never keeps ticking.
									timer.cancel();
									if (!bound) {
										return;
									}
									if (SetImgUtil.isFileExists(path)) {
										holder.progressBar.setVisibility(View.GONE);
										holder.contentText
												.setVisibility(View.GONE);
										SetImgUtil.loadImage(context, path,
												holder.pictureView,
												R.mipmap.default_img);
									} else {
										holder.pictureView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.mipmap.default_img, null));
									}
								}

							}
						});

					}
				}, 0, 500);
			}
		}
	}

	/**
	 * 显示发送图片
	 */
	private void sendPictureMessage(final PTChatMessage message,
			final ViewHolder holder) {

		// Sets a row to the start of an image send: resend icon hidden, progress bar and "0%"
		// shown. Any exception is printed and swallowed.
		try {
			message.getTo();
			holder.statusIcon.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentText.setText("0%");
			System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on the pool's worker and posts its work to the UI thread through the activity set in
	 * the constructor.
	 */
	private void updateSendedView(final PTChatMessage message,
			final ViewHolder holder) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});

	}

	/**
	 * Caches the child views of one row. Each field is set only when the row's body type looks it
	 * up, so fields a layout lacks stay null.
	 */
	public static class ViewHolder {
		private TextView ackText;
		private TextView deliveredText;
		private TextView fileNameText;
		private TextView fileSizeText;
		private TextView fileStateText;
		private TextView redPacketTitleText;
		private TextView redPacketReceivedText;
		private LinearLayout locationLayout;
		/**
		 * Shared slot: the image for pictures, the waveform icon for voice, the thumbnail for
		 * video, and the call icon for calls.
		 */
		ImageView pictureView;
		private ImageView avatarView;
		private ImageView unreadIcon;
		private ImageView statusIcon;
		ProgressBar progressBar;
		private ImageView statusButton;
		TextView contentText;
		private LinearLayout statusContainer;
		private TextView lengthText;
		private TextView sizeText;
		private LinearLayout fileContainer;
		private TextView userIdText;
		/**
		 * The inflated row root. Handlers search it for child views the holder does not cache.
		 */
		View rowView;
	}

}
