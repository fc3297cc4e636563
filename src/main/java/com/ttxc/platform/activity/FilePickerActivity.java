package com.ttxc.platform.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ttxc.platform.R;
import com.ttxc.platform.model.Item;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 列出一个目录的文件供选择：多选时只列图片，点确定返回"fileNames"(ArrayList&lt;Item&gt;)；
 * 单选时点一个文件返回"path"，点目录则进入
 */
public class FilePickerActivity extends Activity {

	private static final String EXTRA_DIR = "dir";
	private static final String EXTRA_MULTIPLE = "multiple";

	private boolean multiple;
	private ListView list;
	private final ArrayList<File> files = new ArrayList<File>();

	public static void pick(Activity activity, String dir, boolean multiple, int requestCode) {
		Intent intent = new Intent(activity, FilePickerActivity.class);
		intent.putExtra(EXTRA_DIR, dir);
		intent.putExtra(EXTRA_MULTIPLE, multiple);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_picker);
		multiple = getIntent().getBooleanExtra(EXTRA_MULTIPLE, false);
		list = (ListView) findViewById(R.id.file_list);
		list.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = files.get(position);
				if (multiple) {
					return;	//多选时点击只勾选
				}
				if (file.isDirectory()) {
					show(file);
				} else {
					setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
					finish();
				}
			}
		});

		View ok = findViewById(R.id.ok);
		ok.setVisibility(multiple ? View.VISIBLE : View.GONE);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<Item> items = new ArrayList<Item>();
				SparseBooleanArray checked = list.getCheckedItemPositions();
				for (int i = 0; i < files.size(); i++) {
					if (checked.get(i)) {
						items.add(new Item(files.get(i).getAbsolutePath()));
					}
				}
				setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("fileNames", items));
				finish();
			}
		});
		show(new File(getIntent().getStringExtra(EXTRA_DIR)));
	}

	private void show(File dir) {
		files.clear();
		ArrayList<String> names = new ArrayList<String>();
		File[] all = dir.listFiles();
		if (all == null) {
			all = new File[0];
		}
		Arrays.sort(all);
		for (File f : all) {
			if (!multiple || f.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp)")) {
				files.add(f);
				names.add(f.getName());
			}
		}
		list.setAdapter(new ArrayAdapter<String>(this, multiple ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_1, names));
	}
}
