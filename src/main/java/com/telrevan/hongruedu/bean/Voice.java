/*
 * Immutable audio course item that can travel in an Intent or a Parcelable list, which is how
 * SoundPlayService receives its playlist. writeToParcel and CREATOR must agree on the field order:
 * url, then test_name, then img.
 */
package com.telrevan.hongruedu.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Use:音频课程项，随 Intent 传递
 */
public class Voice implements Parcelable {

    private final String url;
    private final String test_name;
    private final String img;

    public Voice(String url, String test_name, String img) {
        this.url = url;
        this.test_name = test_name;
        this.img = img;
    }

    public String getUrl() {
        return url;
    }

    public String getTest_name() {
        return test_name;
    }

    public String getImg() {
        return img;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(test_name);
        dest.writeString(img);
    }

    /**
     * Parcelable requires this exact name; Android finds it by reflection when unparceling.
     */
    public static final Creator<Voice> CREATOR = new Creator<Voice>() {
        @Override
        public Voice createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads reach the constructor in
            // the order they were written. Reordering either side would swap fields silently.
            return new Voice(in.readString(), in.readString(), in.readString());
        }

        @Override
        public Voice[] newArray(int size) {
            return new Voice[size];
        }
    };
}
