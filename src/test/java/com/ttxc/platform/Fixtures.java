package com.ttxc.platform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ttxc.platform.utils.FileUtil;

import java.io.File;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the vpush stand-in's server folder, the user's certificate, waiting. */
public class Fixtures {

	/** Lays the example server folder anew where the vpush stand-in reads it, and the certificate (CN=张三). */
	public static File server(Context context) throws Exception {
		// VPUSH_SERVER_DIR must be set; Paths.get throws NullPointerException when it is missing.
		Path to = Paths.get(System.getenv("VPUSH_SERVER_DIR")), from = Paths.get("stubs/vpush/server");
		// Clearing first matters: Files.copy without REPLACE_EXISTING throws
		// FileAlreadyExistsException on an existing target.
		FileUtil.deleteDir(to.toFile());
		// Files.walk yields parents before children, beginning with from itself, which maps to to.
		// Copying a directory creates only the empty directory, so each folder exists before its
		// files arrive.
		for (Path f : (Iterable<Path>) Files.walk(from)::iterator) {
			Files.copy(f, to.resolve(from.relativize(f).toString()));
		}
		// REPLACE_EXISTING is needed here because the certificate's folder is never cleared.
		Files.copy(Fixtures.class.getResourceAsStream("/user_cert.p12"),
				Paths.get(FileUtil.setMkdir(context), "user_cert.p12"), StandardCopyOption.REPLACE_EXISTING);
		return to.toFile();
	}

	/** Runs the main looper until done holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms sleep make about 10 s, plus the time spent in idle(). The check
		// after the loop lets a change made in the last round still count.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** A caller's handler that keeps the messages it gets. */
	public static class Recorder extends Handler {
		public final List<Message> messages = new ArrayList<Message>();
		public final List<Integer> whats = new ArrayList<Integer>();

		public Recorder() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// The looper recycles msg once handleMessage returns, so a copy is kept instead.
			Message copy = Message.obtain(msg);
			messages.add(copy);
			whats.add(copy.what);
		}
	}
}
