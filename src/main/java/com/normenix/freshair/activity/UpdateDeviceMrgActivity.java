/*
 * Lists the users bound to the device passed in the "device" extra and lets the device manager
 * unbind other users. getUserList sends the device id to AC.bindMgr().listUsers; on success, a
 * user of type 1 becomes the manager, whose name is shown and stored in managerName, and every
 * other user becomes a map of "name" and "userId" in userList, which the SwipeAdapter shows.
 * Swiping a row to its right-hand action starts an unbind only when managerName is non-empty and
 * equals the name kept in preferences; after the user confirms and the call succeeds, the list is
 * fetched again.
 */
package com.normenix.freshair.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACDeviceUser;
import com.bradalin.service.ACException;
import com.normenix.freshair.R;
import com.normenix.freshair.adapter.SwipeAdapter;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.entity.AFDevice;
import com.normenix.freshair.util.SharePreferenceUtil;
import com.normenix.freshair.view.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateDeviceMrgActivity extends BaseFragmentActivity implements View.OnClickListener {

	private AFDevice device;
	private TextView tvTitle;
	private ImageView ivBackIamge;
	/**
	 * SwipeAdapter holds this same list object, so getUserList clears and refills it in place and
	 * then calls notifyDataSetChanged instead of replacing it.
	 */
	private List<Map> userList = new ArrayList<Map>();
	private SwipeListView mListView;
	private TextView tv_device_user_title;
	private TextView tv_device_manager_name;
	private SharePreferenceUtil share;
	private SwipeAdapter adapter;
	/**
	 * Stays empty until the user list has loaded, so any swipe before that, or for a device with
	 * no type-1 user, is refused with the "no permission" toast.
	 */
	private String managerName = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		device = (AFDevice) getIntent().getSerializableExtra("device");
		setContentView(R.layout.activity_update_device_mrg);
		share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
		initViews();
		initEvents();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.win_left_icon:
			UpdateDeviceMrgActivity.this.finish();
			break;
		}

	}

	@Override
	protected void initViews() {
		tvTitle = (TextView) findViewById(R.id.win_title);
		ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);
		tvTitle.setText(R.string.authority_mrg_str);
		ivBackIamge.setBackgroundResource(R.drawable.icon_back);
		tv_device_manager_name = (TextView) findViewById(R.id.tv_device_manager_name);
		// The stored user name is shown first and is replaced by the type-1 user's name once the
		// list arrives.
		tv_device_manager_name.setText(share.getName());
		tv_device_user_title = (TextView) findViewById(R.id.tv_device_user_title);
		mListView = (SwipeListView) findViewById(R.id.listview);
		adapter = new SwipeAdapter(this,userList,mListView.getRightViewWidth(),new SwipeAdapter.IOnItemRightClickListener(){
            @Override
            public void onRightClick(View v, int position) {
            	Map user = userList.get(position);
            	// Example: stored name "A" and manager "A" lead to the confirm dialog; manager "B"
            	// or an empty manager name gives only the toast.
            	if (managerName.length() > 0 && managerName.equals(share.getName())) {
            		// The userId was put into the map as whatever getUserId returned, so it is
            		// turned into text and parsed back to a long.
            		unbindDeviceWithUser(Long.parseLong(user.get("userId").toString()));
            	} else {
            		Toast.makeText(UpdateDeviceMrgActivity.this, "没有权限 ", Toast.LENGTH_SHORT).show();
            	}
            }
        });
		mListView.setAdapter(adapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
		});
		getUserList();
	}

	private void unbindDeviceWithUser(final Long _userId) {
		new AlertDialog.Builder(UpdateDeviceMrgActivity.this).setTitle("确定要取消绑定？")
				.setIcon(android.R.drawable.ic_delete)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same "100" value is passed as the first argument here, in listUsers
						// and in the rename screen's changeName.
						AC.bindMgr().unbindDeviceWithUser("100", _userId, device.getDeviceId(),
								new VoidCallback() {
									@Override
									public void error(ACException e) {
										Toast.makeText(UpdateDeviceMrgActivity.this,
												"取消绑定出错" + e.getErrorCode() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
									}

									@Override
									public void success() {
										Toast.makeText(UpdateDeviceMrgActivity.this,
												"取消绑定成功", Toast.LENGTH_LONG).show();
										// The list is reloaded so the unbound user disappears from
										// the rows.
										getUserList();
									}
								});
					}
				}).setNegativeButton("取消", null).show();
	}

	private void getUserList() {
		AC.bindMgr().listUsers("100", device.getDeviceId(),
				new PayloadCallback<List<ACDeviceUser>>() {
					@Override
					public void error(ACException e) {
						Toast.makeText(UpdateDeviceMrgActivity.this, "获取用户错误：" + e.getErrorCode() + " " + e.getMessage(),
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void success(List<ACDeviceUser> list) {
						// Clearing first keeps repeated reloads, such as after an unbind, from
						// adding duplicate rows.
						userList.clear();
						for (int i = 0; i < list.size(); i++) {
							// If more than one type-1 user is returned, the last one decides the
							// shown name and managerName.
							if(list.get(i).getUserType() == 1){
								tv_device_manager_name.setText(list.get(i).getName());
								managerName = list.get(i).getName();
							}else{
								Map map = new HashMap<String, Object>();
								map.put("name", list.get(i).getName());
								map.put("userId", list.get(i).getUserId());
								userList.add(map);
							}
						}
						adapter.notifyDataSetChanged();
					}

				});
	}
	@Override
	protected void initEvents() {
		ivBackIamge.setOnClickListener(this);
	}

}
