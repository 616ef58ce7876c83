/*
 * Shows a notice page from the app's bundled assets in a WebView, under a title bar whose back
 * icon closes the activity.
 */
package com.normenix.freshair.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.normenix.freshair.R;
import com.normenix.freshair.common.BaseFragmentActivity;

public class AttentionActivity extends BaseFragmentActivity implements View.OnClickListener{

	private ImageView ivBackIamge;
	private TextView tvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attention);
		initViews();
		initEvents();
	}

	private WebView webView;

	@Override
	protected void initViews() {
		tvTitle = (TextView) findViewById(R.id.win_title);
		ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);
		
		webView = (WebView)findViewById(R.id.user_agree_layout); 
        tvTitle.setText("注意事项");
		ivBackIamge.setBackgroundResource(R.drawable.icon_back);
		// The back listener is attached here, which is why initEvents has nothing to do.
		ivBackIamge.setOnClickListener(this);
        webView.loadUrl("file:///android_asset/protocol_notice.html");  
	}

	@Override
	protected void initEvents() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.win_left_icon:
			finish();
			break;

		}
	}

}
