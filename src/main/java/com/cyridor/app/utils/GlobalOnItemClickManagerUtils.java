/*
 * One process-wide instance holds the input box currently bound through setEditText. Each listener
 * from createOnItemClickListener reads that field at click time, so rebinding redirects listeners
 * created earlier. A cell holding a known emotion name for the listener's type is inserted at the
 * cursor and the text is rebuilt as spans. Any other cell sends a delete key press.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

/**
 * 表情面板的点击：点到表情就把它插进当前绑定的输入框光标处（显示为图片），点到删除键就删掉光标前一个字或表情。
 */
public class GlobalOnItemClickManagerUtils {
    private static GlobalOnItemClickManagerUtils instance;
    private EditText mEditText;
    private final Context mContext;

    private GlobalOnItemClickManagerUtils(Context context) {
        // Only the application context is kept, so the singleton does not hold the activity that
        // first called it.
        this.mContext = context.getApplicationContext();
    }

    public static GlobalOnItemClickManagerUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (GlobalOnItemClickManagerUtils.class) {
                if (instance == null) {
                    instance = new GlobalOnItemClickManagerUtils(context);
                }
            }
        }
        return instance;
    }

    public void setEditText(EditText editText) {
        mEditText = editText;
    }

    public AdapterView.OnItemClickListener createOnItemClickListener(final int emotionType) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mEditText == null) {
                    return;
                }
                Object item = parent.getAdapter().getItem(position);
                String name = item instanceof String ? (String) item : null;
                if (name == null || EmotionUtils.getImgByName(emotionType, name) == 0) {
                    // 不是表情的格子是删除键
                    mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    return;
                }
                // A negative selection start, as when the box has no selection, is treated as
                // position 0.
                int start = Math.max(mEditText.getSelectionStart(), 0);
                StringBuilder sb = new StringBuilder(mEditText.getText().toString());
                sb.insert(start, name);
                // setText replaces the whole content, so the cursor is set again just after the
                // name. For example, inserting "[微笑]" (4 chars) at position 2 leaves the cursor at
                // 6.
                mEditText.setText(SpanStringUtils.buildSpannable(emotionType, mContext, mEditText, sb.toString()));
                mEditText.setSelection(start + name.length());
            }
        };
    }
}
