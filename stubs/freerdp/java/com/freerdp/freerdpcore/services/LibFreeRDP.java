package com.freerdp.freerdpcore.services;

import com.freerdp.freerdpcore.domain.BookmarkBase;
import com.freerdp.freerdpcore.domain.ManualBookmark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the RDP client library's bridge to its native client (a renderer, not rebuilt here).
 * It opens no connection: it keeps what each session did (where it connected, the apps it started,
 * the files the remote side received, its end) in {@link #sessions} so that a run can see it.
 */
public class LibFreeRDP {

	/** How the library calls the session screen. */
	public interface UIEventListener {
		boolean OnVerifiyCertificate(String subject, String issuer, String fingerprint);

		void OnOpenCamera();

		void OnDismissProgressDialog();
	}

	/** What one session did. */
	public static class Session {
		public final UIEventListener ui;
		public String host;
		public int port;
		public String commandLine;
		public boolean connected;
		public final List<String> apps = new ArrayList<String>();
		public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
		public volatile int refusedUploads;

		Session(UIEventListener ui) {
			this.ui = ui;
		}
	}

	/** The sessions by instance number. */
	public static final List<Session> sessions = Collections.synchronizedList(new ArrayList<Session>());

	public static int newInstance(UIEventListener ui) {
		sessions.add(new Session(ui));
		return sessions.size() - 1;
	}

	public static void setConnectionInfo(int instance, BookmarkBase bookmark) {
		Session s = sessions.get(instance);
		ManualBookmark b = (ManualBookmark) bookmark.get();
		s.host = b.host;
		s.port = b.port;
		s.commandLine = b.getCommandLine();
	}

	/** Connects; with a command line the remote app starts too. */
	public static void connect(int instance) {
		Session s = sessions.get(instance);
		s.connected = true;
		if (s.commandLine != null && !s.commandLine.isEmpty()) {
			startVirtualApp(instance);
		}
	}

	/** Starts the command line of the last connection info in the running session. */
	public static void startVirtualApp(int instance) {
		Session s = sessions.get(instance);
		s.apps.add(s.commandLine);
	}

	public static void disconnect(int instance) {
		sessions.get(instance).connected = false;
	}

	/**
	 * Mode 1 sends a file, which the remote side keeps and acknowledges through OnDismissProgressDialog;
	 * mode 0 tells it that nothing comes.
	 */
	public static void upLoadData(int instance, int mode, String name, byte[] data) {
		Session s = sessions.get(instance);
		if (mode == 1) {
			s.files.put(name, data);
			s.ui.OnDismissProgressDialog();
		} else {
			s.refusedUploads++;
		}
	}
}
