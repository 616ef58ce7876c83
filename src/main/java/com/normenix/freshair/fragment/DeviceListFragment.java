/*
 * Shows the user's bound devices in a pull-to-refresh list and keeps their readings and online
 * state current. refreshList fetches the bindings and rebuilds deviceList, updateDeviceData then
 * merges the latest readings into it, and that in turn starts checkOnline plus a five-second
 * repeat of it on the shared handler. While the fragment is resumed, watch subscribes each device
 * to two push tables and receive merges pushed payloads into the same list; onPause undoes the
 * subscriptions. Every path mutates the one deviceList and redraws through the adapter built on
 * it, and onCreate must run first because it sets mContext and handler.
 */
package com.normenix.freshair.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACPushReceive;
import com.bradalin.service.ACPushTable;
import com.bradalin.service.ACUserDevice;
import com.normenix.freshair.R;
import com.normenix.freshair.activity.DeviceDetailActivity;
import com.normenix.freshair.activity.SelectAddDeviceTypeActivity;
import com.normenix.freshair.adapter.DeviceListAdapter;
import com.normenix.freshair.common.AppConfig;
import com.normenix.freshair.common.BaseFragment;
import com.normenix.freshair.entity.AFDevice;
import com.normenix.freshair.util.Logger;
import com.normenix.freshair.util.SharePreferenceUtil;
import com.normenix.freshair.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own XListView listener for pull-to-refresh and as the click listener for the add
 * button; both are wired in onCreateView.
 */
