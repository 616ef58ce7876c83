/*
 * Province, city and district picker made of three cascading wheels over a JSON tree, read from
 * assets once in onCreate. onCreateView fills the province wheel and calls updateCities, which
 * fills the city wheel and then updateDistricts. Later province or city changes rerun the same
 * chain through onChanged. cities and districts hold the strings currently shown, so the OK button
 * can read the selected names, and initValue moves the wheels to the device's stored place. The
 * host activity must be a SetDeviceActivity, since both initValue and onClick cast to it.
 */
package com.normenix.freshair.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normenix.freshair.R;
import com.normenix.freshair.activity.SetDeviceActivity;
import com.normenix.freshair.common.BaseFragment;
import com.normenix.freshair.entity.AFDevice;

import org.json.JSONArray;

import java.util.Arrays;
import java.util.Scanner;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 选择所在地：省、市、区三个滚轮，数据来自 assets/city_data.json
 */
public class SelectLocalFragment extends BaseFragment implements
		View.OnClickListener, OnWheelChangedListener {

	/**
	 * File name inside the app's assets folder.
	 */
	private static final String DATA_FILE = "city_data.json";

	private Context mContext;
	private WheelView id_province;
	private WheelView id_city;
	private WheelView id_district;

	/** [{"name": 省, "cities": [{"name": 市, "districts": [区, ...]}, ...]}, ...] */
	private JSONArray provinceData;
	/**
	 * Mirror the city and district adapters, so each wheel's current index points into these
	 * arrays.
	 */
	private String[] cities;
	private String[] districts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getActivity();
		try {
			// The "\\A" delimiter matches only at the start of input, so next() returns the whole
			// file as one token; an empty file throws NoSuchElementException. Closing the Scanner
			// also closes the asset stream.
			Scanner in = new Scanner(mContext.getAssets().open(DATA_FILE), "UTF-8");
			provinceData = new JSONArray(in.useDelimiter("\\A").next());
			in.close();
		} catch (Exception e) {
			// Any read or parse failure becomes unchecked, so the fragment fails in onCreate
			// instead of running with a null provinceData.
			throw new RuntimeException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_select_local, null);
		id_province = (WheelView) rootView.findViewById(R.id.id_province);
		id_city = (WheelView) rootView.findViewById(R.id.id_city);
		id_district = (WheelView) rootView.findViewById(R.id.id_district);
		rootView.findViewById(R.id.local_ok_btn).setOnClickListener(this);
		rootView.findViewById(R.id.local_cancel_btn).setOnClickListener(this);

		// Filled once; only the city and district wheels are refilled later.
		id_province.setViewAdapter(new ArrayWheelAdapter<String>(mContext, names(provinceData)));
		id_province.setVisibleItems(7);
		id_city.setVisibleItems(7);
		id_district.setVisibleItems(7);
		// The district wheel gets no listener because nothing below it depends on its selection.
		id_province.addChangingListener(this);
		id_city.addChangingListener(this);
		// Fills cities and districts for the first province, so both arrays are non-null before
		// any button can be pressed.
		updateCities();
		return rootView;
	}

	/**
	 * 把滚轮转到设备当前的城市和区。设备里存的城市名去掉了末字（"北京市" 存为 "北京"），
	 * 找不到时滚轮保持原样。
	 */
	public void initValue() {
		AFDevice device = ((SetDeviceActivity) getActivity()).device;
		for (int p = 0; p < provinceData.length(); p++) {
			String[] cs = names(provinceData.optJSONObject(p).optJSONArray("cities"));
			for (int c = 0; c < cs.length; c++) {
				// Drops the last character of each candidate and compares the result with the
				// stored city. The first match across all provinces wins, and a null stored city
				// never matches.
				if (cs[c].substring(0, cs[c].length() - 1).equals(device.getCity())) {
					// 换省、换市时监听者重填下一级滚轮
					id_province.setCurrentItem(p);
					// Set after the province so the city list already belongs to province p, and
					// before the district so districts is refilled for city c when indexOf runs.
					id_city.setCurrentItem(c);
					// indexOf gives -1 when the stored district is not in the list.
					id_district.setCurrentItem(Arrays.asList(districts).indexOf(device.getLocal()));
					return;
				}
			}
		}
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Compared by identity; only the province and city wheels register this listener.
		if (wheel == id_province) {
			updateCities();
		} else if (wheel == id_city) {
			updateDistricts();
		}
	}

	/** 按当前省份填城市滚轮，回到第一个城市 */
	private void updateCities() {
		cities = names(provinceData.optJSONObject(id_province.getCurrentItem()).optJSONArray("cities"));
		id_city.setViewAdapter(new ArrayWheelAdapter<String>(mContext, cities));
		// Reset to 0 because the old index may lie beyond the new list. updateDistricts reads the
		// city wheel's current item, so it must run after the reset.
		id_city.setCurrentItem(0);
		updateDistricts();
	}

	/** 按当前城市填区滚轮，回到第一个区 */
	private void updateDistricts() {
		JSONArray ds = provinceData.optJSONObject(id_province.getCurrentItem()).optJSONArray("cities")
				.optJSONObject(id_city.getCurrentItem()).optJSONArray("districts");
		// optString returns an empty string for a missing entry, so every slot is filled.
		districts = new String[ds.length()];
		for (int i = 0; i < districts.length; i++) {
			districts[i] = ds.optString(i);
		}
		id_district.setViewAdapter(new ArrayWheelAdapter<String>(mContext, districts));
		id_district.setCurrentItem(0);
	}

	/** 各项的 "name" */
	private static String[] names(JSONArray items) {
		String[] result = new String[items.length()];
		for (int i = 0; i < result.length; i++) {
			// optString("name") gives an empty string when the key is missing.
			result[i] = items.optJSONObject(i).optString("name");
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.local_ok_btn:
				SetDeviceActivity act = (SetDeviceActivity) this.getActivity();
				// Passes the district first and then the city, both exactly as shown on the
				// wheels, including the final character that initValue strips when matching. This
				// branch does not hide the fragment.
				act.setLocal(districts[id_district.getCurrentItem()], cities[id_city.getCurrentItem()]);
				break;
			case R.id.local_cancel_btn:
				// hide only makes the fragment invisible, with slide animations; it stays
				// attached, so the wheel positions remain when it is shown again.
				getFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.slide_in_left,
								R.anim.slide_out_right).hide(this).commit();
				break;
		}
	}

}
