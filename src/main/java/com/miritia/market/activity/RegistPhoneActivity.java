/*
 * Registers an account with a phone number, a texted verification code and a password. Sending a
 * code validates the number, starts a 60-second countdown on a Timer thread and requests the code;
 * each tick goes through a main-looper Handler that updates the button label until stopCountdown
 * resets it. Registering validates all three fields, posts the form, and on success saves the
 * returned user to the local database, marks the app as logged in, broadcasts the login and
 * closes. stopCountdown also runs on a refused or failed code request and in onDestroy so no tick
 * outlives the screen.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.util.ApiParamUtil;

import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistPhoneActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneInput;


    private EditText codeInput;

    private EditText passwordInput;

    TextView sendCodeButton;

    private TextView registerButton;


    private ImageView backButton;

    ImageView clearPhoneButton;

    public static void launch(Context context) {
        Intent i = new Intent();
        i.setClass(context, RegistPhoneActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_phone);
        bindViews();
    }

    private ImageView togglePasswordView;

    private void bindViews() {
        phoneInput = (EditText) findViewById(R.id.regis_account_edit);
        codeInput = (EditText) findViewById(R.id.regis_verification_edit);
        passwordInput = (EditText) findViewById(R.id.regis_psw_edit);
        sendCodeButton = (TextView) findViewById(R.id.send_verification);
        togglePasswordView = (ImageView) findViewById(R.id.regis_togg);
        registerButton = (TextView) findViewById(R.id.regis_regisbtn);
        backButton = (ImageView) findViewById(R.id.back);
        clearPhoneButton = (ImageView) findViewById(R.id.regis_account_empty);

        sendCodeButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        clearPhoneButton.setOnClickListener(this);
        togglePasswordView.setOnClickListener(this);
        phoneInput.addTextChangedListener(new PhoneTextWatcher2(this));
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer and queued ticks before the views go away.
        stopCountdown();
        super.onDestroy();
    }


    /**
     * Bound to the main looper so that ticks posted from the timer thread update views on the UI
     * thread.
     */
    Handler handler = new RegistHandler(this);

    @Override
    public void onClick(View v) {
        String phone;
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.regis_togg:
                // Flips the password field between input types 144 and 129 and swaps the icon to
                // match, moving the cursor to the end of the text each time.
                if (passwordInput.getInputType() == 144) {
                    passwordInput.setInputType(129);
                    passwordInput.setSelection(passwordInput.getText().length());
                    togglePasswordView.setImageResource(R.drawable.ic_switch_password_normal);
                } else {
                    passwordInput.setInputType(144);
                    passwordInput.setSelection(passwordInput.getText().length());
                    togglePasswordView.setImageResource(R.drawable.ic_switch_password_highlight);
                }
                break;

            case R.id.send_verification:
                // 发送验证码
                phone = phoneInput.getText().toString();
                if (TextUtils.isEmpty(phone) || !isValidPhone(phone)) {
                    Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                } else {
                    // startCountdown repeats the phone check before sending the request.
                    startCountdown();
                }
                break;

            case R.id.regis_account_empty:
                phoneInput.setText("");
                break;

            case R.id.regis_regisbtn:
                //用手机号注册
                submitRegister();
                break;
        }
    }

    private void submitRegister() {
        String phone = phoneInput.getText().toString();
        String code = codeInput.getText().toString();
        String password = passwordInput.getText().toString();

        // Checks run in order and stop at the first failure, so only one toast shows: phone, then
        // code present, then a password of 6 to 20 characters, e.g. a 5-character password is
        // refused.
        if (TextUtils.isEmpty(phone) || !isValidPhone(phone)) {
            Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(code)) {
            Toast.makeText(context, "请输入手机验证码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password) || password.length() < 6 || password.length() > 20) {
            Toast.makeText(context, "密码应为6-20位", Toast.LENGTH_SHORT).show();
        } else {
            // The loading indicator stays up until RegisterCallback hides it, on success and
            // failure alike.
            showLoading(true);
            // The phone number serves as both username and phone, and the password is sent twice,
            // as password and password2; the 8-second timeout bounds the wait.
            Ion.with(context).load("https://www.appmarket.example/api.php?op=user_box").setTimeout(8000)
                    .setBodyParameter("act", "register")
                    .setBodyParameter("apimd", ApiParamUtil.getApiToken())
                    .setBodyParameter("username", phone)
                    .setBodyParameter("password", password).setBodyParameter("password2", password)
                    .setBodyParameter("phone", phone).setBodyParameter("phone_code", code)
                    .asJsonObject().setCallback(new RegisterCallback(this, phone, password));
        }
    }

    /**
     * Null when no countdown runs; stopCountdown cancels and clears it.
     */
    Timer countdownTimer;
    /**
     * Seconds left; decremented on the timer thread by each tick.
     */
    int countdown;

    private void startCountdown() {
        // The button stays unclickable until stopCountdown, so a second countdown cannot start on
        // top of this one.
        sendCodeButton.setClickable(false);
        sendCodeButton.setTextColor(0xffffffff);
        sendCodeButton.setBackgroundResource(R.drawable.regist_send_verification);
        countdownTimer = new Timer();
        countdown = 60;
        CountdownTask2 task = new CountdownTask2(this);
        // The first tick runs at once, then every 1000 ms: ticks post 60, 59, ... down to 0, and
        // the 0 tick, about 60 s in, stops the countdown.
        countdownTimer.schedule(task, 0, 1000);
        String phone = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phone) || !isValidPhone(phone)) {
            Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
        } else {
            Ion.with(context).load("https://www.appmarket.example/api.php?op=user_box").setTimeout(8000).setBodyParameter("act", "create_code")
                    .setBodyParameter("apimd", ApiParamUtil.getApiToken()).setBodyParameter("phone", phone)
                    .setBodyParameter("code_type", "0").asJsonObject().setCallback(new SendCodeCallback2(this));
        }
    }

    /**
     * 验证手机号码
     */
    public static boolean isValidPhone(String str) {
        // Eleven digits: 1, then 3, 4, 5, 7 or 8, then nine more digits; e.g. 13800000000 matches,
        // 12800000000 does not, and any other length fails because matches() needs the whole
        // string.
        String RULE_PHONE = "^(1[34578][0-9])\\d{8}$";
        Pattern p = Pattern.compile(RULE_PHONE);
        Matcher matcher = p.matcher(str);
        return matcher.matches();
    }

    /** The clear button shows while a phone number is typed. */
    class PhoneTextWatcher2 implements android.text.TextWatcher {
        PhoneTextWatcher2(RegistPhoneActivity activity) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(android.text.Editable s) {
            // INVISIBLE keeps the button's space in the layout, so the row does not shift as it
            // appears and hides.
            clearPhoneButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** One countdown second: posts the seconds left to the handler. */
    class CountdownTask2 extends java.util.TimerTask {
        CountdownTask2(RegistPhoneActivity activity) {
        }

        @Override
        public void run() {
            // Post-decrement sends the current value, then lowers it: with countdown at 60 the
            // message carries 60 and the field becomes 59.
            handler.obtainMessage(0, countdown--, 0).sendToTarget();
        }
    }

    /** Shows the seconds left on the send button; at 0 the button can send again. */
    class RegistHandler extends Handler {
        RegistHandler(RegistPhoneActivity activity) {
            super(android.os.Looper.getMainLooper());
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // arg1 holds the seconds left; at 0 or below the label reset replaces the count.
            if (msg.arg1 > 0) {
                sendCodeButton.setText(msg.arg1 + "秒后重新获取");
            } else {
                stopCountdown();
            }
        }
    }

    /** Ends the countdown and lets the send button ask for a code again. */
    void stopCountdown() {
        // The null check lets this run when no countdown was started, as from onDestroy.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        // Drops ticks already queued so none rewrites the label after the reset.
        handler.removeMessages(0);
        sendCodeButton.setClickable(true);
        sendCodeButton.setTextColor(0xffffffff);
        sendCodeButton.setBackgroundResource(R.drawable.verificationcode_enable);
        sendCodeButton.setText("获取验证码");
    }

    /** Answer to the code request: {status, mesage}; a refusal or failure ends the countdown. */
    class SendCodeCallback2 implements com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject> {
        SendCodeCallback2(RegistPhoneActivity activity) {
        }

        @Override
        public void onCompleted(Exception e, com.google.gson.JsonObject result) {
            if (e != null || result == null) {
                Toast.makeText(context, "验证码发送失败，请检查网络", Toast.LENGTH_SHORT).show();
                stopCountdown();
                return;
            }
            // The server's message is shown whether or not the code was sent; status 1 means sent
            // and keeps the countdown going.
            Toast.makeText(context, result.get("mesage").getAsString(), Toast.LENGTH_SHORT).show();
            if (result.get("status").getAsInt() != 1) {
                stopCountdown();
            }
        }
    }

    /**
     * Answer to the registration: {status, mesage, userinfo}. The new user is saved and logged in
     * as the login screen does, and the screen closes.
     */
    class RegisterCallback implements com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject> {
        private final String phone;
        private final String password;

        RegisterCallback(RegistPhoneActivity activity, String phone, String password) {
            this.phone = phone;
            this.password = password;
        }

        @Override
        public void onCompleted(Exception e, com.google.gson.JsonObject result) {
            showLoading(false);
            if (e != null || result == null) {
                Toast.makeText(context, "注册失败，请检查网络", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(context, result.get("mesage").getAsString(), Toast.LENGTH_SHORT).show();
            // Without status 1 and a userinfo object nothing is saved and the screen stays open.
            if (result.get("status").getAsInt() != 1 || !result.has("userinfo")) {
                return;
            }
            com.miritia.market.model.member.UserBaseInfo user = com.miritia.market.model.member.UserBaseInfo
                    .getUserBaseInfofromJson(result.getAsJsonObject("userinfo"));
            // Falls back to the typed phone number when the reply has no account name.
            if (TextUtils.isEmpty(user.account)) {
                user.account = phone;
            }
            // The password stored with the user is the one typed in this form, not one from the
            // reply.
            user.password = password;
            com.miritia.market.db.DbFun db = com.miritia.market.db.DbFun.instance(context);
            // Inserts a new row for an unknown account, otherwise updates the existing one.
            if (db.isExistUserAccount(user.account) == null) {
                db.addUserInfoIntoDB(user);
            } else {
                db.upDataUserbaseinfo(user);
            }
            com.miritia.market.base.MyApplication.getInstance().setUserInfo(user);
            com.miritia.market.base.MyApplication.getInstance().setIsloginOK(true);
            LoginActivity.sendLoginBrodCast(context);
            // Ends the countdown before finishing so no tick reaches the closing screen.
            stopCountdown();
            finish();
        }
    }
}
