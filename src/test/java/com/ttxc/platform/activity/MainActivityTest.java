package com.ttxc.platform.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher, run as a user runs it: this is also how the README starts the app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ListView signIn(MainActivity activity, String password) {
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(R.id.res_list);
	}

	@Test
	public void signsInListsTheEntriesAndOpensOne() throws Exception {
		Fixtures.server();
		Fixtures.certificate(RuntimeEnvironment.getApplication());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(0, signIn(activity, "").getCount());
		assertEquals("证书密码错误", ShadowToast.getTextOfLatestToast());

		ListView list = signIn(activity, "123456");
		assertEquals(3, list.getCount());
		for (int i = 0; i < 3; i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			assertEquals(new String[] { "记事本", "画图", "远程桌面" }[i], row.getText().toString());
			assertNotNull(row.getCompoundDrawables()[0]);
		}

		shadowOf(list).performItemClick(2);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(VpassSessionActivity.class.getName(), started.getComponent().getClassName());
		ManualBookmark bookmark = started.getParcelableExtra(VpassSessionActivity.PARAM_BOOKMARK);
		assertEquals("127.0.0.1", bookmark.host);
		assertEquals(3390, bookmark.port);
		assertEquals("", bookmark.getCommandLine());

		shadowOf(list).performItemClick(0);
		bookmark = shadowOf(activity).getNextStartedActivity().getParcelableExtra(VpassSessionActivity.PARAM_BOOKMARK);
		assertEquals(3389, bookmark.port);
		assertEquals("notepad", bookmark.getCommandLine());

		signIn(activity, "wrong");
		assertEquals(0, list.getCount());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
