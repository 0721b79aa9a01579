/*
 * Password recovery form: the user types an email and repeats a number shown on screen, and a
 * matching pair is posted to the account service's forget_password action. The number is generated
 * and checked locally, and tapping it draws a new one. The server's "mesage" text appears as a
 * toast, and the hosting activity closes only when that text equals the expected success message.
 */
package com.miritia.market;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class FindPasswordFragment extends BaseFragment implements
		View.OnClickListener {
	private Button findpsw_dobtn;
	private EditText findpsw_email_edit;
	private EditText findpsw_verficode_edit;
	private TextView findpsw_verfi_textv;

	public static FindPasswordFragment newInstance() {
		final FindPasswordFragment f = new FindPasswordFragment();
		final Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.findpsw_layout, null);
		findview(view);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindview();
	}

	private void findview(View v) {
		findpsw_dobtn = (Button) v.findViewById(R.id.findpsw_dobtn);
		findpsw_email_edit = (EditText) v.findViewById(R.id.findpsw_email_edit);
		findpsw_verficode_edit = (EditText) v
				.findViewById(R.id.findpsw_verfi_edit);
		findpsw_verfi_textv = (TextView) v
				.findViewById(R.id.findpsw_verfi_textv);
	}

	private void bindview() {
		findpsw_dobtn.setOnClickListener(this);
		// The number's own view is clickable, so tapping it replaces the displayed number and any
		// code typed for the old one no longer matches.
		findpsw_verfi_textv.setOnClickListener(this);
		findpsw_verfi_textv.setText("" + getRandomNum());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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

	/**
	 * The checks run in order and stop at the first failure: empty email, then empty code, then
	 * code mismatch. The request is sent only when all three pass. The comparison is exact string
	 * equality with the displayed number, so extra spaces make it fail.
	 */
	private void getpsw() {

		String email = findpsw_email_edit.getText().toString();
		String verficode = findpsw_verficode_edit.getText().toString();
		String verfitv = findpsw_verfi_textv.getText().toString();

		if (TextUtils.isEmpty(email)) {
			Toast.makeText(mContext, "邮箱不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(verficode)) {
			Toast.makeText(mContext, "验证码不能为空", Toast.LENGTH_SHORT).show();
		} else if (!verficode.equals(verfitv)) {
			Toast.makeText(mContext, "验证码输入错误", Toast.LENGTH_SHORT).show();
		} else {

			Ion.with(mContext, "http://www.account.example/api.php?op=az_user")
					.setTimeout(5000)
					.setBodyParameter("act", "forget_password")
					.setBodyParameter("email", email)
					.asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject json) {
							// request failed, tell the user
							if (e != null || json == null) {
								Toast.makeText(mContext, "网络错误，请稍后重试",
										Toast.LENGTH_SHORT).show();
								return;
							}

							// Reads the field spelled "mesage". The success check compares the
							// whole text exactly, so any other wording, including an error
							// message, is shown but keeps the screen open.
							String asString = json.get("mesage")
									.getAsString();

							if (asString.equals("密码找回邮件已发送成功，请进入邮件查看！")) {
								Toast.makeText(mContext, asString,
										Toast.LENGTH_SHORT).show();
								mContext.finish();
							} else {
								Toast.makeText(mContext, asString,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
	}

	/**
	 * (int)(Math.random() * 9999) yields 0 to 9998. Values below 999 are drawn again, so the
	 * result lies between 999 and 9998; for example, a draw of 0.5 gives 4999.
	 */
	private int getRandomNum() {
		int num = (int) (Math.random() * 9999);
		while (num < 999) {
			num = (int) (Math.random() * 9999);
		}
		return num;
	}
}
