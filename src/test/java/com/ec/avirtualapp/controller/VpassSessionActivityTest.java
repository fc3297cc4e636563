package com.ec.avirtualapp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.freerdp.freerdpcore.domain.ManualBookmark;
import com.freerdp.freerdpcore.services.LibFreeRDP;
import com.ttxc.platform.Fixtures;
import com.ttxc.platform.R;
import com.ttxc.platform.activity.MainActivity;
import com.ttxc.platform.global.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VpassSessionActivityTest {

	private ActivityController<VpassSessionActivity> controller;
	private VpassSessionActivity activity;
	private LibFreeRDP.Session session;

	/** The session screen as the launcher starts it; signing in wrote the settings that it reads. */
	static ActivityController<VpassSessionActivity> open(String host, int port, String commandLine) {
		new LoginActivity(RuntimeEnvironment.getApplication(), new Fixtures.Recorder());
		return Robolectric.buildActivity(VpassSessionActivity.class, bookmark(host, port, commandLine)).setup();
	}

	static Intent bookmark(String host, int port, String commandLine) {
		return new Intent(RuntimeEnvironment.getApplication(), VpassSessionActivity.class)
				.putExtra(VpassSessionActivity.PARAM_BOOKMARK, new ManualBookmark(host, port, commandLine));
	}

	@Before
	public void setUp() {
		controller = open("127.0.0.1", 3389, "notepad");
		activity = controller.get();
		session = LibFreeRDP.sessions.get(LibFreeRDP.sessions.size() - 1);
	}

	private void press(int button) {
		View panel = activity.findViewById(R.id.iv_panel), pressed = activity.findViewById(button);
		((android.view.ViewGroup) panel).getChildAt(0).performClick();
		assertEquals(View.VISIBLE, pressed.getVisibility());
		pressed.performClick();
		assertEquals(View.GONE, pressed.getVisibility());
	}

	@Test
	public void connectsToTheAppsHostAndStartsAnotherAppInTheSameSession() {
		assertTrue(session.connected);
		assertEquals("127.0.0.1:3389", session.host + ":" + session.port);
		assertEquals(Collections.singletonList("notepad"), session.apps);
		assertEquals(MyApplication.LAST_CONNCED_TYPE.LAST_CONNECT_APP, MyApplication.lastConnectType);

		int sessions = LibFreeRDP.sessions.size();
		controller.newIntent(bookmark("127.0.0.1", 3389, "mspaint"));
		assertEquals(Arrays.asList("notepad", "mspaint"), session.apps);
		assertEquals(sessions, LibFreeRDP.sessions.size());
	}

	@Test
	public void aDesktopIsRecordedAsSuch() {
		open("127.0.0.1", 3390, "");
		assertEquals(MyApplication.LAST_CONNCED_TYPE.LAST_CONNECT_DESKTOP, MyApplication.lastConnectType);
		assertEquals(Collections.emptyList(), LibFreeRDP.sessions.get(LibFreeRDP.sessions.size() - 1).apps);
	}

	@Test
	public void keyboardsTheBackKeyAndTheBackButton() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View extended = activity.findViewById(com.freerdp.freerdpcore.R.id.extended_keyboard);
		press(R.id.iv_keyboard);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		press(R.id.iv_gesture);
		assertEquals(View.VISIBLE, extended.getVisibility());

		activity.onBackPressed();
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertEquals(View.GONE, extended.getVisibility());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		activity.onBackPressed();
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, main.getFlags());
		press(R.id.iv_back);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(session.connected);
	}

	@Test
	public void theCursorShowsAndHidesThePointer() {
		View pointer = activity.findViewById(com.freerdp.freerdpcore.R.id.touch_pointer_view);
		View view = activity.findViewById(com.freerdp.freerdpcore.R.id.session_view);
		press(R.id.iv_cursor);
		assertEquals(View.VISIBLE, pointer.getVisibility());
		assertEquals(pointer.getLayoutParams().width, view.getPaddingRight());
		press(R.id.iv_cursor);
		assertEquals(View.INVISIBLE, pointer.getVisibility());
		assertEquals(0, view.getPaddingRight());
	}

	@Test
	public void logOutEndsTheSessionAndClosesTheScreen() {
		press(R.id.iv_logout);
		assertFalse(session.connected);
		assertTrue(activity.isFinishing());
	}
}
