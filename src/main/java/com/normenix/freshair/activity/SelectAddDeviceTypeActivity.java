/*
 * Lets the user add a device in one of two ways. One button opens AddDeviceActivity and closes
 * this screen. The other opens CaptureActivity to scan a QR code, and the decoded text is bound as
 * a share code. A successful bind broadcasts "refreshDeviceListAction" so DeviceManageActivity
 * reloads, then this screen finishes. An embedded SetDeviceNameFragment starts hidden, and Back
 * hides it with a slide animation while it is visible.
 */
package com.normenix.freshair.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;
import com.normenix.freshair.R;
import com.normenix.freshair.common.AppErrorMsg;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.fragment.SetDeviceNameFragment;
import com.normenix.freshair.util.Logger;
import com.normenix.freshair.util.SharePreferenceUtil;
import com.zxing.android.CaptureActivity;

public class SelectAddDeviceTypeActivity extends BaseFragmentActivity
		implements View.OnClickListener {
	
	private TextView tvTitle;
	private ImageView ivBackIamge;
	private LinearLayout add_device_btn;
	private LinearLayout add_device_scan_btn;
	private SharePreferenceUtil share;
	private SetDeviceNameFragment setDeviceNameFragment; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_add_device);
		share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
		initViews();
		initEvents();
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.win_left_icon:
			this.finish();
			break;
		case R.id.add_device_btn:
			Intent i = new Intent(SelectAddDeviceTypeActivity.this,AddDeviceActivity.class);
			startActivity(i);
			// This screen closes, so leaving AddDeviceActivity does not return here.
			this.finish();
			break;
		case R.id.add_device_scan_btn:
			Intent intent = new Intent(SelectAddDeviceTypeActivity.this,CaptureActivity.class);
			// The scan result comes back through onActivityResult under REQUEST_CODE_SCAN.
			startActivityForResult(intent,REQUEST_CODE_SCAN);
			break;
		}
	}

	@Override
	protected void initViews() {
		tvTitle = (TextView) findViewById(R.id.win_title);
		ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);
		tvTitle.setText(R.string.add_device_str);
		ivBackIamge.setBackgroundResource(R.drawable.icon_back);
		add_device_btn = (LinearLayout) findViewById(R.id.add_device_btn);
		add_device_scan_btn = (LinearLayout) findViewById(R.id.add_device_scan_btn);
		setDeviceNameFragment = (SetDeviceNameFragment) getSupportFragmentManager()
				.findFragmentById(R.id.setDeviceNameFragment);
		// The fragment comes from the layout and is hidden at once, so only the two add options
		// show at start.
		getSupportFragmentManager().beginTransaction()
		.hide(setDeviceNameFragment)
		.commit();
	}

	@Override
	protected void initEvents() {
		ivBackIamge.setOnClickListener(this);
		add_device_btn.setOnClickListener(this);
		add_device_scan_btn.setOnClickListener(this);
	}
	
	
	private static final int REQUEST_CODE_SCAN = 0x0001;

	private static final String DECODED_CONTENT_KEY = "codedContent";
	private static final String DECODED_BITMAP_KEY = "codedBitmap";
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.w("code", "解码结果： ===================" + requestCode + " "+resultCode);
		// A cancelled scan, or any other request code, does nothing.
		if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
			if (data != null) {
				String contentStr = data.getStringExtra(DECODED_CONTENT_KEY);
				// The whole decoded text is passed as the share code, with no checks on its form.
				bindDeviceByShare(contentStr);
			}
		}
	}
	
	/**
	 * On error a toast shows the mapped message and the screen stays open for another try.
	 */
	public void bindDeviceByShare(String qrcode){
		AC.bindMgr().bindDeviceWithShareCode(qrcode, new PayloadCallback<ACUserDevice>() {
			@Override
			public void error(ACException exception) {
				Toast.makeText(SelectAddDeviceTypeActivity.this,
						AppErrorMsg.showErrorMsg(exception.getErrorCode()), Toast.LENGTH_SHORT).show();
			}
			@Override
			public void success(ACUserDevice _device) {
				// The action string must match the filter that DeviceManageActivity registers, or
				// that list will not reload.
				Intent mIntent = new Intent("refreshDeviceListAction");
				sendBroadcast(mIntent);
				SelectAddDeviceTypeActivity.this.finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK) {
			// Both branches, and keys other than Back, return false from this method.
			if(setDeviceNameFragment.isVisible()){
				getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
				.hide(setDeviceNameFragment)
				.commit();
			}else{
				this.finish();
			}
		}
		return false;
	}

}
