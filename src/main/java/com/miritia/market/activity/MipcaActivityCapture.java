package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;

/**
 * 扫一扫, opened from MainActivity's title bar. The camera scanner is not part of this build:
 * the screen only says that scanning is not available here and offers a way back. MainActivity
 * starts it without asking for a result, so it returns nothing.
 */
public class MipcaActivityCapture extends BaseActivity {

	public static void launch(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, MipcaActivityCapture.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mipca_capture);
		initTitle("扫一扫");
		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
			@Override
			public void onClick() {
				finish();
			}
		});
		setTitleBackgroup(R.color.manage_title);
		findViewById(R.id.capture_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
