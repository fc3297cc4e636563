package com.freerdp.freerdpcore.presentation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in of the RDP client library's touch pointer (a renderer, not rebuilt here): a plain square
 * of the size its layout gives.
 */
public class TouchPointerView extends View {

	public TouchPointerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getPointerWidth() {
		return getLayoutParams().width;
	}

	public int getPointerHeight() {
		return getLayoutParams().height;
	}
}
