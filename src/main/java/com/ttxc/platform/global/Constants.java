package com.ttxc.platform.global;

import android.os.Environment;

public class Constants {

	//应用在外部存储上的目录
	public static final String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ttxc";

	//虚拟资源服务器地址和端口(本机)
	public static final String vir_vpnIp = "127.0.0.1";
	public static final String vir_vpnPort = "443";

	public static final boolean IS_DEBUG = false;
}
