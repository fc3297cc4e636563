package com.freerdp.freerdpcore.domain;

import android.os.Parcelable;

/**
 * Stand-in of the RDP client library's bookmark (the library cannot be had here): what a session
 * connects to.
 */
public abstract class BookmarkBase implements Parcelable {

	public BookmarkBase get() {
		return this;
	}
}
