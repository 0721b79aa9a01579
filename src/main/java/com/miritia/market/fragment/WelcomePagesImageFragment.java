/*
 * Shows one welcome page as a full-page image. The drawable id travels in the arguments, so the
 * page draws the same image after the fragment is recreated.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miritia.market.R;
import com.miritia.market.base.BaseFragment;

/**
 * 欢迎页的一页：整页显示一张图片（drawable 资源）。
 */
public class WelcomePagesImageFragment extends BaseFragment {
	private static final String EXTRA_IMAGE = "EXTRA_IMAGE";

	/**
	 * imageRes must not be null, since putInt unboxes it.
	 */
	public static WelcomePagesImageFragment newInstance(Integer imageRes) {
		WelcomePagesImageFragment fragment = new WelcomePagesImageFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_IMAGE, imageRes);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout's root is the ImageView itself, so the inflated view is cast directly and
		// returned as the page.
		ImageView imageView = (ImageView) inflater.inflate(
				R.layout.welcome_pages_image_fragment, container, false);
		// The arguments are only those set by newInstance; an instance made in any other way has
		// none here.
		imageView.setImageResource(getArguments().getInt(EXTRA_IMAGE));
		return imageView;
	}
}
