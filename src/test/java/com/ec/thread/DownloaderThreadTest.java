package com.ec.thread;

import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.*;
import com.ttxc.platform.Fixtures;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Downloads from servers on 127.0.0.1 that the test starts: HTTP, and HTTPS with a self-signed certificate. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderThreadTest {

	private final byte[] body = new byte[300 * 1024];
	private final String dir = Files.createTempDirectory("download").toString() + "/";
	private final Fixtures.Recorder handler = new Fixtures.Recorder();
	private HttpServer server;

	public DownloaderThreadTest() throws Exception {
	}

	/** Starts the server, which serves body at /app.zip, its first half at /cut.zip and 404 elsewhere; returns its URL. */
	private String serve(boolean https) throws Exception {
		new Random(1).nextBytes(body);
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
		server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
		if (https) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(getClass().getResourceAsStream("/server.p12"), "changeit".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
		}
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean found = path.equals("/app.zip") || path.equals("/cut.zip");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			exchange.getResponseBody().write(body, 0, path.equals("/app.zip") ? body.length : found ? body.length / 2 : 0);
			exchange.close();
		});
		server.start();
		return (https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** A body cut short ends with 2, and nothing is saved under the file's name. */
	private void cut(Thread thread) throws Exception {
		List<Integer> whats = download(thread);
		assertEquals(2, (int) whats.get(whats.size() - 1));
		assertFalse(whats.contains(3) || new File(dir, "cut.zip").exists());
	}

	private List<Integer> download(Thread thread) throws Exception {
		handler.whats.clear();
		thread.start();
		thread.join(30000);
		shadowOf(Looper.getMainLooper()).idle();
		return handler.whats;
	}

	/** Progress 1 with a rising percent, then 3 with the file's url, name and type. */
	private void saved(List<Integer> whats) throws Exception {
		int last = whats.size() - 1;
		assertEquals(3, (int) whats.get(last));
		assertEquals(last, whats.lastIndexOf(1) + 1);
		assertEquals(whats.indexOf(3), last);
		assertTrue(handler.messages.get(last - 1).arg1 > handler.messages.get(0).arg1);
		Bundle done = handler.messages.get(last).getData();
		assertEquals(dir + "app.zip|应用|zip", done.getString("fileUrl") + "|" + done.getString("name") + "|" + done.getString("type"));
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "app.zip").toPath()));
	}

	@Test
	public void httpSavesTheFileWithProgressAnd501ForA404() throws Exception {
		String url = serve(false);
		saved(download(new DownloaderThread(handler, url + "/app.zip", dir, "app.zip", "应用")));
		assertEquals(singletonList(501), download(new DownloaderThread(handler, url + "/none.zip", dir, "a.zip", "a")));
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertEquals(singletonList(2), download(new DownloaderThread(handler, "http://127.0.0.1:" + closed + "/a.zip", dir, "a.zip", "a")));
		cut(new DownloaderThread(handler, url + "/cut.zip", dir, "cut.zip", "a"));
	}

	/** After a 404 the thread closes its connection, so the server reads the end of the stream. */
	@Test
	public void theConnectionIsClosedAfterA404() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			new DownloaderThread(handler, "http://127.0.0.1:" + s.getLocalPort() + "/a.zip", dir, "a.zip", "a").start();
			try (Socket c = s.accept()) {
				c.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 4\r\n\r\nnone".getBytes());
				c.setSoTimeout(10000);
				while (c.getInputStream().read() != -1) {
				}
			}
		}
	}

	@Test
	public void httpsTrustsASelfSignedServerAndGives2ForA404() throws Exception {
		String url = serve(true);
		saved(download(new PlatformDownloaderThread(handler, url + "/app.zip", dir, "app.zip", "应用")));
		assertEquals(singletonList(2), download(new PlatformDownloaderThread(handler, url + "/none.zip", dir, "a.zip", "a")));
		cut(new PlatformDownloaderThread(handler, url + "/cut.zip", dir, "cut.zip", "a"));
	}
}
