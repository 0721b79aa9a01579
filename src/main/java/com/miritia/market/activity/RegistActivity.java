/*
 * Runs the sign-up screen: it collects account, password, nickname and email, checks them locally
 * and posts them with Ion to the user API. When the server returns its success message, it logs in
 * through the two URLs returned in the reply and passes account and password to LoginActivity
 * through static fields. It then opens that screen and closes itself. The code button starts a 60
 * second countdown driven by a Timer, whose ticks go through a Handler so the button is changed on
 * the UI thread; onDestroy cancels the timer.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.coustomview.RoundImageView;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.LoginUtil;

import java.util.Timer;
import java.util.TimerTask;

public class RegistActivity extends BaseActivity implements View.OnClickListener {

	private ToggleButton regis_togg;
	private EditText regis_psw_edit;
	private EditText regis_account_edit;// 账号
	private EditText regis_vercode_edit;
	private EditText regis_name_edit;
	private RoundImageView regis_userphoto;
	private TextView regis_verifcode_btn;
	private View regis_regisbtn;
	private EditText regis_email_edit;
	private ImageView regis_back;
	/**
	 * Seconds left in the code countdown, shown on the button and decremented once per tick by the
	 * handler.
	 */
	private int timecount;

	public static void launch(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, RegistActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		this.setTitleBackgroup(R.color.manage_title);
		findview();
	}

	private void findview() {

		regis_togg = (ToggleButton) findViewById(R.id.regis_togg);
		regis_psw_edit = (EditText) findViewById(R.id.regis_psw_edit);
		regis_account_edit = (EditText) findViewById(R.id.regis_account_edit);
		regis_vercode_edit = (EditText) findViewById(R.id.regis_vercode_edit);
		regis_name_edit = (EditText) findViewById(R.id.regis_name_edit);
		regis_userphoto = (RoundImageView) findViewById(R.id.regis_userphoto);
		regis_verifcode_btn = (TextView) findViewById(R.id.regis_verifcode_btn);
		regis_regisbtn = (View) findViewById(R.id.regis_regisbtn);
		regis_email_edit=(EditText)findViewById(R.id.regis_email_edit);
		regis_back=(ImageView)findViewById(R.id.regist_back);

		regis_verifcode_btn.setOnClickListener(this);
		regis_regisbtn.setOnClickListener(this);
		regis_back.setOnClickListener(this);

		regis_togg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Unchecked shows the password as plain text and checked masks it. Moving the
				// selection to the end keeps the cursor after the text once the input type is
				// swapped.
				if (!regis_togg.isChecked()) {
					regis_psw_edit.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					regis_psw_edit.setSelection(regis_psw_edit.getText()
							.length());

				} else {
					regis_psw_edit.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					regis_psw_edit.setSelection(regis_psw_edit.getText()
							.length());

				}

			}
		});
		regis_account_edit.addTextChangedListener(new MyWatcher());

	}

	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.regist_back:
			finish();
			break;
		case R.id.regis_verifcode_btn:
			getVerificationCode();

			break;
		case R.id.regis_regisbtn:
			doregis();

			break;

		default:
			break;
		}

	}

	private void getVerificationCode() {
		// The button stays unclickable until the countdown reaches zero, so a second countdown
		// cannot start over a running one.
		regis_verifcode_btn.setClickable(false);
		regis_verifcode_btn
				.setBackgroundResource(R.drawable.verificationcode_enable);
		timer = new Timer();
		timecount = 60;

		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// The timer thread must not touch views, so each tick only posts message 0 for the
				// handler to act on.
				handler.sendEmptyMessage(0);

			}
		};
		timer.schedule(task, 0, 1000);

	}

	/**
	 * It is created during activity construction on the main thread, so handleMessage runs there.
	 * Trace: the first tick, at delay 0, shows 60s and leaves 59. The tick that finds 0 shows 0s,
	 * cancels the timer and restores the label and clickability, and the trailing decrement then
	 * leaves 59, which getVerificationCode resets to 60 on the next press.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			regis_verifcode_btn.setText(timecount + "s");

			if (timecount == 0) {
				timecount = 60;
				timer.cancel();
				regis_verifcode_btn.setText("获取验证码");
				regis_verifcode_btn.setClickable(true);
				regis_verifcode_btn
						.setBackgroundResource(R.drawable.verificationcode_selector);

			}
			timecount--;

		};
	};
	private Timer timer;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// timer stays null until the code button is first pressed; cancelling it stops ticks from
		// reaching a finished activity.
		if (timer != null) {
			timer.cancel();
		}

	}

	private void doregis() {
		final String account = regis_account_edit.getText().toString();

		String nickname = regis_name_edit.getText().toString();
		final String psw = regis_psw_edit.getText().toString();
		String email=regis_email_edit.getText().toString();
		// The length checks count characters: "a" fails with 1 and "ab" passes with 2. The email
		// is only checked for being non-empty, and the nickname is not checked.
		if (TextUtils.isEmpty(account) || account.length() < 2|| account.length() > 20) {
			Toast.makeText(mActivity, "账号应为2-20位", Toast.LENGTH_SHORT).show();

			return;

		}
		if (TextUtils.isEmpty(psw) || psw.length() < 6 || psw.length() > 20) {
			Toast.makeText(mActivity, "密码应为6-20位", Toast.LENGTH_SHORT).show();
			return;

		}
		if(TextUtils.isEmpty(email)){
			Toast.makeText(mActivity, "请正确填写邮箱信息",Toast.LENGTH_SHORT).show();
			return;
		}
		showLoadingDialog(true);
		Ion.with(mActivity, "https://www.appstore.example/api.php?op=az_user")
		.setTimeout(8000)
		.setBodyParameter("act", "register")
		.setBodyParameter("username",account)
		.setBodyParameter("password", psw)
		.setBodyParameter("nickname", nickname)
		.setBodyParameter("email",email)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
			
			@Override
			public void onCompleted(Exception ex, JsonObject result) {
					// ex is non-null on a network failure or on the 8000 ms timeout; in every
					// branch the loading dialog is closed at the end.
					if(ex==null)
					{
					// The reply's text sits under the key mesage. Success is recognised only by an
					// exact match with the success text, and any other text is shown as is.
					String  message=result.get("mesage").getAsString();
					if(message.equals("用户注册成功！"))
					{
						Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
						String url_bbs=result.get("bbs").getAsString();
					    String url_9669=result.get("9669").getAsString();
					    // Each returned URL goes to LoginUtil.synchronousLogin, and LoginActivity
					    // gets the account and password through its static fields before it is
					    // launched.
					    LoginUtil.synchronousLogin(mActivity, url_9669);
					    LoginUtil.synchronousLogin(mActivity, url_bbs);
					    LoginActivity.regis_account=account;
					    LoginActivity.regis_psw=psw;
					    LoginActivity.launch(mActivity);
						RegistActivity.this.finish();
					}else
					{
					Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
					}
					}else
					{
						Toast.makeText(mActivity, "请求数据失败，请检查网络设置", Toast.LENGTH_SHORT).show();
					}
					showLoadingDialog(false);
				
			}
		});
	
		

	}
	private void addpoint(String uid, String secretkey) {
		Ion.with(mActivity, "http://www.appstore.example/api.php?op=az_user")
		.setTimeout(50 * 1000)
		.setBodyParameter("act", "regeditcoin")
		.setBodyParameter("uid", "regeditcoin")
		.setBodyParameter("secretkey", "regeditcoin")
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {

			@Override
			public void onCompleted(Exception ex, JsonObject result) {

				
			}
		});

		
	}
	

	class MyWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable paramEditable) {

		}

		@Override
		public void beforeTextChanged(CharSequence paramCharSequence,
				int paramInt1, int paramInt2, int paramInt3) {
		}

		@Override
		public void onTextChanged(CharSequence paramCharSequence, int paramInt1,
				int paramInt2, int paramInt3) {
			// The text is replaced with its filtered form only when stringFilter changed it.
			// setText fires this watcher again, and the equality check ends that second pass; the
			// cursor is then put at the end.
			String str = regis_account_edit.getText().toString();
			String newstr = BaseUtil.stringFilter(str.toString());
			if (!str.equals(newstr)) {
				regis_account_edit.setText(newstr);
				regis_account_edit.setSelection(newstr.length());
			}
		}
	}

}
