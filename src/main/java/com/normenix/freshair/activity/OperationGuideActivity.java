/*
 * Shows a help page bundled in the app's assets inside a WebView, under a title bar whose left
 * icon closes the screen. onCreate sets the layout before initViews looks up views, and initEvents
 * then wires the icon. The order matters: findViewById returns null before setContentView, and the
 * listener needs the icon that initViews found.
 */
package com.normenix.freshair.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.normenix.freshair.R;
import com.normenix.freshair.common.BaseFragmentActivity;

/**
 * 操作指南：显示 assets 中的 operation_guide.html，返回图标关闭页面
 */
public class OperationGuideActivity extends BaseFragmentActivity implements View.OnClickListener {

	private ImageView ivBackIamge;
	private TextView tvTitle;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operation_guide);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		tvTitle = (TextView) findViewById(R.id.win_title);
		ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);
		// The WebView sits under the id user_agree_layout in activity_operation_guide.
		webView = (WebView) findViewById(R.id.user_agree_layout);
		tvTitle.setText("操作指南");
		ivBackIamge.setBackgroundResource(R.drawable.icon_back);
		webView.loadUrl("file:///android_asset/operation_guide.html");
	}

	@Override
	protected void initEvents() {
		ivBackIamge.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the back icon registers this listener, so no other id reaches the switch.
		case R.id.win_left_icon:
			finish();
			break;
		}
	}

}
