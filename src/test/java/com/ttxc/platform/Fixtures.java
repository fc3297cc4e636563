package com.ttxc.platform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ttxc.platform.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** What the tests share: the vpush stand-in's server folder, the user's certificate, waiting. */
public class Fixtures {

	/** Lays the example server folder (stubs/vpush/server) anew where the vpush stand-in reads it. */
	public static File server() throws IOException {
		Path to = Paths.get(System.getenv("VPUSH_SERVER_DIR")), from = Paths.get("stubs/vpush/server");
		FileUtil.deleteDir(to.toFile());
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, to.resolve(from.relativize(f).toString()));
			}
		}
		return to.toFile();
	}

	/** Puts the user's certificate (CN=张三) where sign-in reads it. */
	public static void certificate(Context context) throws IOException {
		Files.copy(Fixtures.class.getResourceAsStream("/user_cert.p12"),
				Paths.get(FileUtil.setMkdir(context), "user_cert.p12"), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Runs the main looper until done holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** A caller's handler on the main looper that keeps the messages it gets. */
	public static class Recorder extends Handler {
		public final List<Message> messages = new ArrayList<Message>();

		public Recorder() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			Message copy = new Message();
			copy.copyFrom(msg);
			messages.add(copy);
		}

		public List<Integer> whats() {
			List<Integer> whats = new ArrayList<Integer>();
			for (Message m : messages) {
				whats.add(m.what);
			}
			return whats;
		}
	}
}
