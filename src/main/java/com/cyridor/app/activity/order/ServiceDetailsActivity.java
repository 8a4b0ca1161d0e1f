/*
 * Shows the details of one time service passed in through the intent, setting the voice,
 * description and image sections visible or hidden according to what that service holds. onCreate
 * reads the service first, then initViews looks up the views, then fillData writes into them, so
 * fillData must run after initViews.
 */
package com.cyridor.app.activity.order;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.video.JCVideoPlayerStandard;

/**
 * 服务详情
 */


public class ServiceDetailsActivity extends BaseAcivity {

    private ImageView backButton;
    private TextView titleText;
    private RelativeLayout voiceLayout;
    private TextView voiceLengthText;
    private TextView introduceText;
    private RelativeLayout imageListLayout;
    private ImageView imageView;
    private TextView imageNumText;
    private JCVideoPlayerStandard videoPlayer;
    private PTTimeService serviceTime;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_service_details);

        // The intent must carry a serializable PTTimeService under "tag"; missing extras throw
        // here, and a null service makes fillData throw.
        serviceTime = (PTTimeService) getIntent().getExtras().getSerializable("tag");
        initViews();
        fillData();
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
        titleText.setText("服务详情");

        voiceLayout = (RelativeLayout) findViewById(R.id.public_task_details_yuyin_ll);
        voiceLengthText = (TextView) findViewById(R.id.public_task_details_yuyin_length);
        introduceText = (TextView) findViewById(R.id.publish_task_details_introduce);
        imageListLayout = (RelativeLayout) findViewById(R.id.public_task_details_imageList);
        imageView = (ImageView) findViewById(R.id.public_task_details_image);
        imageNumText = (TextView) findViewById(R.id.public_task_details_image_num_tv);
        videoPlayer = (JCVideoPlayerStandard) findViewById(R.id.public_task_deyails_video_view);

    }

    private void fillData() {
    	// Each section is shown only when its data is non-null and non-empty, otherwise it is
    	// hidden, so the layout carries no empty blocks.
    	if (serviceTime.getVoiceUrl() != null && !"".equals(serviceTime.getVoiceUrl())) {
			voiceLayout.setVisibility(View.VISIBLE);
			// The length is printed with a " ''" suffix, so a length of 5 shows as "5 ''".
			voiceLengthText.setText(serviceTime.getVoice_length() + " ''");
		} else
			voiceLayout.setVisibility(View.GONE);

		if (serviceTime.getDescription() != null && !"".equals(serviceTime.getDescription())) {
			introduceText.setVisibility(View.VISIBLE);
			introduceText.setText(serviceTime.getDescription());
		} else
			introduceText.setVisibility(View.GONE);

		if (serviceTime.getImages() != null && serviceTime.getImages().size() > 0) {
			imageListLayout.setVisibility(View.VISIBLE);
			// Only the first image is loaded, with a default picture as the placeholder, and the
			// count label tells how many there are; three images show the first one and the text
			// "3".
			SetImgUtil.loadImage(this, serviceTime.getImages().get(0), imageView, R.mipmap.my_personal_img_default);
			imageNumText.setText("" + serviceTime.getImages().size());
		} else
			imageListLayout.setVisibility(View.GONE);
    }
    
}
