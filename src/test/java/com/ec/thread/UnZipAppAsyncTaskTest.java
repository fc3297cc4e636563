/*
 * Checks that unpacking an app archive replaces the package's folder under Constants.rootDir/app.
 * A zip is built in a temporary folder and a stale file is planted in the target. The task then
 * runs against a Robolectric activity. The asserts check that the stale folder is gone and that
 * each file holds its own entry name.
 */
package com.ec.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ttxc.platform.global.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnZipAppAsyncTaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void replacesTheOldAppWithTheArchive() throws Exception {
		File zip = folder.newFile("app.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// Directory entries end in "/" and get no data. Each file's content is its own entry
			// name, so the asserts can tell which entry landed where.
			for (String name : new String[] { "com.demo/", "com.demo/index.html", "com.demo/img/", "com.demo/img/logo.png" }) {
				zos.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/")) {
					zos.write(name.getBytes());
				}
			}
		}
		// The asserts expect entry com.demo/index.html at app/index.html, so the archive's top
		// folder maps onto this package folder itself.
		File app = new File(Constants.rootDir + "/app/com.demo");
		new File(app, "old").mkdirs();
		Files.write(new File(app, "old/stale.txt").toPath(), new byte[] { 1 });

		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// get() blocks until the background work ends. idle() then runs what the task posted to
		// the main looper before anything is asserted.
		new UnZipAppAsyncTask(activity, zip.getPath(), "com.demo").execute().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(new File(app, "old").exists());
		assertEquals("com.demo/index.html", new String(Files.readAllBytes(new File(app, "index.html").toPath())));
		assertEquals("com.demo/img/logo.png", new String(Files.readAllBytes(new File(app, "img/logo.png").toPath())));
	}
}
