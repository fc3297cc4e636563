package com.ec.avirtualapp.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import com.ttxc.platform.Fixtures;
import com.ttxc.platform.activity.MainActivity;
import com.ttxc.platform.global.Constants;
import com.ttxc.platform.global.MyApplication;
import com.ttxc.platform.model.VirtualAppInfo;
import com.ttxc.platform.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private Application app;
	private File server;
	private Fixtures.Recorder caller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = Fixtures.server();
		Fixtures.certificate(app);
		new File(Constants.rootDir + "/Resource/temp.dll").delete();
		MainActivity.vir_resList = null;
		caller = new Fixtures.Recorder();
	}

	private LoginActivity login(String password) {
		LoginActivity login = new LoginActivity(app, caller);
		login.login(password);
		shadowOf(Looper.getMainLooper()).idle();
		return login;
	}

	@Test
	public void writesTheServerSettings() {
		new LoginActivity(app, caller);
		Properties p = FileUtil.loadPorperty(app.getFilesDir() + "/serverConfig.dat");
		assertEquals("1", p.getProperty("serverType"));
		assertEquals("0", p.getProperty("authType"));
		assertEquals(Constants.vir_vpnIp, p.getProperty("addressServerType_1"));
		assertEquals(Constants.vir_vpnPort, p.getProperty("portServerType_1"));
		assertEquals("selfscreen", p.getProperty("resolution"));
	}

	@Test
	public void signsInAndPublishesTheListWithHostsAndIcons() throws Exception {
		login("123456");
		assertEquals(Collections.singletonList(111), caller.whats());
		assertEquals("1", MyApplication.curServerTypeValue);
		String[] names = new String[3], hosts = new String[3];
		for (int i = 0; i < 3; i++) {
			VirtualAppInfo info = MainActivity.vir_resList.get(i);
			names[i] = info.resName + "/" + info.appName;
			hosts[i] = info.rdpHostIp + ":" + info.rdpHostPort;
			File icon = new File(app.getFilesDir(), "vaIcon/" + info.menuIconName);
			assertArrayEquals(Files.readAllBytes(new File(server, "icons/" + info.menuIconName).toPath()), Files.readAllBytes(icon.toPath()));
		}
		assertArrayEquals(new String[] { "记事本/notepad", "画图/mspaint", "远程桌面/" }, names);
		// the second app takes the first app's balance host; the desktop asks for its own
		assertArrayEquals(new String[] { "127.0.0.1:3389", "127.0.0.1:3389", "127.0.0.1:3390" }, hosts);
	}

	@Test
	public void aRefusedSignInShowsTheServersMessage() {
		login("wrong");
		assertEquals("证书密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList(222), caller.whats());
		assertNull(MainActivity.vir_resList);
	}

	@Test
	public void aNonEmptyTempDllRefusesTheSignIn() throws Exception {
		File dll = new File(Constants.rootDir + "/Resource/temp.dll");
		dll.getParentFile().mkdirs();
		Files.write(dll.toPath(), new byte[] { 1 });
		login("123456");
		assertEquals("虚拟资源登陆失败!", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList(222), caller.whats());
	}

	@Test
	public void registersTheDeviceWhenTheServerAsksAndThenLists() throws Exception {
		new File(server, "register").createNewFile();
		login("123456");
		String devices = new String(Files.readAllBytes(new File(server, "devices").toPath()), StandardCharsets.UTF_8);
		assertTrue(devices, devices.endsWith(" 张三 " + Build.MODEL + "\n"));
		assertEquals(Collections.singletonList(111), caller.whats());
		assertEquals(3, MainActivity.vir_resList.size());
	}

	@Test
	public void aServerWithoutAListShowsItsError() {
		new File(server, "resources.xml").delete();
		login("123456");
		assertEquals("no resource list on the server", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(222), caller.whats());
	}
}
