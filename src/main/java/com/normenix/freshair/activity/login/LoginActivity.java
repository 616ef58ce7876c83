/*
 * Signs a user in with phone number and password through the cloud account manager, and links to
 * registration and password recovery. initViews fills the fields from the shared preferences
 * store, and initEvents attaches click, keyboard-done and text-change listeners. Both the login
 * button and the keyboard's done key go through loginSubmit. After a successful login the
 * password, user id, phone number and name are written back to the same store and MainActivity
 * starts.
 */
package com.normenix.freshair.activity.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserInfo;
import com.normenix.freshair.R;
import com.normenix.freshair.activity.MainActivity;
import com.normenix.freshair.common.AppErrorMsg;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.common.FlippingLoadingDialog;
import com.normenix.freshair.util.SharePreferenceUtil;

public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener {
	private TextView findPasswordBtn;
	private EditText passWordTxt;
	private EditText userNameTxt;
	private ImageView loginBtn;
	private TextView registerBtn;
	private Animation loadingAnimation;

	private Context mContext;
	protected FlippingLoadingDialog mLoadingDialog;
	private SharePreferenceUtil share;
	/**
	 * isFinish comes from the launching intent; isTextChanged becomes true after any edit to the
	 * password field.
	 */
	private boolean isFinish = false;
	private boolean isTextChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mContext = this;
		this.share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
		// Falls back to false when the launching intent carries no "isFinish" extra.
		isFinish = getIntent().getBooleanExtra("isFinish", false);
		loadingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.login_loading);
		LinearInterpolator lir = new LinearInterpolator();
		mLoadingDialog = new FlippingLoadingDialog(this, getString(R.string.request_server_label));

		initViews();
		initEvents();

	}

	@Override
	protected void initViews() {
		loginBtn = (ImageView) findViewById(R.id.loginBtn);
		registerBtn = (TextView) findViewById(R.id.registerBtn);
		userNameTxt = (EditText) findViewById(R.id.loginUserName);
		passWordTxt = (EditText) findViewById(R.id.loginPassWord);
		findPasswordBtn = (TextView) findViewById(R.id.findPasswordBtn);
		passWordTxt.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The stored phone number and password are those written by a previous successful login or
		// by a password reset.
		userNameTxt.setText(this.share.getCellPhoneNo());
		// The password field is filled only when a non-empty password is stored.
		if (this.share.getPasswd() != null && this.share.getPasswd().length() > 0) {
			passWordTxt.setText(this.share.getPasswd());
		}
	}

	@Override
	protected void initEvents() {
		loginBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		findPasswordBtn.setOnClickListener(this);

		passWordTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// The done key hides the keyboard and submits exactly as the login button does;
				// returning true only for this action leaves other editor actions to their default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
					loginSubmit();
					handled = true;
				}
				return handled;
			}
		});

		passWordTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				LoginActivity.this.isTextChanged = true;
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.loginBtn:
				loginSubmit();
				break;
			case R.id.registerBtn:
				Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
				startActivity(intent);
				break;
			case R.id.findPasswordBtn:
				Intent intentFindPsw = new Intent(getApplicationContext(), FindPswActivity.class);
				startActivity(intentFindPsw);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loginSubmit() {

		// The fields are not trimmed here, unlike on the reset screen, so spaces count toward the
		// length check.
		final String userName = userNameTxt.getText().toString();
		final String password = passWordTxt.getText().toString();
		// Empty fields show a dialog and stop. Otherwise the password must be 6 to 16 characters
		// inclusive, so a 5-character password shows a toast and no request is sent.
		if (userName.length() == 0 || password.length() == 0) {
			new AlertDialog.Builder(this).setTitle("登录").setMessage("帐号或密码不能为空").setPositiveButton("确定",
					null).create().show();
			return;
		} else if (password.length() < 6 || password.length() > 16) {
			Toast.makeText(this, R.string.find_pwd_byphone_ruleremi, Toast.LENGTH_SHORT).show();
			return;
		}
		AC.accountMgr().login(userName, password, new PayloadCallback<ACUserInfo>() {
			public void error(ACException e) {
				Toast.makeText(LoginActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
			}

			// Success saves the credentials and profile values to preferences before starting
			// MainActivity; this screen is not finished, so it stays in the back stack.
			public void success(ACUserInfo userInfo) {

				LoginActivity.this.share.setPasswd(password);
				LoginActivity.this.share.setAccId(userInfo.getUserId());
				LoginActivity.this.share.setCellPhoneNo(userName);
				LoginActivity.this.share.setName(userInfo.getName());
				Intent i = new Intent(LoginActivity.this, MainActivity.class);
				LoginActivity.this.startActivity(i);

			}
		});

	}

	
	
}
