package com.freerdp.freerdpcore.domain;

import android.os.Parcel;

/**
 * Stand-in of the RDP client library's bookmark of a host (the library cannot be had here): host,
 * port, and the command line of a remote app (empty for a desktop).
 */
public class ManualBookmark extends BookmarkBase {

	public final String host;
	public final int port;
	private final String commandLine;

	public ManualBookmark(String host, int port, String commandLine) {
		this.host = host;
		this.port = port;
		this.commandLine = commandLine;
	}

	public String getCommandLine() {
		return commandLine;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(host);
		dest.writeInt(port);
		dest.writeString(commandLine);
	}

	public static final Creator<ManualBookmark> CREATOR = new Creator<ManualBookmark>() {
		public ManualBookmark createFromParcel(Parcel in) {
			return new ManualBookmark(in.readString(), in.readInt(), in.readString());
		}

		public ManualBookmark[] newArray(int size) {
			return new ManualBookmark[size];
		}
	};
}
