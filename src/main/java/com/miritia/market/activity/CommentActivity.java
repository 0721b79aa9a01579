/*
 * Hosts a single CommentFragment for an app's comments, built from the extras that start() writes.
 * On a fresh launch it builds the fragment from those extras and adds it to the container. After
 * recreation it takes the fragment already in the container and re-applies the title, URL and
 * comment id instead of adding another.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.fragment.CommentFragment;
import com.miritia.market.model.member.AppInfo;

public class CommentActivity extends BaseActivity {
	/**
	 * Only the type uses this key; the other extras use literal names that must match between
	 * start() and onCreate().
	 */
	public static final String KEY = "KEY";
	public static final String FRAGMENT_KEY = "FRAGMENT_KEY";

	public static void start(Context context, int type, AppInfo appInfo, String title, String urlString, String commentIdString) {
		Intent intent = new Intent();
		intent.putExtra(KEY, type);
		intent.putExtra("appInfo", appInfo);
		intent.putExtra("titlString", title);
		intent.putExtra("urlString", urlString);
		intent.putExtra("commentIdString", commentIdString);
		intent.setClass(context, CommentActivity.class);
		context.startActivity(intent);
	}

	int type;
	String title;
	String commentId;
	String url;
	AppInfo appInfo;
	CommentFragment fragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		Intent intent = getIntent();
		type = intent.getIntExtra(KEY, 0);
		appInfo = intent.getParcelableExtra("appInfo");
		title = intent.getStringExtra("titlString");
		url = intent.getStringExtra("urlString");
		commentId = intent.getStringExtra("commentIdString");
		ImageView comment_back = (ImageView) findViewById(R.id.comment_back);
		comment_back.setOnClickListener(new CommentBackListener(this));
		// After recreation the fragment manager has already restored the fragment, so looking it
		// up prevents a second one being stacked in the container.
		if (savedInstanceState != null) {
			fragment = (CommentFragment) getSupportFragmentManager().findFragmentById(R.id.comment_container);
		}
		if (fragment != null) {
			fragment.setCommentData(title, url, commentId);
			return;
		}
		// Type 1 selects the newInstance overload that also takes the type; any other value uses
		// the app-only one.
		if (type == 1) {
			fragment = CommentFragment.newInstance(appInfo, type);
			fragment.setCommentData(title, url, commentId);
		} else {
			fragment = CommentFragment.newInstance(appInfo);
			fragment.setCommentData(title, url, commentId);
		}
		addFragment(fragment);

	}

	void addFragment(BaseFragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.comment_container, fragment);
		// Lets the commit go through even after state has been saved, at the risk of the
		// transaction being lost on restore.
		transaction.commitAllowingStateLoss();
	}

	/** The back arrow closes the comment page. */
	static class CommentBackListener implements View.OnClickListener {
		private final CommentActivity activity;

		CommentBackListener(CommentActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

}
