/*
 * Lets the user set a bound device's company, space and location, each picked in one of three
 * fragments that start hidden and slide in over the form. On start the activity reads the device
 * from the intent extra "device", hides the fragments and loads the device profile to fill the
 * labels and the device object. Each setter saves one profile field through the cloud binding
 * manager. Only on success does it update its label and hide its fragment. A new location also
 * broadcasts the city and pushes that city's PM2.5 to the device. Finishing needs all three labels
 * non-empty, and while binding the back key needs this too.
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
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACPM25;
import com.normenix.freshair.R;
import com.normenix.freshair.common.AppConfig;
import com.normenix.freshair.common.AppErrorMsg;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.entity.AFDevice;
import com.normenix.freshair.fragment.SelectBelongFragment;
import com.normenix.freshair.fragment.SelectHomeFragment;
import com.normenix.freshair.fragment.SelectLocalFragment;
import com.normenix.freshair.util.Logger;
import com.normenix.freshair.util.SharePreferenceUtil;

import java.util.Map;

/**
 * 设置设备Activity
 */
public class SetDeviceActivity extends BaseFragmentActivity implements View.OnClickListener {
	private SharePreferenceUtil share;
	private LinearLayout select_room_btn;// 选择空间
	/**
	 * Shows the saved space; its trimmed text is what the completion checks in onClick and
	 * onKeyDown read.
	 */
	private TextView tv_select_room;
	/**
	 * tv_select_local shows city and local joined by a space, so it trims to empty only when both
	 * parts are empty.
	 */
	private TextView tv_select_local, tv_select_belong;// 选择所属单位
	private LinearLayout select_belong_btn;// 选择所属单位
	private LinearLayout select_local_btn;
	private TextView tv_device_name, tv_mac_add;

	/**
	 * The three picker fragments are looked up by id in initViews and hidden there. Each is shown
	 * by its button and hidden again by a successful save or the back key.
	 */
	private SelectLocalFragment selectLocalFragment;// 选择所在地方
	private SelectHomeFragment selectHomeFragment;
	private SelectBelongFragment selectBelongFragment;

	private ImageView ivBackIamge;
	private TextView tvTitle;
	private TextView finishBtn;

