/*
 * Adds a floating button panel and a file upload flow on top of the RDP session screen. Bookmark
 * intents either open a new connection or start a virtual app on the current session. OnOpenCamera
 * shows a popup where the user picks the camera, photos or a file. onActivityResult opens a stream
 * and starts an updateThread, which hands the bytes to LibFreeRDP.upLoadData.
 * OnDismissProgressDialog then either closes the progress dialog or uploads the next photo in
 * tempFiles, using the shared fields state, tempFiles, progressDialog and tmpPicName.
 */
package com.ec.avirtualapp.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.freerdp.freerdpcore.domain.BookmarkBase;
import com.freerdp.freerdpcore.domain.ManualBookmark;
import com.freerdp.freerdpcore.presentation.SessionActivity;
import com.freerdp.freerdpcore.services.LibFreeRDP;
import com.ttxc.platform.R;
import com.ttxc.platform.activity.FilePickerActivity;
import com.ttxc.platform.activity.MainActivity;
import com.ttxc.platform.global.MyApplication;
import com.ttxc.platform.model.Item;
import com.ttxc.platform.utils.FileUtil;
import com.ttxc.platform.view.FloatPanel;
import com.ttxc.platform.view.SelectPicPopupWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;

public class VpassSessionActivity extends SessionActivity implements View.OnClickListener
{
	private String TAG = "VpassSessionActivity";
	private FloatPanel floatPanelView;
	public static final String PARAM_BOOKMARK = "bookmark";
	/**
	 * These request codes are passed to startActivityForResult and are also stored in state, which
	 * tells OnDismissProgressDialog whether a photo queue is running.
	 */
	private static final int CAMERA_WITH_DATA = 1001;
	private static final int PHOTO_PICKED_WITH_DATA = 1002;
	private static final int FILE_PICKED_WITH_DATA = 1003;
	private SelectPicPopupWindow menuWindow; // 自定义的弹出框类
	private Bitmap bitMap;
	private boolean hasImage;
	private int state;
	/**
	 * doTakePhoto sets this before the camera starts, and onActivityResult reads it to reopen the
	 * captured file, so both must see the same value.
	 */
	public String tmpPicName = "tmp.jpg";

	/**
	 * Computed once when the class loads; both the camera output file and the photo picker use
	 * this folder.
	 */
	private static final String PATH = Environment.getExternalStorageDirectory() + "/DCIM";

	private ProgressDialog progressDialog;

	/**
	 * Queue of picked photos whose files exist; index 0 is the one being uploaded.
	 */
	ArrayList<Item> tempFiles;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The server config is read before super.onCreate, and its screen value is only logged.
		String strdir = getFilesDir().getAbsolutePath() + System.getProperty("file.separator");
		String configFilePath = strdir+"serverConfig.dat";
		Properties prop = FileUtil.loadPorperty(configFilePath);  
	    
		String screen = prop.getProperty("screen");
		Log.i(TAG, "screen="+screen);
	    
		super.onCreate(savedInstanceState);
				
		((MyApplication)getApplication()).setVpassActivity(this);

		RelativeLayout activityRootView = findViewById(R.id.session_root);

		LayoutInflater layoutInflater = this.getLayoutInflater();
		View floatBar = layoutInflater.inflate(R.layout.float_bar, null);
		floatPanelView = floatBar.findViewById(R.id.iv_panel);

		// The float bar fills the root layout and is added after the session views, so it draws
		// above them.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);		
		param.addRule(RelativeLayout.CENTER_HORIZONTAL); 

		activityRootView.addView(floatBar, param);

		RelativeLayout ivLogout = floatBar.findViewById(R.id.iv_logout);
		ivLogout.setOnClickListener(this);

		RelativeLayout ivKeyboard = floatBar.findViewById(R.id.iv_keyboard);
		ivKeyboard.setOnClickListener(this);

		RelativeLayout ivCursor = floatBar.findViewById(R.id.iv_cursor);
		ivCursor.setOnClickListener(this);

		RelativeLayout ivGesture = floatBar.findViewById(R.id.iv_gesture);
		ivGesture.setOnClickListener(this);

