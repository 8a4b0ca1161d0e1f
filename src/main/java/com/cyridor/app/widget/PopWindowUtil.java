/*
 * Builds and shows modal PopupWindow dialogs, all of which inflate layouts, read resources and
 * load animations through one static Context, so initPop must run before any show method. Each
 * show method inflates its layout, fills in the texts, and wires click handlers that call the
 * listener when it is non-null and then dismiss the window. It then sizes the window, usually to
 * full screen, starts an entry animation on an inner panel, and shows the window at a gravity on
 * the anchor's window or as a drop-down below the anchor. Each dialog has its own listener
 * interface. Abstract adapter classes and the CallBack overloads turn those events into other
 * callback shapes.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.recordvoice.AudioRecordButton;
import com.cyridor.app.service.ChatMessageService;
import com.cyridor.app.utils.SetImgUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class PopWindowUtil {
    /**
     * Set by initPop and read by every show method for inflation, colors, drawables and
     * animations. It is null until initPop runs, and a later initPop call replaces it for every
     * dialog shown afterwards.
     */
    private static Context mContext;

    /**
     * 初始化pop
     *
     * @param context
     */
    public static void initPop(Context context) {
        mContext = context;
    }

    /**
     * Two-button center dialog. When flag is 1, content is shown as read-only body text and OK
     * reports onOkClick. Any other flag shows an EditText that uses content as its hint, and OK
     * reports the trimmed input through onOkClickText. For example, with flag 0 and typed text "
     * hi ", OK reports "hi". The left string labels the cancel button and the right string labels
     * the OK button.
     */
    public static void showCenterPop(View view, String title, String content, String left, String right, int flag, final OnCenterClickListener listener) {
        final PopupWindow popupWindow = new PopupWindow(mContext);
        View pop = LayoutInflater.from(mContext).inflate(R.layout.center_pop_layout, null);
        TextView popTitle = (TextView) pop.findViewById(R.id.center_pop_tv_title);
        TextView popBody = (TextView) pop.findViewById(R.id.center_pop_tv_body);
        EditText popContent = (EditText) pop.findViewById(R.id.center_pop_et_body);
        TextView okButton = (TextView) pop.findViewById(R.id.tv_determine);
        TextView cancelButton = (TextView) pop.findViewById(R.id.tv_cancel);
        // Only the exact value 1 selects body mode; 0, 2 or a negative number all select edit
        // mode.
        if (flag == 1) {
            popBody.setVisibility(View.VISIBLE);
            popContent.setVisibility(View.GONE);
        } else {
            popBody.setVisibility(View.GONE);
            popContent.setVisibility(View.VISIBLE);
            popContent.setHint(content);
            popContent.setHintTextColor(mContext.getResources().getColor(R.color.black_q));
        }
        // TextUtils.isEmpty is true for both null and "", so either value hides the title row
        // instead of showing an empty one.
        if (TextUtils.isEmpty(title)) {
            popTitle.setVisibility(View.GONE);
        } else {
            popTitle.setText(title);
        }
        // The body always gets the text, even in edit mode where it is hidden and the same text
        // serves as the hint.
        popBody.setText(content);
        final LinearLayout llPopup = (LinearLayout) pop.findViewById(R.id.center_pop_ll_popup);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // A non-null background lets the focusable window receive the back key and dismiss itself,
        // which is the button-less close path the dismiss listener below handles.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Focus is needed so the EditText in edit mode can take keyboard input; outside touches do
        // not close the window, so it closes only through a button or the back key.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(pop);
        // The animation runs on the inner panel, not the window, so the full-screen backdrop
        // appears at once while the panel scales in.
        llPopup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.activity_scale_in));
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        // This runs only when the window closes without a button, such as on back, since the
        // buttons below clear it first. While ChatMessageService.state is 2 it reports a cancel.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (ChatMessageService.state == 2 && listener != null) {
                    listener.onCancelClick();
                }
            }
        });
        cancelButton.setText(left);
        // 取消按钮
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancelClick();
                }
                // 销毁弹出框
                popupWindow.setOnDismissListener(null);
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });
        okButton.setText(right);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    // flag is read when the button is clicked, so the callback always matches the
                    // mode chosen above.
                    if (flag == 1) {
                        listener.onOkClick();
                    } else {
                        listener.onOkClickText(popContent.getText().toString().trim());
                    }
                }
                // For the same reason as in the cancel handler, clearing the listener stops an OK
                // click from also being reported as a cancel while state is 2.
                popupWindow.setOnDismissListener(null);
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });
    }

    /**
     * Receives the center dialog's events. onOkClick covers flag 1, onOkClickText covers every
     * other flag, and onCancelClick covers the left button and, while ChatMessageService.state is
     * 2, closing without a button.
     */
    public interface OnCenterClickListener {
        void onOkClick();

        void onCancelClick();

        void onOkClickText(String text);
    }

    /**
     * Bottom sheet with three buttons. The left string labels the save button, which reports
     * onOkClick, and the right string labels the no button, which reports onNoClick. The cancel
     * button keeps its label from the layout and reports onCancelClick. No dismiss listener is
     * set, so closing with the back key reports nothing.
     */
    public static void showBottomPop(View view, String left, String right, final OnBottomClickListener listener) {
        final PopupWindow popupWindow = new PopupWindow(mContext);
        View pop = LayoutInflater.from(mContext).inflate(R.layout.bottom_draft_pop_layout, null);
        TextView okButton = (TextView) pop.findViewById(R.id.bottom_draft_pop_layout_save_btn);
        TextView noButton = (TextView) pop.findViewById(R.id.bottom_draft_pop_layout_no_btn);
        TextView cancelButton = (TextView) pop.findViewById(R.id.bottom_draft_pop_layout_cancel_btn);
        okButton.setText(left);
        noButton.setText(right);
        final LinearLayout llPopup = (LinearLayout) pop.findViewById(R.id.bottom_draft_pop_layout_ll);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(pop);
        // The panel slides in from its animation while the full-screen window itself appears at
        // once at the bottom.
        llPopup.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.activity_translate_in));
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onOkClick();
                }
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (listener != null) {
                    listener.onNoClick();
                }
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelClick();
                }
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });

    }

    public interface OnBottomClickListener {
        void onOkClick();

        void onNoClick();

        void onCancelClick();
    }

    /**
     * Same three buttons and callbacks as showBottomPop, but it uses its own layout and sets no
     * texts, so every label comes from that layout. Closing with the back key reports nothing.
     */
    public static void showBottomPop2(View view, final OnBottomClickListener listener) {
        final PopupWindow popupWindow = new PopupWindow(mContext);
        View pop = LayoutInflater.from(mContext).inflate(R.layout.bottom_draft_pop_layout2, null);
        TextView okButton = (TextView) pop.findViewById(R.id.bottom_draft_pop_layout_save_btn);
        TextView noButton = (TextView) pop.findViewById(R.id.bottom_draft_pop_layout_no_btn);
        TextView cancelButton = (TextView) pop.findViewById(R.id.bottom_draft_pop_layout_cancel_btn);

        final LinearLayout llPopup = (LinearLayout) pop.findViewById(R.id.bottom_draft_pop_layout_ll);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(pop);
        llPopup.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.activity_translate_in));
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onOkClick();
                }
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (listener != null) {
                    listener.onNoClick();
                }
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelClick();
                }
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });

    }

    /**
     * Top-anchored list with one row per string, added in the list's order. Each row's tag holds
     * its index, so tapping a row reports that index. For example, with contents ["A", "B", "C"],
     * tapping "B" reports 1. An empty list shows an empty panel.
     */
    public static void showTopPop(View view, ArrayList<String> contents, final OnTopClickListener listener) {
        final PopupWindow popupWindow = new PopupWindow(mContext);
        View pop = LayoutInflater.from(mContext).inflate(R.layout.top_screen_pop_layout, null);
        LinearLayout mainList = (LinearLayout) pop.findViewById(R.id.top_screen_pop_list);
        LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
        for (int i = 0; i < contents.size(); i++) {
            View v = mLayoutInflater.inflate(R.layout.top_screen_pop_item, null);
            TextView itemName = (TextView) v.findViewById(R.id.top_screen_pop_item_tv);
            itemName.setText(contents.get(i));
            // The index is stored as a boxed Integer so the shared click logic can read the
            // position back from the clicked view.
            v.setTag(i);
            v.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    int position = (int) v.getTag();
                    if (listener != null) {
                        listener.onOkClickIndex(position);
                    }
                    popupWindow.dismiss();
                    mainList.clearAnimation();
                }
            });
            mainList.addView(v);
        }
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Unlike the other dialogs, the height wraps the rows, so only the top strip of the screen
        // is covered.
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(pop);
        popupWindow.showAtLocation(view, Gravity.TOP, 0, 0);
    }

    public interface OnTopClickListener {
        void onOkClickIndex(int position);
    }

    /**
     * Full-screen menu shown as a drop-down below the anchor. The publish row reports 1, the
     * red-packet row reports 2 and the add-friend row reports 3, so the codes do not follow the
     * order in which the rows are wired.
     */
    public static void pop_more(View view, final OnMoreClickListener listener) {
        final PopupWindow popupWindow = new PopupWindow(mContext);
        View pop = LayoutInflater.from(mContext).inflate(R.layout.pop_more, null);
        final LinearLayout llPopup = (LinearLayout) pop.findViewById(R.id.pop_more_ll);
        RelativeLayout pop_blank = (RelativeLayout) pop.findViewById(R.id.pop_more_main_layout);
        RelativeLayout pop_publish = (RelativeLayout) pop.findViewById(R.id.pop_more_publish_layout);
        RelativeLayout pop_add_friend = (RelativeLayout) pop.findViewById(R.id.pop_more_add_friend_layout);
        RelativeLayout pop_add_red = (RelativeLayout) pop.findViewById(R.id.pop_more_add_redpaket_layout);
        // 空白区域
        pop_blank.setOnClickListener(new View.OnClickListener() {

            // Tapping the empty area only closes the menu; the listener is not told.
            public void onClick(View v) {
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });
        // 发布
        pop_publish.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (listener != null) {
                    listener.onOkClickIndex(1);
                }
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });
        // 添加好友
        pop_add_friend.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (listener != null) {
                    listener.onOkClickIndex(3);
                }
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });
        // 添加红包
        pop_add_red.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (listener != null) {
                    listener.onOkClickIndex(2);
                }
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(pop);
        llPopup.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.animation_scale));
        // showAsDropDown places the window's top-left corner under the anchor instead of using a
        // gravity, so the full-screen window starts below the anchor.
        popupWindow.showAsDropDown(view);
    }

    public interface OnMoreClickListener {
        void onOkClickIndex(int index);
    }

    /**
     * Full-screen chooser shown at the center. The picture item reports 1 and the video item
     * reports 2. Tapping the surrounding layout closes the chooser without calling the listener.
     */
    public static void pop_select(View view, String TAG1, String TAG2, final OnSelectClickListaner listaner) {
        final PopupWindow popupWindow = new PopupWindow(mContext);
        View pop = LayoutInflater.from(mContext).inflate(R.layout.publish_pop_select, null);
        final LinearLayout llPopup = (LinearLayout) pop.findViewById(R.id.publish_pop_select_ll);
        LinearLayout pop_main = (LinearLayout) pop.findViewById(R.id.publish_pop_select_main);
        TextView tv1 = (TextView) pop.findViewById(R.id.publish_pop_select_pic);
        TextView tv2 = (TextView) pop.findViewById(R.id.publish_pop_select_video);
        tv1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (listaner != null) {
                    listaner.onClick(1);
                }
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });
        tv2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (listaner != null) {
                    listaner.onClick(2);
                }
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });
        pop_main.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(pop);
        llPopup.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.activity_translate_in));
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    public interface OnSelectClickListaner {
        void onClick(int index);
    }

    /**
     * Full-screen recording overlay that holds an AudioRecordButton set to flag 2. Closing through
     * the background or a cancelled recording clears the dismiss listener and reports onDismiss
     * directly. A finished recording reports onRecord and then dismisses with the listener still
     * set, so onDismiss follows it. The back key reports onDismiss through the dismiss listener.
     * Each path therefore reports onDismiss once.
     */
    public static void show_record(View view, final OnRecordListener listener) {

        final PopupWindow popupWindow = new PopupWindow(mContext);
        View pop = LayoutInflater.from(mContext).inflate(R.layout.act_record_manager, null);
        FrameLayout rl = (FrameLayout) pop.findViewById(R.id.act_record_manager_rl);
        LinearLayout ll = (LinearLayout) pop.findViewById(R.id.act_record_manager_ll);
        // The panel is drawn at 60% opacity.
        ll.setAlpha(0.6f);
        AudioRecordButton audioBtn = (AudioRecordButton) pop.findViewById(R.id.audio_btn);
        audioBtn.setFlag(2);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the dismiss listener first keeps onDismiss from being reported twice,
                // once here and once from the listener.
                popupWindow.setOnDismissListener(null);
                popupWindow.dismiss();
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        audioBtn.setAudioFinishRecorderListener(new AudioRecordButton.AudioFinishRecorderListener() {
            public void onFinished(float seconds, String filePath) {
                if (listener != null) {
                    listener.onRecord(seconds, filePath);
                }
                // The dismiss listener stays set on this path, so every onRecord is followed by
                // onDismiss.
                popupWindow.dismiss();
            }
        });
        audioBtn.setAudioCancelRecorderListener(new AudioRecordButton.AudioCancelRecorderListener() {

            @Override
            public void onCancel() {
                popupWindow.setOnDismissListener(null);
                popupWindow.dismiss();
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(pop);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // Registered after the window is shown; it catches the back key and the finished-recording
        // path.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    public interface OnRecordListener {
        void onRecord(float seconds, String filePath);

        void onDismiss();
    }

    /**
     * Two-button bottom sheet. The left string labels the OK button, and TAG1 must be a color
     * resource id, because getColor throws Resources.NotFoundException for any other id. OK
     * reports onOkClick and cancel reports onCancelClick; closing with the back key reports
     * nothing.
     */
    public static void showBottomPop(View view, String left, int TAG1, final OnBottomListener listener) {
        final PopupWindow popupWindow = new PopupWindow(mContext);
        View pop = LayoutInflater.from(mContext).inflate(R.layout.pop_tousu, null);
        TextView okButton = (TextView) pop.findViewById(R.id.bottom_draft_pop_layout_save_btn);
        TextView cancelButton = (TextView) pop.findViewById(R.id.bottom_draft_pop_layout_cancel_btn);
        okButton.setText(left);
        okButton.setTextColor(mContext.getResources().getColor(TAG1));
        final LinearLayout llPopup = (LinearLayout) pop.findViewById(R.id.bottom_draft_pop_layout_ll);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(pop);
        llPopup.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.activity_translate_in));
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onOkClick();
                }
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelClick();
                }
                popupWindow.dismiss();
                llPopup.clearAnimation();
            }
        });
    }

    /**
     * Used by the two-button bottom sheet and by pop_red_details.
     */
    public interface OnBottomListener {
        void onOkClick();

        void onCancelClick();
    }

    /**
     * Red-packet detail sheet. It shows the sender's avatar, tvName followed by "的红包" (for example
     * "Ann" becomes "Ann的红包"), and tvMoney as given. The close icon reports onCancelClick and the
     * check row reports onOkClick; both then dismiss.
     */
    public static void pop_red_details(View view, String logo, String tvName, String tvMoney, final OnBottomListener listener) {
        final PopupWindow popupWindow = new PopupWindow(mContext);
        View pop = LayoutInflater.from(mContext).inflate(R.layout.pop_lingqu_details, null);
        final LinearLayout llPopup = (LinearLayout) pop.findViewById(R.id.pop_lingqu_details_main);
        CircleImageView logoCIV = (CircleImageView) pop.findViewById(R.id.pop_lingqu_details_logo);
        ImageView iv = (ImageView) pop.findViewById(R.id.pop_lingqu_details_close);
        TextView name = (TextView) pop.findViewById(R.id.pop_lingqu_details_name);
        TextView money = (TextView) pop.findViewById(R.id.pop_lingqu_details_money);
        LinearLayout check = (LinearLayout) pop.findViewById(R.id.pop_lingqu_details_ll);
        final RelativeLayout re = (RelativeLayout) pop.findViewById(R.id.pop_lingqu_details_content_rl);
        // The image is loaded only when logo is non-null and non-empty; otherwise the avatar keeps
        // the layout's image.
        if (logo != null && !"".equals(logo)) {
            // The loader uses the application context instead of mContext.
            SetImgUtil.loadImage(TimeApplication.getInstance().getApplicationContext(), logo, logoCIV);
        }
        name.setText(tvName + "的红包");
        money.setText(tvMoney);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(pop);
        // The animation runs on the content block, which is also the view whose animation the
        // close handlers clear.
        re.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.activity_translate_in));
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        llPopup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // 拦截背景点击，不关闭弹窗
            }
        });
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancelClick();
                }
                popupWindow.dismiss();
                re.clearAnimation();
            }
        });
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onOkClick();
                }
                popupWindow.dismiss();
                re.clearAnimation();
            }
        });
    }

    /**
     * Full-screen placeholder page showing content above the drawable resId, which must be a
     * drawable resource. A tap anywhere on the main layout reports onClick and then closes the
     * page; no dismiss listener is set.
     */
    public static void showBlankPage(View view, String content, int resId, final OnBlankListener listener) {
        final PopupWindow popupWindow = new PopupWindow(mContext);
        View pop = LayoutInflater.from(mContext).inflate(R.layout.blank_page, null);
        LinearLayout main = (LinearLayout) pop.findViewById(R.id.blank_page_main);
        TextView tv = (TextView) pop.findViewById(R.id.blank_page_text);
        ImageView iv = (ImageView) pop.findViewById(R.id.blank_page_image);
        tv.setText(content);
        iv.setImageDrawable(mContext.getResources().getDrawable(resId));
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(pop);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        main.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick();
                }
                popupWindow.dismiss();
            }
        });
    }

    public interface OnBlankListener {
        void onClick();
    }

    /**
     * showCenterPop 的另一种回调：确定报 onDeal（带输入的文字，没有时为 ""），取消不报。
     */
    public abstract static class ResultDeal implements OnCenterClickListener {
        public abstract void onDeal(String result);

        public void onOkClick() {
            // In flag 1 mode there is no input, so "" is reported. Because an empty edit box also
            // trims to "", the two cases cannot be told apart here.
            onDeal("");
        }

        /**
         * Cancels are ignored, including the button-less close that reports a cancel while
         * ChatMessageService.state is 2.
         */
        public void onCancelClick() {
        }

        public void onOkClickText(String text) {
            onDeal(text);
        }
    }

    /**
     * showCenterPop 的另一种回调：左边按钮报 leftBtn，右边按钮报 rightBtn。
     */
    public abstract static class PopOnClickListener implements OnCenterClickListener {
        public abstract void leftBtn();

        public abstract void rightBtn();

        public void onOkClick() {
            rightBtn();
        }

        /**
         * While ChatMessageService.state is 2, closing without a button also reaches leftBtn
         * through onCancelClick.
         */
        public void onCancelClick() {
            leftBtn();
        }

        /**
         * The typed text is discarded; only the fact that the right button was pressed is
         * reported.
         */
        public void onOkClickText(String text) {
            rightBtn();
        }
    }

    /**
     * pop_select 的另一种回调：第一项报 onFirstSelect，第二项报 onSecondSelect。
     */
    public abstract static class OnSelectBackListener implements OnSelectClickListaner {
        public abstract void onFirstSelect();

        public abstract void onSecondSelect();

        /**
         * Any index other than 1 is treated as the second choice; pop_select only sends 1 or 2.
         */
        public void onClick(int index) {
            if (index == 1) {
                onFirstSelect();
            } else {
                onSecondSelect();
            }
        }
    }

    /**
     * show_record 的另一种回调：录完报 send(true, 路径, 秒数)，浮层关闭时报 cancel。
     */
    public abstract static class RecordCallBack implements OnRecordListener {
        public abstract void cancel();

        public abstract void send(boolean sendResult, String path, int long_time);

        public void onRecord(float seconds, String filePath) {
            // Casting to int drops the fraction, so 3.7 seconds is sent as 3. Because show_record
            // dismisses with its listener still set, cancel is always called right after send.
            send(true, filePath, (int) seconds);
        }

        public void onDismiss() {
            cancel();
        }
    }

    /**
     * show_record 的另一种回调：录完报 onSureOper(路径)，录音秒数先放进 seconds。
     */
    public abstract static class OnRecordClickListener implements OnRecordListener {
        protected int seconds;

        public abstract void onSureOper(String path);

        public void onRecord(float seconds, String filePath) {
            // The length is stored before onSureOper runs so the implementation can read it there;
            // 2.9 seconds becomes 2.
            this.seconds = (int) seconds;
            onSureOper(filePath);
        }

        /**
         * Closing the overlay is ignored, including the dismiss that follows every finished
         * recording.
         */
        public void onDismiss() {
        }
    }

    /**
     * showCenterPop 的另一种回调：确定（去设置）报 onSetBackListener，取消不报。
     */
    public abstract static class OnPopSetListener implements OnCenterClickListener {
        public abstract void onSetBackListener();

        /**
         * In flag 1 mode the OK button reaches this method.
         */
        public void onOkClick() {
            onSetBackListener();
        }

        public void onCancelClick() {
        }

        /**
         * In edit mode, any text typed is dropped.
         */
        public void onOkClickText(String text) {
            onSetBackListener();
        }
    }

    /**
     * 按位置的回调：camera 对应左边（第一项），gallery 对应右边（第二项）。用于 showCenterPop
     * （取消、确定）和 showBottomPop（保存、不保存）。
     */
    public abstract static class CallBack {
        public abstract void camera();

        public abstract void gallery();
    }

    /**
     * Maps the center dialog's events to CallBack by button position. OK in either mode calls
     * gallery and any typed text is dropped. Cancel, and a button-less close while
     * ChatMessageService.state is 2, call camera.
     */
    public static void showCenterPop(View view, String title, String content, String left, String right, int flag, final CallBack callBack) {
        showCenterPop(view, title, content, left, right, flag, new OnCenterClickListener() {
            public void onOkClick() {
                callBack.gallery();
            }

            public void onCancelClick() {
                callBack.camera();
            }

            public void onOkClickText(String text) {
                callBack.gallery();
            }
        });
    }

    /**
     * Maps the three-button sheet to CallBack. Save calls camera and no calls gallery. Cancel
     * reports nothing, so the caller gets no callback.
     */
    public static void showBottomPop(View view, String left, String right, final CallBack callBack) {
        showBottomPop(view, left, right, new OnBottomClickListener() {
            public void onOkClick() {
                callBack.camera();
            }

            public void onNoClick() {
                callBack.gallery();
            }

            public void onCancelClick() {
            }
        });
    }

    /**
     * pop_select 的另一种回调：第一项（图片）报 camera，第二项（视频）报 gallery。
     */
    public abstract static class AlbumCallBack implements OnSelectClickListaner {
        public abstract void camera();

        public abstract void gallery();

        /**
         * Index 1, the picture item, calls camera; any other index, in practice 2 for video, calls
         * gallery.
         */
        public void onClick(int index) {
            if (index == 1) {
                camera();
            } else {
                gallery();
            }
        }
    }
}
