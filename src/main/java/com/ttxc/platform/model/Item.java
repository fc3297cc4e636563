package com.ttxc.platform.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 选中的一张图片
 */
public class Item implements Parcelable {

	private String photoPath;

	public Item(String photoPath) {
		this.photoPath = photoPath;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(photoPath);
	}

	public static final Creator<Item> CREATOR = new Creator<Item>() {
		public Item createFromParcel(Parcel in) {
			return new Item(in.readString());
		}

		public Item[] newArray(int size) {
			return new Item[size];
		}
	};
}
