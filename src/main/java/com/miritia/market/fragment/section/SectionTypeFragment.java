/*
 * Shows a two-column grid of category entries fetched as JSON from the URL given to newInstance,
 * with the first eight entries placed in a fixed header of eight tappable tiles. The fragment
 * lifecycle drives the flow: onCreate reads the arguments, onCreateView looks up the views and
 * wires the empty-state retry, and onActivityCreated builds the adapter and starts the first
 * request. refreshData parses the response into TypeInfo objects, splits them between header and
 * grid, resizes the grid to fit its rows and switches the empty-state style. Tapping a header tile
 * or grid cell opens SectionTypeDetailActivity with that entry's server id and title plus the
 * fragment's type id.
 */
package com.miritia.market.fragment.section;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.activity.SectionTypeDetailActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.member.TypeInfo;

import java.util.ArrayList;
import java.util.List;

public class SectionTypeFragment extends BaseFragment implements View.OnClickListener {

	GridView mGridView;
	RelativeLayout emptyRelative;
	LinearLayout typehead_linear1,typehead_linear2,typehead_linear3,typehead_linear4,typehead_linear5,typehead_linear6,typehead_linear7,typehead_linear8;
	ImageView typehead_thumb1,typehead_thumb2,typehead_thumb3,typehead_thumb4,typehead_thumb5,typehead_thumb6,typehead_thumb7,typehead_thumb8;
	TextView typehead_title1,typehead_title2,typehead_title3,typehead_title4,typehead_title5,typehead_title6,typehead_title7,typehead_title8;
	TypeAdapter mTypeAdapter;
	EmptyViewManager mEmptyViewManager;
	String mUrlString;
	/**
	 * Set by the TypeAdapter constructor and also used for the header images in inithead, so the
	 * adapter must exist before inithead runs.
	 */
	private DisplayImageOptions displayImageOptions;
	/**
	 * Full parsed list from the latest successful response, header entries included; it stays null
	 * until the first response arrives, which onClick checks.
	 */
	ArrayList<TypeInfo> arrayList;
	/**
	 * Type id from the arguments; it is passed on to every detail launch, and any value other than
	 * 1 hides emptyRelative after a successful load.
	 */
	int mTypeId;


	public static String EXTRA_URL = "EXTRA_URL";
	public static String EXTRA_TYPEID = "EXTRA_TYPEID";

	/**
	 * Packs the URL and type id into the arguments bundle, which onCreate reads back, so they are
	 * kept when the system recreates the fragment.
	 */
	public static SectionTypeFragment newInstance(String urlString, int typeid) {
		SectionTypeFragment f = new SectionTypeFragment();
		Bundle b = new Bundle();
		b.putString(EXTRA_URL, urlString);
		b.putInt(EXTRA_TYPEID, typeid);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUrlString = getArguments().getString(EXTRA_URL);
		mTypeId=getArguments().getInt(EXTRA_TYPEID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.section_typefragment, container,
				false);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}

