/*
 * Hosts two tabs, the device list and settings, as fragments added once into a single container
 * and then shown or hidden. initViews adds both fragments in one transaction and records them in
 * fragmentList, whose positions are the tab indexes. It then shows the list tab. A tab click calls
 * switchFragment, which shows the chosen fragment, hides the other, sets the tab icons' selected
 * state and records clickNum. onPause stores clickNum in shared preferences, and leaving with Back
 * takes two presses within three seconds.
 */
package com.normenix.freshair.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.normenix.freshair.R;
import com.normenix.freshair.common.AppConfig;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.common.CustomApplication;
import com.normenix.freshair.fragment.DeviceListFragment;
import com.normenix.freshair.fragment.SettingsFragment;
import com.normenix.freshair.util.Logger;
import com.normenix.freshair.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

	public ImageView tab_rb_device_list;
	private ImageView tab_rb_settings;
	private FragmentTransaction fragmentTransaction;
	public int click = 0;
	/**
	 * This is the index last shown by switchFragment. It is -1 only until initViews makes the
	 * first switch.
	 */
	public int clickNum = -1;
	private DeviceListFragment deviceListFragment; //我的设备列表
	private SettingsFragment settingsFragment; //设置
	public List<Fragment> fragmentList;
	/**
	 * A value of 0 means the next Back press shows the exit hint. A value of 1 means the next
	 * press exits. A background thread sets it back to 0 after 3000 ms.
	 */
	private int quitFlag = 0;
	private Context mContext;
	private Dialog dialog;
	public SharePreferenceUtil share;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
		// SelectAddDeviceTypeActivity opens the same preference file name.
		share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
		initViews();
		initEvents();
		Logger.w("设备屏幕参数：", mScreenWidth + " | " +mScreenHeight + " | " +mDensity);
	}
	

	@Override
	public void onPause() {
		super.onPause();
		// Example: a settings tap first stores 2 and then sets clickNum to FRAGMENT_SETTING_INDEX
		// inside switchFragment. The write here replaces the 2 with that index.
		share.setClickIndex(clickNum);
	}

	@Override
	public void onResume() {
		Logger.w("black", "onResume.....>>>>");
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_rb_device_list:
			click = 0;
			// switchFragment clears both icons and selects one again, so the final state comes
			// from that call.
			tab_rb_device_list.setSelected(true);
			tab_rb_settings.setSelected(false);
			switchFragment(AppConfig.FRAGMENT_LIST_INDEX);
			break;
		case R.id.tab_rb_settings:
			share.setClickIndex(2);
			tab_rb_device_list.setSelected(false);
			tab_rb_settings.setSelected(true);
			switchFragment(AppConfig.FRAGMENT_SETTING_INDEX);
			break;
		default:
			break;
		}
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK) {
			if(dialog!=null&&dialog.isShowing()){
				((CustomApplication)getApplication()).isFirstOpenApp = false;
			}
			if (quitFlag == 0) {
				Toast.makeText(getApplicationContext(), R.string.exit_label, Toast.LENGTH_SHORT).show();
				quitFlag++;
				// Example: a press at 0 s shows the hint, and a press at 2 s calls exit(). A press
				// at 4 s finds the flag back at 0 and shows the hint again.
				Thread t = new Thread() {
					public void run() {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						quitFlag = 0;
					}
				};
				t.start();
				return true;
			} else {
				exit();
			}
		}
		// Keys other than Back, and the second Back press, return false from here.
		return false;
	}

	@Override
	protected void initViews() {
		tab_rb_device_list = (ImageView) findViewById(R.id.tab_rb_device_list);
		tab_rb_settings = (ImageView) findViewById(R.id.tab_rb_settings);
		// Both fragments are added in one commit, so both exist before switchFragment shows one
		// and hides the other.
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		deviceListFragment = new DeviceListFragment();
		settingsFragment = new SettingsFragment();
		fragmentTransaction.add(R.id.realtabcontent, deviceListFragment, "FRAGMENT_TAG_DEVICE_LIST");
		fragmentTransaction.add(R.id.realtabcontent, settingsFragment, "FRAGMENT_TAG_SETTINGS");
		fragmentTransaction.commit();
		// The positions must equal AppConfig.FRAGMENT_LIST_INDEX and FRAGMENT_SETTING_INDEX,
		// because switchFragment compares its argument with loop positions.
		fragmentList = new ArrayList<Fragment>();
		fragmentList.add(deviceListFragment);
		fragmentList.add(settingsFragment);
		switchFragment(AppConfig.FRAGMENT_LIST_INDEX);
	}

	@Override
	protected void initEvents() {
		tab_rb_device_list.setOnClickListener(this);
		tab_rb_settings.setOnClickListener(this);
	}

	/**
	 * An index outside the list hides every fragment, leaves clickNum unchanged and selects
	 * neither icon.
	 */
	public void switchFragment(int i) { 
		tab_rb_settings.setSelected(false);
		tab_rb_device_list.setSelected(false);
		// A new transaction is started on each call, because a committed FragmentTransaction
		// cannot be committed again.
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		for (int ii = 0; ii < fragmentList.size(); ii++) {
			if (ii == i) {
				fragmentTransaction.show(fragmentList.get(ii));
				clickNum = i;
				switch (i) {
				case AppConfig.FRAGMENT_LIST_INDEX:
					tab_rb_device_list.setSelected(true);
					break;
				case AppConfig.FRAGMENT_SETTING_INDEX:
					tab_rb_settings.setSelected(true);
					break;
				default:
					break;
				}
			} else {
				fragmentTransaction.hide(fragmentList.get(ii));
			}
		}
		fragmentTransaction.commit();
	}

}
