/*
 * Runs the phone-number sign-up screen. The resend control checks the number's format, starts a
 * one-second countdown on the handler and, at the same time, asks whether the number is already
 * registered; it requests an SMS code only when the number is free. The finish control validates
 * the inputs and checks the code with the server. Only after that does it register the account,
 * save the credentials through SharePreferenceUtil and open MainActivity. The timer and message
 * fields are shared between the click path, the remote callbacks and the handler.
 */
package com.normenix.freshair.activity.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserInfo;
import com.normenix.freshair.R;
import com.normenix.freshair.activity.MainActivity;
import com.normenix.freshair.common.AppConfig;
import com.normenix.freshair.common.AppErrorMsg;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.util.Logger;
import com.normenix.freshair.util.SharePreferenceUtil;
import com.normenix.freshair.view.EditTextWithClearButon;

public class RegisterActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	private TextView tvTitle;
	private ImageView ivBackIamge, ivPwdCanSee;
	private TextView tvSendAgain;
	private RelativeLayout tvFinish;
	private EditTextWithClearButon mEditInputPhone;
	private EditTextWithClearButon mEditInputIdentify;
	private EditTextWithClearButon mEditInputPwd;
	private EditTextWithClearButon nick_name_input;
	private String phoneTxt;
	private String pwd;
	private String code;
	private Message message;
	private SharePreferenceUtil share;
	/**
	 * Seconds left in the resend countdown. The handler decrements it on each tick and resets it
	 * to AppConfig.GETCODETIME once it is no longer above zero; remote failures set it to 0 so the
	 * countdown ends on the next tick.
	 */
	private int timer = AppConfig.GETCODETIME;
	/**
	 * The parity decides the next visibility tap: odd shows the text, even masks it. Starting at 1
	 * makes the first tap reveal the password.
	 */
	private int clickTotal = 1;
	/**
	 * The only message code the countdown handler reacts to.
	 */
	private final int REFLESH = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Created before any click can reach acRegister, which writes the new account into this
		// store.
		share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
		initViews();
		initEvents();
	}

	private void checkExist() {
		// Checks that the number is free before any code is sent. The countdown started by onClick
		// is already running while this call is pending.
		AC.accountMgr().checkExist(phoneTxt, new PayloadCallback<Boolean>() {

			@Override
			public void success(Boolean aBoolean) {
				if (!aBoolean) {
					getVerifyCode();
				} else {
					Toast.makeText(RegisterActivity.this,
							R.string.register_phone_exist, Toast.LENGTH_LONG)
							.show();
					tvSendAgain
							.setText(R.string.regpage_phone_getidentifying);
					tvSendAgain.setClickable(true);
					// Zero makes the pending tick show 0, drop to -1 and take the reset branch,
					// which restores the resend label, clickability and the full timer.
					timer = 0;
				}
			}

			@Override
			public void error(ACException e) {
				Toast.makeText(RegisterActivity.this,
						AppErrorMsg.showErrorMsg(e.getErrorCode()),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * 向手机号码发送验证码
	 */
	private void getVerifyCode() {
		// The second argument of sendVerifyCode is passed as 0 unchanged. On success the countdown
		// goes on; on failure it ends on the next tick.
		Logger.w("w", "-------" + phoneTxt);

		AC.accountMgr().sendVerifyCode(phoneTxt, 0,
				new VoidCallback() {

					@Override
					public void success() {
						// the countdown goes on until a new code may be asked for
					}

					@Override
					public void error(ACException e) {
						Toast.makeText(RegisterActivity.this,
								AppErrorMsg.showErrorMsg(e.getErrorCode()),
								Toast.LENGTH_LONG).show();
						timer = 0;
					}
				});
	}

	/**
	 * 校验手机号码与验证码
	 */
	private void checkVerifyCode() {
		// Reached only after checkInput passed. A false result stops the flow with a toast, and
		// nothing is registered.
		AC.accountMgr().checkVerifyCode(phoneTxt, code,
				new PayloadCallback<Boolean>() {

					@Override
					public void success(Boolean result) {

						if (result) {
							acRegister();
						} else {
							Toast.makeText(RegisterActivity.this,
									R.string.verify_code_error,
									Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void error(ACException e) {
						Toast.makeText(RegisterActivity.this,
								AppErrorMsg.showErrorMsg(e.getErrorCode()),
								Toast.LENGTH_LONG).show();
					}
				});
	}

	private void acRegister() {

		Logger.w("w", "register---");
		// The nickname is read here rather than in onClick and is not validated, so it may be
		// empty.
		String nickName = nick_name_input.getText().toString().trim();

		// Registers with an empty first argument and with the phone, password and code captured at
		// the last click.
		AC.accountMgr().register("", phoneTxt, pwd, nickName, code,
				new PayloadCallback<ACUserInfo>() {

					@Override
					public void success(ACUserInfo acUserInfo) {
						// The saved password is the trimmed text that was just sent, so the cached
						// credentials match the new account.
						share.setPasswd(pwd);
						share.setAccId(acUserInfo.getUserId());
						share.setCellPhoneNo(phoneTxt);
						share.setName(acUserInfo.getName());
						// MainActivity is started without finishing this screen, so this screen
						// stays on the back stack.
						Intent i = new Intent(RegisterActivity.this, MainActivity.class);
						startActivity(i);
						Toast.makeText(RegisterActivity.this, R.string.reg_suss,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void error(ACException e) {
						Toast.makeText(RegisterActivity.this,
								AppErrorMsg.showErrorMsg(e.getErrorCode()),
								Toast.LENGTH_LONG).show();

					}
				});
	}

	@Override
	public void onClick(View v) {
		// All three fields are re-read on every click, including back and visibility taps, so
		// checkInput and the callbacks see the text as of the latest click.
		phoneTxt = mEditInputPhone.getText().toString().trim();
		code = mEditInputIdentify.getText().toString().trim();
		pwd = mEditInputPwd.getText().toString().trim();

		switch (v.getId()) {
		case R.id.win_left_icon:
			finish();
			break;
		case R.id.img_pwd_cansee:
			// An odd count shows the password as plain text and switches the icon to cipherpwd; an
			// even count masks it again and restores plainpwd.
			if (clickTotal % 2 != 0) {
				// 设置EditText文本为可见的
				mEditInputPwd.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				ivPwdCanSee.setImageResource(R.drawable.cipherpwd);
			} else {
				// 设置EditText文本为隐藏的
				mEditInputPwd.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				ivPwdCanSee.setImageResource(R.drawable.plainpwd);
			}
			clickTotal++;
			break;
		case R.id.resend:

			if (phoneTxt == null || phoneTxt.equals("")) {
				Toast.makeText(this, R.string.regpage_phone_format,
						Toast.LENGTH_LONG).show();
				return;
			}

			// Accepts exactly 11 digits starting with 1; for example, 13812345678 passes and
			// 2381234567 fails.
			if (!phoneTxt.matches("^[1]\\d{10}$")) {
				Toast.makeText(this, R.string.regpage_txtremider_phone,
						Toast.LENGTH_LONG).show();
				return;
			}

			// Disabling first stops a second tap from starting another countdown chain. The
			// handler's reset branch or checkExist makes it clickable again.
			tvSendAgain.setClickable(false);
			message = handler.obtainMessage();
			message.what = REFLESH;
			// The first tick arrives one second later, so the label keeps its old text until then.
			handler.sendMessageDelayed(message, 1000);
			checkExist();
			break;
		case R.id.finishBtn:

			if (checkInput()) {
				checkVerifyCode();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the countdown ends with the screen
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard when leaving the screen, since initEvents forces it open.
		imm.hideSoftInputFromWindow(mEditInputPhone.getWindowToken(), 0);
	}

	@Override
	protected void initViews() {
		tvSendAgain = (TextView) findViewById(R.id.resend);
		tvFinish = (RelativeLayout) findViewById(R.id.finishBtn);

		tvTitle = (TextView) findViewById(R.id.win_title);
		ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);
		ivPwdCanSee = (ImageView) findViewById(R.id.img_pwd_cansee);

		mEditInputPhone = (EditTextWithClearButon) findViewById(R.id.et_reg_phoneno);
		// The raw input type asks for a numeric keyboard without changing how the text is
		// displayed.
		mEditInputPhone.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		mEditInputIdentify = (EditTextWithClearButon) findViewById(R.id.identifying_code);
		mEditInputPwd = (EditTextWithClearButon) findViewById(R.id.et_reg_inputpwd);
		nick_name_input = (EditTextWithClearButon) findViewById(R.id.nick_name_input);

		tvTitle.setText(R.string.regpage_registertitle);
		ivBackIamge.setBackgroundResource(R.drawable.icon_back);
	}

	@Override
	protected void initEvents() {
		ivPwdCanSee.setOnClickListener(this);
		tvSendAgain.setOnClickListener(this);
		ivBackIamge.setOnClickListener(this);
		tvFinish.setOnClickListener(this);

		// 调出系统软键盘
		mEditInputPhone.setFocusable(true);
		mEditInputPhone.setFocusableInTouchMode(true);
		// The phone field gets focus first so that the forced keyboard has a target when the
		// screen opens.
		mEditInputPhone.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEditInputPhone, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * 检查输入是否合法
	 */
	private boolean checkInput() {

		if (phoneTxt == null || phoneTxt.equals("")) {
			Toast.makeText(this, R.string.regpage_phone_format,
					Toast.LENGTH_LONG).show();
			return false;
		}

		if (!phoneTxt.matches("^[1]\\d{10}$")) {
			Toast.makeText(this, R.string.regpage_txtremider_phone,
					Toast.LENGTH_LONG).show();
			return false;
		}

		// The code only has to be non-empty here; whether it is right is left to checkVerifyCode.
		if (code.equals("")) {
			Toast.makeText(this, R.string.regpage_txt_getcode,
					Toast.LENGTH_LONG).show();
			return false;
		}

		// Length is measured after trimming, so "  abc123  " counts as 6 characters and passes.
		if (pwd.length() < 6 || pwd.length() > 16) {
			Toast.makeText(this, R.string.regpage_et_inputpwdhit,
					Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	/**
	 * 发送验证码倒记时布局设置
	 */
	private Handler handler = new Handler() {

		// Built during field initialisation on the activity's thread, so its messages run on that
		// thread and may touch views; onDestroy drops any pending ones.
		@SuppressLint("HandlerLeak")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFLESH:

				Logger.w("w", "已发送(" + timer + ")");
				tvSendAgain.setText("已发送(" + timer + ")");
				timer--;

				// Example with timer at 3: the first tick shows 3 and leaves 2, the second shows 2
				// and leaves 1, and the third shows 1, leaves 0 and at once replaces the label
				// with the resend text.
				if (timer > 0) {
					message = handler.obtainMessage();
					message.what = REFLESH;
					handler.sendMessageDelayed(message, 1000);
				} else {
					tvSendAgain.setText(R.string.regpage_phone_sendagain);
					tvSendAgain.setClickable(true);
					timer = AppConfig.GETCODETIME;
				}
				break;

			}
			super.handleMessage(msg);
		};

	};

}