	void findView(View view) {
		mGridView = (GridView) view.findViewById(R.id.type_grid);
		typehead_linear1 = (LinearLayout) view.findViewById(R.id.typehead_linear1);
		typehead_linear2 = (LinearLayout) view.findViewById(R.id.typehead_linear2);
		typehead_linear3 = (LinearLayout) view.findViewById(R.id.typehead_linear3);
		typehead_linear4 = (LinearLayout) view.findViewById(R.id.typehead_linear4);
		typehead_linear5 = (LinearLayout) view.findViewById(R.id.typehead_linear5);
		typehead_linear6 = (LinearLayout) view.findViewById(R.id.typehead_linear6);
		typehead_linear7 = (LinearLayout) view.findViewById(R.id.typehead_linear7);
		typehead_linear8 = (LinearLayout) view.findViewById(R.id.typehead_linear8);
		typehead_thumb1=(ImageView) view.findViewById(R.id.typehead_thumb1);
		typehead_thumb2=(ImageView) view.findViewById(R.id.typehead_thumb2);
		typehead_thumb3=(ImageView) view.findViewById(R.id.typehead_thumb3);
		typehead_thumb4=(ImageView) view.findViewById(R.id.typehead_thumb4);
		typehead_thumb5=(ImageView) view.findViewById(R.id.typehead_thumb5);
		typehead_thumb6=(ImageView) view.findViewById(R.id.typehead_thumb6);
		typehead_thumb7=(ImageView) view.findViewById(R.id.typehead_thumb7);
		typehead_thumb8=(ImageView) view.findViewById(R.id.typehead_thumb8);
		typehead_title1=(TextView) view.findViewById(R.id.typehead_title1);
		typehead_title2=(TextView) view.findViewById(R.id.typehead_title2);
		typehead_title3=(TextView) view.findViewById(R.id.typehead_title3);
		typehead_title4=(TextView) view.findViewById(R.id.typehead_title4);
		typehead_title5=(TextView) view.findViewById(R.id.typehead_title5);
		typehead_title6=(TextView) view.findViewById(R.id.typehead_title6);
		typehead_title7=(TextView) view.findViewById(R.id.typehead_title7);
		typehead_title8=(TextView) view.findViewById(R.id.typehead_title8);
		emptyRelative=(RelativeLayout) view.findViewById(R.id.emptyRelative);
		// The retry callback calls refreshData, which reads mTypeAdapter, so a retry only works
		// once bindView has run from onActivityCreated.
		mEmptyViewManager = new EmptyViewManager(view, mGridView);
		mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
			@Override
			public void doRetry() {
				refreshData();
			}
		});
	}

	/**
	 * refreshData reads the adapter's count, so the adapter must be created and attached before
	 * the request is started at the end.
	 */
	void bindView() {
		mTypeAdapter = new TypeAdapter(mContext);
		mGridView.setAdapter(mTypeAdapter);
		typehead_linear1.setOnClickListener(this);
		typehead_linear2.setOnClickListener(this);
		typehead_linear3.setOnClickListener(this);
		typehead_linear4.setOnClickListener(this);
		typehead_linear5.setOnClickListener(this);
		typehead_linear6.setOnClickListener(this);
		typehead_linear7.setOnClickListener(this);
		typehead_linear8.setOnClickListener(this);
		refreshData();
	}

	void refreshData() {
		// With nothing shown yet the full loading state is used; a refresh over existing items
		// keeps the grid visible in the normal style.
		if (mTypeAdapter.getCount() == 0) {
			mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		} else {
			mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
		}
		// Fetches the JSON with a 15 second timeout and bypasses Ion's cache, so every refresh,
		// including a retry, goes to the server.
		Ion.with(mContext).load(mUrlString).setTimeout(15 * 1000).noCache().asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				if (e == null) {
					Log.e("onCompleted", result.toString());
					JsonArray jsonArray = result.getAsJsonArray("data");
					mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
					// Each success replaces the list, so header taps always resolve against the
					// latest entries.
					arrayList = new ArrayList<TypeInfo>();
					ArrayList<TypeInfo> newarrayList = new ArrayList<TypeInfo>();
					for (int i = 0; i < jsonArray.size(); i++) {
						JsonObject itemJsonObject = jsonArray.get(i).getAsJsonObject();
						TypeInfo info = TypeInfo.getTypeInfoByJson(itemJsonObject);
						arrayList.add(info);
					}
					// the first eight entries fill the header, the rest go to the grid
					for (int i = 8; i < arrayList.size(); i++) {
						newarrayList.add(arrayList.get(i));
					}
					// Example: 11 entries give the header items 0 to 7 and the grid items 8 to 10;
					// with 5 entries the grid is emptied and the header keeps whatever it showed
					// before.
					mTypeAdapter.setElements(newarrayList);
					// Must follow setElements so the height is computed from the new item count.
					setListViewHeight();
					if (arrayList.size() >= 8) {
						inithead(arrayList);
					}
					// Checked after the normal style was set above, so an empty data array ends in
					// the no-data state.
					if(arrayList.size()==0){
						mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
					}
					if(mTypeId!=1){
						emptyRelative.setVisibility(View.GONE);
					}
				} else {
					// Any failure reported by Ion, such as a timeout, shows the retry state, whose
					// retry action calls refreshData again.
					mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
				}
			}
		});
	}



	//设置GridView高度
	private void setListViewHeight() {
		// Gives the grid a fixed height of one measured item per row so all rows show at once,
		// assuming two columns and equal-height items; measure(0, 0) passes unspecified specs so
		// the item reports its natural height. Example: 5 items of height 120 need 5/2+1 = 3 rows,
		// 360 in total; 4 items need 2 rows, 240.
		ListAdapter adapter = mGridView.getAdapter();
		if (adapter != null) {
			if (adapter.getCount() > 0) {
				View item = adapter.getView(0, null, mGridView);
				item.measure(0, 0);
				int height = item.getMeasuredHeight();
				ViewGroup.LayoutParams params = mGridView.getLayoutParams();
				if (adapter.getCount() % 2 == 0) {
					params.height = (adapter.getCount() / 2) * height;
				} else {
					params.height = (adapter.getCount() / 2 + 1) * height;
				}
				mGridView.setLayoutParams(params);
			}
		}
	}

	/**
	 * Fills the eight header tiles from list positions 0 to 7 in order; the list must hold at
	 * least eight entries, which the caller checks before calling.
	 */
	private void inithead(List<TypeInfo> list) {
		UrlGet.loadImage(mContext,typehead_thumb1, list.get(0).thumbString, displayImageOptions);
		UrlGet.loadImage(mContext,typehead_thumb2, list.get(1).thumbString, displayImageOptions);
		UrlGet.loadImage(mContext,typehead_thumb3, list.get(2).thumbString, displayImageOptions);
		UrlGet.loadImage(mContext,typehead_thumb4, list.get(3).thumbString, displayImageOptions);
		UrlGet.loadImage(mContext,typehead_thumb5, list.get(4).thumbString, displayImageOptions);
		UrlGet.loadImage(mContext,typehead_thumb6, list.get(5).thumbString, displayImageOptions);
		UrlGet.loadImage(mContext,typehead_thumb7, list.get(6).thumbString, displayImageOptions);
		UrlGet.loadImage(mContext,typehead_thumb8, list.get(7).thumbString, displayImageOptions);
		typehead_title1.setText(list.get(0).titleString);
		typehead_title2.setText(list.get(1).titleString);
		typehead_title3.setText(list.get(2).titleString);
		typehead_title4.setText(list.get(3).titleString);
		typehead_title5.setText(list.get(4).titleString);
		typehead_title6.setText(list.get(5).titleString);
		typehead_title7.setText(list.get(6).titleString);
		typehead_title8.setText(list.get(7).titleString);
	}

	@Override
	public void onClick(View v) {
		// Ignores taps before a successful load, or when the current list is too short to have
		// filled the header.
		if (arrayList == null || arrayList.size() < 8) {
			return;
		}
		// Each header layout id maps to the list index of the same tile, matching the order used
		// in inithead.
		switch (v.getId()) {
			case R.id.typehead_linear1:
				SectionTypeDetailActivity.launch(mContext, arrayList.get(0).serverId, mTypeId,arrayList.get(0).titleString);
				break;
			case R.id.typehead_linear2:
				SectionTypeDetailActivity.launch(mContext, arrayList.get(1).serverId, mTypeId,arrayList.get(1).titleString);
				break;
			case R.id.typehead_linear3:
				SectionTypeDetailActivity.launch(mContext, arrayList.get(2).serverId, mTypeId,arrayList.get(2).titleString);
				break;
			case R.id.typehead_linear4:
				SectionTypeDetailActivity.launch(mContext, arrayList.get(3).serverId, mTypeId,arrayList.get(3).titleString);
				break;
			case R.id.typehead_linear5:
				SectionTypeDetailActivity.launch(mContext, arrayList.get(4).serverId, mTypeId,arrayList.get(4).titleString);
				break;
			case R.id.typehead_linear6:
				SectionTypeDetailActivity.launch(mContext, arrayList.get(5).serverId, mTypeId,arrayList.get(5).titleString);
				break;
			case R.id.typehead_linear7:
				SectionTypeDetailActivity.launch(mContext, arrayList.get(6).serverId, mTypeId,arrayList.get(6).titleString);
				break;
			case R.id.typehead_linear8:
				SectionTypeDetailActivity.launch(mContext, arrayList.get(7).serverId, mTypeId,arrayList.get(7).titleString);
				break;
		}

	}


	class TypeAdapter extends TypedListAdapter<TypeInfo> {

		class ViewHolder {
			ImageView thumbImageView;
			TextView titleTextView;
			ImageView lineImageView;
		}
		public TypeAdapter(Context context) {
			super(context);
			// The options use R.drawable.ic_default and are stored on the fragment rather than the
			// adapter, so the grid and the header load images the same way.
			displayImageOptions = UrlGet.getDisplayImageOptions(SectionTypeFragment.this.mContext,
					true, R.drawable.ic_default);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Child views are looked up once for a new row and cached in a ViewHolder on its tag;
			// recycled rows reuse that holder.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView=  cInflater.inflate(R.layout.typefragment_item, parent,false);
				viewHolder.thumbImageView=(ImageView)convertView.findViewById(R.id.typefragment_thumb);
				viewHolder.titleTextView=(TextView)convertView.findViewById(R.id.typefragment_title);
				viewHolder.lineImageView=(ImageView)convertView.findViewById(R.id.typefragment_vline);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// With two columns, odd positions are the right-hand cells and hide their vertical
			// divider; both branches set visibility because a recycled view keeps its earlier
			// state.
			if (position%2==1){
				viewHolder.lineImageView.setVisibility(View.GONE);
			}else {
				viewHolder.lineImageView.setVisibility(View.VISIBLE);
			}
			final TypeInfo info = getItem(position);
			viewHolder.titleTextView.setText(info.titleString);
			UrlGet.loadImage(SectionTypeFragment.this.mContext,viewHolder.thumbImageView, info.thumbString, displayImageOptions);
			// A new listener is set on every bind, capturing the final info, so a recycled view
			// opens the entry it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SectionTypeDetailActivity.launch(SectionTypeFragment.this.mContext, info.serverId, mTypeId,info.titleString);

				}
			});
			return convertView;
		}
	}
}
