/*
 * Holds default media-recording settings as plain fields with getters and setters. A static
 * useHighApi flag, set from the SDK level, chooses the format, sample rate and video bit rate.
 * Instance field initializers read that flag when an object is built, so calling setUseHighApi
 * changes only the objects created after the call. The encoder and source values are stored and
 * returned as given ints, and no setter checks its input.
 */
package com.cyridor.app.video;

import android.os.Build;

public class RecorderParameters {

    /**
     * True when SDK_INT is at least GINGERBREAD_MR1; it picks between the two defaults below.
     */
    private static boolean useHighApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;

    public static boolean getUseHighApi() {
        return useHighApi;
    }

    /**
     * Existing instances keep the values chosen at their construction.
     */
    public static void setUseHighApi(boolean useHighApi) {
        RecorderParameters.useHighApi = useHighApi;
    }

    /**
     * Media file params
     */
    private String outputFormat = (RecorderParameters.useHighApi ? "mp4" : "3gp");
    /**
     * With useHighApi the defaults are mp4 at 44100 Hz and bit rate 86018; otherwise 3gp at 8000
     * Hz and 73728.
     */
    private int audioSampleRate = (RecorderParameters.useHighApi ? 44100 : 8000);
    private int videoEncoder = 13;
    private int audioEncoder = 15;
    private int videoSource = 12;
    private int videoBitRate = (RecorderParameters.useHighApi ? 86018 : 73728);
    private int audioChannels = 1;
    private int audioBitRate = 96000;
    private int maxFileSize = 1000000; //1 MB

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public int getVideoEncoder() {
        return videoEncoder;
    }

    public void setVideoEncoder(int videoEncoder) {
        this.videoEncoder = videoEncoder;
    }

    public int getAudioEncoder() {
        return audioEncoder;
    }

    public void setAudioEncoder(int audioEncoder) {
        this.audioEncoder = audioEncoder;
    }

    public int getVideoSource() {
        return videoSource;
    }

    public void setVideoSource(int videoSource) {
        this.videoSource = videoSource;
    }

    public int getVideoBitRate() {
        return videoBitRate;
    }

    public void setVideoBitRate(int videoBitRate) {
        this.videoBitRate = videoBitRate;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    public void setAudioBitRate(int audioBitRate) {
        this.audioBitRate = audioBitRate;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }
}
