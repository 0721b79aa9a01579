/*
 * Shared base for the app's FragmentActivity screens: it keeps a reference to itself, fills the
 * title bar (title text, left and right image buttons, background) and shows or hides one loading
 * dialog at a time. The title helpers look their views up with findViewById, so they work only
 * after the subclass has set a layout that contains the title bar ids. The section near the end
 * offers the same behaviour under other names that call the original methods.
 */
package com.miritia.market.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.fragment.ProgressDialogFragment;

public class BaseActivity extends FragmentActivity {

	public Activity mActivity;
	ImageView mLeftImageView, mRightImageView;
	TextView mTitTextView;
	LinearLayout mTitleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here, not at declaration, so subclasses and inner callbacks can use mActivity as a
		// Context once onCreate has run.
		mActivity = this;
	}

	/**
	 * Parameterless click callback, so callers of initLeftAction and initRightAction pass an
	 * action without handling the View.
	 */
	public interface BtnOnClickListen {
		public void onClick();
	}

	public void initTitle(String title) {
		mTitTextView = (TextView) findViewById(R.id.main_title);
		mTitTextView.setText(title);
	}

	/**
	 * Makes the left title button visible, sets its drawable resource and forwards each click to
	 * clickListen, which must not be null.
	 */
	public void initLeftAction(int res, final BtnOnClickListen clickListen) {
		mLeftImageView = (ImageView) findViewById(R.id.main_menu_left);
		mLeftImageView.setVisibility(View.VISIBLE);
		mLeftImageView.setImageResource(res);
		mLeftImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickListen.onClick();
			}
		});
	}

	public void setTitleBackgroup(int drawalbeRes) {
		mTitleView = (LinearLayout) findViewById(R.id.titleview);
		mTitleView.setBackgroundResource(drawalbeRes);
	}

	/**
	 * Unlike setTitleBackgroup, the argument is a color value for setBackgroundColor, not a
	 * drawable resource id.
	 */
	public void setTitleBackcolor(int drawalbeRes) {
		mTitleView = (LinearLayout) findViewById(R.id.titleview);
		mTitleView.setBackgroundColor(drawalbeRes);
	}

	public void initRightAction(int res, final BtnOnClickListen clickListen) {
		mLeftImageView = (ImageView) findViewById(R.id.main_menu_right);
		mLeftImageView.setVisibility(View.VISIBLE);
		mLeftImageView.setImageResource(res);
		mLeftImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickListen.onClick();
			}
		});
	}

	/**
	 * The home (up) item finishes the activity, and every item, home included, is still passed on
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 加载等待转子
	ProgressDialogFragment mDialogFragment = null;

	/**
	 * Dismisses any dialog shown before and ignores errors from dismiss, then shows a new one
	 * under the tag "dialog" if bShow is true, so two calls with true still leave a single dialog
	 * and false only hides.
	 */
	public void showLoadingDialog(boolean bShow) {
		if (mDialogFragment != null) {
			try {
				mDialogFragment.dismiss();
			} catch (Exception e) {
			}
		}
		if (bShow) {
			mDialogFragment = ProgressDialogFragment.newInstance("努力加载中");
			mDialogFragment.show(getSupportFragmentManager(), "dialog");
		}
	}

	// ------------------------------------------------------------------ the newer screens' names

	/** This activity, under the names the newer screens use. */
	public Activity context = this;
	public Activity mContext = this;

	public void showProgress(boolean bShow) {
		showLoadingDialog(bShow);
	}

	public void showLoading(boolean bShow) {
		showLoadingDialog(bShow);
	}

	public void setTitleText(String title) {
		initTitle(title);
	}

	/** Shows the title bar's left button with the given image. */
	public void setLeftButton(int res, View.OnClickListener listener) {
		// Same steps as initLeftAction, but a standard View.OnClickListener is attached directly.
		mLeftImageView = (ImageView) findViewById(R.id.main_menu_left);
		mLeftImageView.setVisibility(View.VISIBLE);
		mLeftImageView.setImageResource(res);
		mLeftImageView.setOnClickListener(listener);
	}
}
