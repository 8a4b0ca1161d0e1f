package com.zenmeza.android.sdk.model.msgbody;

/**
 * Body of a message that carries a file (image, voice, video, plain file): its name, local path,
 * remote url and read secret, and the progress of its transfer (0 to 1), which is not sent.
 */
public abstract class PTFileMessageBody extends PTMessageBody {

    private static final long serialVersionUID = -7543478530455356366L;

    String fileName;
    String localUrl;
    String remoteUrl;
    String secret;
    transient float progress;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