public class DeviceListFragment extends BaseFragment implements
        XListView.IXListViewListener, View.OnClickListener {

    /**
     * The host activity, set in onCreate; the receiver registration, the adapter, the preference
     * helper and the activity launches all use it.
     */
    private Context mContext;
    /**
     * Assigned at the end of onCreateView; watch, receive and unwatch all dereference it.
     */
    private ACPushMgr pushMgr;

    private XListView deviceListView;
    private DeviceListAdapter deviceListAdapter;
    /**
     * Handed to the adapter in onCreateView and never reassigned afterwards, only cleared,
     * refilled and mutated through setters, so each change reaches the list view by calling
     * notifyDataSetChanged.
     */
    private List<AFDevice> deviceList = new ArrayList<AFDevice>();

    private SharePreferenceUtil share;
    private ImageView add_device_btn;

    /**
     * Created in onCreate and carries only checkOnlineTask; onDestroy clears everything posted to
     * it.
     */
    private Handler handler;
    /** Whether watch() has subscribed since the last resume. */
    private boolean watched;

    /**
     * Lets any sender trigger a reload by broadcasting "refreshDeviceListAction"; it is registered
     * in onActivityCreated and unregistered in onDestroy on the same context.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action, so this check mirrors it and ignores anything
            // else delivered.
            if (intent.getAction().equals("refreshDeviceListAction")) {
                refreshList();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the add button is routed here; any other view id falls through to default and does
        // nothing.
        switch (v.getId()) {
            case R.id.add_device_btn:
                // 去添加设备
                Intent i = new Intent(mContext, SelectAddDeviceTypeActivity.class);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration needs mContext, which onCreate has already set by the time the activity is
        // created.
        registerBoradcastReceiver();
    }

    private void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("refreshDeviceListAction");
        // Android requires unregisterReceiver to be called on the same Context that registered the
        // receiver, which is why both use mContext.
        mContext.registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    private void unregisterBoradcastReceiver() {
        if(mBroadcastReceiver!=null){
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBoradcastReceiver();
        // Cancels the pending checkOnlineTask, which otherwise reposts itself every five seconds
        // after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the subscriptions also resets the watched flag, so the next onResume subscribes
        // again.
        unwatch();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the bindings on every return to the screen; the result arrives asynchronously
        // and may land before or after the delayed watch below.
        refreshList();

        // watch() subscribes only when deviceList is non-empty, and refreshList fills it
        // asynchronously; a list that arrives after this second subscribes on arrival.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Either this call or the one in refreshList's success subscribes, whichever first
                // finds devices while resumed; the watched flag makes the other a no-op.
                watch();
                // A fresh push handler is registered on each resume.
                receive();
            }
        }, 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        share = new SharePreferenceUtil(mContext, "normenixFresshAirLocalCache");

        // The layout is inflated without a parent; the fragment manager attaches the returned
        // view.
        View view = inflater.inflate(R.layout.activity_home_more_page, null);
        add_device_btn = (ImageView) view.findViewById(R.id.add_device_btn);
        deviceListView = (XListView) view.findViewById(R.id.device_ListView);

        deviceListView.setDividerHeight(10);
        deviceListView.setXListViewListener(this);
        // onLoadMore is empty, so the footer is hidden and only pull-down refresh is offered.
        deviceListView.hideFooter();

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clicks are ignored while the list is empty; otherwise the item at the clicked
                // position is sent as a Serializable extra named "device" to the detail screen.
                if (deviceList != null && deviceList.size() > 0) {
                    AFDevice device = (AFDevice) parent.getItemAtPosition(position);

                    Intent intent = new Intent(mContext, DeviceDetailActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("device", device);
                    intent.putExtras(mBundle);
                    mContext.startActivity(intent);
                }
            }
        });

        deviceListAdapter = new DeviceListAdapter(mContext, deviceList);
        deviceListView.setAdapter(deviceListAdapter);
        initEvents();

        // First load; its success calls watch, which does nothing until the fragment is resumed.
        refreshList();

        // Set after refreshList is started, but watch checks isResumed and the fetch result
        // arrives asynchronously.
        pushMgr = AC.pushMgr();


        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must precede onCreateView, which builds the adapter and preference helper from this
        // context.
        mContext = getActivity();

        // Created here so startLoopCheck and onDestroy always find a handler.
        handler = new Handler();
    }

    private void initEvents() {
        add_device_btn.setOnClickListener(this);
    }

    @Override
    public void onRefresh() {
        // Skips the reload if the list view has not been created yet.
        if (deviceListView != null) {
            // Both refreshList callbacks call stopRefresh, so the pull-down spinner ends on
            // success and on failure.
            refreshList();
        }
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Sends a "queryListData" request carrying the comma-joined ids built by refreshList, then
     * merges each returned record into the device with the same id.
     */
    private void updateDeviceData(final String deviceIds) {
        ACMsg req = new ACMsg();
        req.setName("queryListData");
        req.put("deviceIds", deviceIds);

        AC.sendToService("100", "freshair", AppConfig.SERVICE_NAME_VERSION, req, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg resp) {
                // A null or empty "actionData" skips the merge and the redraw, but still falls
                // through to the online check below.
                List<ACObject> objectList = resp.get("actionData");
                if (objectList != null && objectList.size() > 0) {
                    Logger.w("objectList", objectList.toString() + " " + objectList.size());

                    for (ACObject object : objectList) {
                        for (int i = 0; i < deviceList.size(); i++) {
                            // Records are matched by id, not position: a record with deviceId 9
                            // updates whichever list entry has id 9, and a record whose id matches
                            // no entry is ignored.
                            if (object.getLong("deviceId") == deviceList.get(i).getDeviceId()) {

                                // Each field is copied only when present, so a record carrying
                                // only co2 leaves the other readings of that device unchanged.
                                if (object.get("inDoorPm25") != null) {
                                    deviceList.get(i).setInDoorPm25(object.getInt("inDoorPm25"));
                                }
                                if (object.get("co2") != null) {
                                    deviceList.get(i).setCo2(object.getInt("co2"));
                                }
                                if (object.get("tvos") != null) {
                                    deviceList.get(i).setTvos(object.getInt("tvos"));
                                }
                                if (object.get("inDoorTemperature") != null) {
                                    deviceList.get(i).setInDoorTemperature(object.getInt("inDoorTemperature"));
                                }
                                if (object.get("deviceOnOff") != null) {
                                    deviceList.get(i).setDeviceOnOff(object.getInt("deviceOnOff"));
                                }
                                if (object.get("workModel") != null) {
                                    deviceList.get(i).setWorkModel(object.getInt("workModel"));
                                }
                                if (object.get("windQuantity") != null) {
                                    deviceList.get(i).setWindQuantity(object.getInt("windQuantity"));
                                }
                                if (object.get("indoorPA") != null) {
                                    deviceList.get(i).setIndoorPA(object.getInt("indoorPA"));
                                }
                                if (object.get("timingOnOff") != null) {
                                    deviceList.get(i).setTimingOnOff(object.getInt("timingOnOff"));
                                }
                                if (object.get("savingOnOff") != null) {
                                    deviceList.get(i).setSavingOnOff(object.getInt("savingOnOff"));
                                }
                            }
                        }
                    }

                    deviceListAdapter.notifyDataSetChanged();
                }

                // Success and error both end here, so the online check and its polling start
                // whether or not readings arrived.
                checkOnline();
                startLoopCheck();
            }

            @Override
            public void error(ACException e) {
                Logger.w("ERROR", "获取设备列表数据错误：" + e.getErrorCode() + " " + e.getMessage());
                checkOnline();
                startLoopCheck();
            }
        });
    }

    private void startLoopCheck() {
        // 只保留一个轮询任务
        handler.removeCallbacks(checkOnlineTask);
        handler.postDelayed(checkOnlineTask, 5 * 1000);
    }

    public void refreshList() {
        ACBindMgr bindMgr = AC.bindMgr();
        // Lists the devices bound to the signed-in user; the callback rebuilds the whole list from
        // that result.
        bindMgr.listDevices(new PayloadCallback<List<ACUserDevice>>() {
            @Override
            public void error(ACException e) {
                Logger.w("ERROR", "获取设备列表错误：" + e.getErrorCode() + " " + e.getMessage());
                deviceListView.stopRefresh();
            }

            @Override
            public void success(List<ACUserDevice> deviceList) {
                Logger.w("INFO", "获取设备列表：" + deviceList.size());

                String deviceIds = "";
                // Cleared before rebuilding, so devices that are no longer bound disappear from
                // the list.
                DeviceListFragment.this.deviceList.clear();
                for (int i = 0; i < deviceList.size(); i++) {
                    AFDevice dev = new AFDevice();
                    ACUserDevice d = deviceList.get(i);
                    dev.setName(d.getName());
                    dev.setSubDomainId(d.getSubDomainId());
                    dev.setDeviceId(d.getDeviceId());
                    dev.setOwner(d.getOwner());
                    dev.setPhysicalDeviceId(d.getPhysicalDeviceId());
                    // Inserting at index 0 reverses the order: bindings with ids 7 then 9 become
                    // list entries 9 then 7, while deviceIds stays "7,9".
                    DeviceListFragment.this.deviceList.add(0, dev);
                    // The comma is added only after the first id, giving "7,9" for two devices; an
                    // empty result leaves deviceIds as an empty string.
                    deviceIds += (i == 0) ? d.getDeviceId() : "," + d.getDeviceId();
                }
                deviceListView.stopRefresh();
                deviceListAdapter.notifyDataSetChanged();
                // Covers the case where the list arrives after onResume's delayed watch has
                // already found it empty.
                watch();
                updateDeviceData(deviceIds);
            }

        });
    }

    /**
     * Sends one online query per device in the list and updates that device in place from each
     * answer.
     */
    private void checkOnline() {
        for (int i = 0; i < deviceList.size(); i++) {
            final AFDevice device = deviceList.get(i);
            int deviceId = (int) deviceList.get(i).getDeviceId();
            String PhysicalDeviceId = deviceList.get(i).getPhysicalDeviceId();

            // The device is captured per request, so each answer updates the device it asked
            // about, even after a refresh has rebuilt or reordered the list.
            AC.bindMgr().isDeviceOnline("100", deviceId, PhysicalDeviceId, new PayloadCallback<Boolean>() {
                @Override
                public void error(ACException e) {
                    // A failed query sets deviceOnOff to 0 and leaves status as it was.
                    device.setDeviceOnOff(0);
                    deviceListAdapter.notifyDataSetChanged();
                }

                @Override
                public void success(Boolean isOnline) {
                    // The answer is stored as the string "true" or "false" in status, which is
                    // separate from the deviceOnOff reading.
                    if (!isOnline) {
                        device.setStatus("false");
                        deviceListAdapter.notifyDataSetChanged();
                    } else {
                        device.setStatus("true");
                        deviceListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Runs the online check, then schedules itself again in five seconds; only startLoopCheck's
     * removeCallbacks or onDestroy's clear stops the chain.
     */
    private Runnable checkOnlineTask = new Runnable() {
        @Override
        public void run() {
            checkOnline();

            handler.postDelayed(checkOnlineTask, 5 * 1000);
        }
    };

    /**
     * Connects to the push service first, then subscribes each device with a positive id to two
     * tables, sensor data and status data, both keyed by deviceId. Runs a second after resuming
     * and when the list arrives, and subscribes at the first of these that finds devices.
     */
    public void watch() {
        Logger.w("", "订阅 =================================================================" +deviceList.size());
        // once per resume, and never after a pause
        if (deviceList.size() != 0 && isResumed() && !watched) {
            // Set before connecting, so a second call during the connect is rejected; a failed
            // connect is not retried until onPause resets the flag.
            watched = true;
            pushMgr.connect(new VoidCallback() {
                @Override
                public void success() {
                    // Runs only after the push connection succeeds, and iterates the list as it
                    // stands at that moment.
                    for (int i = 0; i < deviceList.size(); i++) {
                        final int deviceId = (int) deviceList.get(i).getDeviceId();
                        // Ids of zero or less are skipped, the same rule unwatch applies, so the
                        // two stay in step.
                        if (deviceId > 0) {
                            ACPushTable table = new ACPushTable();
                            table.setClassName("freshair_sensor_data"); //table名
                            ACObject primaryKey = new ACObject();
                            primaryKey.put("deviceId", deviceId);//主键
                            table.setPrimaryKey(primaryKey);
                            // Both tables use the same op type; the key is the device id alone.
                            table.setOpType(15);//订阅类型
                            pushMgr.watch(table, new VoidCallback() {
                                @Override
                                public void success() {
                                    Logger.w("订阅", "传感器订阅成功：");
                                }

                                @Override
                                public void error(ACException e) {
                                    Logger.w("订阅", "订阅失败：");
                                }
                            });

                            // The second subscription for the same device targets the status table
                            // with an identical key.
                            ACPushTable tableStatus = new ACPushTable();
                            tableStatus.setClassName("freshair_status_data"); //table名
                            ACObject primaryKeyStatus = new ACObject();
                            primaryKeyStatus.put("deviceId", deviceId);//主键
                            tableStatus.setPrimaryKey(primaryKeyStatus);
                            tableStatus.setOpType(15);//订阅类型
                            pushMgr.watch(tableStatus, new VoidCallback() {
                                @Override
                                public void success() {
                                    Logger.w("订阅", "状态订阅成功：");
                                }

                                @Override
                                public void error(ACException e) {
                                    Logger.w("订阅", "状态订阅失败：");
                                }
                            });
                        }
                    }
                }

                @Override
                public void error(ACException e) {

                }
            });
        }
    }

    /**
     * Registers the handler for pushed payloads; each one is merged into the entry with the
     * matching deviceId by the same field-by-field rule as updateDeviceData.
     */
    public void receive() {
        /**
         * 收取推送消息
         */
        pushMgr.onReceive(new PayloadCallback<ACPushReceive>() {
            @Override
            public void success(ACPushReceive pushReceive) {
                ACObject object = pushReceive.getPayload(); //推送的消息内容
                Logger.i("列表订阅", "" + object);

                for (int i = 0; i < deviceList.size(); i++) {
                    // A payload whose id matches no entry changes nothing, but the adapter still
                    // redraws below.
                    if (object.getLong("deviceId") == deviceList.get(i).getDeviceId()) {

                        if (object.get("inDoorPm25") != null) {
                            deviceList.get(i).setInDoorPm25(object.getInt("inDoorPm25"));
                        }
                        if (object.get("co2") != null) {
                            deviceList.get(i).setCo2(object.getInt("co2"));
                        }
                        if (object.get("tvos") != null) {
                            deviceList.get(i).setTvos(object.getInt("tvos"));
                        }
                        if (object.get("inDoorTemperature") != null) {
                            deviceList.get(i).setInDoorTemperature(object.getInt("inDoorTemperature"));
                        }
                        if (object.get("deviceOnOff") != null) {
                            deviceList.get(i).setDeviceOnOff(object.getInt("deviceOnOff"));
                        }
                        if (object.get("workModel") != null) {
                            deviceList.get(i).setWorkModel(object.getInt("workModel"));
                        }
                        if (object.get("windQuantity") != null) {
                            deviceList.get(i).setWindQuantity(object.getInt("windQuantity"));
                        }
                        if (object.get("indoorPA") != null) {
                            deviceList.get(i).setIndoorPA(object.getInt("indoorPA"));
                        }
                        if (object.get("timingOnOff") != null) {
                            deviceList.get(i).setTimingOnOff(object.getInt("timingOnOff"));
                        }
                        if (object.get("savingOnOff") != null) {
                            deviceList.get(i).setSavingOnOff(object.getInt("savingOnOff"));
                        }

                    }
                }
                // Redraws after every payload, whether or not any device was updated.
                deviceListAdapter.notifyDataSetChanged();
            }

            @Override
            public void error(ACException e) {

            }
        });
    }

    /**
     * Mirrors watch for the same two tables and keys but needs no connect; called from onPause.
     */
    private void unwatch() {
        Logger.w("", "取消订阅 =================================================================" +deviceList.size());
        // Reset first, even when the list is empty, so the next resume is free to subscribe again.
        watched = false;
        // An empty list means watch never subscribed, so there is nothing to remove.
        if (deviceList.size() != 0) {
            for (int i = 0; i < deviceList.size(); i++) {
                final int deviceId = (int) deviceList.get(i).getDeviceId();
                // Matches watch's filter, so only ids that could have been subscribed are
                // unsubscribed.
                if (deviceId > 0) {
                    ACPushTable table = new ACPushTable();
                    table.setClassName("freshair_sensor_data"); //table名
                    ACObject primaryKey = new ACObject();
                    primaryKey.put("deviceId", deviceId);//主键
                    table.setPrimaryKey(primaryKey);
                    pushMgr.unwatch(table, new VoidCallback() {
                        @Override
                        public void success() {
                        }

                        @Override
                        public void error(ACException e) {
                        }
                    });

                    ACPushTable tableStatus = new ACPushTable();
                    tableStatus.setClassName("freshair_status_data"); //table名
                    ACObject primaryKeyStatus = new ACObject();
                    primaryKeyStatus.put("deviceId", deviceId);
                    tableStatus.setPrimaryKey(primaryKeyStatus);
                    pushMgr.unwatch(tableStatus, new VoidCallback() {
                        @Override
                        public void success() {
                        }

                        @Override
                        public void error(ACException e) {
                        }
                    });
                }
            }
        }
    }

}
