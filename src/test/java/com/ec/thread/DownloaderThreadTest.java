package com.ec.thread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.ttxc.platform.Fixtures;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Downloads from servers on 127.0.0.1 that the test starts: plain HTTP, and HTTPS with a self-signed certificate. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderThreadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final byte[] body = new byte[300 * 1024];
	private final Fixtures.Recorder handler = new Fixtures.Recorder();
	private HttpServer server;
	private String cookie;

	/** Serves body at /app.zip, 404 elsewhere; returns the server's address. */
	private String serve(HttpServer server) throws Exception {
		new Random(1).nextBytes(body);
		server.createContext("/", exchange -> {
			cookie = exchange.getRequestHeaders().getFirst("Cookie");
			boolean found = exchange.getRequestURI().getPath().equals("/app.zip");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream os = exchange.getResponseBody()) {
				if (found) {
					os.write(body);
				}
			}
		});
		server.start();
		this.server = server;
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	private String https() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(getClass().getResourceAsStream("/server.p12"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return "https://" + serve(server);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private List<Integer> download(Thread thread) throws Exception {
		thread.start();
		thread.join(30000);
		shadowOf(Looper.getMainLooper()).idle();
		return handler.whats();
	}

	private void savedWithProgress(List<Integer> whats, File dir) throws Exception {
		assertEquals(3, (int) whats.get(whats.size() - 1));
		assertTrue(whats.size() > 10);
		assertEquals(Collections.singleton(1), new java.util.HashSet<>(whats.subList(0, whats.size() - 1)));
		assertTrue(handler.messages.get(whats.size() - 2).arg1 > 90);
		Bundle done = handler.messages.get(whats.size() - 1).getData();
		assertEquals(dir + "/app.zip", done.getString("fileUrl"));
		assertEquals("应用", done.getString("name"));
		assertEquals("zip", done.getString("type"));
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "app.zip").toPath()));
		assertEquals("", cookie);
	}

	@Test
	public void httpSavesTheFileWithProgress() throws Exception {
		String url = "http://" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		File dir = folder.getRoot();
		savedWithProgress(download(new DownloaderThread(handler, url + "/app.zip", dir + "/", "app.zip", "应用")), dir);
	}

	@Test
	public void httpsTrustsASelfSignedServer() throws Exception {
		File dir = folder.getRoot();
		savedWithProgress(download(new PlatformDownloaderThread(handler, https() + "/app.zip", dir + "/", "app.zip", "应用")), dir);
	}

	@Test
	public void errorsAreReported() throws Exception {
		String dir = folder.getRoot() + "/";
		String http = "http://" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		assertEquals(Collections.singletonList(501), download(new DownloaderThread(handler, http + "/missing.zip", dir, "a.zip", "a")));
		server.stop(0);
		handler.messages.clear();
		assertEquals(Collections.singletonList(2), download(new PlatformDownloaderThread(handler, https() + "/missing.zip", dir, "a.zip", "a")));
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		handler.messages.clear();
		assertEquals(Collections.singletonList(2), download(new DownloaderThread(handler, "http://127.0.0.1:" + closed + "/a.zip", dir, "a.zip", "a")));
	}
}
