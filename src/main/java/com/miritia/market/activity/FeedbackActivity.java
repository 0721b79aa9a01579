/*
 * Collects feedback text and an optional contact and posts them as a form to the user API with
 * act=feedback. onCreate wires the send button to this screen's onClick and may prefill the text
 * from EXTRA_CONTENT. send() checks that the trimmed text is not empty, then locks the button and
 * shows a loading dialog while Ion posts with a 15 second timeout. The callback undoes both and
 * shows the answer, from readAnswer or a network failure message, in the answer view and in a
 * toast.
 */
package com.miritia.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈: takes a text and a contact, posts them with act=feedback to the user API and shows
 * the server's answer.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Target of the form post in send(); op is part of the URL, while act, content and contact go
	 * in the body.
	 */
	public static final String FEEDBACK_URL = "http://www.market.example/api.php?op=az_user";
	/** Optional text to put in the feedback field when the screen opens. */
	public static final String EXTRA_CONTENT = "EXTRA_CONTENT";

	private EditText mContentEdit;
	private EditText mContactEdit;
	private Button mSendButton;
	private TextView mAnswerText;

	public static void start(Activity activity, String content) {
		Intent intent = new Intent();
		intent.setClass(activity, FeedbackActivity.class);
		intent.putExtra(EXTRA_CONTENT, content);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initTitle("意见反馈");
		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
			@Override
			public void onClick() {
				finish();
			}
		});
		setTitleBackgroup(R.color.manage_title);

		mContentEdit = (EditText) findViewById(R.id.feedback_content);
		mContactEdit = (EditText) findViewById(R.id.feedback_contact);
		mSendButton = (Button) findViewById(R.id.feedback_send);
		mAnswerText = (TextView) findViewById(R.id.feedback_answer);
		mSendButton.setOnClickListener(this);

		String content = getIntent().getStringExtra(EXTRA_CONTENT);
		if (!TextUtils.isEmpty(content)) {
			mContentEdit.setText(content);
			// Puts the cursor after the prefilled text so typing continues it.
			mContentEdit.setSelection(content.length());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.feedback_send) {
			send();
		}
	}

	private void send() {
		String content = mContentEdit.getText().toString().trim();
		String contact = mContactEdit.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(mActivity, "请输入反馈内容", Toast.LENGTH_SHORT).show();
			return;
		}
		// Stays disabled until the callback runs, on failure as well as success, so taps in the
		// meantime cannot start a second post.
		mSendButton.setEnabled(false);
		mAnswerText.setText("");
		showLoadingDialog(true);
		Ion.with(mActivity).load(FEEDBACK_URL).setTimeout(15000)
				.setBodyParameter("act", "feedback")
				.setBodyParameter("content", content)
				.setBodyParameter("contact", contact).asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						showLoadingDialog(false);
						mSendButton.setEnabled(true);
						String answer;
						// A failed request and a null body both count as failure; only a real body
						// reaches readAnswer.
						if (e != null || result == null) {
							answer = "提交失败，请检查网络后重试";
						} else {
							answer = readAnswer(result);
						}
						mAnswerText.setText(answer);
						Toast.makeText(mActivity, answer, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * The text to show for a server response: the "mesage" field the user API answers with (or
	 * "message"), else the response as it came.
	 */
	static String readAnswer(String result) {
		// Examples: {"mesage":"ok"} gives ok; {"code":1} has neither field and gives the whole
		// JSON text; a plain fail is not JSON and is shown as it is; a blank body gives 已提交.
		String text = result.trim();
		try {
			JSONObject jsonObject = new JSONObject(text);
			String mesage = jsonObject.optString("mesage", "");
			if (mesage.length() == 0) {
				mesage = jsonObject.optString("message", "");
			}
			if (mesage.length() > 0) {
				return mesage;
			}
		} catch (JSONException e) {
			// not a JSON object: show the text itself
		}
		return text.length() == 0 ? "已提交" : text;
	}
}
