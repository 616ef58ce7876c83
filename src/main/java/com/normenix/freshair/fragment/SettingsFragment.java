/*
 * Shows the signed-in account's nickname and phone number from the local preference cache, loads
 * the avatar from the cloud user profile, and opens a separate activity for each settings row.
 * onCreate stores the host activity as mContext. onCreateView reads the cache, wires the click
 * handlers and starts the avatar fetch. onActivityCreated registers a receiver for two refresh
 * broadcasts, and onDestroy unregisters it. The broadcasts let other screens update the nickname
 * label and cache, or trigger a new avatar fetch, while this fragment is alive.
 */
package com.normenix.freshair.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACObject;
import com.normenix.freshair.R;
import com.normenix.freshair.activity.AboutMeActivity;
import com.normenix.freshair.activity.DeviceManageActivity;
import com.normenix.freshair.activity.HelpIntroduceActivity;
import com.normenix.freshair.activity.UserSettingsActivity;
import com.normenix.freshair.activity.WaringListActivity;
import com.normenix.freshair.common.AppErrorMsg;
import com.normenix.freshair.common.BaseFragment;
import com.normenix.freshair.util.Logger;
import com.normenix.freshair.util.SharePreferenceUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SettingsFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * View fields are filled in onCreateView and read later by click handling, the broadcast
	 * receiver and the asynchronous avatar callback.
	 */
	private TextView settings_edit_btn,tv_nick_name,tv_mobi;
	private ImageView circleiv_head;
	private LinearLayout device_manage_btn,about_btn,warn_list_btn,help_item;
	private Context mContext;
	private SharePreferenceUtil share;
	private ACFileMgr fileMgr;
	/**
	 * Image options shared by every avatar load, including reloads triggered by a broadcast.
	 */
	private DisplayImageOptions options;

	@Override
	public void onClick(View v) {
		Intent intent= new Intent();
		// The edit button and the avatar both open the user settings screen; every case builds an
		// explicit intent with no extras.
		switch (v.getId()) {
		case R.id.settings_edit_btn:
		case R.id.circleiv_head:
			intent.setClass(mContext, UserSettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.device_manage_btn:
			intent.setClass(mContext, DeviceManageActivity.class);
			startActivity(intent);
			break;
		case R.id.warn_list_btn:
			intent.setClass(mContext,WaringListActivity.class);
			startActivity(intent);
			break;
		case R.id.help_item:
			intent.setClass(mContext,HelpIntroduceActivity.class);
			startActivity(intent);
			break;
		case R.id.about_btn:
			intent.setClass(mContext,AboutMeActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		share = new SharePreferenceUtil(mContext, "normenixFresshAirLocalCache");
		View view = inflater.inflate(R.layout.fragment_settings, null);
		share = new SharePreferenceUtil(getActivity(), "normenixFresshAirLocalCache");
		fileMgr = AC.fileMgr();
		// One placeholder drawable covers loading, an empty URL and a failed load, so the avatar
		// slot never stays blank; images are cached in memory and on disk, and EXIF rotation is
		// applied.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.mm)
		.showImageForEmptyUri(R.drawable.mm)
		.showImageOnFail(R.drawable.mm)
		.cacheInMemory(true).cacheOnDisk(true)
		.considerExifParams(true).build();
	
		settings_edit_btn = (TextView) view.findViewById(R.id.settings_edit_btn);
		device_manage_btn = (LinearLayout) view.findViewById(R.id.device_manage_btn);
		about_btn = (LinearLayout) view.findViewById(R.id.about_btn);
		help_item = (LinearLayout) view.findViewById(R.id.help_item);
		help_item.setOnClickListener(this);
		circleiv_head = (ImageView) view.findViewById(R.id.circleiv_head);
		warn_list_btn = (LinearLayout) view.findViewById(R.id.warn_list_btn);
		tv_nick_name = (TextView) view.findViewById(R.id.tv_nick_name);
		tv_mobi = (TextView) view.findViewById(R.id.tv_mobi);
		// An all-blank cached name shows the placeholder "--" instead of an empty label.
		if(share.getName().trim().equals("")){
			tv_nick_name.setText("昵称：--");
		}else{
			tv_nick_name.setText("昵称："+share.getName());
		}
		tv_mobi.setText("账号："+share.getCellPhoneNo());
		// Listeners must be set before the view is returned; the avatar request runs
		// asynchronously and fills circleiv_head when the profile arrives.
		initEvents();
		getHeaderUrl();
		return view;
	} 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContext is taken here because onCreateView and onActivityCreated, which run later, both
		// use it.
		this.mContext = getActivity();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registration happens once per fragment instance and is paired with the unregister in
		// onDestroy.
		registerBoradcastReceiver();
	}
	private void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("refreshUserNameAction");//刷新昵称
		myIntentFilter.addAction("refreshUserHeaderAction");//刷新头像
		//注册广播        
		mContext.registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	// 接收刷新昵称和头像的广播
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String name = intent.getStringExtra("name");
			// The name extra is shown and also written back to the cache, so the label stays
			// correct the next time onCreateView rebuilds the view.
			if(action.equals("refreshUserNameAction")){
				tv_nick_name.setText("昵称："+name);
				share.setName(name);
			}
			if(action.equals("refreshUserHeaderAction")){
				// An avatar refresh carries no URL, so the whole profile is fetched again.
				getHeaderUrl();
			}
		}
	};
   
	private void unregisterBoradcastReceiver(){
		if(mBroadcastReceiver != null){
			mContext.unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterBoradcastReceiver();
	}

	private void initEvents() {
		
		settings_edit_btn.setOnClickListener(this);
		device_manage_btn.setOnClickListener(this);
		about_btn.setOnClickListener(this);
		circleiv_head.setOnClickListener(this);
		warn_list_btn.setOnClickListener(this);
	}
    
	/**
	 * 得到头像url
	 */
	private void getHeaderUrl(){
		// The profile's userImage field is passed to the shared ImageLoader with options; on
		// failure a toast shows the message AppErrorMsg maps from the error code, and the current
		// image stays.
		AC.accountMgr().getUserProfile(new PayloadCallback<ACObject>(){
			@Override
			public void success(ACObject obj) {
				Logger.w("", obj.getString("userImage"));
				ImageLoader.getInstance().displayImage(obj.getString("userImage"), circleiv_head, options);
			}
			
			@Override
			public void error(ACException e) {
				Toast.makeText(mContext,AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_SHORT).show();
			}
			
		});
		
	}
	
}
