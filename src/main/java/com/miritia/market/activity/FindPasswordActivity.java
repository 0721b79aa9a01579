/*
 * Lets a user reset a forgotten password by phone: the user enters an 11-digit number, asks the
 * server for a verification code, then submits that code with a new password. A code request
 * disables the send button and starts a Timer that ticks once a second. Each tick posts the
 * seconds left through a main-looper Handler, which relabels the button and calls stopCountdown
 * once the count reaches 0. Both server answers arrive in callbacks that toast the server's
 * message. A failed code request and a successful reset also end the countdown, and a successful
 * reset closes the screen.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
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

public class FindPasswordActivity extends BaseActivity implements OnClickListener {

    private ImageView backButton;
    private ImageView passwordToggle;
    ImageView clearAccountButton;
    private EditText accountEdit;
    private EditText verificationEdit;
    private EditText passwordEdit;

    /**
     * Non-null only while a countdown runs; stopCountdown cancels it and sets it back to null, so
     * a later stopCountdown skips the cancel.
     */
    Timer countdownTimer;
    TextView sendVerification;
    /**
     * Seconds left, set to 60 when a code is requested and decremented by CountdownTask on the
     * Timer's background thread right after each tick is posted.
     */
    int countdownSeconds;
    private TextView findButton;
    /**
     * Built on the main looper, so ticks posted from the Timer thread update the button on the UI
     * thread.
     */
    Handler handler = new FindPasswordHandler(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findpassword);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running Timer and drops queued ticks before the activity goes away, so no tick
        // reaches the handler after destruction.
        stopCountdown();
        super.onDestroy();
    }

    /**
     * Looks up the form's views and routes every clickable one to this activity's onClick; the
     * account field's watcher toggles the clear button as text comes and goes.
     */
    private void initViews() {
        accountEdit = (EditText) findViewById(R.id.find_account_edit);
        verificationEdit = (EditText) findViewById(R.id.find_verification_edit);
        sendVerification = (TextView) findViewById(R.id.send_verification);
        passwordEdit = (EditText) findViewById(R.id.find_psw_edit);
        passwordToggle = (ImageView) findViewById(R.id.regis_togg);
        findButton = (TextView) findViewById(R.id.dofind);
        backButton = (ImageView) findViewById(R.id.back);
        clearAccountButton = (ImageView) findViewById(R.id.find_account_empty);
        passwordToggle.setOnClickListener(this);
        sendVerification.setOnClickListener(this);
        findButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        clearAccountButton.setOnClickListener(this);
        accountEdit.addTextChangedListener(new PhoneTextWatcher(FindPasswordActivity.this));
    }

    /**
     * Opens this screen from any Context, calling startActivity on that context with a plain
     * explicit intent.
     */
    public static void start(Context context) {
        Intent starter = new Intent();
        starter.setClass(context, FindPasswordActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; an id not listed falls to default and does nothing.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.regis_togg:
                // Only the exact input type 0x90 switches to 0x81; any other type, including
                // whatever the layout sets at first, switches to 0x90, and the icon changes to
                // match. The selection is re-placed at the end of the text after each change so
                // the cursor stays after the last character.
                if (passwordEdit.getInputType() == 0x90) {
                    passwordEdit.setInputType(0x81);
                    Editable etable = passwordEdit.getText();
                    Selection.setSelection(etable, etable.length());
                    passwordToggle.setImageResource(R.drawable.ic_switch_password_normal);
                } else {
                    passwordEdit.setInputType(0x90);
                    Editable etable = passwordEdit.getText();
                    Selection.setSelection(etable, etable.length());
                    passwordToggle.setImageResource(R.drawable.ic_switch_password_highlight);
                }
                break;
            case R.id.find_account_empty:
                // Emptying the field lets PhoneTextWatcher hide this clear button again.
                accountEdit.setText("");
                break;
            case R.id.dofind:
                submitPasswordReset();
                break;
            case R.id.send_verification:
                sendVerificationCode();
                break;
            default:
                break;
        }
    }

    /**
     * Checks the phone, then the code, then the password, and stops at the first problem with one
     * toast. Only when all three pass does it show progress and post the forget_password request,
     * whose answer goes to ResetPasswordCallback.
     */
    private void submitPasswordReset() {
        final String userBasicInfo = accountEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String vertification = verificationEdit.getText().toString();

        boolean isValidPhone = isValidPhone(userBasicInfo);
        if (TextUtils.isEmpty(userBasicInfo) || !isValidPhone) {

            Toast.makeText(mContext, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(vertification)) {
            Toast.makeText(mContext, "请输入手机验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        // The bound is inclusive: 6 and 20 characters pass, while 5 or 21 are refused.
        if (TextUtils.isEmpty(password) || password.length() < 6 || password.length() > 20) {

            Toast.makeText(mContext, "密码应为6-20位", Toast.LENGTH_SHORT).show();
            return;

        }

        // Progress stays visible until ResetPasswordCallback hides it, which that callback does
        // first on every outcome.
        showProgress(true);

        // The request times out after 8000 ms; a timeout reaches the callback as an exception and
        // shows the network toast.
        Ion.with(mContext).load("https://api.market.example/api.php?op=user_box")
                .setTimeout(8000)
                .setBodyParameter("act", "forget_password").setBodyParameter("apimd", ApiParamUtil.getApiMd())
                .setBodyParameter("phone", userBasicInfo).setBodyParameter("new_pwd", password).setBodyParameter("phone_code", vertification)
                .asJsonObject().setCallback(new ResetPasswordCallback(this));
    }

    /**
     * Checks the number, then locks the send button and starts the 60-second countdown before the
     * create_code request goes out, so the button stays locked while the request is in flight.
     * SendCodeCallback releases the lock if the request fails or is refused.
     */
    private void sendVerificationCode() {
        final String phone = accountEdit.getText().toString();

        boolean isValidPhone = isValidPhone(phone);
        if (TextUtils.isEmpty(phone) || !isValidPhone) {
            Toast.makeText(mContext, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        // While the button is unclickable it cannot start a second countdown; stopCountdown makes
        // it clickable again.
        sendVerification.setClickable(false);
        sendVerification.setTextColor(Color.WHITE);
        sendVerification.setBackgroundResource(R.drawable.regist_send_verification);

        countdownTimer = new Timer();
        countdownSeconds = 60;
        CountdownTask countdownTask = new CountdownTask(FindPasswordActivity.this);

        // A delay of 0 runs the first tick at once. The button therefore reads 60 immediately, 59
        // a second later, down to 1, and resets on the tick carrying 0, about 60 seconds after the
        // tap.
        countdownTimer.schedule(countdownTask, 0, 1000);

        Ion.with(mContext).load("https://api.market.example/api.php?op=user_box").setTimeout(8000)
                .setBodyParameter("act", "create_code").setBodyParameter("apimd", ApiParamUtil.getApiMd()).setBodyParameter("phone", phone)
                .setBodyParameter("code_type", "1").asJsonObject().setCallback(new SendCodeCallback(this));
    }

    /**
     * Accepts exactly 11 digits: a leading 1, a second digit of 3, 4, 5, 7 or 8, then nine more
     * digits. For example, 13812345678 passes, 12812345678 fails on its second digit, and
     * 1381234567 fails with only 10 digits. The pattern is compiled on each call.
     */
    public static boolean isValidPhone(String mobile) {
        Pattern p = Pattern.compile("^(1[34578][0-9])\\d{8}$");
        Matcher m = p.matcher(mobile);
        return m.matches();
    }

    /** The clear button shows while a phone number is typed. */
    class PhoneTextWatcher implements android.text.TextWatcher {
        PhoneTextWatcher(FindPasswordActivity activity) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the field does
            // not resize as text appears or disappears.
            clearAccountButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** One countdown second: posts the seconds left to the handler. */
    class CountdownTask extends java.util.TimerTask {
        CountdownTask(FindPasswordActivity activity) {
        }

        @Override
        public void run() {
            // Posts the current count and then decrements it, so messages carry 60, 59, … 0; the
            // handler reads only the value carried in each message.
            handler.obtainMessage(0, countdownSeconds--, 0).sendToTarget();
        }
    }

    /** Shows the seconds left on the send button; at 0 the button can send again. */
    class FindPasswordHandler extends Handler {
        FindPasswordHandler(FindPasswordActivity activity) {
            // Bound to the main looper explicitly, so messages are handled on the UI thread
            // whichever thread sends them.
            super(android.os.Looper.getMainLooper());
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // A count of 0 or less ends the countdown.
            if (msg.arg1 > 0) {
                sendVerification.setText(msg.arg1 + "秒后重新获取");
            } else {
                stopCountdown();
            }
        }
    }

    /** Ends the countdown and lets the send button ask for a code again. */
    void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        // Removing what=0 messages drops ticks the Timer already queued, which would otherwise
        // relabel the button after this reset.
        handler.removeMessages(0);
        sendVerification.setClickable(true);
        sendVerification.setTextColor(0xffffffff);
        sendVerification.setBackgroundResource(R.drawable.verificationcode_enable);
        sendVerification.setText("获取验证码");
    }

    /** Answer to the code request: {status, mesage}; a refusal or failure ends the countdown. */
    class SendCodeCallback implements com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject> {
        SendCodeCallback(FindPasswordActivity activity) {
        }

        @Override
        public void onCompleted(Exception e, com.google.gson.JsonObject result) {
            // The countdown started before this request, so a network failure has to stop it to
            // let the user ask again.
            if (e != null || result == null) {
                Toast.makeText(mContext, "验证码发送失败，请检查网络", Toast.LENGTH_SHORT).show();
                stopCountdown();
                return;
            }
            Toast.makeText(mContext, result.get("mesage").getAsString(), Toast.LENGTH_SHORT).show();
            // Only status 1 leaves the countdown running; any other status stops it at once so the
            // button can be used again.
            if (result.get("status").getAsInt() != 1) {
                stopCountdown();
            }
        }
    }

    /** Answer to the reset: {status, mesage}; after a reset the screen closes. */
    class ResetPasswordCallback implements com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject> {
        ResetPasswordCallback(FindPasswordActivity activity) {
        }

        @Override
        public void onCompleted(Exception e, com.google.gson.JsonObject result) {
            // Hides progress before any branch, so the indicator never outlives the request.
            showProgress(false);
            if (e != null || result == null) {
                Toast.makeText(mContext, "密码重置失败，请检查网络", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(mContext, result.get("mesage").getAsString(), Toast.LENGTH_SHORT).show();
            // On status 1 the countdown is stopped before the screen closes; any other status
            // leaves the form open for another try.
            if (result.get("status").getAsInt() == 1) {
                stopCountdown();
                finish();
            }
        }
    }
}
