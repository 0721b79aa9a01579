package com.miritia.market.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.miritia.market.R;

/**
 * Loads a picture from its URL into an ImageView (Glide), with the default icon until it comes.
 */
public class ImageLoader {

	private ImageLoader() {
	}

	public static void displayImage(String url, ImageView imageView) {
		Glide.with(imageView.getContext()).load(url).placeholder(R.mipmap.def_special_icon).into(imageView);
	}
}
