/*
 * Shows the logged-in user's name, id, point balance and photo, plus a rule text with four ranges
 * colored red, and opens other screens from three clickable views. onCreate caches the user info,
 * the disk cache and the image options, onCreateView inflates and looks up the views, and
 * onActivityCreated fills them in and attaches this fragment as the click listener. Because
 * bindview runs after findview, every view field is set before it is written to. onResume then
 * refreshes only the point balance from the application's current user info.
 */
package com.miritia.market.fragment;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.activity.GiftActivity;
import com.miritia.market.activity.PointActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.BitmapUtil;
import com.miritia.market.util.MyACache;

public class MyPointFragment extends BaseFragment implements
		android.view.View.OnClickListener {

	private UserBaseInfo userInfo;
	private TextView rule_text, mypoint_username, mypoint_userUID,
			mypoint_userpoint;
	private ImageView mypoint_userphoto;
	private Button exchange_btn, rule_btn;
	private DisplayImageOptions specialOptions;
	private View makepoint;
	private MyACache aCache;

	/**
	 * Attaches an empty argument Bundle, so the fragment takes no parameters from its creator.
	 */
	public static MyPointFragment newInstance() {
		MyPointFragment fragment = new MyPointFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This snapshot is kept for the fragment's lifetime, and bindview reads its fields
		// directly, so the application must already hold a user info object when the fragment is
		// created.
		userInfo = MyApplication.getInstance().getUserInfo();
		aCache = MyACache.get(mContext);
		specialOptions = UrlGet.getDisplayImageOptions(mContext, false,
				R.drawable.default_pro_pic);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root is not given layout parameters from a
		// container.
		View view = inflater.inflate(R.layout.mypointfragment_layout, null);
		findview(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindview();
	}

	private void findview(View view) {
		rule_text = (TextView) view.findViewById(R.id.rule_text);
		mypoint_username = (TextView) view.findViewById(R.id.mypoint_username);
		mypoint_userUID = (TextView) view.findViewById(R.id.mypoint_userUID);
		mypoint_userpoint = (TextView) view.findViewById(R.id.mypoint_userpoint);
		mypoint_userphoto = (ImageView) view.findViewById(R.id.mypoint_userphoto);
		exchange_btn = (Button) view.findViewById(R.id.exchange_btn);
		rule_btn = (Button) view.findViewById(R.id.rule_btn);
		makepoint = view.findViewById(R.id.makepoint);
	}

	private void bindview() {
		String point_rule = getResources().getString(R.string.point_exchange);
		SpannableStringBuilder style = new SpannableStringBuilder(point_rule);
		final ColorStateList redColors = ColorStateList
				.valueOf(Color.RED);

		// Each span covers the half-open range [start, end), for example 10 to 12 colors two
		// characters. The point_exchange string must be at least 61 characters long, or setSpan
		// throws an IndexOutOfBoundsException. EXCLUSIVE_INCLUSIVE means text inserted at a span's
		// end also turns red.
		style.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL,
				0, redColors, null), 10, 12, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL,
				0, redColors, null), 26, 28, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL,
				0, redColors, null), 42, 44, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL,
				0, redColors, null), 58, 61, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		rule_text.setText(style);
		mypoint_username.setText(userInfo.userName);
		mypoint_userUID.setText(userInfo.userid + "");
		mypoint_userpoint.setText(userInfo.point);// 金币
		// A bitmap cached for this user is preferred; otherwise the image is loaded from the URL,
		// with default_pro_pic set in specialOptions.
		Bitmap userphoto = BitmapUtil.getAcacheBitmap(aCache, userInfo);
		if (userphoto != null) {
			mypoint_userphoto.setImageBitmap(userphoto);
		} else {
			UrlGet.loadImage(mContext, mypoint_userphoto, userInfo.userPicUrl,
					specialOptions);
		}
		exchange_btn.setOnClickListener(this);
		makepoint.setOnClickListener(this);
		rule_btn.setOnClickListener(this);
	}

	/**
	 * The buttons pass a launch mode constant to PointActivity. The makepoint view passes a fixed
	 * title and color key to GiftActivity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.exchange_btn:
				PointActivity.launch(mContext,
						userInfo.userName, PointActivity.FRAGMENT_POINT_EXCHANGE);
				break;
			case R.id.makepoint:
				GiftActivity.launch(mContext, GiftActivity.FRAGMENT_NUM_MAKEPOINT,
						"在线赚金币", "GIFT_COLOR");
				break;
			case R.id.rule_btn:
				PointActivity.launch(mContext, "金币规则",
						PointActivity.FRAGMENT_POINTRULE);
				break;
			default:
				break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// This reads the application's user info again instead of the cached field, so a balance
		// changed on another screen shows up after returning here.
		mypoint_userpoint.setText(MyApplication.getInstance().getUserInfo().point);
	}
}
