/*
 * Lets the user choose the device's space from three fixed names or type one, and passes the
 * result to SetDeviceActivity.setHome. onCreateView fills cs with the fixed names and wires the
 * buttons. initList, which needs those views and cs, pre-checks the entry equal to the device's
 * current space (or puts that space in the text field) and binds the adapter. Row checkboxes and
 * initList share isSelected and beSelectedData, keeping at most one checked entry, and checking a
 * row clears the typed text.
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
import android.widget.Toast;

import com.normenix.freshair.R;
import com.normenix.freshair.activity.SetDeviceActivity;
import com.normenix.freshair.common.BaseFragment;
import com.normenix.freshair.util.Logger;
import com.normenix.freshair.view.EditTextWithClearButon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择空间
 *
 */
public class SelectHomeFragment extends BaseFragment implements
		View.OnClickListener {

	private Context mContext;
	private ListAdapter adapter;
	/**
	 * The fixed space names as Strings; the adapter shares this instance, so row positions here
	 * are the keys of isSelected.
	 */
	private List cs=null;
	/**
	 * The checked space name, holding zero or one entry.
	 */
	private List beSelectedData= new ArrayList();
	private EditTextWithClearButon input_diy_home;
	private ListView lv_home_select;
	private RelativeLayout finishBtn;
	private ImageView win_left_icon;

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
				String data="";
				// Text is trimmed first, so a field holding only spaces with no row checked just
				// shows the toast.
				if(beSelectedData.size()==0 && input_diy_home.getText().toString().trim().equals("")){
					Toast.makeText(mContext, "请选择或输入空间", Toast.LENGTH_LONG).show();
				}else{
					if(beSelectedData.size()>0){
						data=beSelectedData.get(0).toString();
					}
					// Typed text overrides the checked entry because it is assigned second; e.g.
					// with "主卧" checked and "书房" typed afterwards, setHome receives "书房".
					if(!input_diy_home.getText().toString().trim().equals("")){
						data=input_diy_home.getText().toString().trim();
					}
					// The cast ties this fragment to SetDeviceActivity as its host; any other host
					// activity throws ClassCastException here.
					SetDeviceActivity act=(SetDeviceActivity)getActivity();
					act.setHome(data);
				}
				break;
		}
	}

	private Map<Integer, Boolean> isSelected;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_select_home,
				null);
		lv_home_select = (ListView)rootView.findViewById(R.id.lv_home_select);
		finishBtn = (RelativeLayout)rootView.findViewById(R.id.finishBtn);
		input_diy_home = (EditTextWithClearButon)rootView.findViewById(R.id.input_diy_home);
		win_left_icon = (ImageView) rootView.findViewById(R.id.win_left_icon);
		// The list is rebuilt on each view creation, and its order fixes the positions used by the
		// adapter and isSelected.
		cs=new ArrayList();
		cs.add("家");
		cs.add("次卧");
		cs.add("主卧");
		initEvents();
		return rootView;
	}

	/**
	 * Uses cs, input_diy_home and lv_home_select, which are only set in onCreateView, so it has to
	 * run after that.
	 */
	public void  initList(){
		SetDeviceActivity act=(SetDeviceActivity)this.getActivity();
		// a reply that comes after the screen has gone finds no activity and builds nothing
		if(act!=null&&cs!=null&&cs.size()!=0){
			if(isSelected!=null){
				isSelected=null;
			}
			isSelected=new HashMap<Integer, Boolean>();
			// A matching entry starts checked, and is then also what finish passes on.
			// noMatch stays true when no fixed entry matches the device's space. The current value is
			// then shown as typed text instead, and a null space becomes the text "null" through
			// the concatenation.
			Boolean noMatch=true;
			beSelectedData.clear();
			for (int i = 0; i < cs.size(); i++) {
				// Matching compares the entry's text exactly with the device's space string.
				if(cs.get(i).toString().equals(act.device.getSpace())){
					isSelected.put(i, true);
					beSelectedData.add(cs.get(i));
					noMatch=false;
				}else{
					isSelected.put(i, false);
				}
			}
			if(noMatch){
				input_diy_home.setText(""+act.device.getSpace());
			}
			adapter=new ListAdapter(this.mContext, cs);
			lv_home_select.setAdapter(adapter);
			lv_home_select.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			adapter.notifyDataSetChanged();
			// Tapping a row only logs it; selection happens through each row's checkbox.
			lv_home_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					Object t = cs.get(position);
					Logger.w("map", t.toString());
				}
			});
		}
	}


	/**
	 * Adapter over the space names; each row shows the name and a checkbox whose state comes from
	 * isSelected.
	 */
	class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List cs;

		public ListAdapter(Context context, List data) {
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
			// Set again on every bind so the listener captures this row's current position even
			// when the view is recycled.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Boolean selected = false;
					// The clicked row flips and all others are cleared; e.g. with "家" checked,
					// clicking "家" again leaves nothing checked and beSelectedData empty.
					if (!isSelected.get(position)) {
						selected = true;
					} else {
						selected = false;
					}
					for (Integer key : isSelected.keySet()) {
						isSelected.put(key, false);
					}
					isSelected.put(position, selected);
					notifyDataSetChanged();

					//将之前的选择清空
					beSelectedData.clear();
					if (selected) {
						// 将对象放入已经选中的List中
						beSelectedData.add(cs.get(position));
					}
					// Any checkbox click empties the typed text, so finish then uses only the
					// checked entry, or shows the toast if the click unchecked it.
					input_diy_home.setText(""); //取消自定义的选择
				}
			});
			holder.tv_sectionname.setText(this.cs.get(position).toString());
			holder.checkBox.setChecked(isSelected.get(position));

			return convertView;
		}

	}

	class ViewHolder {
		CheckBox checkBox;
		TextView tv_sectionname;
	}

	private void initEvents() {
		finishBtn.setOnClickListener(this);
		win_left_icon.setOnClickListener(this);
	}


}
