/*
 * Holds one reading record in public fields and can travel inside Intents and Bundles as a
 * Parcelable. The Parcel constructor and writeToParcel walk the same field list in the same order,
 * and CREATOR rebuilds objects from that stream. clone gives an independent field-by-field copy
 * that can be edited without changing the stored record.
 */
package com.zalratec.textclip.etc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved reading position of one book, as the history, file and memo tables store it (one field a column),
 * and as the reader hands it back to the file browser.
 */
public class SaveItem implements Parcelable, Cloneable {
	public int seq;
	public String name;
	public String path;
	public String parentPath;
	public String contentUri;
	public int storage;
	public long fileSize;
	public int fileType;
	public int docType;
	public int prevOffset;
	public float prevPercent;
	public int prevPage;
	public int viewPage;
	public int fullPage;
	public String prevDay;
	public String prevText;
	public String memo;
	public long timestamp;
	public int recordType;
	public int hitCount;

	public SaveItem() {
	}

	/**
	 * A Parcel carries no field names, so this read order must match writeToParcel exactly. If one
	 * side adds, drops or reorders a field, every later value lands in the wrong field, for
	 * example prevPercent reading the bytes of an int.
	 */
	protected SaveItem(Parcel in) {
		seq = in.readInt();
		name = in.readString();
		path = in.readString();
		parentPath = in.readString();
		contentUri = in.readString();
		storage = in.readInt();
		fileSize = in.readLong();
		fileType = in.readInt();
		docType = in.readInt();
		prevOffset = in.readInt();
		prevPercent = in.readFloat();
		prevPage = in.readInt();
		viewPage = in.readInt();
		fullPage = in.readInt();
		prevDay = in.readString();
		prevText = in.readString();
		memo = in.readString();
		timestamp = in.readLong();
		recordType = in.readInt();
		hitCount = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(seq);
		dest.writeString(name);
		dest.writeString(path);
		dest.writeString(parentPath);
		dest.writeString(contentUri);
		dest.writeInt(storage);
		dest.writeLong(fileSize);
		dest.writeInt(fileType);
		dest.writeInt(docType);
		dest.writeInt(prevOffset);
		dest.writeFloat(prevPercent);
		dest.writeInt(prevPage);
		dest.writeInt(viewPage);
		dest.writeInt(fullPage);
		dest.writeString(prevDay);
		dest.writeString(prevText);
		dest.writeString(memo);
		dest.writeLong(timestamp);
		dest.writeInt(recordType);
		dest.writeInt(hitCount);
	}

	@Override
	public int describeContents() {
		// Returns 0 because none of the fields is a file descriptor.
		return 0;
	}

	/**
	 * Object.clone copies each field as it is. Every field is a primitive or an immutable String,
	 * so reassigning a field on the copy leaves the original unchanged.
	 */
	@Override
	public SaveItem clone() throws CloneNotSupportedException {
		return (SaveItem) super.clone();
	}

	/**
	 * The Parcelable mechanism looks this static field up by the name CREATOR to rebuild single
	 * SaveItems and arrays of them.
	 */
	public static final Creator<SaveItem> CREATOR = new Creator<SaveItem>() {
		@Override
		public SaveItem createFromParcel(Parcel in) {
			return new SaveItem(in);
		}

		@Override
		public SaveItem[] newArray(int size) {
			return new SaveItem[size];
		}
	};
}
