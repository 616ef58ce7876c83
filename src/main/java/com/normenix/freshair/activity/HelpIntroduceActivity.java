/*
 * Help menu screen with a back arrow and two entries, one opening the attention screen and one
 * opening the operation guide. All three clicks are routed through onClick by view id.
 */
package com.normenix.freshair.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normenix.freshair.R;
import com.normenix.freshair.common.BaseFragmentActivity;

public class HelpIntroduceActivity extends BaseFragmentActivity implements View.OnClickListener {

	private TextView attention_item;
	private TextView operation_guide;
	
	private TextView tvTitle;
	private ImageView ivBackIamge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_introduce);
		initViews();
	}

	@Override
	protected void initViews() {
		attention_item = (TextView) findViewById(R.id.attention_item);
		operation_guide = (TextView) findViewById(R.id.operation_guide);
		tvTitle = (TextView) findViewById(R.id.win_title);
		ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);
		// The title is set here as fixed text, while the other screens use string resources.
		tvTitle.setText("帮助说明");
		ivBackIamge.setBackgroundResource(R.drawable.icon_back);

		// All listeners are attached here, so initEvents has nothing to do.
		ivBackIamge.setOnClickListener(this);
		attention_item.setOnClickListener(this);
		operation_guide.setOnClickListener(this);
	}

	@Override
	protected void initEvents() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.attention_item:
			startActivity(new Intent(this,AttentionActivity.class));
			break;
		case R.id.operation_guide:
			startActivity(new Intent(this,OperationGuideActivity.class));
			break;
		// Finishing returns to whichever screen opened this one.
		case R.id.win_left_icon:
			this.finish();
			break;
		}
	}
	
}
