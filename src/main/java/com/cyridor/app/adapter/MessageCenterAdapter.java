/*
 * Displays system messages in a ListView, each with a title, a content text and a formatted time,
 * all taken from a SystemMsgListBean. Rows are reused through a ViewHolder stored in the view's
 * tag. After the next layout, a one-shot global-layout listener rewraps each content text,
 * inserting line breaks where measured character widths exceed the view's inner width.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.bean.SystemMsgListBean;
import com.cyridor.app.utils.LongToDate;

import java.util.List;

public class MessageCenterAdapter extends BaseAdapter {
    private Context mContext;
    private List<SystemMsgListBean> data;

    public MessageCenterAdapter(Context context, List<SystemMsgListBean> data) {
        this.mContext = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the adapter cannot tell items apart by id.
        return 0;
    }

    class ViewHolder{
        TextView titleText;
        TextView timeText;
        TextView contentText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets its holder built and tagged, and a recycled row reads the holder back
        // from its tag.
        if (convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_center_msg, parent, false);
            holder.titleText = (TextView) convertView.findViewById(R.id.tv_center_msg_title);
            holder.contentText = (TextView) convertView.findViewById(R.id.tv_center_msg_content);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_center_msg_time);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        SystemMsgListBean bean = data.get(position);
        // The same bean gives both the title and the content, chosen by the boolean flag.
        holder.titleText.setText(SystemMsgListBean.getDisplayText(bean, true));
        holder.contentText.setText(SystemMsgListBean.getDisplayText(bean, false));
        // A new listener is added on every bind. It removes itself on its first callback, so each
        // bind rewraps the text once.
        holder.contentText.getViewTreeObserver().addOnGlobalLayoutListener(new OnTvGlobalLayoutListener(holder.contentText));
        String time = LongToDate.formatDate(bean.getTime());
        holder.timeText.setText(time);

        return convertView;
    }

    private String autoSplitText(final TextView tv) {
        final String rawText = tv.getText().toString(); //原始文本
        final Paint tvPaint = tv.getPaint(); //paint，包含字体等信息
        // The width is measured after layout, which is why this runs from a global-layout listener
        // rather than from getView.
        final float tvWidth = tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight(); //控件可用宽度

        //将原始文本按行拆分
        String [] rawTextLines = rawText.replaceAll("\r", "").split("\n");
        StringBuilder sbNewText = new StringBuilder();
        for (String rawTextLine : rawTextLines) {
            // For example, with a width of 100 and each character 30 wide, the characters add up
            // to 30, 60 and 90, which all fit. The fourth character reaches 120, so a newline goes
            // in and that character starts the next line at 30.
            if (tvPaint.measureText(rawTextLine) <= tvWidth) {
                //如果整行宽度在控件可用宽度之内，就不处理了
                sbNewText.append(rawTextLine);
            } else {
                //如果整行宽度超过控件可用宽度，则按字符测量，在超过可用宽度的前一个字符处手动换行
                float lineWidth = 0;
                for (int cnt = 0; cnt != rawTextLine.length(); ++cnt) {
                    char ch = rawTextLine.charAt(cnt);
                    float chWidth = tvPaint.measureText(String.valueOf(ch));
                    lineWidth += chWidth;
                    // A character is always placed at the start of a line, even if it is wider than the view.
                    if (lineWidth <= tvWidth || lineWidth == chWidth) {
                        sbNewText.append(ch);
                    } else {
                        sbNewText.append("\n");
                        lineWidth = 0;
                        // Moving cnt back makes the loop measure the same character again from the
                        // start of the new line.
                        --cnt;
                    }
                }
            }

            //换行
            sbNewText.append("\n");
        }

        //把结尾多余的\n去掉
        if (!rawText.endsWith("\n")) {
            // Drops the newline added after the last line. An empty text becomes "\n" here and
            // then "", which the caller does not set.
            sbNewText.deleteCharAt(sbNewText.length() - 1);
        }
        return sbNewText.toString();
    }

    private class OnTvGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        TextView textView;

        public OnTvGlobalLayoutListener(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void onGlobalLayout() {
            // Removed before setText, because the new text triggers another layout that would
            // otherwise call this listener again.
            textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            String newText = autoSplitText(textView);
            // An empty result leaves the current text in place.
            if (!TextUtils.isEmpty(newText)) {
                textView.setText(newText);
            }
        }
    }
}
