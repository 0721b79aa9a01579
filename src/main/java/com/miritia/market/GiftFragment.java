/*
 * Shows a two-tab screen: a grid of today's gift packs and a list of special topics, each filled
 * from its own JSON endpoint through Ion, plus shortcut entries that open other activities.
 * onCreate registers a login broadcast receiver and prepares the shared image options and screen
 * width. onCreateView finds the views and wraps each section in an EmptyViewManager.
 * onActivityCreated wires listeners and adapters and then starts both fetches. Each fetch callback
 * rebuilds its shared list (giftInfos or specialInfos), hands it to the section's adapter, and
 * sets the section's loading, normal, no-data or retry state; a retry re-runs the same fetch.
 */
package com.miritia.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.miritia.market.ctrl.TypedListAdapter;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.member.GiftInfo;
import com.miritia.market.member.SpecialInfo;

import java.util.ArrayList;

public class GiftFragment extends BaseFragment implements View.OnClickListener {

	private RadioGroup mRadioGroup;
	private TextView giftfragment_hottop;
	private View giftfragment_giftcenter;
	private View giftfragment_markpointonline;
	private View giftfragment_specialcenter;

	private ListView hotspecial_listview;
	private GridView todaygift_gridView;

	private TodayGiftAdapter todayGiftAdapter;
	private HotspecialAdapter hotspecialAdapter;
	private DisplayImageOptions options;
	private MyBroadCastReceiver mBroadcastReceiver;
	private View todaygift_layout;
	private View hotspecial_layout;
	private ArrayList<GiftInfo> giftInfos;
	private ArrayList<SpecialInfo> specialInfos;

	private EmptyViewManager mEmptyViewManager_todaygift;
	private EmptyViewManager mEmptyViewManager_hotspecial;

	/**
	 * Screen width copied from MyApplication in onCreate; both adapters derive their image sizes
	 * from it.
	 */
	private int mWidth;

	private int mHeight;

