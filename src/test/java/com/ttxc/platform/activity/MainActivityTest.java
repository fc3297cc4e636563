/*
 * Drives MainActivity as a user would. Fixtures.server lays out the server folder and certificate.
 * The test then signs in with an empty, a correct and a wrong password and checks the resource
 * list each time. Clicking a row must start VpassSessionActivity with a bookmark for that entry.
 */
package com.ttxc.platform.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ec.avirtualapp.controller.VpassSessionActivity;
import com.freerdp.freerdpcore.domain.ManualBookmark;
import com.ttxc.platform.Fixtures;
import com.ttxc.platform.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher, run as a user runs it: this is also how the README starts the app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Types the password and clicks login. Idling the main looper applies posted results, so the
	 * returned list is up to date.
	 */
	private ListView signIn(MainActivity activity, String password) {
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(R.id.res_list);
	}

	@Test
	public void signsInListsTheEntriesAndOpensOne() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs after setup because it needs the activity as a context for the certificate's
		// folder.
		Fixtures.server(activity);
		// An empty password must leave the list empty.
		assertEquals(0, signIn(activity, "").getCount());

		ListView list = signIn(activity, "123456");
		assertEquals(3, list.getCount());
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals("记事本", row.getText().toString());
		assertNotNull(row.getCompoundDrawables()[0]);

		shadowOf(list).performItemClick(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(VpassSessionActivity.class.getName(), started.getComponent().getClassName());
		ManualBookmark bookmark = started.getParcelableExtra(VpassSessionActivity.PARAM_BOOKMARK);
		assertEquals("127.0.0.1:3389/notepad", bookmark.host + ":" + bookmark.port + "/" + bookmark.getCommandLine());

		// The same ListView filled above must empty again after a wrong password.
		signIn(activity, "wrong");
		assertEquals(0, list.getCount());
	}
}
