package com.ttxc.platform.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * 会话界面的悬浮工具条：第一个子视图是把手，点击展开或收起；展开时显示其余按钮
 */
public class FloatPanel extends LinearLayout implements View.OnClickListener {

	private boolean open;

	public FloatPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildAt(0).setOnClickListener(this);
		setOpen(false, false);
	}

	@Override
	public void onClick(View v) {
		setOpen(!open, true);
	}

	public void setOpen(boolean open, boolean animate) {
		this.open = open;
		for (int i = 1; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(open ? VISIBLE : GONE);
		}
		if (animate) {
			startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
		}
	}
}
