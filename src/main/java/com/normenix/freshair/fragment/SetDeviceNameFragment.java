/*
 * Asks for a name for a new device and binds the device to the user's account through the cloud
 * service. Finish checks that the trimmed name is not blank, then bindDevice sends
 * physicalDeviceId with that name. On success the returned device is copied into an AFDevice,
 * SetDeviceActivity is started with it and the from value, a refreshDeviceListAction broadcast is
 * sent and the hosting activity finishes. physicalDeviceId and from are read only when the bind
 * runs, so they have to be set before finish is tapped.
 */
package com.normenix.freshair.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;
import com.normenix.freshair.R;
import com.normenix.freshair.activity.SetDeviceActivity;
import com.normenix.freshair.common.AppConfig;
import com.normenix.freshair.common.AppErrorMsg;
import com.normenix.freshair.common.BaseFragment;
import com.normenix.freshair.entity.AFDevice;
import com.normenix.freshair.view.EditTextWithClearButon;

/**
 * 设置设备名称
 */
public class SetDeviceNameFragment extends BaseFragment implements View.OnClickListener {
	private Activity mContext;

	private EditTextWithClearButon device_name_input;
	private RelativeLayout finishBtn;
	private ImageView ivBackBtn;

	/**
	 * Public fields set from outside; the bind request and the next screen's bundle read them.
	 */
	public String physicalDeviceId;
	public String from;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.win_left_icon:
				getFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.slide_in_left,
								R.anim.slide_out_right).hide(this).commit();
				break;
			case R.id.finishBtn:
				String deviceName = device_name_input.getText().toString().trim();
				// A name made only of spaces trims to empty and shows the hint toast instead of
				// binding.
				if (deviceName.equals("")) {
					Toast.makeText(mContext, R.string.device_name_input_hint,
							Toast.LENGTH_LONG).show();
				} else {
					bindDevice(deviceName);
				}
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_set_device_name,
				null);
		device_name_input = (EditTextWithClearButon) rootView.findViewById(R.id.device_name_input);
		finishBtn = (RelativeLayout) rootView.findViewById(R.id.finishBtn);
		ivBackBtn = (ImageView) rootView.findViewById(R.id.win_left_icon);
		initEvents();
		return rootView;
	}

	private void initEvents() {
		finishBtn.setOnClickListener(this);
		ivBackBtn.setOnClickListener(this);
	}

	public void bindDevice(String _name) {
		// 先要绑定设备
		AC.bindMgr().bindDevice("100", physicalDeviceId, _name,
				new PayloadCallback<ACUserDevice>() {
					// On failure the error code is turned into a message by AppErrorMsg and shown;
					// the screen stays open, so finish can be tapped again.
					@Override
					public void error(ACException exception) {

						Toast.makeText(mContext,
								AppErrorMsg.showErrorMsg(exception.getErrorCode()),
								Toast.LENGTH_SHORT).show();
					}
					@Override
					public void success(ACUserDevice _device) {
						AFDevice device=new AFDevice();
						device.setDeviceId(_device.getDeviceId());
						device.setName(_device.getName());
						device.setPhysicalDeviceId(_device.getPhysicalDeviceId());
						// The status is stored as text by concatenating it with an empty string.
						device.setStatus(""+_device.getStatus());
						AppConfig.isBinding=true;

						Intent intent = new Intent(mContext,
								SetDeviceActivity.class);
						Bundle mBundle=new Bundle();
						// SetDeviceActivity receives the new device under the key "device" and the
						// caller's marker under "from".
						mBundle.putSerializable("device", device);
						mBundle.putString("from", from);
						intent.putExtras(mBundle);
						startActivity(intent);

						//发送广播,更新设备列表
						Intent mIntent = new Intent("refreshDeviceListAction");
						mContext.sendBroadcast(mIntent);

						// Finishing after startActivity takes this screen off the back stack, so
						// going back from SetDeviceActivity does not return to naming.
						mContext.finish();

					}
				});
	}




}
