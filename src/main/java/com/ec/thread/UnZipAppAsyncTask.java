/*
 * Replaces an app's unpacked directory on a background thread: it deletes
 * Constants.rootDir/app/<packageName> if it is there, then unzips the archive into
 * Constants.rootDir/app/.
 */
package com.ec.thread;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ttxc.platform.global.Constants;
import com.ttxc.platform.utils.FileUtil;

import java.io.File;

public class UnZipAppAsyncTask extends AsyncTask<Integer, Bitmap, Object> {
	private String TAG = "UnZipAppAsyncTask";
	private Activity context;
	private String packageName;
	private String zipPath;

	public UnZipAppAsyncTask(Activity context,String zipPath, String packageName) {
		this.context = context;
		this.packageName = packageName;
		this.zipPath = zipPath;
	}

	/**
	 * 删除旧的应用目录后解压应用
	 */
	@Override
	protected Object doInBackground(Integer... params) {
		// The old directory is deleted first, so files from an earlier install cannot survive.
		File dirFile = new File(Constants.rootDir + "/app/" + packageName);
		if (dirFile.exists()) {
			FileUtil.deleteDir(dirFile);
		}
		FileUtil.unZip(zipPath, Constants.rootDir + "/app/");
		return null;
	}

	/**
	 * Nothing runs on the UI thread after unzipping, and the result is always null.
	 */
	@Override
	protected void onPostExecute(Object result) {

	}
}
