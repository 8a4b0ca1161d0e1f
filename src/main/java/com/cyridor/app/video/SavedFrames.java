/*
 * Parcelable holder for one frame's bytes together with a timestamp, name and size. writeToParcel
 * writes timestamp, frameSize, frameData and name, and readFromParcel reads them back in that same
 * order. On reading, it allocates frameSize bytes and fills them with Parcel.readByteArray, which
 * requires the written array length to match. So frameSize must equal frameData.length when the
 * object is written.
 */
package com.cyridor.app.video;

import android.os.Parcel;
import android.os.Parcelable;

public class SavedFrames implements Parcelable {

    byte[] frameData;
    long timestamp;
    String name;
    int frameSize;

    /**
     * Empty array with size 0 keeps frameSize consistent with frameData.
     */
    public SavedFrames() {
        frameSize=0;
        frameData=new byte[0];
        timestamp=0;
        name=null;
    }

    public SavedFrames(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Leaves frameSize at 0 and name null, so frameSize must be set to data.length before this
     * object is parceled.
     */
    public SavedFrames(byte[] data, long timestamp) {
        this.frameData = data;
        this.timestamp = timestamp;
    }

    public byte[] getFrameData() {
        return frameData;
    }

    public void setFrameData(byte[] frameData) {
        this.frameData = frameData;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFrameSize() {
        return frameSize;
    }

    /**
     * Does not resize frameData; the two are kept in step only by the caller.
     */
    public void setFrameSize(int frmaeSize) {
        this.frameSize = frmaeSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeLong(timestamp);
        dest.writeInt(frameSize);
        dest.writeByteArray(frameData);
        dest.writeString(name);
    }

    /**
     * Field order must mirror writeToParcel exactly, or every later field is misread.
     */
    private void readFromParcel(Parcel in)
    {
        timestamp = in.readLong();
        frameSize = in.readInt();
        frameData = new byte[frameSize];
        in.readByteArray(frameData);
        name = in.readString();
    }

    public static final Creator<SavedFrames> CREATOR
            = new Creator<SavedFrames>() {

        public SavedFrames createFromParcel(Parcel in) {
            return createSavedFrames(in);
        }

        public SavedFrames[] newArray(int size) {
            return newSavedFramesArray(size);
        }

        private SavedFrames createSavedFrames(Parcel in)
        {
            // Gives the same result as the Parcel constructor: start from an empty object, then
            // overwrite every field from the parcel.
            SavedFrames savedFramesObj = new SavedFrames();
            savedFramesObj.readFromParcel(in);
            return savedFramesObj;
        }

        private SavedFrames[] newSavedFramesArray(int size)
        {
            return new SavedFrames[size];
        }
    };
}
