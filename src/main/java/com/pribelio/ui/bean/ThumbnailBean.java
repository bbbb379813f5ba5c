package com.pribelio.ui.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo or video picked in the album. Parcelable, so the editor can save the picked list in
 * its state and the album can return it as a result.
 */
public class ThumbnailBean implements Parcelable {
    private final String path;
    // An EffectTypeIds.EffectType id: photo, gif, webp or video.
    private final int type;
    // Video length in ms; 0 for photos.
    private final long duration;

    public ThumbnailBean(String path, int type, long duration) {
        this.path = path;
        this.type = type;
        this.duration = duration;
    }

    protected ThumbnailBean(Parcel in) {
        path = in.readString();
        type = in.readInt();
        duration = in.readLong();
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }

    /** Two beans of the same file are the same pick. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ThumbnailBean)) return false;
        ThumbnailBean other = (ThumbnailBean) o;
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(type);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ThumbnailBean> CREATOR = new Creator<ThumbnailBean>() {
        @Override
        public ThumbnailBean createFromParcel(Parcel in) {
            return new ThumbnailBean(in);
        }

        @Override
        public ThumbnailBean[] newArray(int size) {
            return new ThumbnailBean[size];
        }
    };
}