	/**
	 * Uses an empty argument bundle, so the fragment carries no launch parameters.
	 */
	public static GiftFragment newInstance() {
		GiftFragment giftFragment = new GiftFragment();
		Bundle bundle = new Bundle();
		giftFragment.setArguments(bundle);
		return giftFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered here and unregistered in onDestroy, so it spans the whole
		// fragment lifetime, including any recreation of the view.
		registerProgressReceiver();
		specialInfos = new ArrayList<SpecialInfo>();
		giftInfos = new ArrayList<GiftInfo>();
		// One options object is shared by both adapters, with special_defualt passed to UrlGet as
		// the default drawable.
		options = UrlGet.getDisplayImageOptions(mContext, false, R.drawable.special_defualt);

		mWidth = MyApplication.getInstance(mContext).mWidth;
		mHeight = MyApplication.getInstance(mContext).mHeight;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterProgressReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.giftfragment_layout, null);
		findview(view);
		return view;
	}

	private void findview(View view) {
		todaygift_layout = view.findViewById(R.id.todaygift_layout);
		hotspecial_layout = view.findViewById(R.id.hotspecial_layout);
		mRadioGroup = (RadioGroup) view.findViewById(R.id.gifts_radiogroup);
		giftfragment_hottop = (TextView) view.findViewById(R.id.giftfragment_hottop);
		giftfragment_giftcenter = view.findViewById(R.id.giftfragment_giftcenter);
		giftfragment_markpointonline = view.findViewById(R.id.giftfragment_markpointonline);
		giftfragment_specialcenter = view.findViewById(R.id.giftfragment_specialcenter);

		hotspecial_listview = (ListView) view.findViewById(R.id.hotspecial_listview);
		todaygift_gridView = (GridView) view.findViewById(R.id.todaygift_gridView);

		// Each manager is given the section's container and its content view; the fetch methods
		// switch its state later.
		mEmptyViewManager_todaygift = new EmptyViewManager(todaygift_layout, todaygift_gridView);
		mEmptyViewManager_hotspecial = new EmptyViewManager(hotspecial_layout, hotspecial_listview);
	}

	/**
	 * Index 0 shows the gift grid and 1 shows the special list; any other index leaves both
	 * visibilities unchanged.
	 */
	void setSelectSection(int index) {
		if (index == 0) {
			todaygift_layout.setVisibility(View.VISIBLE);
			hotspecial_layout.setVisibility(View.GONE);
		} else if (index == 1) {
			todaygift_layout.setVisibility(View.GONE);
			hotspecial_layout.setVisibility(View.VISIBLE);
		}
	}

	private void bindview() {

		giftfragment_hottop.setOnClickListener(this);
		giftfragment_markpointonline.setOnClickListener(this);
		giftfragment_giftcenter.setOnClickListener(this);
		giftfragment_specialcenter.setOnClickListener(this);
		giftfragment_hottop.setOnClickListener(this);

		// The label is set from the login state at bind time, and MyBroadCastReceiver keeps it in
		// step afterwards.
		boolean isloginOK = MyApplication.getInstance(mContext).isIsloginOK();
		if (isloginOK) {
			giftfragment_hottop.setText("我的礼包");
		} else {
			giftfragment_hottop.setText("立即登录");
		}

		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.tab_giftspacker) {
					setSelectSection(0);
				} else if (checkedId == R.id.tab_special) {
					setSelectSection(1);
				}
			}
		});

		// Adapters are created here, so both fetch callbacks depend on bindview having run first.
		hotspecialAdapter = new HotspecialAdapter(mContext);
		todayGiftAdapter = new TodayGiftAdapter(mContext);
		hotspecial_listview.setAdapter(hotspecialAdapter);
		todaygift_gridView.setAdapter(todayGiftAdapter);

		hotspecial_listview.setOnItemClickListener(new ListViewItemOnclic());
		todaygift_gridView.setOnItemClickListener(new GridViewItemOnclic());

		// Retry simply reissues the section's own request, which shows the loading state again
		// only if the grid is still empty.
		mEmptyViewManager_todaygift.setEmptyInterface(new EmptyViewManager.EmptyInterface() {

			@Override
			public void doRetry() {
				getTodayData();
			}
		});

		mEmptyViewManager_hotspecial.setEmptyInterface(new EmptyViewManager.EmptyInterface() {

			@Override
			public void doRetry() {
				getspecialdata();
			}
		});

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: the views come from onCreateView, bindview creates the adapters and
		// managers' listeners, and only then can the fetch callbacks safely fill them.
		bindview();
		getTodayData();
		getspecialdata();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id; the three entry views open GiftActivity with a section number and
		// title, while the top label opens CenterActivity with the current login flag and index 2.
		switch (v.getId()) {
		case R.id.giftfragment_giftcenter:// 礼包中心
			GiftActivity.launch(mContext, GiftActivity.FRAGMENT_NUM_GIFTCENTER, "礼包中心");
			break;
		case R.id.giftfragment_specialcenter:
			GiftActivity.launch(mContext, GiftActivity.FRAGMENT_NUM_SPECIALCENTER, "专题中心");
			break;
		case R.id.giftfragment_markpointonline:
			GiftActivity.launch(mContext, GiftActivity.FRAGMENT_NUM_MAKEPOINT, "在线赚金币");
			break;
		case R.id.giftfragment_hottop:
			boolean isloginOK = MyApplication.getInstance(mContext).isIsloginOK();
			CenterActivity.launch(mContext, isloginOK, "我的礼包", 2);
			break;
		default:
			break;
		}
	}

	class ListViewItemOnclic implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked item is taken from the adapter, and the topic URL is built by appending
			// its specialid to UrlGet.URL_DATA_TOPIC.
			SpecialInfo specialInfo = (SpecialInfo) parent.getAdapter().getItem(position);
			String url = UrlGet.URL_DATA_TOPIC + specialInfo.specialid;
			SpecialActivity.launch(mContext, specialInfo.title, url);
		}
	}

	class GridViewItemOnclic implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			GiftInfo giftInfo = (GiftInfo) ((Adapter) parent.getAdapter()).getItem(position);
			GiftPackageDetailActivity.launch(mContext, GiftPackageDetailActivity.FRAGMENT_NUM_GETGIFTPACKER, GiftPackageDetailActivity.TITLE_GETGIFTPACKER, giftInfo);
		}
	}

	/**
	 * Listens for two custom actions; a broadcaster must use exactly these action strings,
	 * spelling included, for the label to update.
	 */
	void registerProgressReceiver() {
		mBroadcastReceiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACITON_LOGINOK");
		filter.addAction("ACITON_UNLOGIN");
		getActivity().registerReceiver(mBroadcastReceiver, filter);
	}

	void unregisterProgressReceiver() {
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	private final String todayspecialUrl = "http://www.specials.example/shouji/index.php?m=catlist&c=index&a=getspecial&postids=1";
	private final String todayGiftUrl = "http://www.gifts.example/api.php?op=libao";

	/**
	 * The loading state is shown only when the list is empty, so a reload with rows already
	 * present keeps them visible. The callback first resets the state to normal, then parses the
	 * "data" array, sets no-data if the list is still empty, or sets retry on any request error.
	 */
	private void getspecialdata() {
		if (hotspecial_listview.getCount() == 0) {
			mEmptyViewManager_hotspecial.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}
		// Requests give up after 5000 ms, and a timeout arrives in the callback as a non-null
		// exception.
		Builders.Any.B request = Ion.with(mContext, todayspecialUrl).setTimeout(5000);
		request.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				mEmptyViewManager_hotspecial.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
				if (e == null) {
					JsonArray jsonArray = result.get("data").getAsJsonArray();
					// An empty array leaves the previous items in place. For example, a first load
					// of 3 topics followed by a reload returning 0 keeps the 3 rows, and no
					// no-data state is shown.
					if (jsonArray.size() > 0) {
						specialInfos.clear();
						for (int i = 0; i < jsonArray.size(); i++) {
							JsonObject asJsonObject = jsonArray.get(i).getAsJsonObject();
							SpecialInfo specialInfo = new SpecialInfo();
							specialInfo.specialid = asJsonObject.get("specialid").getAsString();
							specialInfo.thumb = asJsonObject.get("thumb").getAsString();
							specialInfo.title = asJsonObject.get("title").getAsString();
							specialInfos.add(specialInfo);
						}
						hotspecialAdapter.setElements(specialInfos);
					}
					// Checks the ListView count, which reflects what the adapter actually holds
					// after setElements.
					if (hotspecial_listview.getCount() == 0) {
						mEmptyViewManager_hotspecial.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
					}
				} else {
					mEmptyViewManager_hotspecial.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
				}
			}
		});
	}

	/**
	 * Posts act=todaylibao and treats the response as successful only when its "mesage" field
	 * exactly equals the expected string; any other value shows no-data even if gifts are present.
	 */
	private void getTodayData() {
		if (todaygift_gridView.getCount() == 0) {
			mEmptyViewManager_todaygift.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}
		Builders.Any.U request = Ion.with(mContext, todayGiftUrl).setTimeout(5000).setBodyParameter("act", "todaylibao");
		request.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				mEmptyViewManager_todaygift.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
				if (e == null) {
					String state = result.get("mesage").getAsString();
					if (state.equals("今日礼包")) {
						JsonArray mJsonArray = result.get("giftinfo").getAsJsonArray();
						// Unlike the specials path, the list is cleared before the loop, so an
						// empty "giftinfo" array empties the grid, which then triggers no-data
						// below.
						giftInfos.clear();
						for (int i = 0; i < mJsonArray.size(); i++) {
							JsonObject asJsonObject = mJsonArray.get(i).getAsJsonObject();
							GiftInfo mGiftInfo = new GiftInfo();
							mGiftInfo.id = asJsonObject.get("id").getAsString();
							mGiftInfo.thumbrul = asJsonObject.get("thumb").getAsString();
							mGiftInfo.title = asJsonObject.get("title").getAsString();
							mGiftInfo.prename = asJsonObject.get("prename").getAsString();
							giftInfos.add(mGiftInfo);
						}
						// The shared giftInfos list is passed again on every load; it is rebuilt
						// in place rather than replaced.
						todayGiftAdapter.setElements(giftInfos);

						if (todayGiftAdapter.getCount() == 0) {
							mEmptyViewManager_todaygift.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
						}
					} else {
						mEmptyViewManager_todaygift.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
					}
				} else {
					mEmptyViewManager_todaygift.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
				}
			}
		});
	}

	class MyBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				// The two checks are independent, and any other action leaves the label unchanged.
				if (action.equals("ACITON_LOGINOK")) {
					giftfragment_hottop.setText("我的礼包");
				}
				if (action.equals("ACITON_UNLOGIN")) {
					giftfragment_hottop.setText("立即登录");
				}
			}
		}
	}

	/**
	 * Each row shows a topic image that is full screen width and width/3.5 tall. For example, 1080
	 * px gives 1080 by 308, since the int cast truncates 308.57.
	 */
	class HotspecialAdapter extends TypedListAdapter<SpecialInfo> {

		public HotspecialAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = cInflater.inflate(R.layout.hotspecial_listeview_item, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.hotspecial_layout_imageview1);
				holder.title = (TextView) convertView.findViewById(R.id.hotspecial_layout_textv1);
				// Layout params are applied only when a row is first inflated; recycled rows keep
				// them through the ViewHolder path.
				holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(mWidth, (int) (mWidth / 3.5)));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SpecialInfo specialInfo = getItem(position);
			// The image and title are rebound on every call, so a recycled row always shows the
			// item at its current position.
			UrlGet.loadImage(mContext, holder.imageView, specialInfo.thumb, options);
			holder.title.setText(specialInfo.title);
			Log.e(specialInfo.title, specialInfo.thumb);
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView title;
		}
	}

	/**
	 * Grid cells get half the screen width for the image with the same width/3.5 height. For
	 * example, a 1080 px screen gives a 540 by 308 image.
	 */
	class TodayGiftAdapter extends TypedListAdapter<GiftInfo> {

		/**
		 * Uses the ImageLoader singleton directly, with the fragment's shared options, instead of
		 * the UrlGet helper used by the list.
		 */
		private ImageLoader instance = ImageLoader.getInstance();

		public TodayGiftAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = cInflater.inflate(R.layout.todaygift_listview_item, null);

				holder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(mWidth / 2, (int) (mWidth / 3.5)));

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.takebtn = (TextView) convertView.findViewById(R.id.takebtn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GiftInfo giftInfo = getItem(position);
			instance.displayImage(giftInfo.thumbrul, holder.imageView, options);

			holder.title.setText(giftInfo.title);
			// The takebtn text comes from the item's prename field rather than a fixed label.
			holder.takebtn.setText(giftInfo.prename);

			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView title;
			TextView takebtn;
		}
	}
}
