/*
 * Holds the state of a contact search (a lock object, an active flag, a contact list, a type,
 * flags and two indices) and carries it between components as a Parcelable. writeToParcel writes
 * type, flags, active, firstIndex and secondIndex in that order, and the Parcel constructor reads
 * them back in that same order. The contacts are not written, so a restored instance starts with
 * an empty list.
 */
package com.elvalio.itelmobiledialer.processor.contactsearch;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SearchContactUtil implements Parcelable {

	public final Object lock = new Object();
	public boolean active = false;
	public ArrayList<ContactEntry> contacts;
	public int type;
	public boolean[] flags;
	public int firstIndex = 0;
	public int secondIndex = 0;

	public SearchContactUtil() {
		contacts = new ArrayList<>();
		type = 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The constructor reads the fields back in exactly this order, so any field added here
		// must be read at the same position there.
		dest.writeInt(type);

		dest.writeBooleanArray(this.flags);

		// The boolean travels as a byte: 1 for true and 0 for false; any nonzero byte reads back
		// as true.
		dest.writeByte((byte) (active ? 1 : 0));

		dest.writeInt(firstIndex);
		dest.writeInt(secondIndex);
	}

	public SearchContactUtil(Parcel in) {
		contacts = new ArrayList<>();
		type = in.readInt();

		flags = in.createBooleanArray();

		active = in.readByte() != 0;

		firstIndex = in.readInt();
		secondIndex = in.readInt();
	}

	public static final Parcelable.Creator<SearchContactUtil> CREATOR = new Parcelable.Creator<SearchContactUtil>() {
		@Override
		public SearchContactUtil createFromParcel(
				Parcel in) {
			return new SearchContactUtil(in);
		}

		@Override
		public SearchContactUtil[] newArray(int size) {
			return new SearchContactUtil[size];
		}
	};
}
