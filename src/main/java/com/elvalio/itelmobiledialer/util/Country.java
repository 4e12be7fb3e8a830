package com.elvalio.itelmobiledialer.util;

import android.os.Parcel;
import android.os.Parcelable;

/** A country as the dial pad and the rate screens show it: name, calling code and flag. */
public class Country implements Parcelable {
    public final String name;
    public final String dialingCode;
    public final int flagResId;

    public Country(String name, String dialingCode, int flagResId) {
        this.name = name;
        this.dialingCode = dialingCode;
        this.flagResId = flagResId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(dialingCode);
        out.writeInt(flagResId);
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
