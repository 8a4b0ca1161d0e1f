/*
 * Built in a chain: with(activity), then setEmotionView and the bind methods in any order, then
 * build(). The click listeners read the fields at click time, so views found by setEmotionView
 * also work for buttons bound before it. Panel state lives only in view visibility: container
 * shows whether the panel is open, and emotionLayout and functionLayout show which part it holds.
 */
package com.cyridor.app.widget.emotionkeyboardview;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cyridor.app.R;

/**
 * 聊天输入区的表情键盘。面板视图（setEmotionView）里的 fl_container 放表情页 ll_emotion_layout
 * 和功能格 gv_chat_function：表情按钮、加号按钮各自打开或收起面板里的那一块，打开时收起软键盘；
 * 语音按钮在输入框和录音按钮 recordButton 之间切换。返回键先收起打开着的面板。
 */
public class EmotionKeyboard {

    private final Activity activity;
    private final InputMethodManager inputManager;
    private View emotionView;
    private View contentView;
    private EditText editText;
    private View container;
    private View emotionLayout;
    private View functionLayout;
    private View recordButton;

    private EmotionKeyboard(Activity activity) {
        this.activity = activity;
        this.inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static EmotionKeyboard with(Activity activity) {
        return new EmotionKeyboard(activity);
    }

    /**
     * Any of the four views may be missing from the layout; later code checks each one for null
     * before using it.
     */
    public EmotionKeyboard setEmotionView(View emotionView) {
        this.emotionView = emotionView;
        container = emotionView.findViewById(R.id.fl_container);
        emotionLayout = emotionView.findViewById(R.id.ll_emotion_layout);
        functionLayout = emotionView.findViewById(R.id.gv_chat_function);
        recordButton = emotionView.findViewById(R.id.recordButton);
        return this;
    }

    public EmotionKeyboard bindToContent(View contentView) {
        this.contentView = contentView;
        return this;
    }

    public EmotionKeyboard bindToEditText(EditText editText) {
        this.editText = editText;
        if (editText != null) {
            // Tapping the input only closes the panel; it does not call showSoftInput.
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hidePanel();
                }
            });
        }
        return this;
    }

    public EmotionKeyboard bindToEmotionButton(View button) {
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePart(emotionLayout, functionLayout);
                }
            });
        }
        return this;
    }

    public EmotionKeyboard bindToPlusButton(View button) {
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePart(functionLayout, emotionLayout);
                }
            });
        }
        return this;
    }

    public EmotionKeyboard bindToRecordVoiceButton(View button) {
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both views are needed for the swap; without them the button does nothing.
                    if (recordButton == null || editText == null) {
                        return;
                    }
                    hidePanel();
                    hideSoftInput();
                    // recordButton's visibility is the only record of voice mode: visible means
                    // voice, and any other state switches to voice.
                    boolean toVoice = recordButton.getVisibility() != View.VISIBLE;
                    recordButton.setVisibility(toVoice ? View.VISIBLE : View.GONE);
                    editText.setVisibility(toVoice ? View.GONE : View.VISIBLE);
                }
            });
        }
        return this;
    }

    /**
     * Call after setEmotionView; before that container is still null and nothing is hidden.
     */
    public EmotionKeyboard build() {
        hidePanel();
        return this;
    }

    /** 面板打开着时收起它并返回 true，否则返回 false。 */
    public boolean interceptBackPress() {
        if (container != null && container.getVisibility() == View.VISIBLE) {
            hidePanel();
            return true;
        }
        return false;
    }

    /**
     * Opens the panel with show visible and other hidden. If the panel is already open on show,
     * the tap closes it and brings the keyboard back, so each button acts as a toggle. Tapping the
     * other button while the panel is open just switches parts.
     */
    private void togglePart(View show, View other) {
        if (container == null || show == null) {
            return;
        }
        if (container.getVisibility() == View.VISIBLE && show.getVisibility() == View.VISIBLE) {
            hidePanel();
            showSoftInput();
            return;
        }
        hideSoftInput();
        // Opening either part leaves voice mode and shows the text input again.
        if (recordButton != null && editText != null) {
            recordButton.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
        }
        show.setVisibility(View.VISIBLE);
        if (other != null) {
            other.setVisibility(View.GONE);
        }
        container.setVisibility(View.VISIBLE);
    }

    private void hidePanel() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    private void showSoftInput() {
        if (editText != null) {
            // Focus is requested first because showSoftInput acts on the focused view.
            editText.requestFocus();
            inputManager.showSoftInput(editText, 0);
        }
    }

    private void hideSoftInput() {
        // Uses contentView's window token when no input was bound; with neither set, nothing is
        // hidden.
        View focus = editText != null ? editText : contentView;
        if (focus != null) {
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
