/*
 * Handles the forgot-password screen: the user enters an email and copies a locally generated
 * numeric code shown in a TextView. Tapping the code makes a new one. Tapping the button checks
 * the inputs in order, then POSTs the email with act=forget_password and shows the server's
 * message, closing the screen when the message is the success text.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.miritia.market.R;
import com.miritia.market.base.BaseFragment;

/**
 * 忘记密码
 * 
 */
public class FindPasswordFragment extends BaseFragment implements
		OnClickListener {
	private EditText findpsw_email_edit, findpsw_verficode_edit;

	private Button findpsw_dobtn;

	private TextView findpsw_verfi_textv;

	public static FindPasswordFragment newInstance() {
		FindPasswordFragment f = new FindPasswordFragment();
		Bundle b = new Bundle();
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.findpsw_layout, null);
		findview(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindview();
	}

	private void findview(View view) {
		findpsw_dobtn = (Button) view.findViewById(R.id.findpsw_dobtn);
		findpsw_email_edit = (EditText) view
				.findViewById(R.id.findpsw_email_edit);
		findpsw_verficode_edit = (EditText) view
				.findViewById(R.id.findpsw_verfi_edit);
		findpsw_verfi_textv = (TextView) view
				.findViewById(R.id.findpsw_verfi_textv);

	}

	private void bindview() {
		findpsw_dobtn.setOnClickListener(this);
		findpsw_verfi_textv.setOnClickListener(this);
		// The code is shown at once, and getpsw later compares the user's input with this text.
		findpsw_verfi_textv.setText("" + getRandomNum());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the displayed code replaces it with a new one, so any code typed earlier no
		// longer matches.
		case R.id.findpsw_verfi_textv:
			findpsw_verfi_textv.setText("" + getRandomNum());
			break;
		case R.id.findpsw_dobtn:
			getpsw();

			break;

		default:
			break;
		}
	}

	private void getpsw() {
		String email = findpsw_email_edit.getText().toString();
		String verficode = findpsw_verficode_edit.getText().toString();
		String verfitv = findpsw_verfi_textv.getText().toString();
		// Checks run in order and only the first failure is shown: empty email, empty code, then a
		// code that differs from the displayed one. The match is an exact string compare.
		if (TextUtils.isEmpty(email)) {
			Toast.makeText(mContext, "邮箱不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(verficode)) {
			Toast.makeText(mContext, "验证码不能为空", Toast.LENGTH_SHORT).show();
		} else if (!verficode.equals(verfitv)) {
			Toast.makeText(mContext, "验证码输入错误", Toast.LENGTH_SHORT).show();
		} else {
			// Sent as form body parameters with a 5000 ms timeout.
			Ion.with(mContext, "http://www.appmarket.example/api.php?op=az_user")
					.setTimeout(5000)
					.setBodyParameter("act", "forget_password")
					.setBodyParameter("email", email)
					.asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject result) {
							// Any error or null body gives one generic "network request failed,
							// try later" toast.
							if (e != null || result == null) {
								Toast.makeText(mContext, "网络请求失败，请稍后重试",
										Toast.LENGTH_SHORT).show();
								return;
							}
							String message = result.get("mesage").getAsString();
							// The screen closes only when the server returns this exact success
							// text, that a recovery email was sent; any other message is just
							// shown as a toast.
							if (message
									.equals("密码找回邮件已发送成功，请进入邮件查看！")) {
								Toast.makeText(mContext, message,
										Toast.LENGTH_SHORT).show();
								mContext.finish();
							} else {
								Toast.makeText(mContext, message,
										Toast.LENGTH_SHORT).show();
							}

						}
					});
		}
	}

	/* 产生随机数 */
	private int getRandomNum() {
		// Math.random()*9999 truncates to 0..9998, and the loop redraws while below 999, so the
		// code is always between 999 and 9998.
		int code = (int) (Math.random() * 9999);

		while (code < 999) {
			code = (int) (Math.random() * 9999);
		}
		return code;
	}

}
