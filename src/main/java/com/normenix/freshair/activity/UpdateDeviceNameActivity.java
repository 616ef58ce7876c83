/*
 * Renames the device passed in the "device" extra. The input starts with the current name;
 * pressing the finish button sends the trimmed text with the device id to AC.bindMgr().changeName.
 * On success it shows a toast, broadcasts "refreshDeviceListAction" so any registered receiver can
 * reload its device list, and closes the screen; on error it shows the error code and message and
 * stays open so the name can be changed and sent again. The back icon only closes the screen.
 */
package com.normenix.freshair.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACException;
import com.normenix.freshair.R;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.entity.AFDevice;
import com.normenix.freshair.util.SharePreferenceUtil;
import com.normenix.freshair.view.EditTextWithClearButon;

public class UpdateDeviceNameActivity extends BaseFragmentActivity implements View.OnClickListener {

	private AFDevice device;
	private TextView tvTitle;
	private ImageView ivBackIamge;
	private EditTextWithClearButon device_name_input;
	private RelativeLayout finishBtn;
	@SuppressWarnings("unused")
	private SharePreferenceUtil share;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		device = (AFDevice) getIntent().getSerializableExtra("device");
		setContentView(R.layout.activity_update_device_name);
		share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
		initViews();
		initEvents();
	}

	@Override
	public void onClick(View view) {
		// Read on every click, including the back icon; only the finish branch uses it, and an
		// empty trimmed name is sent as it is.
		String newName = device_name_input.getText().toString().trim();
		switch (view.getId()) {
		case R.id.win_left_icon:
			UpdateDeviceNameActivity.this.finish();
			break;
		case R.id.finishBtn:
			ACBindMgr bindMgr = AC.bindMgr();
			bindMgr.changeName("100", device.getDeviceId(), newName, new VoidCallback() {
				@Override
				public void success() {
					Toast.makeText(UpdateDeviceNameActivity.this, "修改设备名成功", Toast.LENGTH_LONG).show();
					// Receivers elsewhere must register for this exact action string to learn
					// about the new name.
					Intent mIntent = new Intent("refreshDeviceListAction");
					sendBroadcast(mIntent);
					UpdateDeviceNameActivity.this.finish();
				}

				@Override
				public void error(ACException e) {
					Toast.makeText(UpdateDeviceNameActivity.this, "修改设备名出错：" + e.getErrorCode() + " " + e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			});
			break;
		}

	}

	@Override
	protected void initViews() {
		tvTitle = (TextView) findViewById(R.id.win_title);
		ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);
		tvTitle.setText(R.string.update_nick_name_str);
		ivBackIamge.setBackgroundResource(R.drawable.icon_back);
		finishBtn = (RelativeLayout) findViewById(R.id.finishBtn);
		device_name_input = (EditTextWithClearButon) findViewById(R.id.device_name_input);
		// Prefills the current name so the user edits it rather than typing it from scratch.
		device_name_input.setText(device.getName());
	}

	@Override
	protected void initEvents() {
		finishBtn.setOnClickListener(this);
		ivBackIamge.setOnClickListener(this);
	}

}
