/*
 * Collects the Wi-Fi name and password, sends them out through the cloud library's device
 * activator, and then picks the first discovered device that is not yet bound so the user can name
 * it. Tapping the start button hides it, starts a one-second countdown on the handler and calls
 * startAbleLink with the same timeout; the callbacks and the handler share the fields timer, index
 * and mDeviceBinds. Found devices are checked one at a time with isDeviceBound, each next check
 * posted through the handler as FIND_NEXT, until an unbound one opens SetDeviceNameFragment or the
 * list runs out.
 */
package com.normenix.freshair.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.ACDeviceActivator;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACException;
import com.normenix.freshair.R;
import com.normenix.freshair.common.AppConfig;
import com.normenix.freshair.common.AppErrorMsg;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.fragment.SetDeviceNameFragment;
import com.normenix.freshair.util.Logger;
import com.normenix.freshair.util.SharePreferenceUtil;
import com.normenix.freshair.view.EditTextWithClearButon;

import java.util.List;

public class AddDeviceWifiActivity extends BaseFragmentActivity implements
        View.OnClickListener {
    private ACDeviceActivator deviceActivator;
    private ImageView ivBackIamge;
    private TextView tvTitle;
    private ImageView ivPwdCanSee;
    private EditTextWithClearButon ssid_input;
    private EditTextWithClearButon wifi_inputpwd;
    private RelativeLayout add_device_wifi_btn;
    private TextView tv_scan_device_tip;
    private LinearLayout scan_device_tip_box;
    private SetDeviceNameFragment setDeviceNameFragment;
    private SharePreferenceUtil share;
    private String physicalDeviceId;
    private String ssid;
    /** Countdown message id. */
    private final int REFLESH = 1;
    /**
     * Parity tracks password visibility: odd means hidden, so the first tap (1) shows the text and
     * moves it to 2, and the next tap hides it again.
     */
    private int clickTotal = 1;
    /**
     * Seconds left in the on-screen countdown, as long as the activation timeout.
     */
    private int timer = AppConfig.DEVICE_SCAN_TIMEOUT;
    private Message message;
    /**
     * Position in mDeviceBinds of the device being checked for an existing binding; it moves past
     * each bound device.
     */
    private int index = 0;
    private List<ACDeviceBind> mDeviceBinds;

    /**
     * Handler message id for checking the next found device; it only needs to differ from REFLESH.
     */
    private final int FIND_NEXT = 65670;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_add_device_wifi);
        share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
        initViews();
        initEvents();
    }

    @Override
    public void onClick(View view) {
        // Both fields are read on every click, including the password-visibility toggle. The
        // password is kept as typed, spaces included.
        ssid = ssid_input.getText().toString().trim();
        final String password = wifi_inputpwd.getText().toString();
        switch (view.getId()) {
        case R.id.img_pwd_cansee:
            if (clickTotal % 2 != 0) {

                wifi_inputpwd
                        .setTransformationMethod(HideReturnsTransformationMethod
                                .getInstance());
                ivPwdCanSee.setImageResource(R.drawable.cipherpwd);
            } else {
                wifi_inputpwd
                        .setTransformationMethod(PasswordTransformationMethod
                                .getInstance());
                ivPwdCanSee.setImageResource(R.drawable.plainpwd);
            }
            clickTotal++;
            break;
        case R.id.add_device_wifi_btn:
            // Hiding the button prevents a second activation while one runs; the tip box with the
            // countdown takes its place, and the first tick fires after one second.
            add_device_wifi_btn.setVisibility(View.GONE);
            scan_device_tip_box.setVisibility(View.VISIBLE);
            message = handler.obtainMessage();
            message.what = REFLESH;
            handler.sendMessageDelayed(message, 1000);
            // Library timeout in milliseconds, equal to the countdown length; a setting of 60
            // seconds gives 60000.
            int timeout = 1000 * AppConfig.DEVICE_SCAN_TIMEOUT;
            deviceActivator.startAbleLink(ssid, password, timeout, new PayloadCallback<List<ACDeviceBind>>() {
                @Override
                public void success(List<ACDeviceBind> deviceBinds) {
                    // Each successful scan restarts the search from the first result and keeps the
                    // list for FIND_NEXT, which has no other way to reach it.
                    index = 0;
                    mDeviceBinds = deviceBinds;
                    getCanUseDevice(deviceBinds);
                }

                @Override
                public void error(ACException e) {
                    int errorCode = e.getErrorCode();
                    Toast.makeText(AddDeviceWifiActivity.this,
                                   AppErrorMsg.showErrorMsg(errorCode),Toast.LENGTH_LONG)
                         .show();
                    // Setting timer to 0 ends the countdown on its next tick: that tick shows 0,
                    // drops timer to -1, and takes the branch that restores the full timeout and
                    // the button.
                    timer = 0;
                    tv_scan_device_tip.setText("60");
                    add_device_wifi_btn.setVisibility(View.VISIBLE);
                    scan_device_tip_box.setVisibility(View.GONE);
                }
            });
            break;
        case R.id.win_left_icon:
            finish();
            break;
        }
    }

    /**
     * Checks the device at index for an existing binding. The callback either advances index and
     * posts FIND_NEXT so the next device is checked from the handler, or passes the first unbound
     * device to foundCanUseDevice. A null or empty list, an all-bound list and a lookup error all
     * end in noDevice; an error stops the search without trying the remaining devices.
     */
    private void getCanUseDevice(final List<ACDeviceBind> deviceBinds) {
        if (deviceBinds == null || deviceBinds.size() == 0) {
            Toast.makeText(AddDeviceWifiActivity.this, R.string.not_find_device, Toast.LENGTH_SHORT).show();
            noDevice();
            return;
        }

        AC.bindMgr().isDeviceBound("100",
                deviceBinds.get(index).getPhysicalDeviceId(),
                new PayloadCallback<Boolean>() {
                    @Override
                    public void success(Boolean aBoolean) {
                        if (aBoolean) {// 已被绑定
                            index++;
                            if (index < deviceBinds.size()) {// 继续找下一个
                                handler.sendEmptyMessage(FIND_NEXT);
                            } else {
                                Toast.makeText(AddDeviceWifiActivity.this,
                                        R.string.not_find_device,
                                        Toast.LENGTH_SHORT).show();
                                // Drops any FIND_NEXT still queued once the list is exhausted.
                                handler.removeMessages(FIND_NEXT);
                                noDevice();
                            }
                        } else {
                            foundCanUseDevice(deviceBinds.get(index));
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        int errorCode = e.getErrorCode();
                        Toast.makeText(AddDeviceWifiActivity.this,
                                AppErrorMsg.showErrorMsg(errorCode),
                                Toast.LENGTH_LONG).show();
                        noDevice();
                    }
                });
    }
    /**
     * Returns the screen to its start state so the user can try again; timer 0 makes the pending
     * tick restore the full countdown.
     */
    private void noDevice(){
        timer = 0;
        tv_scan_device_tip.setText("60");
        add_device_wifi_btn.setVisibility(View.VISIBLE);
        scan_device_tip_box.setVisibility(View.GONE);
    }

    /**
     * Stops the countdown and hides both the button and the tip, then hands the device's physical
     * id and the caller name to the already-added fragment before showing it.
     * commitAllowingStateLoss lets the transaction run even if the activity state was already
     * saved when the callback arrives.
     */
    private void foundCanUseDevice(ACDeviceBind bind) {
        Logger.w("硬件ID", "返回数据-硬件ID：" + bind.getPhysicalDeviceId() + "  SubDomainId:" + bind.getSubDomainId());
        timer = 0;
        tv_scan_device_tip.setText("60");
        add_device_wifi_btn.setVisibility(View.GONE);
        scan_device_tip_box.setVisibility(View.GONE);
        physicalDeviceId = bind.getPhysicalDeviceId();
        setDeviceNameFragment.physicalDeviceId = physicalDeviceId;
        setDeviceNameFragment.from = "AddDeviceWifiActivity";
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .show(setDeviceNameFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Built with the no-argument constructor while the activity is constructed, so it is tied to
     * the main thread's looper and runs countdown ticks and follow-up checks there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Each tick shows timer and then decrements it; from a timer of 3 the screen shows 3,
            // 2, 1 and then restores the button, with timer reset to the full timeout for the next
            // scan.
            case REFLESH:
                tv_scan_device_tip.setText(""+timer);
                timer = timer - 1;
                if (timer > 0) {
                    message = handler.obtainMessage();
                    message.what = REFLESH;
                    handler.sendMessageDelayed(message, 1000);
                } else {
                    timer = AppConfig.DEVICE_SCAN_TIMEOUT;
                    add_device_wifi_btn.setVisibility(View.VISIBLE);
                    scan_device_tip_box.setVisibility(View.GONE);
                    tv_scan_device_tip.setText("60");
                }
                break;
            case FIND_NEXT://继续查找下一个可用设备
                getCanUseDevice(mDeviceBinds);
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void initViews() {
        tvTitle = (TextView) findViewById(R.id.win_title);
        ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);

        tvTitle.setText(R.string.set_wifi_str);
        ivBackIamge.setBackgroundResource(R.drawable.icon_back);

        add_device_wifi_btn = (RelativeLayout) findViewById(R.id.add_device_wifi_btn);

        ivPwdCanSee = (ImageView) findViewById(R.id.img_pwd_cansee);

        ssid_input = (EditTextWithClearButon) findViewById(R.id.ssid_input);
        wifi_inputpwd = (EditTextWithClearButon) findViewById(R.id.wifi_inputpwd);
        tv_scan_device_tip = (TextView) findViewById(R.id.tv_scan_device_tip);
        scan_device_tip_box = (LinearLayout) findViewById(R.id.scan_device_tip_box);

        // The activator must exist before getSSID pre-fills the network field and before any click
        // reaches startAbleLink.
        deviceActivator = AC.deviceActivator(2);
        ssid = deviceActivator.getSSID();
        ssid_input.setText(ssid);

        setDeviceNameFragment = (SetDeviceNameFragment) getSupportFragmentManager().findFragmentById(R.id.setDeviceNameFragment);
        // The fragment starts hidden; only foundCanUseDevice shows it, and the back key hides it
        // again.
        getSupportFragmentManager().beginTransaction().hide(setDeviceNameFragment).commit();
    }

    @Override
    protected void initEvents() {
        ivBackIamge.setOnClickListener(this);
        add_device_wifi_btn.setOnClickListener(this);
        ivPwdCanSee.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // leaving stops the link and the countdown
        deviceActivator.stopAbleLink();
        // A null token removes every pending message and callback, so no tick or FIND_NEXT touches
        // the views after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the naming fragment is visible, back hides it and keeps the activity open.
            if (setDeviceNameFragment.isVisible()) {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                        .hide(setDeviceNameFragment).commit();
            } else {
                finish();
            }
        }
        // Every key, back included, returns false, and super.onKeyDown is never called.
        return false;
    }
}
