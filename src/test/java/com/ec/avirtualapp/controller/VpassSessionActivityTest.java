package com.ec.avirtualapp.controller;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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

@RunWith(RobolectricTestRunner.class)
public class VpassSessionActivityTest {

	private ActivityController<VpassSessionActivity> controller;
	private VpassSessionActivity activity;
	private LibFreeRDP.Session session;

	static Intent bookmark(String commandLine) {
		return new Intent(RuntimeEnvironment.getApplication(), VpassSessionActivity.class)
				.putExtra(VpassSessionActivity.PARAM_BOOKMARK, new ManualBookmark("127.0.0.1", 3389, commandLine));
	}

	/** The session screen as the launcher starts it, after sign-in wrote the settings that it reads. */
	static ActivityController<VpassSessionActivity> open(String commandLine) {
		new LoginActivity(RuntimeEnvironment.getApplication(), new Fixtures.Recorder());
		return Robolectric.buildActivity(VpassSessionActivity.class, bookmark(commandLine)).setup();
	}

	static LibFreeRDP.Session lastSession() {
		return LibFreeRDP.sessions.get(LibFreeRDP.sessions.size() - 1);
	}

	@Before
	public void setUp() {
		controller = open("notepad");
		activity = controller.get();
		session = lastSession();
	}

	/** Opens the float bar by its handle and presses a button, which closes it. */
	private void press(int button) {
		View pressed = activity.findViewById(button);
		((ViewGroup) activity.findViewById(R.id.iv_panel)).getChildAt(0).performClick();
		assertEquals(View.VISIBLE, pressed.getVisibility());
		pressed.performClick();
		assertEquals(View.GONE, pressed.getVisibility());
	}

	@Test
	public void connectsToTheAppsHostAndStartsAnotherAppInTheSameSession() {
		assertTrue(session.connected);
		assertEquals("127.0.0.1:3389", session.host + ":" + session.port);
		assertEquals(MyApplication.LAST_CONNCED_TYPE.LAST_CONNECT_APP, MyApplication.lastConnectType);
		controller.newIntent(bookmark("mspaint"));
		assertEquals(asList("notepad", "mspaint"), session.apps);
		assertSame(session, lastSession());

		open("");
		assertEquals(MyApplication.LAST_CONNCED_TYPE.LAST_CONNECT_DESKTOP, MyApplication.lastConnectType);
		assertEquals(asList(), lastSession().apps);
	}

	@Test
	public void keyboardsTheBackKeyAndTheBackButton() {
		InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
		View extended = activity.findViewById(com.freerdp.freerdpcore.R.id.extended_keyboard);
		press(R.id.iv_keyboard);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		activity.onBackPressed();
		assertFalse(shadowOf(imm).isSoftInputVisible());
		press(R.id.iv_gesture);
		assertEquals(View.VISIBLE, extended.getVisibility());
		activity.onBackPressed();
		assertEquals(View.GONE, extended.getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.onBackPressed();
		press(R.id.iv_back);
		for (int i = 0; i < 2; i++) {
			Intent main = shadowOf(activity).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
			assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, main.getFlags());
		}
		assertTrue(session.connected);
	}

	@Test
	public void theCursorShowsAndHidesThePointer() {
		View pointer = activity.findViewById(com.freerdp.freerdpcore.R.id.touch_pointer_view);
		View view = activity.findViewById(com.freerdp.freerdpcore.R.id.session_view);
		press(R.id.iv_cursor);
		assertEquals(View.VISIBLE, pointer.getVisibility());
		assertEquals(pointer.getLayoutParams().height, view.getPaddingBottom());
		press(R.id.iv_cursor);
		assertEquals(View.INVISIBLE, pointer.getVisibility());
		assertEquals(0, view.getPaddingBottom());
	}

	@Test
	public void logOutEndsTheSessionAndClosesTheScreen() {
		press(R.id.iv_logout);
		assertFalse(session.connected);
		assertTrue(activity.isFinishing());
	}
}
