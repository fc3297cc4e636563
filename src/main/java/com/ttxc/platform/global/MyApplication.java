package com.ttxc.platform.global;

import android.app.Activity;
import android.app.Application;

public class MyApplication extends Application {

	//服务器类型，按序号保存在配置文件中(1为VPN)
	public enum ServerType {
		serverTypeVpass, serverTypeVpn, serverTypeLocalMachine
	}

	public enum AuthType {
		authTypeCert
	}

	public enum LAST_CONNCED_TYPE {
		LAST_CONNECT_DESKTOP, LAST_CONNECT_APP
	}

	public static LAST_CONNCED_TYPE lastConnectType;
	//登陆时读取的服务器类型序号
	public static String curServerTypeValue;

	private Activity vpassActivity;

	public void setVpassActivity(Activity vpassActivity) {
		this.vpassActivity = vpassActivity;
	}
}
