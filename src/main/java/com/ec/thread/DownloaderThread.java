/*
 * Downloads a file over HTTP on its own thread and reports progress, failure and completion to a
 * Handler. run() always starts afresh: it deletes any leftover ".temp" file, sends the stored
 * session cookie with a GET request and streams the body into that temp file. When the whole body
 * has arrived, it renames the file to savePath+fileName. Another thread can call pause() to set
 * the volatile state that the read loop checks on each pass. Handler messages carry what 1 with
 * the percentage in arg1, what 2 for a network error and what 3 for completion, with a Bundle
 * describing the file.
 */
package com.ec.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ttxc.platform.utils.HttpClient;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class DownloaderThread extends Thread {
	public String url = null ;
	public String savePath = null ;
	public String TAG = "Downloader" ;
	public Handler handler ;
	public int progress ;
	private final int INIT = 1 ;
	private final int DOWNLOADING = 2 ;
	private final int PAUSE = 3 ;
	/**
	 * Volatile, so a pause() from another thread is seen by the read loop on its next pass.
	 */
	private volatile int state = INIT;
	public String fileName;
	public String showName;

	public DownloaderThread(Handler handler,String url,String savePath,String fileName,String showName){
		this.url = url ;
		this.handler = handler ;
		this.savePath = savePath ;
		this.fileName = fileName;
		this.showName = showName;
	}

	@Override
	public void run() {
		state = DOWNLOADING;
		long nPos = 0;
		HttpURLConnection ucon = null ;
		RandomAccessFile oSavedFile = null ;
		InputStream is = null ;
		try {
			// The partial file is deleted first, so fContentLen stays 0 and every download starts
			// at byte 0.
			File file = new File(savePath+fileName+".temp");
			if(file.exists()){
				file.delete();
			}
			long fContentLen = 0L;

			URL urlDownload = new URL(url);
			ucon = (HttpURLConnection)urlDownload.openConnection();
			ucon.setConnectTimeout(20000);
			ucon.setReadTimeout(20000);
			ucon.setRequestMethod("GET");

			String strCookies = HttpClient.getInstance().getCookies();
			// If the client's cookie string is empty, only the first stored cookie is sent, as
			// "name=value"; with no cookies the header is sent empty.
			if(strCookies.equals("")){
				List<Cookie> cookies = HttpClient.getInstance().getAllCookies();
				if(cookies.size()!=0){
					strCookies = cookies.get(0).getName()+"="+cookies.get(0).getValue();
				}
			}

			ucon.setRequestProperty("Cookie", strCookies);

			if(200 != ucon.getResponseCode())
			{
				Log.i("getStringJson", String.valueOf(ucon.getResponseMessage()));
				// A non-200 reply posts what 501 and leaves the file untouched.
				handler.sendEmptyMessage(501);
			}else{
				long uContentLen = ucon.getContentLength();
				long progressTolLen = fContentLen + uContentLen;
				is = ucon.getInputStream();
				int nRead ;

				oSavedFile = new RandomAccessFile(file, "rw");
				nPos = fContentLen;
				oSavedFile.seek(nPos);

				int totalReaded = 0 ;
				byte b[] = new byte[200 * 1024];
				// When the length is unknown (-1), this never matches, so the loop runs until
				// read() returns -1.
				while(uContentLen != totalReaded){
					// At most 8000 bytes are read per pass, although the buffer holds 200 KB.
					nRead = is.read(b, 0, 8000);
					//连接提前结束，文件不完整，按网络异常处理
					if(nRead == -1 && uContentLen != -1){
						throw new EOFException();
					}
					// With an unknown length, end of stream counts as completion: the temp file is
					// renamed and the completion message is sent.
					if( this.progress ==  100 || nRead == -1){
						state = PAUSE;
						File dest = new File(savePath+fileName);
						file.renameTo(dest);
						sendMsg(PAUSE);
					}
					// A pause() from outside leaves the partial ".temp" file in place without
					// renaming it.
					if (state == PAUSE) {
						break;
					}
					totalReaded += nRead;
					oSavedFile.write(b, 0, nRead);
					if (uContentLen == totalReaded) {
						state = PAUSE;
						File dest = new File(savePath+fileName);
						file.renameTo(dest);
						sendMsg(PAUSE);
						break;
					}
					if(progressTolLen > 0){
						// For example, 500000 of 2000000 bytes gives 25; the sum is a long, so the
						// product does not overflow int.
						this.progress = (int) (((totalReaded + fContentLen) * 100) / progressTolLen);
					}
					sendMsg(1) ;
				}
			}
		}catch(IOException e){
			// After completion or a pause no error is reported, even if closing or reading then
			// fails.
			if(state != PAUSE){
				sendMsg(2) ;
			}
		}finally{
			try {
				if(is != null) is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if(oSavedFile != null) oSavedFile.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(ucon != null) ucon.disconnect();
		}
		super.run();
	}

	/**
	 * 
	 * @param what
	 *            1 : 下载中 <br/>
	 *            2 : 网络异常<br/>
	 *            PAUSE： 下载完成<br/>
	 */
	private void sendMsg(int what) {
		Message msg = new Message();
		if (what == 1) {
			msg.what = 1;
			msg.arg1 = this.progress;
		} else if (what == 2) {
			msg.what = 2;
		} else if (what == PAUSE) {
			msg.what = PAUSE;
			Bundle bundle = new Bundle();
			bundle.putString("fileUrl", savePath+fileName);
			bundle.putString("name", showName);
			// The text after the last dot, e.g. "pdf" for "report.pdf"; with no dot, lastIndexOf
			// gives -1 and the whole name is used.
			bundle.putString("type", fileName.substring(fileName.lastIndexOf(".")+1, fileName.length()));
			msg.setData(bundle);
		}
		handler.sendMessage(msg);
	}

	public boolean isdownloading(){
		if( state == DOWNLOADING ){
			return true ;
		}
		return false ;
	}

	public void pause(){
		// Only sets the flag; run() stops at its next loop check.
		state = PAUSE ;
	}
	public int getProgress(){
		return this.progress ;
	}

}
