/*
 * Lets the user pick one company for the device being set up in SetDeviceActivity. onCreateView
 * finds the views, then getCompanyList asks the cloud service for the company list. Its success
 * callback turns each returned object into an id/name map in cs and calls initList, which
 * pre-checks the row matching the device's current company and binds the adapter. The adapter's
 * checkbox handler and initList share isSelected (row index to checked state) and beSelectedData,
 * which between them keep at most one entry. The finish button hands that entry to
 * SetDeviceActivity.setBelong, and the back icon only hides this fragment with a slide animation.
 */
package com.normenix.freshair.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.normenix.freshair.R;
import com.normenix.freshair.activity.SetDeviceActivity;
import com.normenix.freshair.common.AppConfig;
import com.normenix.freshair.common.BaseFragment;
import com.normenix.freshair.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择所属单位
 */
public class SelectBelongFragment extends BaseFragment implements
		View.OnClickListener {

	private Context mContext;
	private ListView lv_belong_select;
	private RelativeLayout finishBtn;
	private ImageView win_left_icon;
	private ListAdapter adapter;
	/**
	 * Company rows as maps with the keys "id" and "name", filled by getCompanyList's callback; the
	 * adapter holds this same list instance and reads rows from it directly.
	 */
	private List<Map> cs=null;
	public String company="";

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.win_left_icon:
			// Hiding rather than removing leaves this fragment added to the fragment manager with
			// its views, so showing it again does not rebuild them.
			getFragmentManager()
			.beginTransaction()
			.setCustomAnimations(R.anim.slide_in_left,
					R.anim.slide_out_right).hide(this).commit();
			break;
		case R.id.finishBtn:
			// Only the first entry is passed on. initList and the checkbox handler keep at most one
			// entry, so with nothing checked the finish button does nothing.
			if(beSelectedData.size()>0){
				final Map belongObj=beSelectedData.get(0);
				// The cast ties this fragment to SetDeviceActivity as its host; any other host
				// activity throws ClassCastException here.
				SetDeviceActivity act=(SetDeviceActivity)getActivity();
				act.setBelong(belongObj);
			}

		}
	}

	/**
	 * Checked state keyed by row position, rebuilt by initList and rewritten by the checkbox
	 * handler; getView reads it to set each row's checkbox.
	 */
	private Map<Integer, Boolean> isSelected;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_select_belong,
				null);
		lv_belong_select = (ListView)rootView.findViewById(R.id.lv_belong_select);
		finishBtn = (RelativeLayout) rootView.findViewById(R.id.finishBtn);
		win_left_icon = (ImageView) rootView.findViewById(R.id.win_left_icon);
		getCompanyList();
		initEvents();
		return rootView;
	}

	/**
	 * 获取所属单位
	 */
	private void getCompanyList() {
		// cs is replaced before the request goes out, so the rows come only from the reply to this
		// request and a new view never adds to an older list.
		cs=new ArrayList<Map>();
		ACMsg msg = new ACMsg();
		msg.setName("queryCompanyListData");
		// The reply arrives only through the callback and nothing here waits for it, so the list
		// stays empty until success runs.
		AC.sendToService("100", "freshair", AppConfig.SERVICE_NAME_VERSION,
				msg, new PayloadCallback<ACMsg>() {

					@Override
					public void success(ACMsg value) {
						List<ACObject> acc=value.get("actionData");
						Logger.w("所属单位",String.valueOf(acc));
						// A reply without actionData leaves cs empty and initList is not called,
						// so the list shows no rows.
						if(acc!=null){

							for(ACObject co : acc){
								Map m=new HashMap();
								m.put("id", co.get("id"));
								m.put("name", co.get("name"));
								cs.add(m);
							}
							initList();
						}
					}

					@Override
					public void error(ACException exception) {
						// Failures are only logged: the list stays empty, and finish does nothing
						// because beSelectedData stays empty.
						Logger.w("ERROR",
								"获取所属单位数据错误：" + exception.getErrorCode()
								+ " " + exception.getMessage());
					}

				});
	}

	public void  initList(){
		SetDeviceActivity act=(SetDeviceActivity)this.getActivity();
		// a reply that comes after the screen has gone finds no activity and builds nothing
		if(act!=null&&cs!=null&&cs.size()!=0){
			if(isSelected!=null){
				isSelected=null;
			}
			// Both isSelected and beSelectedData are rebuilt from scratch, so a later reply does
			// not keep marks from an earlier one.
			isSelected=new HashMap<Integer, Boolean>();
			beSelectedData.clear();
			for (int i = 0; i < cs.size(); i++) {
				// A row starts checked when its name equals the device's current company, and is
				// then also what finish passes on.
				if(cs.get(i).get("name").equals(act.device.getCompany())){
					isSelected.put(i, true);
					beSelectedData.add(cs.get(i));
				}else{
					isSelected.put(i, false);
				}
			}

			adapter=new ListAdapter(this.mContext, cs);
			lv_belong_select.setAdapter(adapter);
			lv_belong_select.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			adapter.notifyDataSetChanged();
			// Tapping a row only logs it; checking is done through each row's own checkbox.
			lv_belong_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Map t = cs.get(position);
					Logger.w("map", t.toString());
				}
			});
		}
	}


	/**
	 * Adapter over the company maps; each row shows the name and a checkbox whose state comes from
	 * isSelected.
	 */
	class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<Map> cs;

		public ListAdapter(Context context, List<Map> data) {
			this.context = context;
			this.cs = data;
			initLayoutInflater();
		}

		void initLayoutInflater() {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return cs.size();
		}

		@Override
		public Object getItem(int position) {
			return cs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Row views are recycled: a row is inflated and its holder stored as the tag only when
			// convertView is null.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.home_select_item, null);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.item_cb_section);
				holder.tv_sectionname = (TextView) convertView
						.findViewById(R.id.tv_zxing_sectionname);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The listener is set again on every bind so that it captures this row's position, not
			// the one the recycled view showed before.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Boolean selected = false;
					// The clicked row flips and every other row is unchecked; e.g. with row 2
					// checked, clicking row 2 leaves all rows false and beSelectedData empty,
					// while clicking row 0 leaves only row 0 true.
					if (!isSelected.get(position)) {
						selected = true;
					} else {
						selected = false;
					}
					for (Integer key : isSelected.keySet()) {
						isSelected.put(key, false);
					}
					isSelected.put(position, selected);
					// Rebinding the visible rows lets the other checkboxes show their cleared
					// state.
					notifyDataSetChanged();

					//将之前的选择清空
					beSelectedData.clear();
					if (selected) {
						// 将对象放入已经选中的List中
						beSelectedData.add(cs.get(position));
					}
				}
			});
			holder.tv_sectionname.setText(this.cs.get(position).get("name").toString());
			holder.checkBox.setChecked(isSelected.get(position));

			return convertView;
		}

	}


	class ViewHolder {
		CheckBox checkBox;
		TextView tv_sectionname;
	}

	/**
	 * The chosen company map, holding zero or one entry; finish reads only this list.
	 */
	private List<Map> beSelectedData= new ArrayList<Map>();  

	private void initEvents() {
		finishBtn.setOnClickListener(this);
		win_left_icon.setOnClickListener(this);
	}


}
