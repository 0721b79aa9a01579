/*
 * Shows a single image, whose address comes from the arguments, full in the fragment and loaded
 * through Universal Image Loader. A progress bar is visible while the image loads and hidden when
 * it completes or fails. Tapping the image finishes the host activity.
 */
package com.miritia.market.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.miritia.market.R;
import com.miritia.market.base.BaseFragment;

public class ImageFragment extends BaseFragment {
	public final static String EXTRA_IMG_URL = "EXTRA_IMG_URL";
	ProgressBar mProgressBar ;
	ImageView mPhotoImageView;
	DisplayImageOptions options;
	/**
	 * Image address read from the arguments in onCreate; it starts empty so the field is never
	 * null before then.
	 */
	String mThumbString="";

	public static ImageFragment newInstance(String arg) {
		ImageFragment f = new ImageFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_IMG_URL, arg);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThumbString = getArguments().getString(EXTRA_IMG_URL);
		getResources().getDimensionPixelSize(R.dimen.one_colum_radio);
		// Loaded images are cached in memory and on disk, and EXIF orientation data is applied
		// when decoding.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.imagefragment, container, false);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindview();
		// Loading starts in onActivityCreated, once findView has set both views the listener
		// touches.
		ImageLoader.getInstance().displayImage(mThumbString, mPhotoImageView, options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				mProgressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				mProgressBar.setVisibility(View.GONE);
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mProgressBar.setVisibility(View.GONE);
				// The bitmap is also set here by hand, in addition to the display the loader
				// itself performs.
				mPhotoImageView.setImageBitmap(loadedImage);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});

		
	}
	
	void findView(View containView){
		mPhotoImageView = (ImageView) containView.findViewById(R.id.image_photo);
		mProgressBar   = (ProgressBar) containView.findViewById(R.id.imageloading);
	}
	
	void bindview(){
		mPhotoImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mContext is the host activity, so a tap on the image closes the whole screen,
				// not just this fragment.
				mContext.finish();
				
			}
		});
		
		
	}
}
