/*
 * Lists warning messages for every device bound to the account in a pull-to-refresh list.
 * refreshList first fetches the bound devices and joins their IDs with commas. It then sends a
 * queryDeviceWarningListData request to the freshair service, and the reply's actionData entries
 * become maps of time, errorCode, errorMsg and deviceName. Those maps fill waringList, the same
 * list object held by WaringMrgListAdapter, so clearing and refilling it and then calling
 * notifyDataSetChanged redraws the list. Load-more is not supported and the footer stays hidden.
 */
package com.normenix.freshair.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;
import com.normenix.freshair.R;
import com.normenix.freshair.adapter.WaringMrgListAdapter;
import com.normenix.freshair.common.AppConfig;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.util.Logger;
import com.normenix.freshair.util.SharePreferenceUtil;
import com.normenix.freshair.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WaringListActivity extends BaseFragmentActivity implements XListView.IXListViewListener, View.OnClickListener {
    private TextView tvTitle;
    private ImageView ivBackIamge;
    private XListView waringListView;
    private WaringMrgListAdapter waringMrgListAdapter;
    /**
     * The adapter holds this exact list, so it must be changed in place and never reassigned.
     */
    private List<Map> waringList = new ArrayList<Map>();
    private SharePreferenceUtil share;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waring_list);
        // The same preference name is used on the user settings screen.
        share = new SharePreferenceUtil(WaringListActivity.this, "normenixFresshAirLocalCache");
        initViews();
        initEvents();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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

        tvTitle.setText("报警消息");
        ivBackIamge.setBackgroundResource(R.drawable.icon_back);

        waringListView = (XListView) findViewById(R.id.waring_listView);
        // Leaves a 10-pixel gap between warning rows.
        waringListView.setDividerHeight(10);
        waringListView.setXListViewListener(this);
        // The footer is hidden because onLoadMore does nothing; all warnings arrive in one
        // refresh.
        waringListView.hideFooter();
        //listview点击item监听
        waringListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        waringMrgListAdapter = new WaringMrgListAdapter(this, waringList);
        waringListView.setAdapter(waringMrgListAdapter);
        // The first load starts as soon as the adapter is attached.
        refreshList();
    }

    @Override
    protected void initEvents() {
        ivBackIamge.setOnClickListener(this);
    }

    /**
     * 刷新数据
     */
    public void onRefresh() {
        // Pull-to-refresh just reruns the full two-step load.
        if (waringListView != null) {
            refreshList();
        }
    }

    /**
     * 加载更多
     */
    public void onLoadMore() {
    }





    public void refreshList() {
        // The refresh indicator is stopped right away and again when the warning query finishes or
        // fails. A failed device listing relies on this first call alone.
        waringListView.stopRefresh();
        ACBindMgr bindMgr = AC.bindMgr();
        bindMgr.listDevices(new PayloadCallback<List<ACUserDevice>>() {
            @Override
            public void error(ACException e) {
                Logger.w("ERROR", "获取设备列表错误：" + e.getErrorCode() + " " + e.getMessage());
            }

            @Override
            public void success(List<ACUserDevice> list) {
                Logger.w("INFO", "获取设备列表：" + list.size());
                // Devices with IDs a, b and c give "a,b,c". With no devices, the empty string is
                // still sent to the service.
                String deviceIds = "";
                for (int i = 0; i < list.size(); i++) {
                    ACUserDevice d = list.get(i);
                    deviceIds = deviceIds + (i == 0 ? d.getDeviceId() : ("," + d.getDeviceId()));
                }
                updateWaringData(deviceIds);
            }
        });
    }

    private void updateWaringData(String deviceIds) {
        ACMsg req = new ACMsg();
        req.setName("queryDeviceWarningListData");
        req.put("deviceIds",deviceIds);
        AC.sendToService("100", "freshair", AppConfig.SERVICE_NAME_VERSION, req, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg resp) {
                List<ACObject> list = resp.get("actionData");
                // The list is cleared only on success, so a failed query leaves the previous
                // warnings on screen.
                waringList.clear();
                if (list != null && list.size()>0){
                    for (int i=0;i<list.size();i++){
                        ACObject obj = list.get(i);
                        Map map = new HashMap();
                        // Each field is stored as text via toString, whatever type the service
                        // returned.
                        map.put("time",obj.get("time").toString());
                        map.put("errorCode",obj.get("errorCode").toString());
                        map.put("errorMsg",obj.get("errorMsg").toString());
                        map.put("deviceName",obj.get("deviceName").toString());
                        waringList.add(map);
                    }
                }
                waringListView.stopRefresh();
                // Redraws from the refilled shared list; an empty actionData leaves an empty list.
                waringMrgListAdapter.notifyDataSetChanged();
            }

            @Override
            public void error(ACException e) {
                Logger.w("ERROR", "获取设备机型数据错误：" + e.getErrorCode() + " " + e.getMessage());
                waringListView.stopRefresh();
            }
        });
    }
}
