package com.ttxc.platform.activity;

import android.app.Activity;

public class DeviceRegActivity extends Activity {

	//设备注册(vpush库，由LoginActivity加载)，失败返回0
	public static native int deviceRegister(String userId, String modelName, String macAddress,
			String fixedAddr, String regCode, int switchCpuId, int maxLength);
}
