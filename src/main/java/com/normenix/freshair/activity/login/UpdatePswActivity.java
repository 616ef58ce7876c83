/*
 * Changes the account password. The finish control checks that the current password is given, that
 * the new one is 6 to 16 characters after trimming and that it matches the confirmation. It then
 * sends the current and new passwords to the account manager. The control stays disabled from the
 * tap until validation fails or the request returns, which blocks duplicate submissions. On
 * success the cached password is replaced and the screen closes.
 */
package com.normenix.freshair.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.normenix.freshair.R;
import com.normenix.freshair.common.AppErrorMsg;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.util.SharePreferenceUtil;
import com.normenix.freshair.view.EditTextWithClearButon;

public class UpdatePswActivity extends BaseFragmentActivity implements
View.OnClickListener {

	private EditTextWithClearButon sure_psw_input;
	private EditTextWithClearButon new_psw_input;
	private EditTextWithClearButon curr_psw_input;
	private RelativeLayout finishBtn;
	private TextView tvTitle;
	private ImageView ivBackIamge;
	private SharePreferenceUtil share;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_psw);
		share = new SharePreferenceUtil(this,
				"normenixFresshAirLocalCache");
		initViews();
		initEvents();
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		final String currPsw = curr_psw_input.getText().toString().trim();
		final String newPsw = new_psw_input.getText().toString().trim();
		String surePsw = sure_psw_input.getText().toString().trim();
		switch (view.getId()) {
		case R.id.finishBtn:
			// Disabled before validation; each early exit below enables it again, as do both
			// callbacks.
			finishBtn.setEnabled(false);
			// Only the presence of the current password is checked here; whether it is correct is
			// decided by the server's reply.
			if(currPsw.length() == 0){
				Toast.makeText(this, R.string.password_old_password,
						Toast.LENGTH_LONG).show();
				finishBtn.setEnabled(true);
				break;
			}
			// Same 6 to 16 rule as registration, so, for example, a 5-character password is
			// rejected before any request.
			if (newPsw.length() < 6 || newPsw.length() > 16) {
				Toast.makeText(this, R.string.regpage_et_inputpwdhit,
						Toast.LENGTH_LONG).show();
				finishBtn.setEnabled(true);
				break;
			}
			// Both fields are trimmed before comparing, so trailing spaces in the confirmation do
			// not cause a mismatch.
			if (!newPsw.equals(surePsw)) {

				Toast.makeText(this,
						R.string.regpage_et_pwd_compare, Toast.LENGTH_LONG)
						.show();
				finishBtn.setEnabled(true);
				break;
			}
			
			AC.accountMgr().changePassword(currPsw, newPsw, new VoidCallback() {

				@Override
				public void success() {
					Toast.makeText(UpdatePswActivity.this, R.string.update_psw_suss_str, Toast.LENGTH_LONG).show();
					// Keeps the cached password equal to the one the server just accepted.
					share.setPasswd(newPsw);
					finishBtn.setEnabled(true);
					finish();
				}

				@Override
				public void error(ACException e) {
					Toast.makeText(UpdatePswActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
					// Re-enabled so the user can correct the input and submit again.
					finishBtn.setEnabled(true);
				}
			});
			break;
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
		tvTitle.setText(R.string.my_info_activity_upadte_pwd);
		ivBackIamge.setBackgroundResource(R.drawable.icon_back);

		sure_psw_input = (EditTextWithClearButon) findViewById(R.id.sure_psw_input);
		new_psw_input = (EditTextWithClearButon) findViewById(R.id.new_psw_input);
		curr_psw_input = (EditTextWithClearButon) findViewById(R.id.curr_psw_input);
		finishBtn = (RelativeLayout) findViewById(R.id.finishBtn);
	}

	@Override
	protected void initEvents() {
		finishBtn.setOnClickListener(this);
		ivBackIamge.setOnClickListener(this);
	}

}
