package com.miritia.market.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.activity.SpecialActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.coustomview.ChildViewPager;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.util.BaseUtil;

/**
 * 头部轮播图的一页：显示一个头部条目（AppInfo）的大图。
 * <p>
 * A tap opens the item: the app detail when its htype (headType) is 0, otherwise the special
 * whose id is the item's serverId. Inside a ChildViewPager (every list header) the page must not
 * take touches, because that pager never intercepts them and could no longer be swiped; there the
 * pager reports the tap to its OnSingleTouchListener, which the host fragment sets to the same
 * action. In any other container the page handles the tap itself.
 */
public class HeadFragement extends BaseFragment {
	static final String EXTRA_APPINFO = "EXTRA_APPINFO";
	/** AppInfo does not parcel headType, so it travels beside it. */
	static final String EXTRA_HEADTYPE = "EXTRA_HEADTYPE";

	AppInfo mAppInfo;
	ImageView mImageView;

	public static HeadFragement newInstance(AppInfo info) {
		HeadFragement f = new HeadFragement();
		Bundle b = new Bundle();
		b.putParcelable(EXTRA_APPINFO, info);
		b.putInt(EXTRA_HEADTYPE, info == null ? 0 : info.headType);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			mAppInfo = b.getParcelable(EXTRA_APPINFO);
			if (mAppInfo != null) {
				mAppInfo.headType = b.getInt(EXTRA_HEADTYPE, 0);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.headfragement, container, false);
		mImageView = (ImageView) view.findViewById(R.id.headfragement_img);
		if (mAppInfo != null) {
			// the big picture ("pic"); the icon only when an item has none
			String url = TextUtils.isEmpty(mAppInfo.picString) ? mAppInfo.thumbUrlString
					: mAppInfo.picString;
			DisplayImageOptions options = UrlGet.getDisplayImageOptions(mContext, false,
					R.drawable.special_defualt);
			UrlGet.loadImage(mContext, mImageView, url, options);
			if (!(container instanceof ChildViewPager)) {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openItem();
					}
				});
			}
		}
		return view;
	}

	/**
	 * htype 0: app detail; otherwise the special with the item's serverId as its id. The ad click
	 * is reported to the server as the list headers do.
	 */
	void openItem() {
		if (mAppInfo == null || getActivity() == null) {
			return;
		}
		if (mAppInfo.headType == 0) {
			DetailActivity.launch(getActivity(), mAppInfo);
		} else {
			SpecialActivity.launch(getActivity(), mAppInfo.titleString, mAppInfo.serverId + "");
		}
		BaseUtil.adidRecord(getActivity(), mAppInfo.adid);
	}
}
