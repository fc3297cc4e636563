package com.ttxc.platform.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ttxc.platform.R;

/**
 * 上传方式的弹出框：拍照、从相册选择、选择文件、取消
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.select_pic_popup, null);
		int[] buttons = { R.id.takePhotoBtn, R.id.pickPhotoBtn, R.id.doSelectFileFromLoacalBtn, R.id.cancelBtn };
		for (int id : buttons) {
			view.findViewById(id).setOnClickListener(itemsOnClick);
		}
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
	}
}
