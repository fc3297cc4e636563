package com.ec.avirtualapp.controller;

import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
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
import java.nio.file.Files;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private Application app = RuntimeEnvironment.getApplication();
	private Fixtures.Recorder caller = new Fixtures.Recorder();
	private File server, dll = new File(Constants.rootDir + "/Resource/temp.dll");

	@Before
	public void setUp() throws Exception {
		server = Fixtures.server(app);
		dll.delete();
		MainActivity.vir_resList = null;
	}

	private void login(String password) {
		new LoginActivity(app, caller).login(password);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void writesTheServerSettings() {
		new LoginActivity(app, caller);
		Properties p = FileUtil.loadPorperty(app.getFilesDir() + "/serverConfig.dat");
		assertEquals("1", p.getProperty("serverType"));
		assertEquals("0", p.getProperty("authType"));
		assertEquals("127.0.0.1:443", p.getProperty("addressServerType_1") + ":" + p.getProperty("portServerType_1"));
		assertEquals("auto", p.getProperty("screen"));
	}

	@Test
	public void signsInAndPublishesTheListWithHostsAndIcons() throws Exception {
		login("123456");
		assertEquals(singletonList(111), caller.whats);
		assertEquals("1", MyApplication.curServerTypeValue);
		String entries = "";
		for (VirtualAppInfo info : MainActivity.vir_resList) {
			entries += info.resName + "/" + info.appName + "@" + info.rdpHostIp + ":" + info.rdpHostPort + " ";
			assertArrayEquals(Files.readAllBytes(new File(server, "icons/" + info.menuIconName).toPath()),
					Files.readAllBytes(new File(app.getFilesDir(), "vaIcon/" + info.menuIconName).toPath()));
		}
		// the second app takes the first app's balance host; the desktop asks for its own
		assertEquals("记事本/notepad@127.0.0.1:3389 画图/mspaint@127.0.0.1:3389 远程桌面/@127.0.0.1:3390 ", entries);
	}

	@Test
	public void aRefusedSignInShowsTheServersMessage() {
		login("wrong");
		assertEquals("证书密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(singletonList(222), caller.whats);
		assertNull(MainActivity.vir_resList);
	}

	@Test
	public void aNonEmptyTempDllRefusesTheSignIn() throws Exception {
		dll.getParentFile().mkdirs();
		Files.write(dll.toPath(), new byte[] { 1 });
		login("123456");
		assertEquals("虚拟资源登陆失败!", ShadowToast.getTextOfLatestToast());
		assertEquals(singletonList(222), caller.whats);
	}

	@Test
	public void registersTheDeviceWhenTheServerAsksAndThenLists() throws Exception {
		new File(server, "register").createNewFile();
		login("123456");
		String devices = new String(Files.readAllBytes(new File(server, "devices").toPath()), "UTF-8");
		assertTrue(devices, devices.endsWith(" 张三 " + Build.MODEL + "\n"));
		assertEquals(singletonList(111), caller.whats);
		assertEquals(3, MainActivity.vir_resList.size());
	}

	@Test
	public void aServerWithoutAListShowsItsError() {
		new File(server, "resources.xml").delete();
		login("123456");
		assertEquals("no resource list on the server", ShadowToast.getTextOfLatestToast());
		assertEquals(singletonList(222), caller.whats);
	}
}
