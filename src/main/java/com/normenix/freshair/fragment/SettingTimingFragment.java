/*
 * Lets the user pick a start and an end time on hour and minute wheels and hands them to
 * DeviceDetailActivity.setTiming together with a type. onCreateView builds the label, hour (0 to
 * 23) and minute (0 to 59) arrays with their wheel adapters, and initEvents registers this
 * fragment as change listener on all six wheels. onChanged copies the new wheel entry into the
 * matching value field, and finish reads those four fields, so it sends whatever the wheels last
 * reported. setValue presets the wheels and needs the views, so it must run after onCreateView.
 */
package com.normenix.freshair.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.normenix.freshair.R;
import com.normenix.freshair.activity.DeviceDetailActivity;
import com.normenix.freshair.common.BaseFragment;
import com.normenix.freshair.util.Logger;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 定时设置
 *
 */
public class SettingTimingFragment extends BaseFragment implements
		View.OnClickListener,OnWheelChangedListener {

	private Context mContext;
	private RelativeLayout finishBtn;
	private ImageView win_left_icon;

	private WheelView start_h;
	private WheelView start_m;
	private WheelView start_title;

	private WheelView end_h;
	private WheelView end_m;
	private WheelView end_title;

	/**
	 * Written only by onChanged; each one stays 0 until its wheel reports a change.
	 */
	private int start_h_value;
	private int start_m_value;
	private int end_h_value;
	private int end_m_value;


	protected String[] start_titles;
	protected String[] end_titles;
	protected String[] hours;
	protected String[] minutes;
	/**
	 * Passed unchanged to setTiming; stays 1 unless setType is called first.
	 */
	private int type=1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_timing_setting,
				null);
		finishBtn = (RelativeLayout) rootView.findViewById(R.id.finishBtn);
		win_left_icon = (ImageView) rootView.findViewById(R.id.win_left_icon);
		start_title = (WheelView) rootView.findViewById(R.id.start_title);
		start_m = (WheelView) rootView.findViewById(R.id.start_m);
		start_h = (WheelView) rootView.findViewById(R.id.start_h);
		end_title = (WheelView) rootView.findViewById(R.id.end_title);
		end_h = (WheelView) rootView.findViewById(R.id.end_h);
		end_m = (WheelView) rootView.findViewById(R.id.end_m);

		start_titles = new String[1];
		start_titles[0] = "开始时间";
		end_titles = new String[1];
		end_titles[0] = "结束时间";

		// Each entry is the decimal text of its index, so a wheel position maps straight to its
		// number, e.g. position 7 shows "7".
		hours = new String[24];
		minutes = new String[60];
		for (int i = 0; i < 24; i++) {
			hours[i] = "" + i;
		}
		for (int i = 0; i < 60; i++) {
			minutes[i] = "" + i;
		}
		start_title.setViewAdapter(new ArrayWheelAdapter<String>(mContext,
				start_titles));
		start_h.setViewAdapter(new ArrayWheelAdapter<String>(mContext, hours));
		start_m.setViewAdapter(new ArrayWheelAdapter<String>(mContext, minutes));

		start_title.setVisibility(1);
		start_h.setVisibleItems(7);
		start_m.setVisibleItems(7);

		end_title.setViewAdapter(new ArrayWheelAdapter<String>(mContext,
				end_titles));
		end_h.setViewAdapter(new ArrayWheelAdapter<String>(mContext, hours));
		end_m.setViewAdapter(new ArrayWheelAdapter<String>(mContext, minutes));

		end_title.setVisibility(1);
		end_h.setVisibleItems(7);
		end_m.setVisibleItems(7);


		initEvents();
		return rootView;
	}

	/**
	 * 给时间滚轴预设初始值
	 */
	public void setValue(int _start_h,int _start_m,int _end_h,int _end_m){
		// Item positions equal the hour and minute values because of how hours and minutes are
		// filled; these wheels exist only after onCreateView.
		start_h.setCurrentItem(_start_h);
		start_m.setCurrentItem(_start_m);
		end_h.setCurrentItem(_end_h);
		end_m.setCurrentItem(_end_m);


	}

	private void initEvents(){
		finishBtn.setOnClickListener(this);
		win_left_icon.setOnClickListener(this);

		// The title wheels are registered too, but onChanged matches none of its branches for
		// them, so changing them sets no value.
		start_title.addChangingListener(this);
		start_m.addChangingListener(this);
		start_h.addChangingListener(this);

		end_title.addChangingListener(this);
		end_h.addChangingListener(this);
		end_m.addChangingListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.win_left_icon:
				getFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.slide_in_left,
								R.anim.slide_out_right).hide(this).commit();
				break;
			case R.id.finishBtn:
				Logger.w("time",start_h_value +":"+start_m_value+" ~ "+end_h_value+":"+end_m_value);
				// The cast ties this fragment to DeviceDetailActivity as its host; any other host
				// activity throws ClassCastException here.
				DeviceDetailActivity act=(DeviceDetailActivity)this.getActivity();
				act.setTiming(this.type,start_h_value,start_m_value,end_h_value,end_m_value);

				break;
		}
	}


	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Wheels are told apart by reference, and newValue is the new item index parsed back from
		// its label; e.g. end_m moving to index 45 sets end_m_value to 45.
		if(wheel==start_h){
			start_h_value=Integer.parseInt(hours[newValue]);
		}
		if(wheel==start_m){
			start_m_value=Integer.parseInt(minutes[newValue]);
		}
		if(wheel==end_h){
			end_h_value=Integer.parseInt(hours[newValue]);
		}
		if(wheel==end_m){
			end_m_value=Integer.parseInt(minutes[newValue]);
		}
	}

}
