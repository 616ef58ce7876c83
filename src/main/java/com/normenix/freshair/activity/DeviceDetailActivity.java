/*
 * Shows one fresh-air device and lets the user control it, starting from the device object passed
 * in the launching intent. On start it asks cloud services for the device's detail, feature flags,
 * timing slots and city, subscribes to push updates, and checks every 30 seconds whether the
 * device is online. A user tap updates fields on device and bytes in currStatus, sends the frame
 * to the device, and redraws through refreshDeviceStatus, which rebuilds the frame from device.
 * deviceBackStat holds the last state the device accepted; rollback restores it when a command is
 * refused because the device is powered off. Timing slots live in timingBytes, are edited through
 * SettingTimingFragment and setTiming, and go out as a separate message, while isSetStatus makes
 * incoming pushes wait out any send in flight.
 */
package com.normenix.freshair.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACPushReceive;
import com.bradalin.service.ACPushTable;
import com.bradalin.service.ACWeather;
import com.normenix.freshair.R;
import com.normenix.freshair.common.AppConfig;
import com.normenix.freshair.common.AppErrorMsg;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.entity.AFDevice;
import com.normenix.freshair.entity.AFDeviceMsg;
import com.normenix.freshair.fragment.SettingTimingFragment;
import com.normenix.freshair.util.Logger;
import com.normenix.freshair.util.SharePreferenceUtil;
import com.normenix.freshair.view.CSUiSwitchButton;

/**
 * The activity is its own click listener: initEvents registers it on every tappable view, and
 * onClick dispatches on the view id.
 */
