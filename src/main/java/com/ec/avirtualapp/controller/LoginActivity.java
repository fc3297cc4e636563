/*
 * Runs a certificate login through the native "vpush" library and then loads the virtual app
 * resources for the caller. The constructor writes a default server config file, and login reads
 * it back, calls the native login and, on success, fetches the resource list, balance addresses
 * and icons, all on the calling thread. Progress and errors are posted to an internal handler. The
 * finished list goes to MainActivity.vir_resList, then mainHandler gets 111; reported failures
 * give mainHandler 222 and a toast.
 */
package com.ec.avirtualapp.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.ec.avirtualapp.model.JniRetObj;
import com.ttxc.platform.activity.DeviceRegActivity;
import com.ttxc.platform.activity.MainActivity;
import com.ttxc.platform.global.Constants;
import com.ttxc.platform.global.MyApplication;
import com.ttxc.platform.model.BalanceIpItem;
import com.ttxc.platform.model.ParseBalanceIpXml;
import com.ttxc.platform.model.ParseResXml;
import com.ttxc.platform.model.VirtualAppInfo;
import com.ttxc.platform.utils.Certification;
import com.ttxc.platform.utils.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Properties;

public class LoginActivity{

	/************************
	 * 分发动作
	 * ************************/
	private static final int HANDEL_MSG_LOGIN_DONE = 1; //登陆成功(包括证书方式登陆和用户名密码登陆)
	private static final int HANDEL_MSG_LOGON = 2;	//登陆完成
	private static final int HANDEL_MSG_LOGIN_ERROR = 3;//登陆失败
	/**
	 * Resource-list failures, including XML parse failures, use the same handling as login
	 * failures.
	 */
	private static final int HANDEL_MSG_GET_RES_ERROR = 4;
	/**
	 * Progress codes 5, 6 and 7 are posted in that order, before the resource, balance-address and
	 * icon phases of processAppRes.
	 */
	private static final int HANDEL_MSG_GETING_RES = 5;
	private static final int HANDEL_MSG_GETING_BALANCEIP = 6;
	private static final int HANDEL_MSG_GETING_APP_ICONS = 7;
	private static final int INTENT_REQUEST_CODE_SETTING = 1;
	private static final int INTENT_REQUEST_CODE_DEVICE_REG = 2;

	private SharedPreferences share;
	
	private Context context;
	/**
	 * Receives 111 only after vir_resList has been set, and 222 for each failure the internal
	 * handler reports.
	 */
	private Handler mainHandler;
	
	/**
	 * Stored by login so that processLogin can pass it as the password of the certificate file.
	 */
	private String password;	//用户登录密码
	private String USER_CERT_PASSWORD = "/user_cert_password.pw";
	/**
	 * Set in init to serverConfig.dat in the app files directory; both initServerConfig and login
	 * use this one path.
	 */
	private String serverConfigFilePath;//用户配置信息，包括服务器类型，地址，端口，认证方式等
	
	
	public LoginActivity(Context context, Handler mainHandler){
		this.context = context;
		this.mainHandler = mainHandler;
		this.init();
		
	}
	
	private void init() {
		serverConfigFilePath = context.getFilesDir().getAbsolutePath() + System.getProperty("file.separator") + "serverConfig.dat";
		initServerConfig(serverConfigFilePath);
	}
	
