/*
 * Offers two ways to share a device, each in a fragment that starts hidden and slides in over the
 * screen. Sharing by scan shows its fragment at once. It then asks the cloud binding manager for a
 * share code and renders it as a QR bitmap into that fragment. The other path ends in
 * bindDeviceWithUser, which binds the device to the given mobi value and hides the share fragment
 * on success. The back key hides whichever fragment is visible before it finishes the activity.
 */
package com.normenix.freshair.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.normenix.freshair.R;
import com.normenix.freshair.common.AppErrorMsg;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.entity.AFDevice;
import com.normenix.freshair.fragment.ShareDeviceByScanFragment;
import com.normenix.freshair.fragment.ShareDeviceFragment;
import com.normenix.freshair.util.SharePreferenceUtil;
import com.google.zxing.WriterException;
import com.zxing.encode.CodeCreator;

/**
 * 共享设备Activity
 */
public class ShareDeviceActivity extends BaseFragmentActivity implements View.OnClickListener {
	private SharePreferenceUtil share;
	private LinearLayout share_device_btn;
	private LinearLayout share_by_scan_btn;// 扫描共享
	private ShareDeviceFragment shareDeviceFragment;
	private ShareDeviceByScanFragment shareDeviceByScanFragment;

	private ImageView ivBackIamge;
	private TextView tvTitle;

	/**
	 * Read from the intent extra "device" in onCreate before initViews; both share calls use its
	 * device id.
	 */
	public AFDevice device;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_device);
		share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
		device = (AFDevice) getIntent().getSerializableExtra("device");
		initViews();
		initEvents();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.share_device_btn:
			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
					.show(shareDeviceFragment).commit();
			break;
		case R.id.share_by_scan_btn:
			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
					.show(shareDeviceByScanFragment).commit();
			// The fragment is shown before the code arrives, so it has no picture until the reply,
			// and none at all if the request fails.
			AC.bindMgr().getShareCode("100", device.getDeviceId(), new PayloadCallback<String>() {
				@Override
				public void success(String shareCode) {
					try {
						Bitmap bitmap = CodeCreator.createQRCode(shareCode);
						shareDeviceByScanFragment.setSharePic(bitmap);
					} catch (WriterException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void error(ACException e) {
					Toast.makeText(ShareDeviceActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
				}
			});
			break;
		case R.id.win_left_icon:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void initViews() {
		tvTitle = (TextView) findViewById(R.id.win_title);
		ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);
		tvTitle.setText(R.string.device_share_str);
		ivBackIamge.setBackgroundResource(R.drawable.icon_back);
		share_device_btn = (LinearLayout) findViewById(R.id.share_device_btn);
		share_by_scan_btn = (LinearLayout) findViewById(R.id.share_by_scan_btn);

		// Both fragments start hidden; the click and back-key handlers only show and hide them.
		shareDeviceFragment = (ShareDeviceFragment) getSupportFragmentManager().findFragmentById(R.id.shareDeviceFragment);
		getSupportFragmentManager().beginTransaction().hide(shareDeviceFragment).commit();

		shareDeviceByScanFragment = (ShareDeviceByScanFragment) getSupportFragmentManager().findFragmentById(R.id.shareDeviceByScanFragment);
		getSupportFragmentManager().beginTransaction().hide(shareDeviceByScanFragment).commit();
	}

	@Override
	protected void initEvents() {
		ivBackIamge.setOnClickListener(this);
		share_device_btn.setOnClickListener(this);
		share_by_scan_btn.setOnClickListener(this);
	}

	/**
	 * Hides the share fragment first, then the scan fragment; with neither visible it finishes.
	 * super.onKeyDown is not called and false is always returned.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (shareDeviceFragment.isVisible()) {
				getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
						.hide(shareDeviceFragment).commit();
			} else if (shareDeviceByScanFragment.isVisible()) {
				getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
						.hide(shareDeviceByScanFragment).commit();
			} else {
				finish();
			}
		}
		return false;
	}

	/**
	 * On failure only an error toast is shown, and the share fragment stays visible.
	 */
	public void bindDeviceWithUser(String mobi) {
		AC.bindMgr().bindDeviceWithUser("100", device.getDeviceId(), mobi, new VoidCallback() {
			@Override
			public void success() {
				Toast.makeText(ShareDeviceActivity.this, "共享成功", Toast.LENGTH_LONG).show();
				// the reply may come while the screen is in the background
				getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
						.hide(shareDeviceFragment).commitAllowingStateLoss();
			}

			@Override
			public void error(ACException e) {
				Toast.makeText(ShareDeviceActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
			}
		});
	}
}