public class DeviceDetailActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * The only message kind posted to myHandler; startCheckOnline and each successful checkOnline
	 * post it to schedule the next online check.
	 */
	private static final int DO_REFRESH = 1;

	private TextView tvTitle;
	private ImageView ivBackIamge;
	private ImageView win_right_icon;
	/**
	 * Working state shown on screen and edited by taps, pushes and service replies;
	 * refreshDeviceStatus reads it to redraw and to refill currStatus.
	 */
	private AFDevice device;
	/**
	 * Backup of the nine control fields, copied from device by setHisStatus and copied back by
	 * rollback; its power value also gates sendTodevice.
	 */
	private AFDevice deviceBackStat;
	private TextView tv_indoor_pm25_label;
	private TextView tv_indoor_co2_label;
	private SeekBar seekbar;
	private TextView btn_mode_auto;
	private TextView btn_mode_fresh;
	private TextView btn_mode_clean;
	private ImageView turn_onoff_btn;
	private TextView air_pressure_v1;
	private TextView air_pressure_v2;
	private TextView air_pressure_v3;
	private TextView air_pressure_v4;
	private TextView tv_indoor_temperature_label;
	private TextView seekbarTip;
	private ImageView lock_onoff_btn;
	private TextView timing_label1;
	private TextView timing_label2;
	private TextView tv_local_label;
	private TextView tv_pm25_label;
	private TextView tv_temperature_label;
	private RelativeLayout gotoChartBtn;
	
	private Button set_device_btn;
	private Button device_share_btn;
	private Button del_device_btn;
	private Button reset_wifi_btn;
	
	/**
	 * True from the moment a control or timing send starts until its callback returns; while it is
	 * true, receive drops every push so a stale server row cannot overwrite the user's change.
	 */
	private Boolean isSetStatus = false;
	private SharePreferenceUtil share;
	
	
	private SettingTimingFragment settingTimingFragment;
	
	/**
	 * Command frame sent with code 0x54. Index 0 is power, 1 is work mode (0 clean, 1 fresh, 2
	 * auto), 2 is wind quantity 1..20, 3 is pressure level 0..3, 4 is timing switch, 5 is lock, 6
	 * is ion, 7 is UV and 8 is reminder. Every flag byte is 0 or 1. Indexes 9 and 10 are never
	 * written here and always go out as 0. refreshDeviceStatus rebuilds 0..8 from device, so the
	 * frame and device must be kept in step.
	 */
	private byte[] currStatus = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0X00}; 
	/**
	 * Starts true so taps are allowed before the first check, which runs one second after
	 * onCreate; only checkOnline changes it.
	 */
	private Boolean isDeviceOnline = true;
	private LinearLayout timing_btn1;
	private LinearLayout timing_btn2;
	private CSUiSwitchButton timing_switch;
	/**
	 * Timing frame sent with TIMING_MESSAGE_CODE: bytes 0..3 are slot 1 start hour, start minute,
	 * end hour and end minute, bytes 4..7 are the same for slot 2. Bytes 8 and 9 are never written
	 * here and go out as 0.
	 */
	private byte[] timingBytes = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00}; 
	
	private ImageView uv_onoff_btn;
	private ImageView ion_onoff_btn;
	private ImageView warn_onoff_btn;
	private TextView tv_tvos_label;
	private LinearLayout uv_onoff_box;
	private LinearLayout ion_onoff_box;
	private LinearLayout warn_onoff_box;
	/**
	 * True until the first refresh with the device online; that pass copies device into
	 * deviceBackStat, and while it is true TimingSwitchButton does not send when
	 * refreshDeviceStatus sets the switch.
	 */
	private Boolean isInitValue = true;
	
	/**
	 * Shared by startCheckOnline and checkOnline; each obtains a fresh Message before posting it,
	 * so the field only holds the latest one.
	 */
	Message message = null;
	private ACPushMgr pushMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_detail);
		// The cached preferences supply the account id that the popup menu compares with the
		// device owner.
		share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
		// Every later step dereferences device, so the intent must carry a serialized device under
		// this key.
		device = (AFDevice) getIntent().getSerializableExtra("device");
		// Starts empty and is filled by setHisStatus on the first online refresh, after a
		// successful send, and by pushes carrying power state.
		deviceBackStat = new AFDevice();
		// The receiver is registered before any view exists; onDestroy unregisters it.
		registerBoradcastReceiver();
		// initViews also calls initValue, so all service requests are issued before initEvents
		// attaches the click listeners.
		initViews();
		initEvents();
		// Polling comes last so the first check finds the views already bound.
		startCheckOnline();
	}

	@Override
	public void onClick(View view) {
		// Each control case writes the new value both into currStatus and into device, calls
		// sendTodevice, then refreshDeviceStatus. Because refresh rebuilds the frame from device,
		// a case that set only the byte would see its value overwritten by the next redraw.
		switch (view.getId()) {

		// 设备详情图标
		case R.id.gotoChartBtn:
			// Passes the same device object on to the chart screen.
			Intent intent = new Intent(this, DeviceChartActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("device", device);
			intent.putExtras(mBundle);
			startActivity(intent);
			break;

		// 开关
		case R.id.turn_onoff_btn:
			turnOnOff();
			break;

		// 锁定
		case R.id.lock_onoff_btn:
			turnLockOnOff();
			break;

		// 离子净化
		case R.id.ion_onoff_btn:
			turnIonOnOff();
			break;

		// 温馨提醒
		case R.id.warn_onoff_btn:
			turnWarnOnOff();
			break;

		// 紫外线消毒
		case R.id.uv_onoff_btn:
			turnUvOnOff();
			break;

		// 工作模式清洁
		case R.id.btn_mode_clean:
			// Clean mode is byte 0; refreshDeviceStatus then makes the pressure buttons
			// unclickable and greys them.
			currStatus[1] = 0x00;
			device.setWorkModel(0);
			sendTodevice();
			refreshDeviceStatus();
			break;
		// 工作模式新风
		case R.id.btn_mode_fresh:
			currStatus[1] = 0x01;
			device.setWorkModel(1);
			sendTodevice();
			refreshDeviceStatus();
			break;
		// 工作模式自动
		case R.id.btn_mode_auto:
			// Auto mode is 2; refreshDeviceStatus then disables the wind seek bar.
			device.setWorkModel(2);
			currStatus[1] = 0x02;
			sendTodevice();
			refreshDeviceStatus();
			break;

		// 风压
		case R.id.air_pressure_v1:
			// The four pressure buttons map in reverse order: v1 sends 3, v2 sends 2, v3 sends 1
			// and v4 sends 0.
			device.setIndoorPA(3);
			currStatus[3] = 0x03;
			sendTodevice();
			refreshDeviceStatus();
			break;
		case R.id.air_pressure_v2:
			currStatus[3] = 0x02;
			device.setIndoorPA(2);
			sendTodevice();
			refreshDeviceStatus();
			break;
		case R.id.air_pressure_v3:
			currStatus[3] = 0x01;
			device.setIndoorPA(1);
			sendTodevice();
			refreshDeviceStatus();
			break;
		case R.id.air_pressure_v4:
			currStatus[3] = 0x00;
			device.setIndoorPA(0);
			sendTodevice();
			refreshDeviceStatus();
			break;

		//定时设置
		case R.id.timing_btn1:
			// Loads slot 1 from timingBytes into the picker and slides it in; setTiming with type
			// 1 is what stores an edit and hides the picker again.
			this.settingTimingFragment.setType(1);
			this.settingTimingFragment.setValue(timingBytes[0],timingBytes[1],timingBytes[2],timingBytes[3]);
			getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_left,
							R.anim.slide_out_right).show(settingTimingFragment)
					.commit();
			break;
		case R.id.timing_btn2:
			this.settingTimingFragment.setType(2);
			// Slot 2 is range-checked before being shown, hours 0..23 and minutes 0..59; for
			// example a stored end hour of 25 makes the picker open at 0,0,0,0. Slot 1 is passed
			// through without this check.
			if(	timingBytes[4]<=23 && timingBytes[5]<=59 && timingBytes[6]<=23 && timingBytes[7]<=59){
				this.settingTimingFragment.setValue(timingBytes[4],timingBytes[5],timingBytes[6],timingBytes[7]);
			}else{
				this.settingTimingFragment.setValue(0,0,0,0);
			}
			getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_left,
							R.anim.slide_out_right).show(settingTimingFragment)
					.commit();
			break;
			

		// 返回图标
		case R.id.win_left_icon:
			finish();
			break;

		// 右上角操作图标
		case R.id.win_right_icon:
			// Builds and shows the device menu anchored under this icon.
			showPopupWindow();
			break;
		default:
			break;
		}

	}

	private void sendTodevice() {
		// Cleared first so that a later setChecked made by refreshDeviceStatus is not treated by
		// TimingSwitchButton as a user tap.
		timing_switch.isClick = false;
		// Offline: the edited values stay on device and in currStatus and are not rolled back, so
		// the screen shows them until the next push or refresh.
		if(!isDeviceOnline){
			  Toast.makeText(this, "设备不在线", Toast.LENGTH_LONG).show();
			  return ;
		}
		// Refuses any command while the backup says powered off and the frame still says off; a
		// power-on tap passes because turnOnOff has already set byte 0 to 1. Example: device off,
		// user taps fresh mode: byte 0 is 0, the backup is 0, so the toast shows and rollback
		// restores the old mode.
		if(deviceBackStat.getDeviceOnOff()==0 && currStatus[0]==0x00){
		  Toast.makeText(this, "关机状态不能操作", Toast.LENGTH_LONG).show();
		  rollback();
		  return;
		}
		// Set before the request so pushes arriving during the round trip are dropped by receive.
		isSetStatus = true;
		ACDeviceMsg deviceMsg = new ACDeviceMsg(AFDeviceMsg.CONTROL_MESSAGE_CODE,currStatus, "2");
		// The whole currStatus frame goes out on every send, not just the byte that changed.
		AC.bindMgr().sendToDeviceWithOption("100", device.getPhysicalDeviceId(), deviceMsg,4, new PayloadCallback<ACDeviceMsg>() {
					@Override
					public void error(ACException ace) {
						Toast.makeText(DeviceDetailActivity.this,AppErrorMsg.showErrorMsg(ace.getErrorCode()),Toast.LENGTH_LONG).show();
						// Failure clears the flag but does not roll back; device keeps the unsent
						// values.
						isSetStatus = false;
					}

					@Override
					public void success(ACDeviceMsg arg0) {
						isSetStatus = false;
						// Only a confirmed send moves the backup forward, so rollback returns to
						// the last accepted state.
						setHisStatus();
					}

				});
	}
	
	
	private void rollback(){
		// Restores only the nine control fields; sensor readings on device are untouched, and the
		// final refresh rewrites the matching currStatus bytes from them.
		device.setDeviceOnOff(deviceBackStat.getDeviceOnOff());
		device.setWorkModel(deviceBackStat.getWorkModel());
		device.setWindQuantity(deviceBackStat.getWindQuantity());
		device.setIndoorPA(deviceBackStat.getIndoorPA());
		device.setTimingOnOff(deviceBackStat.getTimingOnOff());
		device.setSavingOnOff(deviceBackStat.getSavingOnOff());
		device.setIonOnOff(deviceBackStat.getIonOnOff());
		device.setUvOnOff(deviceBackStat.getUvOnOff());
		device.setWarmOnOff(deviceBackStat.getWarmOnOff());
		refreshDeviceStatus();
	}
	
	//发送成功后设置备份
	private void setHisStatus(){
		// Mirrors rollback field for field; a control field added to one of the two must be added
		// to the other.
		deviceBackStat.setDeviceOnOff(device.getDeviceOnOff());
		deviceBackStat.setWorkModel(device.getWorkModel());
		deviceBackStat.setWindQuantity(device.getWindQuantity());
		deviceBackStat.setIndoorPA(device.getIndoorPA());
		deviceBackStat.setTimingOnOff(device.getTimingOnOff());
		deviceBackStat.setSavingOnOff(device.getSavingOnOff());
		deviceBackStat.setIonOnOff(device.getIonOnOff());
		deviceBackStat.setUvOnOff(device.getUvOnOff());
		deviceBackStat.setWarmOnOff(device.getWarmOnOff());
	}
	
	/**
	 * Created with the no-argument constructor while the activity is being built, so messages run
	 * on that thread's looper and checkOnline may touch views.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) { // 处理消息
			switch (msg.what) {
			// 检测设备是否在线
			case DO_REFRESH:
				checkOnline();
				break;
			default:
				break;
			}
		};
	};
	
	
	/**
	 * The success path stores the answer and schedules the next check 30000 ms later, so polling
	 * continues only while each check succeeds; the error path marks the device offline and
	 * schedules nothing.
	 */
	private void checkOnline() {
		AC.bindMgr().isDeviceOnline("100", device.getDeviceId(),device.getPhysicalDeviceId(), new PayloadCallback<Boolean>() {
					@Override
					public void error(ACException ace) {
						isDeviceOnline = false;
						if(!isDeviceOnline){
							// Going offline forces the power byte and the backup power to off and
							// shows the off icon; the backup then stays off until a push or a
							// confirmed send changes it, so non-power commands are refused in the
							// meantime.
							currStatus[0] = 0x00;
							deviceBackStat.setDeviceOnOff(0);
							turn_onoff_btn.setImageResource(R.drawable.shutdown_icon_off);
						}
					}
					@Override
					public void success(Boolean v) {
						isDeviceOnline = v;
						message = myHandler.obtainMessage();
						message.what = DO_REFRESH;
						myHandler.sendMessageDelayed(message, 30000);
						if(!isDeviceOnline){
							currStatus[0] = 0x00;
							deviceBackStat.setDeviceOnOff(0);
							turn_onoff_btn.setImageResource(R.drawable.shutdown_icon_off);
						}
						
					}
				});
	}
	
	/**
     * 延迟一秒开始在线检测
     */
    public void startCheckOnline() {
    	// The first check runs 1000 ms after onCreate; every later one is scheduled by checkOnline
    	// itself.
    	message = myHandler.obtainMessage();
    	message.what=DO_REFRESH;
    	myHandler.sendMessageDelayed(message, 1000);
    }
	
    /**
     * Drops any pending DO_REFRESH so no further scheduled check starts; called from onDestroy.
     */
    public void onPauseThread(){
        if(myHandler !=null){
        	myHandler.removeMessages(DO_REFRESH);
        } 
    }
    
   
	
 
	/**
	 * Sends all ten timingBytes under TIMING_MESSAGE_CODE. Unlike sendTodevice, it makes no online
	 * or power check, and success leaves deviceBackStat unchanged.
	 */
	public void sendTiming() {
		isSetStatus = true;
		ACDeviceMsg deviceMsg = new ACDeviceMsg(AFDeviceMsg.TIMING_MESSAGE_CODE, timingBytes, "2");
		AC.bindMgr().sendToDeviceWithOption("100", device.getPhysicalDeviceId(),
		deviceMsg,4, new PayloadCallback<ACDeviceMsg>() {
			@Override
			public void error(ACException ace) {
				Toast.makeText(DeviceDetailActivity.this,AppErrorMsg.showErrorMsg(ace.getErrorCode()),Toast.LENGTH_LONG).show();
				isSetStatus = false;
			}
			@Override
			public void success(ACDeviceMsg arg0) {
				isSetStatus = false;
			}
		});
	}


	// 开机关机切换
	private void turnOnOff() {
		// Flips byte 0 between 0 and 1, then applies the power rules below before copying it to
		// device.
		if (this.currStatus[0] == 0x00) {
			this.currStatus[0] = 0x01;
		} else {
			this.currStatus[0] = 0x00;
		}
		// 开关机保持规则
		if (this.currStatus[0] == 0x00) {
			// Powering off also turns timing off, both in the frame and on device, so the redraw
			// unchecks the timing switch.
			this.currStatus[4] = 0x00;
			this.device.setTimingOnOff(0);
		}
		// 模拟默认自动
		if (this.currStatus[0] == 0x01) {
			// Powering on always starts in auto mode with wind 6; example: off to on gives frame
			// bytes 0..2 as 1, 2, 6, and the seek bar moves to progress 5.
			this.currStatus[1] = 0x02;
			this.currStatus[2] = 0x06;
			this.device.setWorkModel(2);
			this.device.setWindQuantity(6);
		}

		// Copying the flipped byte into device keeps refreshDeviceStatus from resetting it on the
		// redraw that follows.
		this.device.setDeviceOnOff((int) this.currStatus[0]);
		sendTodevice();
		refreshDeviceStatus();
	}

	// 锁定
	private void turnLockOnOff() {
		// Lock is frame byte 5 and is stored on device as savingOnOff.
		if (this.currStatus[5] == 0x00) {
			this.currStatus[5] = 0x01;
		} else {
			this.currStatus[5] = 0x00;
		}
		this.device.setSavingOnOff((int) this.currStatus[5]);
		sendTodevice();
		refreshDeviceStatus();
	}

	// 离子净化
	private void turnIonOnOff() {
		// Ion is frame byte 6, stored on device as ionOnOff.
		if (this.currStatus[6] == 0x00) {
			this.currStatus[6] = 0x01;
		} else {
			this.currStatus[6] = 0x00;
		}
		this.device.setIonOnOff((int) this.currStatus[6]);
		sendTodevice();
		refreshDeviceStatus();
	}

	// 温馨提示
	private void turnWarnOnOff() {
		// Reminder is frame byte 8 and is stored on device as warmOnOff.
		if (this.currStatus[8] == 0x00) {
			this.currStatus[8] = 0x01;
		} else {
			this.currStatus[8] = 0x00;
		}
		this.device.setWarmOnOff((int) this.currStatus[8]);
		sendTodevice();
		refreshDeviceStatus();
	};

	// 紫外线消毒
	private void turnUvOnOff() {
		// UV is frame byte 7, stored on device as uvOnOff.
		if (this.currStatus[7] == 0x00) {
			this.currStatus[7] = 0x01;
		} else {
			this.currStatus[7] = 0x00;
		}
		this.device.setUvOnOff((int) this.currStatus[7]);
		sendTodevice();
		refreshDeviceStatus();
	};

	// 自定义控件初始化
	@Override
	protected void initViews() {
		tvTitle = (TextView) findViewById(R.id.win_title);
		ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);
		// Relies on device already being read from the intent in onCreate.
		tvTitle.setText(device.getName());
		ivBackIamge.setBackgroundResource(R.drawable.icon_back);
		win_right_icon = (ImageView) findViewById(R.id.win_right_icon);
		win_right_icon.setImageResource(R.drawable.device_more_icon);
		win_right_icon.setPadding(0, 0, 40, 0);

		gotoChartBtn = (RelativeLayout) findViewById(R.id.gotoChartBtn);
		btn_mode_auto = (TextView) findViewById(R.id.btn_mode_auto);
		btn_mode_fresh = (TextView) findViewById(R.id.btn_mode_fresh);
		btn_mode_clean = (TextView) findViewById(R.id.btn_mode_clean);
		air_pressure_v1 = (TextView) findViewById(R.id.air_pressure_v1);
		air_pressure_v2 = (TextView) findViewById(R.id.air_pressure_v2);
		air_pressure_v3 = (TextView) findViewById(R.id.air_pressure_v3);
		air_pressure_v4 = (TextView) findViewById(R.id.air_pressure_v4);
		turn_onoff_btn = (ImageView) findViewById(R.id.turn_onoff_btn);
		
		lock_onoff_btn = (ImageView) findViewById(R.id.lock_onoff_btn);
		ion_onoff_btn = (ImageView) findViewById(R.id.ion_onoff_btn);
		warn_onoff_btn = (ImageView) findViewById(R.id.warn_onoff_btn);
		uv_onoff_btn = (ImageView) findViewById(R.id.uv_onoff_btn);
		ion_onoff_box = (LinearLayout) findViewById(R.id.ion_onoff_box);
		warn_onoff_box = (LinearLayout) findViewById(R.id.warn_onoff_box);
		uv_onoff_box = (LinearLayout) findViewById(R.id.uv_onoff_box);
		
		tv_local_label = (TextView) findViewById(R.id.tv_local_label);
		tv_pm25_label = (TextView) findViewById(R.id.tv_pm25_label);
		tv_temperature_label = (TextView) findViewById(R.id.tv_temperature_label);
		tv_indoor_temperature_label = (TextView) findViewById(R.id.tv_indoor_temperature_label);
		tv_indoor_pm25_label = (TextView) findViewById(R.id.tv_indoor_pm25_label);
		tv_indoor_co2_label = (TextView) findViewById(R.id.tv_indoor_co2_label);
		tv_tvos_label = (TextView) findViewById(R.id.tv_tvos_label);
		
		seekbarTip = (TextView) findViewById(R.id.seekbarTip);
		seekbar = (SeekBar) findViewById(R.id.wind_seekbar);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListenerImp());
		// Progress 0..19 stands for wind 1..20 throughout: progress is wind minus 1, so wind 6 is
		// progress 5.
		seekbar.setMax(19);
		seekbar.setProgress(0);

		timing_btn1 = (LinearLayout) findViewById(R.id.timing_btn1);
		timing_btn2 = (LinearLayout) findViewById(R.id.timing_btn2);
		timing_switch = (CSUiSwitchButton) findViewById(R.id.timing_switch);
		// The listener is attached before any setChecked call, so the first programmatic check
		// already reaches TimingSwitchButton; isInitValue keeps that call from sending.
		timing_switch.setOnCheckedChangeListener(new TimingSwitchButton());
		timing_label1 = (TextView) findViewById(R.id.timing_label1);
		timing_label2 = (TextView) findViewById(R.id.timing_label2);
		// 添加定时器
		this.settingTimingFragment = (SettingTimingFragment) getSupportFragmentManager()
				.findFragmentById(R.id.settingTimingFragment);
		// The picker fragment comes from the layout and starts hidden; the timing buttons show it,
		// while setTiming and the back key hide it.
		getSupportFragmentManager().beginTransaction()
				.hide(this.settingTimingFragment).commit();

		// Runs last so every label and box the callbacks write to is already bound.
		initValue();
	};

	@Override
	protected void initEvents() {
		// Only these views dispatch to onClick; the seek bar and timing switch got their own
		// listeners in initViews.
		ivBackIamge.setOnClickListener(this);
		win_right_icon.setOnClickListener(this);
		turn_onoff_btn.setOnClickListener(this);
		lock_onoff_btn.setOnClickListener(this);
		ion_onoff_btn.setOnClickListener(this);
		warn_onoff_btn.setOnClickListener(this);
		uv_onoff_btn.setOnClickListener(this);
		btn_mode_auto.setOnClickListener(this);
		btn_mode_fresh.setOnClickListener(this);
		btn_mode_clean.setOnClickListener(this);
		air_pressure_v1.setOnClickListener(this);
		air_pressure_v2.setOnClickListener(this);
		air_pressure_v3.setOnClickListener(this);
		air_pressure_v4.setOnClickListener(this);
		gotoChartBtn.setOnClickListener(this);
		timing_btn1.setOnClickListener(this);
		timing_btn2.setOnClickListener(this);
	};

	/**
	 * First shows whatever sensor values the intent's device already carries, then starts four
	 * independent service requests whose replies may arrive in any order, and finally opens the
	 * push channel.
	 */
	private void initValue() {
		if (device.getInDoorTemperature() != null) {
			tv_indoor_temperature_label.setText(device.getInDoorTemperature() +"");
		}
		if (device.getInDoorPm25() != null) {
			tv_indoor_pm25_label.setText(device.getInDoorPm25() +"");
		}
		if (device.getCo2() != null) {
			tv_indoor_co2_label.setText(device.getCo2()+"PPM");
		}
		if (device.getTvos() != null) {
			// The stored value is divided by 100 for display; for example 35 shows 0.35 mg/m³, and
			// zero or below shows 0.
			Float tovas = device.getTvos()/100f;
			tv_tvos_label.setText((tovas>0 ? tovas:"0")+" mg/m³");
		}
		getDeviceData();
		getDeviceVersion();
		getTimingData();
		getCity();
		// watch, receive and unwatch all use pushMgr, so it has to be set before the next two
		// calls.
		pushMgr = AC.pushMgr();
		watch(); //订阅参数
		receive(); //接收实时参数
	}
	
	/**
	 * Requests the saved timing slots by device id; a slot is applied only when all four of its
	 * keys are present, otherwise its label and bytes keep their previous values.
	 */
	private void getTimingData() {
		ACMsg req = new ACMsg();
		req.setName("queryDeviceTimingData");
		req.put("deviceId", this.device.getDeviceId());
		AC.sendToService("100", "freshair", AppConfig.SERVICE_NAME_VERSION, req,new PayloadCallback<ACMsg>() {
					@Override
					public void error(ACException ace) {
						Toast.makeText(DeviceDetailActivity.this,AppErrorMsg.showErrorMsg(ace.getErrorCode()),Toast.LENGTH_LONG).show();
					}
					@Override
					public void success(ACMsg response) {
						ACObject object = response.get("actionData");
						//time1
						if(object!=null){
							if( (object.get("start_h_1")!=null) && (object.get("start_m_1")!=null) 
									&& (object.get("end_h_1")!=null) && (object.get("end_m_1")!=null )){
								
								// Pads to two digits: 7 becomes "07" and 12 stays "12".
								String start_h_1=   object.getInt("start_h_1") > 9 ? object.getInt("start_h_1")+"": "0"+object.getInt("start_h_1");
								String start_m_1=   object.getInt("start_m_1") > 9 ? object.getInt("start_m_1")+"": "0"+object.getInt("start_m_1");
								String end_h_1=     object.getInt("end_h_1") > 9 ? object.getInt("end_h_1")+"": "0"+object.getInt("end_h_1");
								String end_m_1=     object.getInt("end_m_1") > 9 ? object.getInt("end_m_1")+"": "0"+object.getInt("end_m_1");
								
								timing_label1.setText("开始时间"+start_h_1+":"+start_m_1+" ~ 结束时间"+end_h_1+":"+end_m_1);
								// These bytes become the picker's starting values and are part of
								// the next sendTiming.
								timingBytes[0] = (byte) object.getInt("start_h_1");
								timingBytes[1] = (byte) object.getInt("start_m_1");
								timingBytes[2] = (byte) object.getInt("end_h_1");
								timingBytes[3] = (byte) object.getInt("end_m_1");
							} 
							//time2
							if( (object.get("start_h_2")!=null) && (object.get("start_m_2")!=null) 
									&& (object.get("end_h_2")!=null) && (object.get("end_m_2")!=null )){
								String start_h_2=   object.getInt("start_h_2") > 9 ? object.getInt("start_h_2")+"": "0"+object.getInt("start_h_2");
								String start_m_2=   object.getInt("start_m_2") > 9 ? object.getInt("start_m_2")+"": "0"+object.getInt("start_m_2");
								String end_h_2=     object.getInt("end_h_2") > 9 ? object.getInt("end_h_2")+"": "0"+object.getInt("end_h_2");
								String end_m_2=     object.getInt("end_m_2") > 9 ? object.getInt("end_m_2")+"": "0"+object.getInt("end_m_2");
								
								timing_label2.setText("开始时间"+start_h_2+":"+start_m_2+" ~ 结束时间"+end_h_2+":"+end_m_2);
								timingBytes[4] = (byte) object.getInt("start_h_2");
								timingBytes[5] = (byte) object.getInt("start_m_2");
								timingBytes[6] = (byte) object.getInt("end_h_2");
								timingBytes[7] = (byte) object.getInt("end_m_2");
							}
						};
					}
				});
	}
	
	/**
	 * Requests the device's feature flags; each optional control box is shown only when its flag
	 * equals 1 and is hidden for any other value.
	 */
	private void getDeviceVersion() {
		ACMsg req = new ACMsg();
		req.setName("queryDeviceVersionListData");
		req.put("deviceId", this.device.getDeviceId());
		AC.sendToService("100", "freshair", AppConfig.SERVICE_NAME_VERSION, req,new PayloadCallback<ACMsg>() {
					@Override
					public void error(ACException ace) {
						Toast.makeText(DeviceDetailActivity.this,AppErrorMsg.showErrorMsg(ace.getErrorCode()),Toast.LENGTH_LONG).show();
					}
					@Override
					public void success(ACMsg response) {
						ACObject object = response.get("actionData");
						if(object != null){
							if(object.getInt("ionEnabled")==1){
								//离子启用 
								ion_onoff_box.setVisibility(View.VISIBLE);
							}else{
								ion_onoff_box.setVisibility(View.GONE);
							}
							if(object.getInt("uvEnabled")==1){
								//紫外线启用 
								uv_onoff_box.setVisibility(View.VISIBLE);
							}else{
								uv_onoff_box.setVisibility(View.GONE);
							}
							if(object.getInt("warmEnabled")==1){
								//温馨提示启用 
								warn_onoff_box.setVisibility(View.VISIBLE);
							}else{
								warn_onoff_box.setVisibility(View.GONE);
							}
						}
					}
				});
	}
	
	/**
	 * Copies each key present in the reply onto device, leaving absent fields as they were, then
	 * redraws. The first redraw with the device online also copies the loaded state into
	 * deviceBackStat.
	 */
	private void getDeviceData() {
		ACMsg req = new ACMsg();
		req.setName("queryDeviceDetailData");
		req.put("deviceId", this.device.getDeviceId());
		AC.sendToService("100", "freshair", AppConfig.SERVICE_NAME_VERSION, req,new PayloadCallback<ACMsg>() {
					@Override
					public void error(ACException ace) {
						Toast.makeText(DeviceDetailActivity.this,AppErrorMsg.showErrorMsg(ace.getErrorCode()),Toast.LENGTH_LONG).show();
					}
					@Override
					public void success(ACMsg response) {
						ACObject object = response.get("actionData");
						Logger.w("objectList",object + "");
						if(object!=null){
							if(object.get("inDoorPm25")!= null){
								device.setInDoorPm25(object.getInt("inDoorPm25"));
							}
							if(object.get("co2")!= null){
								device.setCo2(object.getInt("co2"));
							}
							if(object.get("tvos")!= null){
								device.setTvos(object.getInt("tvos"));
							}
							if(object.get("inDoorTemperature")!= null){
								device.setInDoorTemperature(object.getInt("inDoorTemperature"));
							}
							if(object.get("deviceOnOff")!= null){
								device.setDeviceOnOff(object.getInt("deviceOnOff"));
							}
							if(object.get("workModel")!= null){
								device.setWorkModel(object.getInt("workModel"));
							}
							if(object.get("windQuantity")!= null){
								device.setWindQuantity(object.getInt("windQuantity"));
							}
							if(object.get("indoorPA")!= null){
								device.setIndoorPA(object.getInt("indoorPA"));
							}
							if(object.get("timingOnOff")!= null){
								device.setTimingOnOff(object.getInt("timingOnOff"));
							}
							if(object.get("savingOnOff")!= null){
								device.setSavingOnOff(object.getInt("savingOnOff"));
							}
							if(object.get("ionOnOff")!= null){
								device.setIonOnOff(object.getInt("ionOnOff"));
							}
							if(object.get("uvOnOff")!= null){
								device.setUvOnOff(object.getInt("uvOnOff"));
							}
							if(object.get("warmOnOff")!= null){
								device.setWarmOnOff(object.getInt("warmOnOff"));
							}
							// The redraw also rebuilds currStatus, so this reply sets the frame
							// the next tap will send.
							refreshDeviceStatus();	
						}
					}
				});
	}
	

	// 根据状态数据刷新用户界面显示
	private void refreshDeviceStatus() {
		// While offline nothing is redrawn and currStatus is left untouched apart from what
		// checkOnline forces.
		if(!isDeviceOnline){        
			Logger.w("TAG", "当前设备不在线");	
		}else{
			
		if (device.getInDoorTemperature() != null) {
			tv_indoor_temperature_label.setText(device.getInDoorTemperature() +"");
		}

		if (device.getInDoorPm25() != null) {
			tv_indoor_pm25_label.setText(device.getInDoorPm25() +"");
		}

		if (device.getCo2() != null) {
			tv_indoor_co2_label.setText(device.getCo2()+" PPM");
		}
		if (device.getTvos() != null) {
			Float tovas = device.getTvos()/100f;
			tv_tvos_label.setText((tovas>0 ? tovas:"0")+" mg/m³");
		}

		// The frame bytes are rebuilt from device here, 1..3 with the work mode, wind and pressure
		// below, so whatever is set on device before this call is what gets sent next.
		if ((device.getDeviceOnOff() != null) && (device.getDeviceOnOff() == 1)) {
			turn_onoff_btn.setImageResource(R.drawable.shutdown_icon_on);
			this.currStatus[0] = 0x01;
		} else {
			turn_onoff_btn.setImageResource(R.drawable.shutdown_icon_off);
			this.currStatus[0] = 0x00;
		}
		if ((device.getSavingOnOff() != null) && device.getSavingOnOff() == 1) {
			lock_onoff_btn.setImageResource(R.drawable.lock_icon_on);
			this.currStatus[5] = 0X01;
		} else {
			lock_onoff_btn.setImageResource(R.drawable.lock_icon_off);
			this.currStatus[5] = 0x00;
		}
		
		if ((device.getIonOnOff() != null) && device.getIonOnOff() == 1) {
			ion_onoff_btn.setImageResource(R.drawable.ion_cleaning_icon_on);
			this.currStatus[6] = 0X01;
		} else {
			ion_onoff_btn.setImageResource(R.drawable.ion_cleaning_icon_off);
			this.currStatus[6] = 0x00;
		}
		if ((device.getUvOnOff() != null) && device.getUvOnOff() == 1) {
			uv_onoff_btn.setImageResource(R.drawable.kill_virus_icon_on);
			this.currStatus[7] = 0X01;
		} else {
			uv_onoff_btn.setImageResource(R.drawable.kill_virus_icon_off);
			this.currStatus[7] = 0x00;
		}
		if ((device.getWarmOnOff() != null) && device.getWarmOnOff() == 1) {
			warn_onoff_btn.setImageResource(R.drawable.warm_icon_on);
			this.currStatus[8] = 0X01;
		} else {
			warn_onoff_btn.setImageResource(R.drawable.warm_icon_off);
			this.currStatus[8] = 0x00;
		}
		// A missing wind value defaults to 1, so the byte conversion and seek bar always get a
		// value; wind 1 maps to progress 0.
		if (device.getWindQuantity() == null) {
			device.setWindQuantity(1);
		}
		this.currStatus[2] = device.getWindQuantity().byteValue();
		// The seek bar moves one second later; setProgress runs onProgressChanged, which writes
		// progress plus 1 back into byte 2, the same wind value, without sending, because only
		// onStopTrackingTouch sends.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				seekbar.setProgress(device.getWindQuantity() - 1);
			}
		}, 1000);

		// Pressure buttons are made clickable on every pass, and only clean mode turns them off
		// again below.
		this.air_pressure_v1.setClickable(true);
		this.air_pressure_v2.setClickable(true);
		this.air_pressure_v3.setClickable(true);
		this.air_pressure_v4.setClickable(true);
		// 工作模式
		if (device.getWorkModel() != null) {
			// A null mode leaves byte 1 holding its previous value.
			this.currStatus[1] = device.getWorkModel().byteValue();
		}
		// No mode shows all three mode buttons grey and disables the seek bar; a mode value other
		// than 0, 1 or 2 leaves the mode buttons and seek bar as they were.
		if (device.getWorkModel() == null) {
			this.btn_mode_clean.setTextColor(0xffc0c0c0);
			this.btn_mode_clean.setBackgroundResource(R.drawable.bg_trun_off);
			this.btn_mode_fresh.setTextColor(0xffc0c0c0);
			this.btn_mode_fresh.setBackgroundResource(R.drawable.bg_trun_off);
			this.btn_mode_auto.setTextColor(0xffc0c0c0);
			this.btn_mode_auto.setBackgroundResource(R.drawable.bg_trun_off);

			this.seekbar.setEnabled(false);
		} else if (device.getWorkModel() == 0) {
			this.btn_mode_clean.setTextColor(0xffffffff);
			this.btn_mode_clean.setBackgroundResource(R.drawable.bg_trun_on);
			this.btn_mode_fresh.setTextColor(0xffc0c0c0);
			this.btn_mode_fresh.setBackgroundResource(R.drawable.bg_trun_off);
			this.btn_mode_auto.setTextColor(0xffc0c0c0);
			this.btn_mode_auto.setBackgroundResource(R.drawable.bg_trun_off);

			// 清洁模式下禁用风压
			this.seekbar.setEnabled(true);
			this.air_pressure_v1.setClickable(false);
			this.air_pressure_v2.setClickable(false);
			this.air_pressure_v3.setClickable(false);
			this.air_pressure_v4.setClickable(false);
		} else if (device.getWorkModel() == 1) {
			this.btn_mode_fresh.setTextColor(0xffffffff);
			this.btn_mode_fresh.setBackgroundResource(R.drawable.bg_trun_on);
			this.btn_mode_clean.setTextColor(0xffc0c0c0);
			this.btn_mode_clean.setBackgroundResource(R.drawable.bg_trun_off);
			this.btn_mode_auto.setTextColor(0xffc0c0c0);
			this.btn_mode_auto.setBackgroundResource(R.drawable.bg_trun_off);

			this.seekbar.setEnabled(true);
		} else if (device.getWorkModel() == 2) {
			this.btn_mode_fresh.setTextColor(0xffc0c0c0);
			this.btn_mode_fresh.setBackgroundResource(R.drawable.bg_trun_off);
			this.btn_mode_clean.setTextColor(0xffc0c0c0);
			this.btn_mode_clean.setBackgroundResource(R.drawable.bg_trun_off);
			this.btn_mode_auto.setTextColor(0xffffffff);
			this.btn_mode_auto.setBackgroundResource(R.drawable.bg_trun_on);
			// 自动模式下禁用风速
			this.seekbar.setEnabled(false);
		}

		// 风压
		if (device.getIndoorPA() != null) {
			this.currStatus[3] = device.getIndoorPA().byteValue();
		}
		// Integer.valueOf(0).equals tolerates a null mode. All four pressure buttons go grey when
		// pressure is unknown or the mode is clean; otherwise the highlighted button follows the
		// reverse mapping, for example pressure 2 in fresh mode highlights v2.
		if (device.getIndoorPA() == null || Integer.valueOf(0).equals(device.getWorkModel())) {
			// 无风压数据或清洁模式,则灰色
			air_pressure_v1.setTextColor(0xffc0c0c0);
			air_pressure_v1.setBackgroundResource(R.drawable.bg_trun_off);
			air_pressure_v2.setTextColor(0xffc0c0c0);
			air_pressure_v2.setBackgroundResource(R.drawable.bg_trun_off);
			air_pressure_v3.setTextColor(0xffc0c0c0);
			air_pressure_v3.setBackgroundResource(R.drawable.bg_trun_off);
			air_pressure_v4.setTextColor(0xffc0c0c0);
			air_pressure_v4.setBackgroundResource(R.drawable.bg_trun_off);
		} else if (device.getIndoorPA() == 0) {
			air_pressure_v4.setTextColor(0xffffffff);
			air_pressure_v4.setBackgroundResource(R.drawable.bg_trun_on);
			air_pressure_v2.setTextColor(0xffc0c0c0);
			air_pressure_v2.setBackgroundResource(R.drawable.bg_trun_off);
			air_pressure_v3.setTextColor(0xffc0c0c0);
			air_pressure_v3.setBackgroundResource(R.drawable.bg_trun_off);
			air_pressure_v1.setTextColor(0xffc0c0c0);
			air_pressure_v1.setBackgroundResource(R.drawable.bg_trun_off);
		} else if (device.getIndoorPA() == 1) {
			air_pressure_v3.setTextColor(0xffffffff);
			air_pressure_v3.setBackgroundResource(R.drawable.bg_trun_on);
			air_pressure_v1.setTextColor(0xffc0c0c0);
			air_pressure_v1.setBackgroundResource(R.drawable.bg_trun_off);
			air_pressure_v2.setTextColor(0xffc0c0c0);
			air_pressure_v2.setBackgroundResource(R.drawable.bg_trun_off);
			air_pressure_v4.setTextColor(0xffc0c0c0);
			air_pressure_v4.setBackgroundResource(R.drawable.bg_trun_off);

		} else if (device.getIndoorPA() == 2) {
			air_pressure_v2.setTextColor(0xffffffff);
			air_pressure_v2.setBackgroundResource(R.drawable.bg_trun_on);
			air_pressure_v3.setTextColor(0xffc0c0c0);
			air_pressure_v3.setBackgroundResource(R.drawable.bg_trun_off);
			air_pressure_v1.setTextColor(0xffc0c0c0);
			air_pressure_v1.setBackgroundResource(R.drawable.bg_trun_off);
			air_pressure_v4.setTextColor(0xffc0c0c0);
			air_pressure_v4.setBackgroundResource(R.drawable.bg_trun_off);
		} else if (device.getIndoorPA() == 3) {
			air_pressure_v1.setTextColor(0xffffffff);
			air_pressure_v1.setBackgroundResource(R.drawable.bg_trun_on);
			air_pressure_v2.setTextColor(0xffc0c0c0);
			air_pressure_v2.setBackgroundResource(R.drawable.bg_trun_off);
			air_pressure_v3.setTextColor(0xffc0c0c0);
			air_pressure_v3.setBackgroundResource(R.drawable.bg_trun_off);
			air_pressure_v4.setTextColor(0xffc0c0c0);
			air_pressure_v4.setBackgroundResource(R.drawable.bg_trun_off);
		}

		// 定时设置
		if ((device.getTimingOnOff() != null) && device.getTimingOnOff() == 1) {
			// setChecked fires TimingSwitchButton, which repeats this styling and sends only once
			// isInitValue is false and the switch's isClick flag is set.
			timing_switch.setChecked(true); 
			this.currStatus[4] = 0X01;
			timing_label1.setTextColor(0xff666666);
			timing_label2.setTextColor(0xff666666);
			timing_btn1.setClickable(true);
			timing_btn2.setClickable(true);
			// The one-time snapshot into the backup happens here on the first online pass, whether
			// timing is on or off.
			if(isInitValue){
			setHisStatus();
			}
			isInitValue = false;
		} else {
			timing_switch.setChecked(false);
			this.currStatus[4] = 0x00;
			timing_label1.setTextColor(0xffdddddd);
			timing_label2.setTextColor(0xffdddddd);
			timing_btn1.setClickable(false);
			timing_btn2.setClickable(false);
			
			if(isInitValue){
				setHisStatus();
				}
				isInitValue = false;
		}
		}
	}

	/**
	 * Dragging updates the tip text and frame byte 2 on every change; only releasing the thumb
	 * sends.
	 */
	private class OnSeekBarChangeListenerImp implements
			SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekbar, int progress,
				boolean fromUser) {
			seekbarTip.setText(progress + 1 + "");
			// Offsets the tip by width/20 per step using integer division, pulled left above step
			// 10 and further at the last step. Example width 400: progress 15 gives 20*15-20 =
			// 280; progress 19 gives 380-20-40 = 320.
			int paddingLeft = (seekbar.getWidth() / 20 * progress);
			if (progress > 10) {
				paddingLeft -= 20;
			}
			if (progress == 19) {
				paddingLeft -= 40;
			}
			// 动态设置进度条 扩格值
			seekbarTip.setPadding(paddingLeft, 0, 0, 0);
			currStatus[2] = (byte) (progress + 1);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// device is updated before sending so a later rollback or redraw sees the dragged
			// value; no redraw follows here.
			device.setWindQuantity((int) currStatus[2]);
			sendTodevice();
		}
	}

	/**
	 * Only a non-empty area name is queried, and the average reading is shown as is.
	 */
	private void getLocalPm25(String area) {
		if (area.length() >= 1) {
			AC.weatherMgr().getLatestPM25(area, new PayloadCallback<ACPM25>() {
				@Override
				public void error(ACException ace) {
					Toast.makeText(DeviceDetailActivity.this,AppErrorMsg.showErrorMsg(ace.getErrorCode()),Toast.LENGTH_LONG).show();
				}
				@Override
				public void success(ACPM25 v) {
					tv_pm25_label.setText(v.avg + "");
				}
			});
		}
	}

	/**
	 * Temperature is shown with no decimals, so 21.6 becomes "22C°".
	 */
	private void getLocalTemperature(String area) {
		if (area.length() >= 1) {
			AC.weatherMgr().getLatestWeather(area, new PayloadCallback<ACWeather>() {
				@Override
				public void error(ACException ace) {
					 Toast.makeText(DeviceDetailActivity.this,AppErrorMsg.showErrorMsg(ace.getErrorCode()),Toast.LENGTH_LONG).show();
				}
				@Override
				public void success(ACWeather v) {
					tv_temperature_label.setText(String.format("%.0f",
							v.getTemperature()) + "C°");
				}
			});
		}
	}

	// 获取设备所在城市,再查询本地PM25和温度
	private void getCity() {
		// The profile's city drives the location label, both weather queries and device.city;
		// refreshLocalAction broadcasts take the same path later.
		AC.bindMgr().getDeviceProfile("100", device.getDeviceId(),new PayloadCallback<ACObject>() {

					@Override
					public void success(ACObject object) {
						tv_local_label.setText(object.getString("city"));
						getLocalPm25(object.getString("city"));
						getLocalTemperature(object.getString("city"));
						device.setCity(object.getString("city"));
					}

					@Override
					public void error(ACException ace) {
						 Toast.makeText(DeviceDetailActivity.this,AppErrorMsg.showErrorMsg(ace.getErrorCode()),Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Builds a new focusable 150 by 230 dp popup on every tap. Each of its four actions runs only
	 * when the device owner matches the cached account id, and shows a no-permission toast
	 * otherwise.
	 */
	private void showPopupWindow() {
		// 引入窗口配置文件
		View mPopWindowView = getLayoutInflater().inflate(
				R.layout.device_detail_pop_menu, null);
		PopupWindow mPopWindow = new PopupWindow(mPopWindowView,
				dip2px(150), dip2px(230), true);
		mPopWindow.setBackgroundDrawable(new ColorDrawable(0));

		set_device_btn = (Button) mPopWindowView.findViewById(R.id.set_device_btn);
		device_share_btn = (Button) mPopWindowView.findViewById(R.id.device_share_btn);
		del_device_btn = (Button) mPopWindowView.findViewById(R.id.del_device_btn);
		reset_wifi_btn = (Button) mPopWindowView.findViewById(R.id.reset_wifi_btn);
		
		//设置名称
		set_device_btn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(device.getOwner()!=share.getAccId()){
					Toast.makeText(DeviceDetailActivity.this,"没有权限操作",Toast.LENGTH_LONG).show();
				}else{
				// isBinding is cleared before the settings screen opens; the device is passed on
				// as it is.
				AppConfig.isBinding = false;
				Intent intent = new Intent(DeviceDetailActivity.this,SetDeviceActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("device", device);
				intent.putExtras(mBundle);
				startActivity(intent);}
			}
		});
		//设备共享 
		device_share_btn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(device.getOwner()!=share.getAccId()){
					Toast.makeText(DeviceDetailActivity.this,"没有权限操作",Toast.LENGTH_LONG).show();
				}else{
					Intent intent = new Intent(DeviceDetailActivity.this,ShareDeviceActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("device", device);
					intent.putExtras(mBundle);
					startActivity(intent);
				}
			}
		});
		//删除设备
		del_device_btn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(device.getOwner()!=share.getAccId()){
					Toast.makeText(DeviceDetailActivity.this,"没有权限操作",Toast.LENGTH_LONG).show();
				}else{
				new AlertDialog.Builder(DeviceDetailActivity.this)
						.setTitle("确定要删除设备？")
						.setIcon(android.R.drawable.ic_delete)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,int arg1) {

										// Unbinding runs only after the dialog is confirmed; on
										// success it broadcasts refreshDeviceListAction for any
										// receiver of that action, while this screen stays open.
										AC.bindMgr().unbindDevice("100",device.getDeviceId(),new VoidCallback() {
													@Override
													public void success() {
														Toast.makeText(DeviceDetailActivity.this, "删除设备成功",Toast.LENGTH_LONG).show();
														Intent mIntent = new Intent("refreshDeviceListAction");
														sendBroadcast(mIntent);
													}

													@Override
													public void error(ACException ace) {
														Toast.makeText(DeviceDetailActivity.this,AppErrorMsg.showErrorMsg(ace.getErrorCode()),Toast.LENGTH_LONG).show();
													}
												});

									}
								}).setNegativeButton("取消", null).show();
				}}
		});
		//重置WIFI
		reset_wifi_btn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(device.getOwner()!=share.getAccId()){
					Toast.makeText(DeviceDetailActivity.this,"没有权限操作",Toast.LENGTH_LONG).show();
				}else{
				Intent intent = new Intent(DeviceDetailActivity.this,AddDeviceWifiActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("device", device);
				intent.putExtras(mBundle);
				startActivity(intent);}
			}
		});

		mPopWindow.showAsDropDown(win_right_icon);
	}

	/**
	 * Converts dp to pixels and rounds to the nearest pixel through the +0.5 and truncation: 150
	 * dp at density 1.5 gives 225.5, which truncates to 225.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Back hides the timing picker when it is visible and finishes otherwise; the method returns
	 * false for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode,
			KeyEvent  event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 判断settingTimingFragmen是否处于可见状态，如果在将隐藏掉显示
			if (this.settingTimingFragment.isVisible()) {
				getSupportFragmentManager().beginTransaction()
						.setCustomAnimations(R.anim.slide_in_left,
								R.anim.slide_out_right)
						.hide(this.settingTimingFragment).commit();
			} else {
				finish();
			}
		}
		return false;
	};

	// 时间设置
	public void setTiming(int type, int _start_h, int _start_m, int _end_h,
			int _end_m) {
		// Pads each part to two digits for the label, stores the four values into slot 1 or 2 by
		// type, hides the picker, and sends the whole timing frame. Example: setTiming(2, 8, 0,
		// 22, 30) sets bytes 4..7 to 8, 0, 22, 30 and shows 08:00 ~ 22:30. A type other than 1 or
		// 2 stores nothing but still hides and sends.
		String start_h=   _start_h > 9 ? _start_h+"": "0"+_start_h;
		String start_m=   _start_m > 9 ? _start_m+"": "0"+_start_m;
		String  end_h=     _end_h > 9 ?  _end_h+"": "0"+_end_h;
		String  end_m=     _end_m > 9 ?  _end_m+"": "0"+_end_m;
		
		if(type==1){
			timingBytes[0] = (byte) _start_h;
			timingBytes[1] = (byte) _start_m;
			timingBytes[2] = (byte) _end_h;
			timingBytes[3] = (byte) _end_m;

			timing_label1.setText("开始时间" + start_h + ":" + start_m + " ~ 结束时间"
					+ end_h + ":" + end_m);
		}

		if(type==2){
			timingBytes[4] = (byte) _start_h;
			timingBytes[5] = (byte) _start_m;
			timingBytes[6] = (byte) _end_h;
			timingBytes[7] = (byte) _end_m;

			timing_label2.setText("开始时间" + start_h + ":" + start_m + " ~ 结束时间"
					+ end_h + ":" + end_m);
		}
		
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_left,
						R.anim.slide_out_right).hide(settingTimingFragment)
				.commit();

		sendTiming();
	}

	/**
	 * Keeps device.timingOnOff, frame byte 4, the label colours and the slot buttons' clickability
	 * in step with the switch. Both branches send only after the first refresh and only when
	 * isClick is set, which sendTodevice clears again.
	 */
	class TimingSwitchButton implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			device.setTimingOnOff(isChecked ? 1 : 0);
			if (isChecked) {
				DeviceDetailActivity.this.currStatus[4] = 0X01;
				timing_label1.setTextColor(0xff666666);
				timing_label2.setTextColor(0xff666666);
				timing_btn1.setClickable(true);
				timing_btn2.setClickable(true);
				if(!isInitValue && (timing_switch.isClick)){
				sendTodevice();
				}
			} else {
				DeviceDetailActivity.this.currStatus[4] = 0x00;
				timing_label1.setTextColor(0xffdddddd);
				timing_label2.setTextColor(0xffdddddd);
				timing_btn1.setClickable(false);
				timing_btn2.setClickable(false);
				if(!isInitValue && (timing_switch.isClick)){
				 sendTodevice();
				}
			}
		}
	}

	/**
	 * Opens the push connection and, once it is up, subscribes to the sensor, status and timing
	 * tables keyed by this device id; a failed connect or subscription is only logged or ignored.
	 */
	public void watch() {
		Logger.w("pushMgr",pushMgr.toString());
		pushMgr.connect(new VoidCallback() {
	
			@Override
			public void success() {
				// The id is cast to int for the key; a non-positive id skips all three
				// subscriptions.
				int deviceId = (int) device.getDeviceId();
				if(deviceId>0){
    				// 订阅传感器数据 
        			ACPushTable table = new ACPushTable();
        			table.setClassName("freshair_sensor_data");
        			ACObject primaryKey = new ACObject();
        			primaryKey.put("deviceId",deviceId);
        			table.setPrimaryKey(primaryKey);
        			// The same operation type value is used for all three tables.
        			table.setOpType(15);
        			pushMgr.watch(table, new VoidCallback() {
        				@Override
        				public void success() {
        					Logger.w("详情订阅","传感器订阅成功：");
        					
        				}
        
        				@Override
        				public void error(ACException arg0) {
        					Logger.w("详情订阅","订阅失败：");
        				}
        			});
					
					

    				// 订阅状态数据 deviceId
        			ACPushTable tableStatus = new ACPushTable();
        			tableStatus.setClassName("freshair_status_data");
        			ACObject primaryKeyStatus = new ACObject();
        			primaryKeyStatus.put("deviceId",deviceId);
        			tableStatus.setPrimaryKey(primaryKeyStatus);
        			tableStatus.setOpType(15);
        			pushMgr.watch(tableStatus, new VoidCallback() {
        				@Override
        				public void success() {
        					Logger.w("详情订阅","状态订阅成功：");
        					
        				}
        
        				@Override
        				public void error(ACException arg0) {
        					Logger.w("详情订阅","状态订阅失败：");
        				}
        			});
        			
        			
    				// 订阅定时数据 deviceId
        			ACPushTable tableTiming = new ACPushTable();
        			tableTiming.setClassName("freshair_timing_data");
        			ACObject timingPrimaryKey = new ACObject();
        			timingPrimaryKey.put("deviceId", deviceId);
        			tableTiming.setPrimaryKey(timingPrimaryKey);
        			tableTiming.setOpType(15);
        			pushMgr.watch(tableTiming, new VoidCallback() {
        				@Override
        				public void success() {
        					Logger.w("详情订阅","定时订阅成功：");
        				}
        
        				@Override
        				public void error(ACException arg0) {
        					Logger.w("详情订阅","定时订阅失败：");
        				}
        			});
        			
    			}
			}

			@Override
			public void error(ACException exception) {
			
					
			}
		}); 
	}
	
	/**
	 * Drops the three subscriptions made by watch, using the same class names and key; results are
	 * ignored and, unlike watch, the id is not checked.
	 */
	public void unwatch(){
		// 取消传感器数据 deviceId
		int deviceId = (int) device.getDeviceId();
		Logger.i("取消单台订阅数据:",deviceId + "===========================");
		ACPushTable table = new ACPushTable();
		table.setClassName("freshair_sensor_data");
		ACObject primaryKey = new ACObject();
		primaryKey.put("deviceId", deviceId);
		table.setPrimaryKey(primaryKey);
		pushMgr.unwatch(table, new VoidCallback() {
			public void success() {	}
			public void error(ACException arg0) { }
		});
		// 取消状态数据 deviceId
		ACPushTable tableStatus = new ACPushTable();
		tableStatus.setClassName("freshair_status_data");
		ACObject primaryKeyStatus = new ACObject();
		primaryKeyStatus.put("deviceId", deviceId);
		tableStatus.setPrimaryKey(primaryKeyStatus);
		pushMgr.unwatch(tableStatus, new VoidCallback() {
			public void success() {	}
			public void error(ACException arg0) { }
		});
		
		// 取消定时数据 deviceId
		ACPushTable tableTiming = new ACPushTable();
		tableTiming.setClassName("freshair_timing_data");
		ACObject primaryKeyTiming = new ACObject();
		primaryKeyTiming.put("deviceId", deviceId);
		tableTiming.setPrimaryKey(primaryKeyTiming);
		pushMgr.unwatch(tableTiming, new VoidCallback() {
			public void success() { }
			public void error(ACException arg0) { }
		});
	}
	
	/**
	 * Registers the push handler. A push that arrives while a send is in flight is dropped
	 * entirely; otherwise each present key is copied onto device, timing slots are parsed as in
	 * getTimingData, and the screen is redrawn.
	 */
	public void receive(){
		pushMgr.onReceive(new PayloadCallback<ACPushReceive>() {
					@Override
					public void error(ACException arg0) {
					}

					@Override
					public void success(ACPushReceive pushReceive) {
						//database中该设备修改，用户能实时看到的显示 
						if(!isSetStatus){
						ACObject object = pushReceive.getPayload();
						Logger.i("单台订阅数据",object.toString());
						
						// These labels are drawn from device before the payload below is applied,
						// so they show the earlier values; the refresh at the end redraws them
						// from the new ones when the device is online.
						if (device.getInDoorTemperature() != null) {
							tv_indoor_temperature_label.setText(device.getInDoorTemperature() +"");
						}
				
						if (device.getInDoorPm25() != null) {
							tv_indoor_pm25_label.setText(device.getInDoorPm25() +"");
						}
				
						if (device.getCo2() != null) {
							tv_indoor_co2_label.setText(device.getCo2()+"PPM");
						}
						if (device.getTvos() != null) {
							Float tovas = device.getTvos()/100f;
							tv_tvos_label.setText((tovas>0 ? tovas:"0")+" mg/m³");
						}
						
								if(object.get("inDoorPm25")!= null){
									device.setInDoorPm25(object.getInt("inDoorPm25"));
								}
								if(object.get("co2")!= null){
									device.setCo2(object.getInt("co2"));
								}
								if(object.get("tvos")!= null){
									device.setTvos(object.getInt("tvos"));
								}
								if(object.get("inDoorTemperature")!= null){
									device.setInDoorTemperature(object.getInt("inDoorTemperature"));
								}
								if(object.get("workModel")!= null){
									device.setWorkModel(object.getInt("workModel"));
								}
								if(object.get("windQuantity")!= null){
									device.setWindQuantity(object.getInt("windQuantity"));
								}
								if(object.get("indoorPA")!= null){
									device.setIndoorPA(object.getInt("indoorPA"));
								}
								if(object.get("savingOnOff")!= null){
									device.setSavingOnOff(object.getInt("savingOnOff"));
								}
								if(object.get("ionOnOff")!= null){
									device.setIonOnOff(object.getInt("ionOnOff"));
								}
								if(object.get("uvOnOff")!= null){
									device.setUvOnOff(object.getInt("uvOnOff"));
								}
								if(object.get("warmOnOff")!= null){
									device.setWarmOnOff(object.getInt("warmOnOff"));
								}
								if(object.get("timingOnOff")!= null){
									device.setTimingOnOff(object.getInt("timingOnOff"));
								}

								// Remote power changes also move the backup, so the power-off gate
								// in sendTodevice follows them; example: a push with deviceOnOff 0
								// makes the next non-power tap roll back.
								if(object.get("deviceOnOff")!= null){
									device.setDeviceOnOff(object.getInt("deviceOnOff"));
									if( (device.getDeviceOnOff()!=null) && (device.getDeviceOnOff() == 1)){ //当前操作远值为开
										deviceBackStat.setDeviceOnOff(1);
									}else{//当前操作远值为关 ，不能继续发如何的指令  =>请开机一下
										deviceBackStat.setDeviceOnOff(0);
									}
								}
								
								//时间段1
								if( (object.get("start_h_1")!=null) && (object.get("start_m_1")!=null) 
										&& (object.get("end_h_1")!=null) && (object.get("end_m_1")!=null )){
									
									String start_h_1=   object.getInt("start_h_1") > 9 ? object.getInt("start_h_1")+"": "0"+object.getInt("start_h_1");
									String start_m_1=   object.getInt("start_m_1") > 9 ? object.getInt("start_m_1")+"": "0"+object.getInt("start_m_1");
									String end_h_1=     object.getInt("end_h_1") > 9 ? object.getInt("end_h_1")+"": "0"+object.getInt("end_h_1");
									String end_m_1=     object.getInt("end_m_1") > 9 ? object.getInt("end_m_1")+"": "0"+object.getInt("end_m_1");
									
									timing_label1.setText("开始时间"+start_h_1+":"+start_m_1+" ~ 结束时间"+end_h_1+":"+end_m_1);
									timingBytes[0] = (byte) object.getInt("start_h_1");
									timingBytes[1] = (byte) object.getInt("start_m_1");
									timingBytes[2] = (byte) object.getInt("end_h_1");
									timingBytes[3] = (byte) object.getInt("end_m_1");
								} 
								//时间段2
								if( (object.get("start_h_2")!=null) && (object.get("start_m_2")!=null) 
										&& (object.get("end_h_2")!=null) && (object.get("end_m_2")!=null )){
									String start_h_2=   object.getInt("start_h_2") > 9 ? object.getInt("start_h_2")+"": "0"+object.getInt("start_h_2");
									String start_m_2=   object.getInt("start_m_2") > 9 ? object.getInt("start_m_2")+"": "0"+object.getInt("start_m_2");
									String end_h_2=     object.getInt("end_h_2") > 9 ? object.getInt("end_h_2")+"": "0"+object.getInt("end_h_2");
									String end_m_2=     object.getInt("end_m_2") > 9 ? object.getInt("end_m_2")+"": "0"+object.getInt("end_m_2");
									
									timing_label2.setText("开始时间"+start_h_2+":"+start_m_2+" ~ 结束时间"+end_h_2+":"+end_m_2);
									timingBytes[4] = (byte) object.getInt("start_h_2");
									timingBytes[5] = (byte) object.getInt("start_m_2");
									timingBytes[6] = (byte) object.getInt("end_h_2");
									timingBytes[7] = (byte) object.getInt("end_m_2");
								};
								
								//最后刷新UI 
								refreshDeviceStatus();
								}
					}
				
				});
	}
	
	
	 /**
	  * Handles refreshLocalAction broadcasts carrying a city: updates the label, reruns both
	  * weather queries and stores the city on device, as getCity does.
	  */
	 private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
                 if (intent.getAction().equals("refreshLocalAction")) {
                         String city = intent.getStringExtra("city");
                         Logger.w("city", city);
                         tv_local_label.setText(city);
                         getLocalPm25(city);
                 		 getLocalTemperature(city);
                 		device.setCity(city);
                 }
         }
     };
	
     /**
      * Registers for refreshLocalAction only; called from onCreate and paired with the unregister
      * call in onDestroy.
      */
     private void registerBoradcastReceiver() {
             IntentFilter myIntentFilter = new IntentFilter();
             myIntentFilter.addAction("refreshLocalAction");
             // 注册广播
             registerReceiver(mBroadcastReceiver, myIntentFilter);
     }

     private void unregisterBoradcastReceiver() {
             if (mBroadcastReceiver != null) {
                     this.unregisterReceiver(mBroadcastReceiver);
             }
     }
     
     /**
      * Teardown undoes onCreate's work: unregister the receiver, cancel the pending online check,
      * and drop the push subscriptions.
      */
     @Override
     protected void onDestroy() {
             super.onDestroy();
             unregisterBoradcastReceiver();
             onPauseThread();
             unwatch();
     }

}
