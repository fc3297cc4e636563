package com.freerdp.freerdpcore.presentation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.freerdp.freerdpcore.R;
import com.freerdp.freerdpcore.domain.BookmarkBase;
import com.freerdp.freerdpcore.services.LibFreeRDP;

/**
 * Stand-in of the RDP client library's session screen (a renderer, not rebuilt here): a placeholder of
 * the remote screen, the touch pointer and the extended keyboard; the session is kept in LibFreeRDP.
 */
public abstract class SessionActivity extends Activity implements LibFreeRDP.UIEventListener {

	protected SessionState session;
	protected SessionView sessionView;
	protected TouchPointerView touchPointerView;
	protected boolean sysKeyboardVisible = false;
	protected boolean extKeyboardVisible = false;
	private View extendedKeyboard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.session);
		sessionView = (SessionView) findViewById(R.id.session_view);
		touchPointerView = (TouchPointerView) findViewById(R.id.touch_pointer_view);
		extendedKeyboard = findViewById(R.id.extended_keyboard);
		processIntent(getIntent());
	}

	/** This stand-in is started with a bookmark only, which its subclass handles. */
	protected void processIntent(Intent intent) {
	}

	protected void connect(BookmarkBase bookmark) {
		session = new SessionState(LibFreeRDP.newInstance(this));
		LibFreeRDP.setConnectionInfo(session.getInstance(), bookmark);
		LibFreeRDP.connect(session.getInstance());
	}

	protected void showKeyboard(boolean showSystemKeyboard, boolean showExtendedKeyboard) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (showSystemKeyboard) {
			imm.showSoftInput(sessionView, 0);
		} else {
			imm.hideSoftInputFromWindow(sessionView.getWindowToken(), 0);
		}
		extendedKeyboard.setVisibility(showExtendedKeyboard ? View.VISIBLE : View.GONE);
		sysKeyboardVisible = showSystemKeyboard;
		extKeyboardVisible = showExtendedKeyboard;
	}

	/** The stand-in accepts every server certificate. */
	public boolean OnVerifiyCertificate(String subject, String issuer, String fingerprint) {
		return true;
	}
}
