/*
 * Lets the user change their nickname. The field is prefilled from the cached name, and the finish
 * control rejects an empty trimmed value before sending it to the account manager. On success the
 * new name is cached, sent out in a refreshUserNameAction broadcast under the extra "name", and
 * the screen closes. On error a toast shows the mapped message and the screen stays open.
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

public class UpdateNickNameActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private RelativeLayout finishBtn;
	private TextView tvTitle;
	private ImageView ivBackIamge;
	private SharePreferenceUtil share;
	private EditTextWithClearButon nick_name_input;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_nick_name);
		// Must exist before initViews runs, because initViews reads the cached name to fill the
		// input.
		share = new SharePreferenceUtil(this,
				"normenixFresshAirLocalCache");
		initViews();
		initEvents();
	}

	@Override
	public void onClick(View view) {

		// Declared final so the success callback can cache and broadcast the same trimmed value.
		final String nickName = nick_name_input.getText().toString().trim();
		switch (view.getId()) {
		case R.id.finishBtn:
			// Because the text is trimmed first, a name made only of spaces counts as empty and no
			// request is sent.
			if (nickName.equals("")) {
				Toast.makeText(this, "昵称不能为空", Toast.LENGTH_LONG).show();
				return;
			}
			AC.accountMgr().changeNickName(nickName, new VoidCallback() {

				@Override
				public void success() {
					Toast.makeText(UpdateNickNameActivity.this, "修改昵称成功",
							Toast.LENGTH_LONG).show();
					share.setName(nickName);
					Intent mIntent = new Intent("refreshUserNameAction");
					mIntent.putExtra("name", nickName);
					sendBroadcast(mIntent);
					finish();
				}

				@Override
				public void error(ACException e) {
					Toast.makeText(UpdateNickNameActivity.this,
							AppErrorMsg.showErrorMsg(e.getErrorCode()),
							Toast.LENGTH_LONG).show();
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
		tvTitle.setText(R.string.update_nick_name_str);
		ivBackIamge.setBackgroundResource(R.drawable.icon_back);

		nick_name_input = (EditTextWithClearButon) findViewById(R.id.nick_name_input);
		// Prefills the field with the cached name so the user edits the current value.
		nick_name_input.setText(share.getName());

		finishBtn = (RelativeLayout) findViewById(R.id.finishBtn);
	}

	@Override
	protected void initEvents() {
		finishBtn.setOnClickListener(this);
		ivBackIamge.setOnClickListener(this);
	}

}
