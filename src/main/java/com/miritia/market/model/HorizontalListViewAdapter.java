/*
 * Feeds a horizontal strip with one view per AppInfo from a list it holds without copying, null
 * becoming an empty list. setdata swaps that list and redraws the strip. getView inflates a row
 * only when none is recycled, and keeps its icon and title views in a ViewHolder tag so later
 * binds skip the lookups.
 */
package com.miritia.market.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.model.member.AppInfo;

import java.util.ArrayList;

/**
 * Adapter of the horizontal app strip (one-key download / updatable apps): one icon with the
 * app title under it per item.
 */
public class HorizontalListViewAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<AppInfo> mAppInfos;
	private DisplayImageOptions displayImageOptions;

	public HorizontalListViewAdapter(Context context, ArrayList<AppInfo> appInfos) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// Changes the caller later makes to this list show after notifyDataSetChanged; the empty
		// fallback keeps getCount at 0 instead of failing.
		mAppInfos = appInfos != null ? appInfos : new ArrayList<AppInfo>();
		// Built once here and reused for every row's icon load.
		displayImageOptions = UrlGet.getDisplayImageOptions(context, true,
				R.drawable.ic_default);
	}

	public void setdata(ArrayList<AppInfo> appInfos) {
		mAppInfos = appInfos != null ? appInfos : new ArrayList<AppInfo>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mAppInfos.size();
	}

	@Override
	public AppInfo getItem(int position) {
		return mAppInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// False for attachToRoot, since the strip adds the row itself.
			convertView = mInflater.inflate(R.layout.horizontallistview_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.horizontal_item_icon);
			holder.title = (TextView) convertView.findViewById(R.id.horizontal_item_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AppInfo info = getItem(position);
		holder.title.setText(info.titleString);
		// Runs on every bind, recycled rows included, so a reused row gets this position's icon.
		UrlGet.loadImage(mContext, holder.icon, info.thumbUrlString, displayImageOptions);
		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView title;
	}
}
