/*
 * Shows the user's bound devices in a pull-to-refresh list and keeps a "space" value on each
 * entry. onCreate registers a broadcast receiver and builds the views, and building the views
 * starts the first load. refreshList asks the cloud bind manager for the device list and rebuilds
 * the shared deviceList that the adapter draws. It then calls getDeviceSpace, whose per-device
 * replies redraw the list one by one. A reload starts from a pull-to-refresh (onRefresh) or from a
 * "refreshDeviceListAction" broadcast, and the receiver stays registered until onDestroy.
 */
package com.normenix.freshair.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;
import com.normenix.freshair.R;
import com.normenix.freshair.adapter.DeviceMrgListAdapter;
import com.normenix.freshair.common.AppErrorMsg;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.entity.AFDevice;
import com.normenix.freshair.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceManageActivity extends BaseFragmentActivity implements
		XListView.IXListViewListener, View.OnClickListener {

	private TextView tvTitle;
	private ImageView ivBackIamge;
	private XListView deviceListView;
	/**
	 * The adapter is built from this list. refreshList clears and refills it in place, then calls
	 * notifyDataSetChanged.
	 */
	private List<AFDevice> deviceList = new ArrayList<AFDevice>();// 设备列表
	private DeviceMrgListAdapter deviceMrgListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_manage);
		// This is paired with unregisterBoradcastReceiver in onDestroy. While it is registered,
		// every refresh broadcast reloads the list.
		registerBoradcastReceiver();
		initViews();
		initEvents();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.win_left_icon:
			this.finish();
			break;
		}
	}

	@Override
	protected void initViews() {
		tvTitle = (TextView) findViewById(R.id.win_title);
		ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);
		tvTitle.setText(R.string.device_manage_string);
		ivBackIamge.setBackgroundResource(R.drawable.icon_back);

		deviceListView = (XListView) findViewById(R.id.device_ListView);
		deviceListView.setDividerHeight(15);
		deviceListView.setXListViewListener(this);
		// 设备列表
		deviceListView.hideFooter();
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
			
		});
		deviceMrgListAdapter = new DeviceMrgListAdapter(this, deviceList);
		deviceListView.setAdapter(deviceMrgListAdapter);
		
		// The first load starts here, as soon as the list view and adapter exist.
		refreshList();
	}	
	
	/**
	 * Both callbacks stop the refresh indicator and then call getDeviceSpace. On error the
	 * previous entries stay in place, so their space values are requested again. On success the
	 * list is replaced.
	 */
	private void refreshList(){
		ACBindMgr bindMgr = AC.bindMgr();
		bindMgr.listDevices(new PayloadCallback<List<ACUserDevice>>() {
			@Override
			public void error(ACException e) {
				Toast.makeText(DeviceManageActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
				deviceListView.stopRefresh();
				getDeviceSpace();
			}
			@Override
			public void success(List<ACUserDevice> list) {
				// The list is cleared before copying, so a reload replaces entries rather than
				// appending them. An empty result leaves an empty list.
				deviceList.clear();
				for(int i=0;i<list.size();i++) {
					// Only the name, sub-domain id and device id are copied. Space stays unset
					// until getDeviceSpace's reply for this device arrives.
					AFDevice d_device = new AFDevice();
					ACUserDevice _device = list.get(i);
					d_device.setName(_device.getName());
					d_device.setSubDomainId(_device.getSubDomainId());
					d_device.setDeviceId(_device.getDeviceId());
					deviceList.add(d_device);
				}
				
				deviceListView.stopRefresh();
				deviceMrgListAdapter.notifyDataSetChanged();
				// This runs after notifyDataSetChanged, so the names appear first and each space
				// reply triggers another redraw.
				getDeviceSpace();
			}
		});
	}

	@Override
	protected void initEvents() {
		ivBackIamge.setOnClickListener(this);
	}

	@Override
	public void onRefresh() {
		if (deviceListView != null) {
			refreshList();
		}
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Sends one profile request per device, all at once. Each reply stores the "space" value on
	 * the device it asked about and redraws the list.
	 */
	private void getDeviceSpace() {
		for (int i = 0; i < deviceList.size(); i++) {
			// The device is kept for the callback, as a reload may rebuild the list before it answers.
			final AFDevice device = deviceList.get(i);
			// The long id is cast to int for getDeviceProfile. Only ids within int range pass
			// through unchanged.
			int device_id = (int) deviceList.get(i).getDeviceId();
			AC.bindMgr().getDeviceProfile("100", device_id,
					new PayloadCallback<ACObject>() {
						@Override
						public void success(ACObject object) {
							device.setSpace(
									object.getString("space"));
							deviceMrgListAdapter.notifyDataSetChanged();
						}

						// A failed request shows no message and leaves that device's space as it
						// was.
						@Override
						public void error(ACException e) {

						}
					});
		}
	}
	
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action string must match the filter below and the broadcast sent by
			// SelectAddDeviceTypeActivity after a share-code bind.
			if (intent.getAction().equals("refreshDeviceListAction")) {
				refreshList();
			}
		}
	};
	
	private void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("refreshDeviceListAction");
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	private void unregisterBoradcastReceiver() {
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here keeps refresh broadcasts from reaching an activity that has been
		// destroyed.
		unregisterBoradcastReceiver();
	}
	
}
