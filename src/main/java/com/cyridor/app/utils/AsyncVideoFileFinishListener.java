package com.cyridor.app.utils;

import java.util.List;

/**
 * 视频上传完成：remoteUrls 第 0 项是截图地址，第 1 项是时长（秒）；videoUrl 是视频地址。
 * 视频或截图上传失败时报 videoFailed。
 */
public interface AsyncVideoFileFinishListener {
    void videoFinish(List<String> remoteUrls, String videoUrl);

    default void videoFailed() {
    }
}
