package com.ttxc.platform.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ec.avirtualapp.controller.LoginActivity;
import com.ec.avirtualapp.controller.VpassSessionActivity;
import com.freerdp.freerdpcore.domain.ManualBookmark;
import com.ttxc.platform.R;
import com.ttxc.platform.model.VirtualAppInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * 启动界面：证书密码登录，显示虚拟程序和桌面列表，点击打开远程会话
 */
public class MainActivity extends Activity {

	public static ArrayList<VirtualAppInfo> vir_resList;

	private LoginActivity login;
	private ArrayAdapter<VirtualAppInfo> adapter;

	//111: 资源列表已获取; 222: 登录或获取资源失败
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			adapter.clear();
			if (msg.what == 111) {
				adapter.addAll(vir_resList);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		login = new LoginActivity(this, handler);

		final EditText password = (EditText) findViewById(R.id.password);
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login.login(password.getText().toString());
			}
		});

		final File iconDir = new File(getFilesDir(), "vaIcon");
		adapter = new ArrayAdapter<VirtualAppInfo>(this, android.R.layout.simple_list_item_1) {
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				VirtualAppInfo info = getItem(position);
				view.setText(info.resName);
				File icon = new File(iconDir, info.menuIconName);
				view.setCompoundDrawablesWithIntrinsicBounds(icon.isFile()
						? new BitmapDrawable(getResources(), BitmapFactory.decodeFile(icon.getPath())) : null, null, null, null);
				return view;
			}
		};
		ListView list = (ListView) findViewById(R.id.res_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VirtualAppInfo info = adapter.getItem(position);
				Intent it = new Intent(MainActivity.this, VpassSessionActivity.class);
				it.putExtra(VpassSessionActivity.PARAM_BOOKMARK, new ManualBookmark(info.rdpHostIp, info.rdpHostPort, info.appName));
				startActivity(it);
			}
		});
	}
}
