/*
 * Lets a user reset an account password by phone number. The resend control checks the number's
 * format, starts a once-per-second countdown driven by the handler, and asks the cloud account
 * manager whether the number is registered; a verification code is requested only if it is. The
 * finish button validates all four fields through checkInput and sends phone, new password and
 * code in one resetPassword call. On success the new password is saved to the local preferences
 * and the screen closes. timer and message are shared between onClick and the handler, and
 * initViews must run before initEvents, which attaches listeners to the views it looks up.
 */
package com.normenix.freshair.activity.login;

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
import com.normenix.freshair.common.AppConfig;
import com.normenix.freshair.common.AppErrorMsg;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.util.Logger;
import com.normenix.freshair.util.SharePreferenceUtil;
import com.normenix.freshair.view.EditTextWithClearButon;

public class FindPswActivity extends BaseFragmentActivity implements View.OnClickListener {

    private TextView tvTitle, tvSendAgain;
    private ImageView ivBackIamge, ivPwdCanSee, ivSurePwdCanSee;
    private RelativeLayout finishBtn;
    private EditTextWithClearButon mEditInputPhone, mEditInputIdentify, new_pwd_input, sure_pwd_input;
    /**
     * Seconds left in the countdown shown on the resend control. The handler lowers it by one each
     * tick and sets it back to AppConfig.GETCODETIME when the countdown ends, so every new
     * countdown starts from the full value.
     */
    private int timer = AppConfig.GETCODETIME;
    /**
     * Click counters for the two visibility toggles: an odd value means the next click reveals the
     * field and an even value hides it, so starting at 1 makes the first click reveal the
     * password.
     */
    private int clickTotal = 1;
    private int clickSureTotal = 1;
    private Message message;
    /**
     * The only message code the handler acts on; every other code falls through to the default
     * case.
     */
    private final int REFLESH = 1;
    private SharePreferenceUtil share;
    private String phoneTxt, code, pwd, surePwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_psw);
        // Same preferences name as LoginActivity uses, so a password saved here is what the login
        // screen fills in next time.
        this.share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
        initViews();
        initEvents();
    }

    /**
     * Asks the account manager whether phoneTxt is registered; the answer decides whether a code
     * is sent at all. It runs while the countdown started in onClick is already ticking.
     */
    private void checkExist() {
        AC.accountMgr().checkExist(phoneTxt, new PayloadCallback<Boolean>() {
            public void error(ACException e) {
                Toast.makeText(FindPswActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
            }

            public void success(Boolean isExist) {
                if (!isExist) {
                    Toast.makeText(FindPswActivity.this, R.string.register_phone_not_exist, Toast.LENGTH_LONG).show();
                    tvSendAgain.setText(R.string.regpage_phone_getidentifying);
                    tvSendAgain.setClickable(true);
                    // Setting timer to 0 ends the countdown on the next tick: the handler shows 0,
                    // lowers timer to -1, finds it not above 0, restores the resend text and
                    // resets timer to the full value.
                    timer = 0;
                } else {
                    // Only numbers the account manager reports as registered get a verification
                    // code.
                    getVerifyCode();
                }
            }
        });
    }

    private void getVerifyCode() {
        // On error only a toast is shown; the countdown keeps running, so the user must wait for
        // it to end before asking again.
        AC.accountMgr().sendVerifyCode(phoneTxt, 0, new VoidCallback() {
            public void error(ACException e) {
                Toast.makeText(FindPswActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
            }

            public void success() {
                // the countdown goes on until a new code may be asked for
                Toast.makeText(FindPswActivity.this, "验证码已发送", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Checks the code with the account manager first and calls resetPassword only when the answer
     * is true; a false answer just shows the wrong-code message.
     */
    private void checkVerifyCode() {
        AC.accountMgr().checkVerifyCode(phoneTxt, code, new PayloadCallback<Boolean>() {
            public void error(ACException e) {
                Toast.makeText(FindPswActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
            }

            public void success(Boolean result) {
                if (result) {
                    resetPassword();
                } else {
                    Toast.makeText(FindPswActivity.this, R.string.verify_code_error, Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Sends phone, new password and code; on success it only shows a message, without saving the
     * password or closing the screen as the finish path does.
     */
    private void resetPassword() {
        AC.accountMgr().resetPassword(phoneTxt, pwd, code, new PayloadCallback<ACUserInfo>() {
            public void error(ACException e) {
                Toast.makeText(FindPswActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
            }

            public void success(ACUserInfo result) {
                Toast.makeText(FindPswActivity.this, R.string.reset_psw_suss, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // All four fields are read and trimmed on every click, whichever view was tapped, so the
        // later checks and callbacks use the values as they were at click time.
        phoneTxt = mEditInputPhone.getText().toString().trim();
        code = mEditInputIdentify.getText().toString().trim();
        pwd = new_pwd_input.getText().toString().trim();
        surePwd = sure_pwd_input.getText().toString().trim();
        switch (v.getId()) {
            case R.id.resend:
                if (phoneTxt == null || phoneTxt.equals("")) {
                    Toast.makeText(this, R.string.regpage_phone_format, Toast.LENGTH_LONG).show();
                } else {
                    // Accepts exactly 11 digits starting with 1: "13800138000" passes, while
                    // "23800138000" or a 10-digit number shows the format message.
                    if (!phoneTxt.matches("^[1]\\d{10}$")) {
                        Toast.makeText(this, R.string.regpage_txtremider_phone, Toast.LENGTH_LONG).show();
                    } else {
                        // The resend control is made unclickable before the request, so a second
                        // tap cannot start a second countdown; the first tick arrives after 1000
                        // ms.
                        tvSendAgain.setClickable(false);
                        message = handler.obtainMessage();
                        message.what = REFLESH;
                        handler.sendMessageDelayed(message, 1000);
                        checkExist();
                    }
                }

                break;
            case R.id.img_pwd_cansee:
                // With clickTotal at 1 (odd) the password is shown as plain text with the
                // cipherpwd icon; at 2 (even) it is masked again with the plainpwd icon.
                if (clickTotal % 2 != 0) {
                    new_pwd_input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    ivPwdCanSee.setImageResource(R.drawable.cipherpwd);
                } else {
                    new_pwd_input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    ivPwdCanSee.setImageResource(R.drawable.plainpwd);
                }
                clickTotal++;

                break;
            case R.id.img_sure_pwd_cansee:
                if (clickSureTotal % 2 != 0) {
                    sure_pwd_input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    ivSurePwdCanSee.setImageResource(R.drawable.cipherpwd);
                } else {
                    sure_pwd_input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    ivSurePwdCanSee.setImageResource(R.drawable.plainpwd);
                }
                clickSureTotal++;
                break;
            case R.id.finishBtn:
                if (checkInput()) {
                    // Disabled while the request is in flight so it cannot be sent twice; both
                    // callbacks enable it again.
                    finishBtn.setEnabled(false);
                    AC.accountMgr().resetPassword(phoneTxt, pwd, code, new PayloadCallback<ACUserInfo>() {
                        public void error(ACException e) {
                            Toast.makeText(FindPswActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
                            finishBtn.setEnabled(true);
                        }

                        public void success(ACUserInfo v) {
                            Toast.makeText(FindPswActivity.this, R.string.update_psw_suss_str, Toast.LENGTH_LONG).show();
                            // Stored so the login screen can prefill the new password.
                            share.setPasswd(pwd);
                            finishBtn.setEnabled(true);
                            finish();
                        }
                    });
                }
                break;
            case R.id.win_left_icon:
                finish();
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

    public void onPause() {
        super.onPause();
        // Hides the keyboard tied to the phone field's window whenever the screen pauses.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditInputPhone.getWindowToken(), 0); // 强制隐藏键盘
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (tvSendAgain != null) {
                tvSendAgain.setText("已发送(" + timer + ")");
                timer--;
                if (timer != 0) {
                    handler.postDelayed(this, 1000);
                } else {
                    tvSendAgain.setText(R.string.regpage_phone_sendagain);
                    tvSendAgain.setClickable(true);
                    tvSendAgain.setBackgroundColor(getResources().getColor(R.color.bg_regpage_getidentifying));
                    timer = AppConfig.GETCODETIME;
                }
            }
        }
    };
    /**
     * Each REFLESH message is one tick: it shows the current timer, lowers it, and posts the next
     * message one second later while timer is still above 0. For example, with timer at 2 it shows
     * "(2)" and goes on; at 1 it shows "(1)", reaches 0, then restores the resend text and full
     * timer.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFLESH:
                    Logger.w("w", "已发送(" + timer + ")");
                    tvSendAgain.setText("已发送(" + timer + ")");
                    timer--;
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
                default:
                    break;
            }
            // The base handler is called after the switch for every message, whatever its code.
            super.handleMessage(msg);
        }
    };

    protected void initViews() {
        tvSendAgain = (TextView) findViewById(R.id.resend);
        finishBtn = (RelativeLayout) findViewById(R.id.finishBtn);
        tvTitle = (TextView) findViewById(R.id.win_title);
        ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);
        ivPwdCanSee = (ImageView) findViewById(R.id.img_pwd_cansee);
        ivSurePwdCanSee = (ImageView) findViewById(R.id.img_sure_pwd_cansee);
        mEditInputPhone = (EditTextWithClearButon) findViewById(R.id.et_reg_phoneno);
        // Only the raw input type is set to number, which brings up a numeric keypad for the phone
        // field.
        mEditInputPhone.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        mEditInputIdentify = (EditTextWithClearButon) findViewById(R.id.identifying_code);
        new_pwd_input = (EditTextWithClearButon) findViewById(R.id.new_pwd_input);
        sure_pwd_input = (EditTextWithClearButon) findViewById(R.id.sure_pwd_input);
        tvTitle.setText(R.string.find_password_title_str);
        ivBackIamge.setBackgroundResource(R.drawable.icon_back);
    }

    protected void initEvents() {
        ivPwdCanSee.setOnClickListener(this);
        tvSendAgain.setOnClickListener(this);
        ivSurePwdCanSee.setOnClickListener(this);
        ivBackIamge.setOnClickListener(this);
        finishBtn.setOnClickListener(this);
        // Focuses the phone field and forces the keyboard open so the user can start typing right
        // away.
        mEditInputPhone.setFocusable(true);
        mEditInputPhone.setFocusableInTouchMode(true);
        mEditInputPhone.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditInputPhone, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /*
     * 用来校验输入的正确性
     */
    private boolean checkInput() {
        // Checks run in a fixed order: empty phone, phone format, empty code, password length,
        // then matching confirmation. The first one that fails shows its own message and the
        // method returns false, so only one message appears per tap.
        boolean bool = false;
        if (phoneTxt == null || phoneTxt.equals("")) {
            Toast.makeText(this, R.string.regpage_phone_format, Toast.LENGTH_LONG).show();
        } else {
            if (!phoneTxt.matches("^[1]\\d{10}$")) {
                Toast.makeText(this, R.string.regpage_txtremider_phone, Toast.LENGTH_LONG).show();
            } else {
                if (code.equals("")) {
                    Toast.makeText(this, R.string.regpage_txt_getcode, Toast.LENGTH_LONG).show();
                } else {
                    // The bounds are inclusive and apply to the trimmed text: 6 or 16 characters
                    // pass, while 5 or 17 fail.
                    if (pwd.length() < 6 || pwd.length() > 16) {
                        Toast.makeText(this, R.string.regpage_et_inputpwdhit, Toast.LENGTH_LONG).show();
                    } else {
                        if (!pwd.equals(surePwd)) {
                            Toast.makeText(this, R.string.regpage_et_pwd_compare, Toast.LENGTH_LONG).show();
                        } else {
                            bool = true;
                        }
                    }
                }
            }
        }
        return bool;
    }

}
