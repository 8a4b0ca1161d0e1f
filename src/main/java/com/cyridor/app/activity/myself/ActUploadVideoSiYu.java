package com.cyridor.app.activity.myself;

import com.cyridor.app.video.PickerVideoActivity;

/**
 * 选择并上传服务视频，即 PickerVideoActivity：上传后以 "video_url" 广播 localUrl、ossUrl、bitmapByte。
 */
public class ActUploadVideoSiYu extends PickerVideoActivity {
}
