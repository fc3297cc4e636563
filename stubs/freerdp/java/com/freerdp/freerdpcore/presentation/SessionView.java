package com.freerdp.freerdpcore.presentation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in of the RDP client library's view of the remote screen (a renderer, not rebuilt here): a
 * plain coloured area.
 */
public class SessionView extends View {

	public SessionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Leaves room for the touch pointer at the right and bottom edges. */
	public void setTouchPointerPadding(int width, int height) {
		setPadding(0, 0, width, height);
	}
}
