package com.ec.avirtualapp.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.freerdp.freerdpcore.services.LibFreeRDP;
import com.ttxc.platform.Fixtures;
import com.ttxc.platform.R;
import com.ttxc.platform.activity.FilePickerActivity;
import com.ttxc.platform.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Uploads from the session, each asked for by the remote side through OnOpenCamera. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	private VpassSessionActivity activity;
	private LibFreeRDP.Session session;

	@Before
	public void setUp() {
		activity = VpassSessionActivityTest.open("127.0.0.1", 3389, "notepad").get();
		session = LibFreeRDP.sessions.get(LibFreeRDP.sessions.size() - 1);
	}

	/** The remote side asks; the user presses a button of the popup; returns what it started. */
	private ShadowActivity.IntentForResult choose(int button) {
		activity.OnOpenCamera();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(button).performClick();
		assertFalse(popup.isShowing());
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The files reached the remote side in this order, and the progress dialog closed after the last. */
	private void uploaded(File... files) throws Exception {
		final Dialog progress = ShadowDialog.getLatestDialog();
		Fixtures.waitFor(() -> !progress.isShowing());
		assertEquals(files.length, session.files.size());
		int i = 0;
		for (String name : session.files.keySet()) {
			assertEquals(files[i].getName(), name);
			assertArrayEquals(Files.readAllBytes(files[i++].toPath()), session.files.get(name));
		}
	}

	private File write(File file) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), file.getName().getBytes());
		return file;
	}

	@Test
	public void aPhotoTakenIsUploadedUnderItsTimestampName() throws Exception {
		ShadowActivity.IntentForResult camera = choose(R.id.takePhotoBtn);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File photo = write(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(activity.tmpPicName, photo.getName());
		uploaded(photo);
	}

	@Test
	public void threePhotosPickedAreUploadedOneAfterAnother() throws Exception {
		ShadowActivity.IntentForResult picker = choose(R.id.pickPhotoBtn);
		File dcim = new File(picker.intent.getStringExtra("dir"));
		FileUtil.deleteDir(dcim);
		write(new File(dcim, "notes.txt"));
		File[] photos = { write(new File(dcim, "a.jpg")), write(new File(dcim, "b.jpg")), write(new File(dcim, "c.jpg")) };
		FilePickerActivity screen = Robolectric.buildActivity(FilePickerActivity.class, picker.intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.file_list);
		assertEquals(3, list.getCount());
		for (int i = 0; i < 3; i++) {
			photos[i] = new File(dcim, (String) list.getItemAtPosition(i));
			shadowOf(list).performItemClick(i);
		}
		screen.findViewById(R.id.ok).performClick();
		shadowOf(activity).receiveResult(picker.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		uploaded(photos);
	}

	@Test
	public void aPickedFileIsUploadedUnderItsName() throws Exception {
		File file = write(new File(Environment.getExternalStorageDirectory(), "report.pdf"));
		ShadowActivity.IntentForResult picker = choose(R.id.doSelectFileFromLoacalBtn);
		FilePickerActivity screen = Robolectric.buildActivity(FilePickerActivity.class, picker.intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.file_list);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).equals(file.getName())) {
				shadowOf(list).performItemClick(i);
			}
		}
		shadowOf(activity).receiveResult(picker.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		uploaded(file);
	}

	@Test
	public void cancelAndACancelledCameraTellTheRemoteSideThatNothingComes() {
		choose(R.id.cancelBtn);
		assertEquals(1, session.refusedUploads);
		ShadowActivity.IntentForResult camera = choose(R.id.takePhotoBtn);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertEquals(2, session.refusedUploads);
		assertEquals(0, session.files.size());
	}
}
