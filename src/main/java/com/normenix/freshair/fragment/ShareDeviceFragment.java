/*
 * Collects a phone number, checks its format, and asks the host ShareDeviceActivity to bind the
 * device to that account; the back icon hides the fragment with a slide animation. The host must
 * be a ShareDeviceActivity, because the finish handler casts getActivity() to it.
 */
package com.normenix.freshair.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.normenix.freshair.R;
import com.normenix.freshair.activity.ShareDeviceActivity;
import com.normenix.freshair.common.BaseFragment;
import com.normenix.freshair.view.EditTextWithClearButon;

public class ShareDeviceFragment extends BaseFragment implements View.OnClickListener{

    private EditTextWithClearButon share_by_mobi_input;
    private Context mContext;
    private RelativeLayout finishBtn;
    private ImageView ivBackBtn;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finishBtn:
            	ShareDeviceActivity acti=(ShareDeviceActivity) getActivity();
            	String account = share_by_mobi_input.getText().toString().trim();
            	// After trimming, the account must be a 1 followed by exactly ten digits: an
            	// 11-digit entry starting with 1 passes, while 10 digits or a leading 2 fail and
            	// only show a toast.
            	if(!account.matches("^[1]\\d{10}$")){
            		Toast.makeText(mContext,R.string.regpage_txtremider_phone, Toast.LENGTH_LONG).show();
        			return;
            	}
            	acti.bindDeviceWithUser(account);
                break;
            case R.id.win_left_icon:
            	// Hides the fragment rather than removing it, so its view and the typed text
            	// remain for the next time it is shown.
            	getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right).hide(this).commit();
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getActivity();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_by_mobi, null);
        share_by_mobi_input = (EditTextWithClearButon) view.findViewById(R.id.share_by_mobi_input);
        finishBtn = (RelativeLayout) view.findViewById(R.id.finishBtn);
        ivBackBtn = (ImageView) view.findViewById(R.id.win_left_icon);
        initEvents();
        
        return view;
    }

	private void initEvents() {
		finishBtn.setOnClickListener(this);
		ivBackBtn.setOnClickListener(this);
	}

}
