/*
 * Serializable holder for one tag with its task detail and attached media: a voice URL, a video
 * URL, the video's first image and a list of image URLs. It has no logic beyond getters, setters
 * and toString, and every field stays null or 0 until set.
 */
package com.cyridor.app.model;

import java.io.Serializable;
import java.util.List;

public class ServeTags implements Serializable{

    private String tag_id;
    private String tagname;
    private String taskdetail;
    private String voiceurl;
    private String videosurl;
    private String videoFristImageUrl;
    /**
     * setImagesurl stores the list it is given, not a copy, so later changes by the caller show
     * here and in toString. It stays null until set.
     */
    private List<String> imagesurl;
    /**
     * An int that nothing in this class fills or checks, and it starts at 0.
     */
    private int voice_length;

    public int getVoice_length() {
        return voice_length;
    }

    public void setVoice_length(int voice_length) {
        this.voice_length = voice_length;
    }
    public String getVideoFristImageUrl() {
        return videoFristImageUrl;
    }

    public void setVideoFristImageUrl(String videoFristImageUrl) {
        this.videoFristImageUrl = videoFristImageUrl;
    }

    public String getTag_id() {
        return tag_id;
    }

    public void setTag_id(String tag_id) {
        this.tag_id = tag_id;
    }

    public String getTagname() {
        return tagname;
    }

    public void setTagname(String tagname) {
        this.tagname = tagname;
    }

    public String getTaskdetail() {
        return taskdetail;
    }

    public void setTaskdetail(String taskdetail) {
        this.taskdetail = taskdetail;
    }

    public String getVoiceurl() {
        return voiceurl;
    }

    public void setVoiceurl(String voiceurl) {
        this.voiceurl = voiceurl;
    }

    public String getVideosurl() {
        return videosurl;
    }

    public void setVideosurl(String videosurl) {
        this.videosurl = videosurl;
    }

    public List<String> getImagesurl() {
        return imagesurl;
    }

    public void setImagesurl(List<String> imagesurl) {
        this.imagesurl = imagesurl;
    }

    @Override
    public String toString() {
        return "ServeTags{" +
                "tag_id='" + tag_id + '\'' +
                ", tagname='" + tagname + '\'' +
                ", taskdetail='" + taskdetail + '\'' +
                ", voiceurl='" + voiceurl + '\'' +
                ", videosurl='" + videosurl + '\'' +
                ", videoFristImageUrl='" + videoFristImageUrl + '\'' +
                ", imagesurl=" + imagesurl +
                ", voice_length=" + voice_length +
                '}';
    }
}