	private void initServerConfig(String path) {
		share = context.getSharedPreferences("SYSTEMPREFERENT", Context.MODE_PRIVATE);
		String vpn_ip = Constants.vir_vpnIp;
		String vpn_port = Constants.vir_vpnPort;
		
		File configFile = new File(path);
		// The file is marked for removal at VM exit, and each construction writes a fresh copy.
		configFile.deleteOnExit();
		try {
			configFile.createNewFile();
			Properties p = new Properties();
			// Enum ordinals are stored as text, and processLogin matches them against ordinal
			// strings from the same enums.
			int serverType = MyApplication.ServerType.serverTypeVpn.ordinal();
			p.setProperty("serverType", String.valueOf(serverType));
			p.setProperty("authType", String.valueOf(MyApplication.AuthType.authTypeCert.ordinal()));
			// The key carries the server type, e.g. an ordinal of 1 gives "addressServerType_1";
			// processLogin rebuilds the same key from the saved serverType.
			p.setProperty("addressServerType_" + serverType, vpn_ip);
			p.setProperty("portServerType_" + serverType, vpn_port);
			//保存上一次登陆的用户名
			p.setProperty("loginNames", "");
			p.setProperty("resolution", "selfscreen");
			p.setProperty("color", "15");
			p.setProperty("screen", "auto");
			// Debug builds also save a default userName.
			if(Constants.IS_DEBUG) {
				p.setProperty("userName", "demo_user");
			}
			FileUtil.savePorperty(path, p);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 登录按钮的登录事件函数
	 */
	public void login(String psw) {
		this.password = psw;
		Properties p = FileUtil.loadPorperty(serverConfigFilePath);
		Log.i("login", "login_vpass");
		
		File tempDll = new File(Constants.rootDir + "/Resource/temp.dll");
		long len = tempDll.length();
		// File.length() returns 0 for a file that does not exist, so a missing or empty temp.dll
		// leads to the login path and any other size reports a login failure.
		if (len < 1)
		{
			processLogin(p);
			// The internal handler acts only on HANDEL_MSG_LOGIN_ERROR and HANDEL_MSG_GET_RES_ERROR,
			// so this message and the other progress messages have no effect.
			handler.sendEmptyMessage(HANDEL_MSG_LOGIN_DONE);
		}else {
			Message msg = new Message();
			// HANDEL_MSG_LOGIN_ERROR raises 222 on mainHandler and shows msg.obj as a toast.
			msg.what = HANDEL_MSG_LOGIN_ERROR;
			msg.obj = "虚拟资源登陆失败!";
			handler.sendMessage(msg);
		
		} 
		
	}
	
	/**
	 * 调用登陆JNI接口实现登陆操作
	 */
	private void processLogin(Properties p) {
		// 1 asks the native login for VPN mode; only a saved serverType equal to the
		// serverTypeVpass ordinal gives 0. The config written by initServerConfig uses
		// serverTypeVpn, so it gives 1.
		int isVpn = 1;
		String serverType = p.getProperty("serverType");
		MyApplication.curServerTypeValue = serverType;
		String retError = "";
		if(serverType.equals(String.valueOf(MyApplication.ServerType.serverTypeVpass.ordinal()))) {
			isVpn = 0;
		}
		String serverAddress = p.getProperty("addressServerType_" + serverType);
		String serverPort = p.getProperty("portServerType_" + serverType);
		String auth_type = p.getProperty("authType");
		JniRetObj retLoginInfo = new JniRetObj();
		
		// With any other authType no native call is made, and the result depends on a freshly
		// built JniRetObj.
		if(auth_type.equals(String.valueOf(MyApplication.AuthType.authTypeCert.ordinal()))) {
			// Integer.valueOf throws NumberFormatException if the saved port is not numeric.
			retLoginInfo = loginWithCertificate(FileUtil.setMkdir(context) + "/user_cert.p12", password, serverAddress, Integer.valueOf(serverPort), isVpn);
		}
		
		// A retCode of 1 means success; login errors are decoded as UTF-8, while resource errors
		// later are decoded as gb2312.
		if(retLoginInfo.retCode != 1){
			Log.i("LoginActivity_vpass", "报错");
			retError = new String(retLoginInfo.retError, Charset.forName("utf-8"));
			Message msg = new Message();
			msg.what = HANDEL_MSG_LOGIN_ERROR;
			msg.obj = retError; 
			handler.sendMessage(msg);
		}else{

			handler.sendEmptyMessage(HANDEL_MSG_LOGON);
			//处理获取资源逻辑
			processAppRes(p);
		}
	}
	
	
	
	/**
	 * 调用获取APP资源列表接口，返回程序资源列表
	 */
	private void processAppRes(Properties p) {
		String retError = "";
		// ANDROID_ID identifies this device to the resource query.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		handler.sendEmptyMessage(HANDEL_MSG_GETING_RES);
		JniRetObj retRes = getRes(androidId);
		int retCode = retRes.retCode;
		Log.d("processAppRes retCode", "retcode=" + retCode);
		// Code 1 is success, 3 starts device registration and then a retry, 4 ends silently, and
		// any other code reports an error.
		if(retCode == 1) {
			String res = new String(retRes.retStr, Charset.forName("gb2312"));
			Log.d("retRes", "retRes=" + res);
			ArrayList<VirtualAppInfo> resList =  null;
			try {
				resList = ParseResXml.parseResources(res);
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure is reported like a resource error, so mainHandler gets 222.
				Message msg = new Message();
				msg.what = HANDEL_MSG_GET_RES_ERROR;
				msg.obj = "虚拟资源列表解析失败!";
				handler.sendMessage(msg);
				return;
			}
			
			handler.sendEmptyMessage(HANDEL_MSG_GETING_BALANCEIP);
			// Balance addresses must be filled in before the list is published.
			processBalanceIp(resList);
			handler.sendEmptyMessage(HANDEL_MSG_GETING_APP_ICONS);
			processVitualAppIcon(resList);
			
			// The list is set before 111 is sent, so the receiver of 111 can read it.
			MainActivity.vir_resList = resList;
			mainHandler.sendEmptyMessage(111);
			
		}else if(retCode == 3) {//调用设备校验接口进行设备注册
			// Registers with the certificate name and Build.MODEL as identifiers. A nonzero result
			// repeats the resource query, and it repeats each time the server returns 3 again; a
			// zero result ends without a message to mainHandler.
			int result = DeviceRegActivity.deviceRegister(Certification.getInstance(context).getName(), Build.MODEL, "", "", "", 0, 3);
			Log.d("deviceRegister", "result=" + result);
			if(result != 0) {
				processAppRes(p);
			}
		}else {
			if(retCode != 4) {
				retError = new String(retRes.retError, Charset.forName("gb2312"));
				Message msg = new Message();
				msg.what = HANDEL_MSG_GET_RES_ERROR;
				msg.obj = retError;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 获取负载均衡IP地址
	 * @param resList
	 */
	private void processBalanceIp(ArrayList<VirtualAppInfo> resList){
		boolean isAppGetBalanceIP = false;
		String rdpHostIp = "";
		String rdpHostPort = "";
		
		// Only the first entry with a name queries a balance address. Later named entries reuse
		// the last address found. Each entry with a null or empty name queries its own. Example:
		// [desktop D giving A:3389, app X, app Y]: D sets A:3389, X queries and keeps A:3389 if
		// nothing parses, and Y copies X's values.
		for(VirtualAppInfo appInfo : resList){
			if(appInfo.appName != null && !appInfo.appName.equals("")){
				BalanceIpItem appBalanceIp = null;
				if(!isAppGetBalanceIP){
					appBalanceIp = processBalanceIpXml(appInfo);
					isAppGetBalanceIP = true;
				}
				if(appBalanceIp != null){				
					rdpHostIp = appBalanceIp.balanceIp;
					rdpHostPort = appBalanceIp.balancePort;
				}
					
			}else{
				BalanceIpItem desktopBalanceIP = processBalanceIpXml(appInfo);		
				if(desktopBalanceIP != null){
					rdpHostIp = desktopBalanceIP.balanceIp;
					rdpHostPort = desktopBalanceIP.balancePort;
				}
					
			}
			appInfo.rdpHostIp = rdpHostIp;
			// An empty port becomes 0; a non-numeric port throws NumberFormatException.
			appInfo.rdpHostPort = rdpHostPort.equals("") ? 0 : Integer.valueOf(rdpHostPort);
		}

	}
	
	/**
	 * Returns the first parsed item, or null when parsing fails or yields nothing; retStr is
	 * decoded as gb2312 without checking retCode.
	 */
	private BalanceIpItem processBalanceIpXml(VirtualAppInfo appInfo){
		JniRetObj retIp = getBalanceIp(appInfo.resId);
		String balanceIp = new String(retIp.retStr, Charset.forName("gb2312"));
		ArrayList<BalanceIpItem> biList = null;
		try {
			biList = ParseBalanceIpXml.parseBalanceIp(balanceIp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(biList == null || biList.isEmpty()) {
			return null;
		}
		return biList.get(0);
	}

	/**
	 * 获取虚拟程序的图标
	 * @param resList
	 */
	private void processVitualAppIcon(ArrayList<VirtualAppInfo> resList) {
		String iconName = "";
		for(int i = 0; i < resList.size(); i++) {
			VirtualAppInfo appInfo = resList.get(i);
			iconName = appInfo.menuIconName;
			
			
			// Icons are cached in filesDir/vaIcon under each entry's menuIconName.
			String vaIconDirPath = context.getFilesDir().getAbsolutePath() + File.separator + "vaIcon";
			File iconDir = new File(vaIconDirPath);
			if(!iconDir.exists()) {
				iconDir.mkdir();
			}
			
			String iconFileName = vaIconDirPath + File.separator +iconName;
			File iconFile = new File(iconFileName);
			// Entries that share an icon name fetch it once, because the later ones find the file
			// already written.
			if(!iconFile.exists()) { //当本地不存在虚拟程序图标文件才去服务器获取
				//取虚拟程序的图标
				byte[] iconBytes = getVirtualAppImg(iconName);
				
				// An empty reply writes nothing, so the fetch is tried again at the next login.
				if(iconBytes.length > 0) {
					try (FileOutputStream fos = new FileOutputStream(iconFile)) {
						fos.write(iconBytes);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		
	}



	//加载native虚拟资源登陆库
	static {
		// Loads libvpush before this class can use any native method; if the library is missing,
		// class initialisation fails.
		System.loadLibrary("vpush");
	}
	
	
	
	/**
	 * Bound to the Looper of the thread that constructs this object, so toasts appear on that
	 * thread; msg.obj must be a CharSequence for the cast.
	 */
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
		
			case HANDEL_MSG_LOGIN_ERROR: //登陆失败
				mainHandler.sendEmptyMessage(222);
				Toast.makeText(context, (CharSequence)msg.obj, Toast.LENGTH_LONG).show();
				break;
			case HANDEL_MSG_GET_RES_ERROR:
				mainHandler.sendEmptyMessage(222);
				Toast.makeText(context, (CharSequence)msg.obj, Toast.LENGTH_LONG).show();
				break;
		
			}
			
		}
	};
	
	
	/**
	 * JNI接口声明
	 */
	private native JniRetObj loginWithUserName(String userName, String password, String serverIp, int serverPort, int isVpn);
	
	
	private native JniRetObj loginWithCertificate(String cetPath, String password, String serverIp, int serverPort,
	            int isVpn);
	
	//设备校验
	private native int  deviceRegister(String userId, String modelName, String macAddress,
            String fixedAddr, String regCode, int switchCpuId, int maxLength);
	
	//获取虚拟资源列表信息
	private native JniRetObj getRes(String androidId);
	
	//获取负载均衡IP地址
	private native JniRetObj getBalanceIp(String resId);
	
	//获取虚拟程序图标
	private native byte[] getVirtualAppImg(String appImgName);
	
	//jni测试接口
	private native String testJNI();
	

}
