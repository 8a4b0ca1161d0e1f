/*
 * Shows one wallet transaction in detail from four Intent extras read under keys defined by
 * WalletAdapter: the receipt, an avatar url, a detail type string and a pay type. onCreate reads
 * all four before initViews runs, because initViews uses them directly. The header image comes
 * from the avatar url when one is given, or else from an icon picked by the detail type and pay
 * type. A separate chain of checks picks the label text, and the receipt's paid code picks the
 * status text.
 */
package com.cyridor.app.activity.wallet;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.adapter.WalletAdapter;
import com.cyridor.app.model.PTReceipt;
import com.cyridor.app.utils.SetImgUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BillDetailActivity extends BaseAcivity {

    private PTReceipt receipt;
    private ImageView backButton,topImage;
    private TextView nameText,moneyText,detailText,numberText,statusText,timeText;
    private String timeString,imageUrl,type;
    private TextView titleText,subtitleText;
    /**
     * Static, so one formatter is shared by every instance of this screen; the pattern gives
     * year-month-day, then 24-hour hour and minute, with no seconds.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Stays empty when no label branch matches, and that empty text still replaces the detail
     * view's text.
     */
    private String typeLabel = "";
    private int payType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_billdetail);
        // The receipt must be present, since initViews dereferences it without a null check.
        receipt =(PTReceipt) getIntent().getSerializableExtra(WalletAdapter.keyReceipt);
        imageUrl = (String) getIntent().getSerializableExtra(WalletAdapter.keyAvatar);
        type = (String) getIntent().getSerializableExtra(WalletAdapter.keyDetail);
        // The pay type extra must be present: a missing value comes back null, and unboxing it
        // into the int field throws.
        payType = (Integer) getIntent().getSerializableExtra(WalletAdapter.keyPaid);
        initViews();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(getResources().getString(R.string.billstyle));
        nameText = (TextView) findViewById(R.id.tv_act_billdetail_name);
        moneyText = (TextView) findViewById(R.id.tv_act_billdetail_money);
        detailText = (TextView) findViewById(R.id.tv_act_billdetail);
        numberText = (TextView) findViewById(R.id.tv_act_billdetail_number);
        statusText = (TextView) findViewById(R.id.tv_act_billdetail_style);
        timeText = (TextView) findViewById(R.id.tv_act_billdetail_time);
        // A null nickname leaves whatever text the layout gives the name view.
        if (receipt.getNickName()!=null){
            nameText.setText(receipt.getNickName());
        }
        // DecimalFormat writes the minus sign itself, so only non-negative fees get an explicit
        // "+"; "#0.00" keeps at least one integer digit and exactly two decimals, e.g. -3.5 gives
        // "-3.50" and 0 gives "+0.00".
        if (receipt.getFee()<0){
            moneyText.setText(new java.text.DecimalFormat("#0.00")
                    .format(receipt.getFee()));
        }else {
            moneyText.setText("+"+new java.text.DecimalFormat("#0.00")
                    .format(receipt.getFee()));
        }
        // This raw detail is overwritten by the type label further down, even when that label is
        // empty.
        detailText.setText(receipt.getDetail());
        numberText.setText(receipt.getTransactionID());
        // The timestamp is taken as milliseconds since the epoch, as the Date constructor expects,
        // and is formatted in the device's default time zone.
        Date date = new Date(receipt.getTimestamp());
        timeString = dateFormat.format(date);
        timeText.setText(timeString);
        topImage = (ImageView) findViewById(R.id.iv_act_billdetail_ivtop);
        // Without an image url, a built-in icon is chosen by the bill's detail type
        if(imageUrl != null && !imageUrl.isEmpty()){
            SetImgUtil.loadImage(TimeApplication.getInstance().getApplicationContext(), imageUrl, topImage, R.mipmap.default_img);
        }
        else if ("task".equals(type) || "taskBack".equals(type) || "taskOrderBack".equals(type) || "taskOrder".equals(type) || "taskTimeout".equals(type)){
            Glide.with(TimeApplication.getInstance().getApplicationContext()).
                    load(R.mipmap.icon_renwu_w).into(topImage);
        }else if ("redPacketSend".equals(type)||"redPackeTout".equals(type) || "redPackePart".equals(type)){
            Glide.with(TimeApplication.getInstance().getApplicationContext()).
                    load(R.mipmap.icon_jiluhongbao).into(topImage);
        }else if ("bonus".equals(type) || "reg_bonus".equals(type)){
            Glide.with(TimeApplication.getInstance().getApplicationContext()).
                    load(R.mipmap.icon_jiangli).into(topImage);
        }else if ((("out.start".equals(type) || "out.end".equals(type) || "bty".equals(type)) && payType != 2) || ("btyBack".equals(type) && payType == 1)){
            Glide.with(TimeApplication.getInstance().getApplicationContext()).
                    load(R.mipmap.icon_zhifubaoy).into(topImage);
        }else if ("out.start".equals(type) || "out.end".equals(type) || "bty".equals(type) || ("btyBack".equals(type) && payType == 2)){
            Glide.with(TimeApplication.getInstance().getApplicationContext()).
                    load(R.mipmap.icon_weixiny).into(topImage);
        }else if ("fee".equals(type)){
            Glide.with(TimeApplication.getInstance().getApplicationContext()).
                    load(R.mipmap.img_xiaofei).into(topImage);
        }else if ("call".equals(type)){
            Glide.with(TimeApplication.getInstance().getApplicationContext()).
                    load(R.mipmap.img_yuyin).into(topImage);
        }else if ("chatBack".equals(type)){
            Glide.with(TimeApplication.getInstance().getApplicationContext()).
                    load(R.mipmap.icon_xinyi).into(topImage);
        }else if ("in".equals(type) && payType == 1){
            Glide.with(TimeApplication.getInstance().getApplicationContext()).
                    load(R.mipmap.icon_zhifubaoy).into(topImage);
        }else if ("in".equals(type) && payType == 2){
            Glide.with(TimeApplication.getInstance().getApplicationContext()).
                    load(R.mipmap.icon_weixiny).into(topImage);
        }else{
            Glide.with(TimeApplication.getInstance().getApplicationContext()).
                    load(R.mipmap.my_personal_img_default).into(topImage);
        }
        // This label chain is independent of the icon chain, so a type can get a label but the
        // default icon (e.g. "chat") or the reverse. For "call", receipt type "1" gives the call
        // label, "0" appends the expenditure text to it, and any other value leaves the label
        // empty.
        if ("call".equals(type)){
            if ("1".equals(receipt.getType())){
                typeLabel = getResources().getString(R.string.receipt_type_call);
            }else if ("0".equals(receipt.getType())){
                typeLabel = getResources().getString(R.string.receipt_type_call)+getResources()
                        .getString(R.string.expenditure);
            }
        }else if ("chat".equals(type)){
            // Receipt types "1" and "0" give the same label here, but any other value still leaves
            // the label empty.
            if ("1".equals(receipt.getType())){
                typeLabel = getResources().getString(R.string.receipt_type_chat_2);
            }else if ("0".equals(receipt.getType())){
                typeLabel = getResources().getString(R.string.receipt_type_chat_2);
            }
        }else if ("chatFee".equals(type)){
            if ("1".equals(receipt.getType())){
                typeLabel = getResources().getString(R.string.receipt_type_chat_fee);
            }else if ("0".equals(receipt.getType())){
                typeLabel = getResources().getString(R.string.receipt_type_chat_fee);
            }
        }else if ("chatFeeBack".equals(type)){
            typeLabel = getResources().getString(R.string.receipt_type_chat_fee_back);
        }
        else if ("chatBack".equals(type)){
            typeLabel = getResources().getString(R.string.receipt_type_chat_back);
        }
        else if ("fee".equals(type)){
            if ("1".equals(receipt.getType())){
                typeLabel = getResources().getString(R.string.receipt_type_fee);
            }else if ("0".equals(receipt.getType())){
                typeLabel = getResources().getString(R.string.receipt_type_fee);
            }
        }
        else if ("task".equals(type)){
            typeLabel = getResources().getString(R.string.receipt_type_service_out);
        }else if ("redPacketSend".equals(type)){
            typeLabel = getResources().getString(R.string.rednum);
        }else if ("redPackeTout".equals(type)){
            typeLabel = getResources().getString(R.string.rednumback);
        }else if ("taskBack".equals(type) || "taskOrderBack".equals(type) || "taskTimeout".equals(type)){
            typeLabel = getResources().getString(R.string.receipt_type_task_back);
        }else if ("taskOrder".equals(type)){
            if ("1".equals(receipt.getType())){
                typeLabel = getResources().getString(R.string.receipt_type_get_task_fee);
            }else if ("0".equals(receipt.getType())){
                typeLabel = getResources().getString(R.string.receipt_type_pay_task_fee);
            }
        }else if ("in".equals(type)){
            typeLabel = getResources().getString(R.string.receipt_type_in);
        }else if ("bty".equals(type)){
            typeLabel = getResources().getString(R.string.receipt_type_get_bty);
        }else if ("btyBack".equals(type)){
            typeLabel = getResources().getString(R.string.receipt_type_get_bty_back);
        }else if (("out.start".equals(type) && payType != 2) ||
                ("out.end".equals(type) && receipt.getPaid() == 1)){
            typeLabel = getResources().getString(R.string.receipt_type_out);
        }else if ("out.start".equals(type) ||
                ("out.end".equals(type) && receipt.getPaid() == 2)){
            typeLabel = getResources().getString(R.string.receipt_type_out_weixin);
        }else if ("bonus".equals(type)){
            typeLabel = getResources().getString(R.string.receipt_type_bonus);
        }else if ("reg_bonus".equals(type)){
            typeLabel = getResources().getString(R.string.receipt_type_reg_bonus);
        }else if ("redPacketRece".equals(type)){
            typeLabel = getResources().getString(R.string.rednumorder);
        }else if ("redPackePart".equals(type)){
            typeLabel = getResources().getString(R.string.redpart);
        }
        detailText.setText(typeLabel);
        // Only codes 0 and 1 get their own text; 2, and any other value, show the third status.
        if(receipt.getPaid() == 0){
            statusText.setText(getResources().getString(R.string.paid0));
        }else if (receipt.getPaid() == 1){
            statusText.setText(getResources().getString(R.string.paid1));
        }else {
            statusText.setText(getResources().getString(R.string.paid2));
        }
    }

}