	/**
	 * Set from the intent extra in onCreate before initViews, which dereferences it, so a missing
	 * extra fails there. getHome and setLocal overwrite its fields; setBelong and setHome do not.
	 */
	public AFDevice device;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_device);
		share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
		device = (AFDevice) getIntent().getSerializableExtra("device");
		// initViews must run before initEvents, because it finds the views that the listeners are
		// attached to.
		initViews();
		initEvents();
	}

	/**
	 * Expects map to hold a Long under "id" and a non-null "name": another id type fails the cast,
	 * and a missing name fails toString. The service update is sent only after the profile save
	 * succeeds. A failure there leaves the saved profile in place and only shows a toast.
	 */
	public void setBelong(Map map) {
		final Long companyId = (Long) map.get("id");
		final String companyName = map.get("name").toString();
		Logger.w("companyId", companyName + " " + companyId + "  " + device.getDeviceId() + "  " + device.getName());
		ACObject deviceProfile = new ACObject();
		// The raw name object is stored, while the label and the service message use its string
		// form.
		deviceProfile.put("belong", map.get("name"));
		// The label follows only a saved company, so the completion checks see what is stored.
		AC.bindMgr().setDeviceProfile("100", device.getDeviceId(), deviceProfile, new VoidCallback() {
			@Override
			public void success() {
				tv_select_belong.setText(companyName);
				Toast.makeText(SetDeviceActivity.this, "修改成功", Toast.LENGTH_LONG).show();
				// commits that follow a reply allow state loss, as the screen may be in the background
				getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
						.hide(selectBelongFragment).commitAllowingStateLoss();

				ACMsg req = new ACMsg();
				req.setName("updateDeviceCompanyData");
				req.put("deviceId", device.getDeviceId());
				req.put("companyId", companyId);
				req.put("companyName", companyName);
				req.put("deviceName", device.getName());
				// The service receives both company id and name plus the device name; its reply is
				// only logged.
				AC.sendToService("100", "freshair", AppConfig.SERVICE_NAME_VERSION, req, new PayloadCallback<ACMsg>() {
					@Override
					public void success(ACMsg acMsg) {
						Logger.w("所属单位", "" + acMsg.get("actionData"));
					}

					@Override
					public void error(ACException e) {
						Logger.w("ERROR", "更新所属单位数据错误：" + e.getErrorCode() + " " + e.getMessage());
						Toast.makeText(SetDeviceActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void error(ACException e) {
				Toast.makeText(SetDeviceActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Saves the chosen space. It does not update the device object, so device keeps the space read
	 * by getHome.
	 */
	public void setHome(final String home) {
		ACObject deviceProfile = new ACObject();
		deviceProfile.put("space", home);
		AC.bindMgr().setDeviceProfile("100", device.getDeviceId(), deviceProfile, new VoidCallback() {
			@Override
			public void success() {
				tv_select_room.setText(home);
				Toast.makeText(SetDeviceActivity.this, "修改成功", Toast.LENGTH_LONG).show();
				getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
						.hide(selectHomeFragment).commitAllowingStateLoss();
			}

			@Override
			public void error(ACException e) {
				Toast.makeText(SetDeviceActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
			}
		});

	}

	/**
	 * Reads the whole profile once at start-up and fills both the labels and four device fields
	 * from it, so later edits start from the stored values.
	 */
	private void getHome() {
		AC.bindMgr().getDeviceProfile("100", device.getDeviceId(), new PayloadCallback<ACObject>() {
			@Override
			public void error(ACException e) {
				Toast.makeText(SetDeviceActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
			}

			@Override
			public void success(ACObject deviceProfile) {
				tv_select_room.setText(deviceProfile.getString("space"));
				tv_select_belong.setText(deviceProfile.getString("belong"));
				// Matches the "city local" format setLocal writes, except that setLocal shows the
				// untrimmed city.
				tv_select_local.setText(deviceProfile.getString("city") + " " + deviceProfile.getString("local"));
				device.setCompany(deviceProfile.getString("belong"));
				device.setLocal(deviceProfile.getString("local"));
				device.setCity(deviceProfile.getString("city"));
				device.setSpace(deviceProfile.getString("space"));
				// The lists are built only after the device fields are set, and this file calls
				// initList only here, so after a load error it is not called.
				selectBelongFragment.initList();
				selectHomeFragment.initList();
			}
		});
	}

	/**
	 * _city must be non-empty, because its last character is dropped before storing: "ABC" is
	 * stored as city "AB" while the label shows "ABC". An empty _city makes substring throw. A
	 * one-character _city stores an empty city, and setPmToDevice then sends nothing.
	 */
	public void setLocal(String _local, final String _city) {
		ACObject deviceProfile = new ACObject();
		final String city = _city.substring(0, _city.length() - 1);
		final String local = _local;
		deviceProfile.put("local", _local);
		deviceProfile.put("city", city);
		AC.bindMgr().setDeviceProfile("100", device.getDeviceId(), deviceProfile, new VoidCallback() {
			@Override
			public void success() {
				tv_select_local.setText(_city + " " + local);
				Toast.makeText(SetDeviceActivity.this, "修改成功", Toast.LENGTH_LONG).show();
				getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
						.hide(selectLocalFragment).commitAllowingStateLoss();
				// The label and the device object change only after the save succeeds.
				device.setLocal(local);
				device.setCity(city);
				// Broadcasts the trimmed city under the action refreshLocalAction, then asks for
				// that city's PM2.5.
				Intent mIntent = new Intent("refreshLocalAction");
				mIntent.putExtra("city", city);
				sendBroadcast(mIntent);
				setPmToDevice(city);
			}

			@Override
			public void error(ACException e) {
				Toast.makeText(SetDeviceActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.select_belong_btn:
			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
					.show(selectBelongFragment).commit();
			break;
		case R.id.select_room_btn:
			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
					.show(selectHomeFragment).commit();
			break;
		// Only the location picker is re-initialised before each showing; the other two keep their
		// earlier state.
		case R.id.select_local_btn:
			selectLocalFragment.initValue();
			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
					.show(selectLocalFragment).commit();
			break;
		case R.id.win_left_icon:
			finish();
			break;
		// The labels are checked in the order company, space, location, and only the first empty
		// one is reported; the screen finishes only when all three are filled.
		case R.id.win_right_txt:
			String belong = tv_select_belong.getText().toString().trim();
			String room = tv_select_room.getText().toString().trim();
			String local = tv_select_local.getText().toString().trim();
			if ("".equals(belong)) {
				Toast.makeText(SetDeviceActivity.this, "请选择所属单位", Toast.LENGTH_SHORT).show();
			} else if ("".equals(room)) {
				Toast.makeText(SetDeviceActivity.this, "请选择空间", Toast.LENGTH_SHORT).show();
			} else if ("".equals(local)) {
				Toast.makeText(SetDeviceActivity.this, "请选择地理位置", Toast.LENGTH_SHORT).show();
			} else {
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Back hides the topmost visible picker, checked in the order location, space, company. With
	 * none visible, leaving is blocked while AppConfig.isBinding until all three labels are
	 * filled. super.onKeyDown is never called and false is always returned, so the screen closes
	 * only through the finish() here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (selectLocalFragment.isVisible()) {
				getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
						.hide(selectLocalFragment).commit();
			} else if (selectHomeFragment.isVisible()) {
				getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
						.hide(selectHomeFragment).commit();
			} else if (selectBelongFragment.isVisible()) {
				getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
						.hide(selectBelongFragment).commit();
			} else {
				if (AppConfig.isBinding) {
					String belong = tv_select_belong.getText().toString().trim();
					String room = tv_select_room.getText().toString().trim();
					String local = tv_select_local.getText().toString().trim();
					if ("".equals(belong)) {
						Toast.makeText(SetDeviceActivity.this, "请选择所属单位", Toast.LENGTH_SHORT).show();
						return false;
					} else if ("".equals(room)) {
						Toast.makeText(SetDeviceActivity.this, "请选择空间", Toast.LENGTH_SHORT).show();
						return false;
					} else if ("".equals(local)) {
						Toast.makeText(SetDeviceActivity.this, "请选择地理位置", Toast.LENGTH_SHORT).show();
						return false;
					}
				}
				finish();
			}
		}
		return false;
	}

	@Override
	protected void initViews() {
		tvTitle = (TextView) findViewById(R.id.win_title);
		ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);
		// While binding, the back icon is invisible and takes no clicks, so the completion button
		// or the back key must be used instead.
		if (AppConfig.isBinding) {
			ivBackIamge.setVisibility(View.INVISIBLE);
		} else {
			ivBackIamge.setVisibility(View.VISIBLE);
		}

		tvTitle.setText(R.string.set_device_str);
		ivBackIamge.setBackgroundResource(R.drawable.icon_back);
		finishBtn = (TextView) findViewById(R.id.win_right_txt);
		finishBtn.setVisibility(View.VISIBLE);
		finishBtn.setText("完成");
		select_room_btn = (LinearLayout) findViewById(R.id.select_room_btn);
		select_belong_btn = (LinearLayout) findViewById(R.id.select_belong_btn);
		select_local_btn = (LinearLayout) findViewById(R.id.select_local_btn);
		tv_select_room = (TextView) findViewById(R.id.tv_select_room);
		tv_select_belong = (TextView) findViewById(R.id.tv_select_belong);
		tv_device_name = (TextView) findViewById(R.id.tv_device_name);
		tv_mac_add = (TextView) findViewById(R.id.tv_mac_add);
		tv_select_local = (TextView) findViewById(R.id.tv_select_local);

		tv_device_name.setText(device.getName());
		tv_mac_add.setText(device.getPhysicalDeviceId());

		// Each picker fragment starts hidden, and the show and hide transactions elsewhere rely on
		// these references being set here.
		selectLocalFragment = (SelectLocalFragment) getSupportFragmentManager().findFragmentById(R.id.selectLocalFragment);
		getSupportFragmentManager().beginTransaction().hide(selectLocalFragment).commit();

		selectHomeFragment = (SelectHomeFragment) getSupportFragmentManager().findFragmentById(R.id.selectHomeFragment);
		getSupportFragmentManager().beginTransaction().hide(selectHomeFragment).commit();

		selectBelongFragment = (SelectBelongFragment) getSupportFragmentManager().findFragmentById(R.id.selectBelongFragment);
		getSupportFragmentManager().beginTransaction().hide(selectBelongFragment).commit();

		// Called last, because its reply writes to the labels and fragments found above.
		getHome();
	}

	@Override
	protected void initEvents() {
		ivBackIamge.setOnClickListener(this);
		select_local_btn.setOnClickListener(this);
		select_room_btn.setOnClickListener(this);
		select_belong_btn.setOnClickListener(this);
		finishBtn.setOnClickListener(this);
	}

	/**
	 * Splits the low 16 bits of s into two bytes, high byte first: 300 gives {0x01, 0x2C}. Higher
	 * bits are dropped, so 65536 gives {0, 0}.
	 */
	public static byte[] intToByte2(int s) {
		byte[] targets = new byte[2];
		targets[0] = (byte) (s >> 8 & 0xff); // 次低位
		targets[1] = (byte) (s & 0xff); // 最低位
		return targets;
	}

	/**
	 * Does nothing for an empty city; errors from the weather lookup and from the device send are
	 * ignored.
	 */
	private void setPmToDevice(String city) {
		if (city.length() >= 1) {
			AC.weatherMgr().getLatestPM25(city, new PayloadCallback<ACPM25>() {
				@Override
				public void error(ACException e) {
				}

				@Override
				public void success(ACPM25 acPm25) {
					// Example: an average of 300 gives {0x01, 0x2C}, which the swap below turns
					// into {0x2C, 0x01}.
					int currPm25 = acPm25.getAvg();
					byte[] bytes = intToByte2(currPm25);
					// 低字节在前发送给设备
					byte[] currPm25Byte = new byte[2];
					currPm25Byte[0] = bytes[1];
					currPm25Byte[1] = bytes[0];
					ACDeviceMsg deviceMsg = new ACDeviceMsg(0x56, currPm25Byte, "2");
					AC.bindMgr().sendToDeviceWithOption("100", device.getPhysicalDeviceId(), deviceMsg, 4, new PayloadCallback<ACDeviceMsg>() {
						@Override
						public void success(ACDeviceMsg acDeviceMsg) {

						}

						@Override
						public void error(ACException e) {
						}
					});
				}
			});
		}
	}
}