		RelativeLayout ivBack = floatBar.findViewById(R.id.iv_back);
		ivBack.setOnClickListener(this);		
	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// 禁止菜单事件。
		return false;
	}

	/**
	 * 自定义界面的界面收到预处理命令处理方法
	 */
	@Override
	protected void processIntent(Intent intent)
	{
		Bundle data = intent.getExtras();
		// A null or empty command line marks a desktop connection and any other value marks an app
		// connection; this is recorded in lastConnectType before connect runs.
		if (data.containsKey(PARAM_BOOKMARK))
		{
			BookmarkBase bookmark = data.getParcelable(PARAM_BOOKMARK);
			String command = ((ManualBookmark) bookmark.get()).getCommandLine();
			if(command == null || command.equals(""))
				MyApplication.lastConnectType = MyApplication.LAST_CONNCED_TYPE.LAST_CONNECT_DESKTOP;
			else
				MyApplication.lastConnectType = MyApplication.LAST_CONNCED_TYPE.LAST_CONNECT_APP;
			connect(bookmark);
		} 
		else
		{
			// Intents without a bookmark fall through to the base session handling.
			super.processIntent(intent);
		}
	}

	@Override
	public void onBackPressed()
	{
		// A back press first hides whichever keyboard is showing; the activity is left only when
		// neither keyboard is visible.
		if ((!sysKeyboardVisible) && (!extKeyboardVisible))
		{	
			back();
		}
		else
		{
			showKeyboard(false, false);
		}
	}

	/**
	 * Unlike processIntent, this reuses the existing session instance: it updates the connection
	 * info and starts the virtual app without opening a new connection.
	 */
	protected void onNewIntent(Intent intent)
	{
		Bundle data = intent.getExtras();
		if (data.containsKey(PARAM_BOOKMARK))
		{
			BookmarkBase bookmark = data.getParcelable(PARAM_BOOKMARK);
			LibFreeRDP.setConnectionInfo(session.getInstance(), bookmark);
			LibFreeRDP.startVirtualApp(session.getInstance());
		}
	}
	private void back(){
		// The enum ordinal is compared as a string, so if the local machine ordinal is 0 this
		// matches a curServerTypeValue of "0". A local machine session is disconnected and
		// finished; for any other type MainActivity is brought forward and this session stays
		// alive behind it.
		if(String.valueOf(MyApplication.ServerType.serverTypeLocalMachine.ordinal()).equals(MyApplication.curServerTypeValue)){
			LibFreeRDP.disconnect(session.getInstance());
			finish();
		}else{
		    Intent it = new Intent(this, MainActivity.class);
		    it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    startActivity(it);
		}
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.iv_logout:
			logout(session.getInstance());
			break;
		case R.id.iv_keyboard:
			// Toggles the system keyboard and always hides the extended one.
			showKeyboard(!sysKeyboardVisible, false);
			break;
		case R.id.iv_cursor:
			// While the touch pointer is visible, the session view is padded by the pointer's
			// size; when it is hidden, the padding is zero.
			if (touchPointerView.getVisibility() == View.VISIBLE) {
				touchPointerView.setVisibility(View.INVISIBLE);
				sessionView.setTouchPointerPadding(0, 0);
			} else {
				touchPointerView.setVisibility(View.VISIBLE);
				sessionView.setTouchPointerPadding(touchPointerView.getPointerWidth(),
						touchPointerView.getPointerHeight());
			}
			break;
		case R.id.iv_gesture:
			// Toggles the extended keyboard and always hides the system one.
			showKeyboard(false, !extKeyboardVisible);
			break;
		case R.id.iv_back:
			back();
			break;
		}
		// The panel closes after every click, including ids that match no case.
		floatPanelView.setOpen(false, true);
	}

	/**
	 * Native logout for the session instance handle.
	 */
	private native void logout(int instance);

	public boolean OnVerifiyCertificate(String subject, String issuer, String fingerprint)
	{
		return super.OnVerifiyCertificate(subject, issuer, fingerprint);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{			
			case R.id.session_logout_menu_item:
				logout(session.getInstance());
				return true;
			case R.id.vpass_back_menu_item:
				back();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The logout item is hidden each time the menu is prepared.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{		
		MenuItem item = menu.findItem(R.id.session_logout_menu_item);
		item.setVisible(false);
		return true;
	}
	
	/**
	 * The popup is built and shown inside runOnUiThread, so this method can be called from any
	 * thread.
	 */
	public void OnOpenCamera() {
		Runnable runnable = new Runnable() {
			public void run() {
				menuWindow = new SelectPicPopupWindow(VpassSessionActivity.this, itemsOnClick);
				menuWindow.showAtLocation((View) findViewById(R.id.session_root), Gravity.BOTTOM
						| Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		};
		runOnUiThread(runnable);
	}

	protected void doTakePhoto()
	{
		this.tmpPicName = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
		// The camera is told to write its image to PATH under the generated name.
		Uri imageUri = Uri.fromFile(new File(PATH, this.tmpPicName));
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 启动相机程序
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	protected void doSelectFileFromLoacal() {
		// Single-selection picker rooted at external storage; its result comes back as
		// FILE_PICKED_WITH_DATA.
		FilePickerActivity.pick(this, Environment.getExternalStorageDirectory().getPath(), false, FILE_PICKED_WITH_DATA);
	}

	private void doSelectImageFromLoacal() {
		try {
			// The spinner closes after a fixed 1000 ms, whatever the picker is doing.
			final ProgressDialog dialog = new ProgressDialog(VpassSessionActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("数据加载中...");
			dialog.setIndeterminate(false);
			dialog.show();
			
			new Handler().postDelayed(new Runnable(){
				public void run() {
					dialog.dismiss();
				}
				}, 1000);
			// Passing true allows multiple photos to be selected from PATH.
			FilePickerActivity.pick(this, PATH, true, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(VpassSessionActivity.this, "图库中找不到照片", Toast.LENGTH_LONG).show();
		}

	}
	
	
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.takePhotoBtn:
				doTakePhoto();
				break;
			case R.id.pickPhotoBtn:
				doSelectImageFromLoacal();
				break;
			case R.id.doSelectFileFromLoacalBtn:
				doSelectFileFromLoacal();
				break;
			default:
				// Any other popup button sends mode 0, so the native side learns that no data is
				// coming.
				LibFreeRDP.upLoadData(session.getInstance(), 0, null, null);
				break;
			}
			// The popup closes after every choice.
			menuWindow.dismiss();
		}
	};

	protected  void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "requestCode="+requestCode+";resultCode="+resultCode);

		// A cancelled or failed result sends mode 0 and returns before any dialog is created.
		if(resultCode != Activity.RESULT_OK){
			LibFreeRDP.upLoadData(session.getInstance(), 0, null, null);
			return;
		}
				
    	// The dialog is closed later, either by update's exception path or by
    	// OnDismissProgressDialog.
    	progressDialog = new ProgressDialog(VpassSessionActivity.this);  
            
        // 设置ProgressDialog 标题  
        progressDialog.setTitle("");  
        // 设置ProgressDialog 提示信息  
        progressDialog.setMessage("上传中...");  
        // 设置ProgressDialog 是否可以按退回按键取消  
        progressDialog.setCancelable(true);  
        // 设置ProgressDialog 点击其他地方不消失
        progressDialog.setCanceledOnTouchOutside(false);
        // 让ProgressDialog显示  
        progressDialog.show();

    	String picName; 
    	InputStream is=null;
    	updateThread ut = null;
		switch (requestCode)
		{
		case PHOTO_PICKED_WITH_DATA:
			// Records that a photo queue is running, so later dismiss callbacks continue it.
			this.state = PHOTO_PICKED_WITH_DATA;
			tempFiles = new ArrayList<Item>();  
			ArrayList<Item>  pickedFiles = new ArrayList<Item>();
		     { 			    	
	            if (data == null || (pickedFiles = data.getParcelableArrayListExtra("fileNames")) == null) 
	            {  
	            	return;
	            } 
	            
	            // Only entries whose file still exists are queued.
	            for (int i = 0; i < pickedFiles.size(); i++) {  
	                File file = new File(pickedFiles.get(i).getPhotoPath());  
	                if (file.exists()) {  
	                    tempFiles.add(pickedFiles.get(i));  
	                }  
	            }  
	            
	            if(tempFiles.size() == 0){
	            	return;
	            }
			}
			// Only the head of the queue is uploaded here; the rest follow one by one through
			// OnDismissProgressDialog. The name is the text after the last slash:
			// "/sdcard/DCIM/a.jpg" gives "a.jpg", and a path with no slash gives -1 + 1 = 0, so
			// the whole path is used.
			String photoPath = tempFiles.get(0).getPhotoPath();// 获得图片路径
	         int idx = photoPath.lastIndexOf("/");
	         picName = photoPath.substring(idx+1);
	         
			if (photoPath != null){
				try {
					is = new FileInputStream(new File(photoPath));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				ut = new updateThread(picName,is);
			}
			break;
		case CAMERA_WITH_DATA:
			this.state = CAMERA_WITH_DATA;

			// Reopens the file named by doTakePhoto. If opening fails, is stays null and update
			// reports mode 0.
			File picFile = new File(PATH+"/"+this.tmpPicName);
			// 将JPG文件转为字节流数据
			try {
				is = new FileInputStream(picFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			ut = new updateThread(this.tmpPicName,is);
			break;
		case FILE_PICKED_WITH_DATA:
			this.state = FILE_PICKED_WITH_DATA;
			// The file picker returns its single selection in the "path" extra.
			String filePath = data.getStringExtra("path");
            int idx1 = filePath.lastIndexOf("/");
		    picName = filePath.substring(idx1+1);
			
			Log.i(TAG, "path="+filePath);
			if (filePath != null){
				try {
					is = new FileInputStream(new File(filePath));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				
				ut = new updateThread(picName,is);
			}
			break;

		default:
			return;
		}
		// The upload runs on a worker thread so that reading the file does not block the UI
		// thread.
		if(ut!=null){
			ut.start();
		}
		return;
	}

	/**
	 * Carries the name and stream for one upload into run.
	 */
	class updateThread extends Thread{
		String picName;
		InputStream is;  
        public updateThread(String picName,InputStream is){  
            this.picName = picName;
            this.is = is;
        }  
        
        public void run(){
        	VpassSessionActivity.this.update(picName, is);
        }
	}
	
	/**
	 * Reads the whole stream into memory and sends it with mode 1. On any exception, including one
	 * from a null stream, the native side is told with mode 0 that nothing comes, and the progress
	 * dialog closes.
	 */
	public void update(String picName, InputStream is){
		
		byte[] bmBytes = null;
        try {
			bmBytes = FileUtil.readStream(is);
        	Log.i(TAG, "bmBytes.length="+bmBytes.length);
			Log.e("PHOTO_PICKED_WITH_DATA","picName="+picName);
			// On success the dialog stays open; OnDismissProgressDialog is left to close it or
			// continue the queue.
			LibFreeRDP.upLoadData(session.getInstance(), 1, picName, bmBytes);
			Log.e("PHOTO_PICKED_WITH_DATA","picName="+picName);
		} catch (Exception e) {
			e.printStackTrace();
			LibFreeRDP.upLoadData(session.getInstance(), 0, null, null);
			progressDialog.dismiss();
		}
       
	}
	
	// 一次上传结束后调用；多选图片时继续上传下一张
	public void OnDismissProgressDialog()
	{	
		// In photo mode, each call drops the finished head and uploads the next one. With 3
		// photos, the first call removes photo 1 and uploads photo 2, the second removes photo 2
		// and uploads photo 3, and the third sees size 1, clears the queue and closes the dialog.
		if(this.state == PHOTO_PICKED_WITH_DATA){
			if(tempFiles.size() == 1){
				tempFiles = null;
				progressDialog.dismiss();
			}else{
				tempFiles.remove(0);

				String picName; 
				String photoPath = tempFiles.get(0).getPhotoPath();// 获得图片路径
		         int idx = photoPath.lastIndexOf("/");
		         picName = photoPath.substring(idx+1);
		         InputStream is=null;
					if (photoPath != null){
						try {
							is = new FileInputStream(new File(photoPath));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						updateThread ut = new updateThread(picName,is);
						ut.start();
					}
			}
		}else{
			// Camera and file uploads are single, so the dialog closes straight away.
			progressDialog.dismiss();
		}
	}
}
