package com.ec.avirtualapp.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Uploads from the session, each asked for by the remote side through OnOpenCamera. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	private VpassSessionActivity activity;
	private LibFreeRDP.Session session;

	@Before
	public void setUp() {
		activity = VpassSessionActivityTest.open("notepad").get();
		session = VpassSessionActivityTest.lastSession();
	}

	/** The remote side asks, the user presses a button of the popup; returns what that started. */
	private IntentForResult choose(int button) {
		activity.OnOpenCamera();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(button).performClick();
		assertFalse(popup.isShowing());
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Taps the picker's rows whose names are given, presses OK and hands its result back. */
	private void pick(IntentForResult started, String... names) {
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, started.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.file_list);
		for (String name : names) {
			for (int i = 0; i < list.getCount(); i++) {
				if (list.getItemAtPosition(i).equals(name)) {
					shadowOf(list).performItemClick(i);
				}
			}
		}
		if (picker.findViewById(R.id.ok).getVisibility() == View.VISIBLE) {
			picker.findViewById(R.id.ok).performClick();
		}
		shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** The files reached the remote side in this order, and the progress dialog closed after the last. */
	private void uploaded(File... files) throws Exception {
		Dialog progress = ShadowDialog.getLatestDialog();
		Fixtures.waitFor(() -> !progress.isShowing());
		assertArrayEquals(session.files.keySet().toArray(), java.util.Arrays.stream(files).map(File::getName).toArray());
		for (File file : files) {
			assertArrayEquals(Files.readAllBytes(file.toPath()), session.files.get(file.getName()));
		}
	}

	private File write(File dir, String name) throws Exception {
		dir.mkdirs();
		return Files.write(new File(dir, name).toPath(), name.getBytes()).toFile();
	}

	@Test
	public void aPhotoTakenIsUploadedUnderItsTimestampName() throws Exception {
		IntentForResult camera = choose(R.id.takePhotoBtn);
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(photo.getName().matches("\\d{8}_\\d{6}\\.jpg"));
		write(photo.getParentFile(), photo.getName());
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		uploaded(photo);
	}

	@Test
	public void threePhotosPickedAreUploadedOneAfterAnother() throws Exception {
		IntentForResult picker = choose(R.id.pickPhotoBtn);
		File dcim = new File(picker.intent.getStringExtra("dir"));
		FileUtil.deleteDir(dcim);
		File[] photos = { write(dcim, "a.jpg"), write(dcim, "b.jpg"), write(dcim, "c.jpg") };
		write(dcim, "notes.txt");
		pick(picker, "c.jpg", "a.jpg", "b.jpg", "notes.txt");
		uploaded(photos);
	}

	@Test
	public void aPickedFileIsUploadedUnderItsName() throws Exception {
		File file = write(Environment.getExternalStorageDirectory(), "report.pdf");
		pick(choose(R.id.doSelectFileFromLoacalBtn), file.getName());
		uploaded(file);
	}

	@Test
	public void cancelAndACancelledCameraTellTheRemoteSideThatNothingComes() {
		choose(R.id.cancelBtn);
		shadowOf(activity).receiveResult(choose(R.id.takePhotoBtn).intent, Activity.RESULT_CANCELED, null);
		assertEquals(2, session.refusedUploads);
		assertTrue(session.files.isEmpty());
	}
}
