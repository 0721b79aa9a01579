/*
 * Shows three tabbed lists of special topics (games, apps and a mixed group), one per page of a
 * swipeable pager whose tabs are tinted with a colour passed in. onCreate reads that colour and
 * the start tab, and onCreateView finds the tab controls. onActivityCreated then builds the three
 * pages with their adapters and empty-state managers and starts one network fetch per page. Each
 * fetch fills its own list and moves its empty view between loading, normal, no-data and retry
 * states, and retry re-runs that same fetch. Tab clicks and page swipes both go through checkTab,
 * which keeps the radio buttons and the pager in step.
 */
package com.miritia.market.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.activity.SpecialActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.member.SpecialInfo;
import com.miritia.market.util.BaseUtil;

import java.util.ArrayList;

/**
 * 专题中心
 */
public class SpecialCenterFragment extends BaseFragment implements
		View.OnClickListener {
	private RadioButton mBtn_game_Application; // 应用
	private RadioButton mBtn_game_Game; // 游戏
	private RadioButton mBtn_game_Integrated; // 综合
	private RadioGroup mRadioGroup;
	private ViewPager mPager_game_Fragment;
	private TextView ranking_subline0, ranking_subline1, ranking_subline2;
	/**
	 * Holds the three page views in the order game, application, multiple; the position is the
	 * page number used by checkTab and the pager.
	 */
	private ArrayList<View> mViews = new ArrayList<View>();
	private final String GAME_URL = "http://www.appmarket.example/shouji/index.php?m=catlist&c=index&a=getspecial&sptypeid=1&pagesize=30";
	private final String APPLICTION_URL = "http://www.appmarket.example/shouji/index.php?m=catlist&c=index&a=getspecial&sptypeid=2&pagesize=30";
	private final String MULTIPLE_URL = "http://www.appmarket.example/shouji/index.php?m=catlist&c=index&a=getspecial&sptypeid=3&pagesize=30";

	public static final String INTO_COLOR = "INTO_COLOR";
	public static final String CHECK_TYPE = "CHECK_TYPE";

	private DisplayImageOptions options;
	/**
	 * Screen size taken from the application object; mWidth sizes the banner image in each list
	 * row.
	 */
	private int mWidth, mHeight;
	private static final String ListView = null;

	/**
	 * One backing list per page, created in onCreate and refilled by that page's fetch callback.
	 */
	private ArrayList<SpecialInfo> specialInfos_game;
	private ArrayList<SpecialInfo> specialInfos_appliction;
	private ArrayList<SpecialInfo> specialInfos_multiple;

	private HotspecialAdapter hotspecialAdapter_game;
	private HotspecialAdapter hotspecialAdapter_appliction;
	private HotspecialAdapter hotspecialAdapter_multiple;

	private ListView listView_game;
	private ListView listView_appliction;
	private ListView listView_multiple;

	private EmptyViewManager emptyViewManager_game;
	private EmptyViewManager emptyViewManager_appliction;
	private EmptyViewManager emptyViewManager_multiple;

	ProgressDialogFragment mDialogFragment;
	/**
	 * Shared by the three fetch methods. Each builds its URL and starts its request before the
	 * next method clears the fields, so reusing them does not mix the requests.
	 */
	private String urlString;
	int showcolor;
	int showtype;
	/**
	 * Query pieces for BaseUtil.getURLString. Each fetch clears and refills them, and the three
	 * differ only in the type value 1, 2 or 3.
	 */
	ArrayList<String> params = new ArrayList<String>();

	/**
	 * 标题栏颜色，显示哪一项
	 * 
	 * @param intoColor
	 * @param checktype
	 * @return
	 */
	public static SpecialCenterFragment newInstance(int intoColor, int checktype) {
		SpecialCenterFragment fragment = new SpecialCenterFragment();
		Bundle args = new Bundle();
		args.putInt(INTO_COLOR, intoColor);
		args.putInt(CHECK_TYPE, checktype);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// showcolor tints the selected tab's underline and text; showtype picks the first tab
		// shown, 0 for game, 1 for application, 2 for multiple.
		showcolor = getArguments().getInt(INTO_COLOR);
		showtype = getArguments().getInt(CHECK_TYPE);
		// Image options with a placeholder drawable, passed to UrlGet.loadImage for each list row.
		options = UrlGet.getDisplayImageOptions(mContext, false, R.drawable.special_defualt);
		mWidth = MyApplication.getInstance().mWidth;
		mHeight = MyApplication.getInstance().mHeight;

		// Created here rather than in onActivityCreated, so the fetch callbacks always have a list
		// to clear and fill.
		specialInfos_game = new ArrayList<SpecialInfo>();
		specialInfos_appliction = new ArrayList<SpecialInfo>();
		specialInfos_multiple = new ArrayList<SpecialInfo>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = getLayoutInflater(savedInstanceState).inflate(
				R.layout.specialcenter_layout, null);
		findView(view);
		return view;
	}

	private void findView(View view) {
		mBtn_game_Application = (RadioButton) view
				.findViewById(R.id.btn_game_Application);
		mBtn_game_Game = (RadioButton) view.findViewById(R.id.btn_game_Game);
		mBtn_game_Integrated = (RadioButton) view
				.findViewById(R.id.btn_game_Integrated);
		mRadioGroup = (RadioGroup) view.findViewById(R.id.gifts_radiogroup);
		ranking_subline0 = (TextView) view.findViewById(R.id.ranking_subline0);
		ranking_subline1 = (TextView) view.findViewById(R.id.ranking_subline1);
		ranking_subline2 = (TextView) view.findViewById(R.id.ranking_subline2);
		mPager_game_Fragment = (ViewPager) view
				.findViewById(R.id.pager_game_Fragment);
		// Resets every tab to a transparent underline and black text, then colours only the newly
		// checked tab and moves the pager to it through checkTab.
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup rgroup, int id) {
						ranking_subline0.setBackgroundColor(Color.TRANSPARENT);
						ranking_subline1.setBackgroundColor(Color.TRANSPARENT);
						ranking_subline2.setBackgroundColor(Color.TRANSPARENT);
						mBtn_game_Game.setTextColor(Color.BLACK);
						mBtn_game_Application.setTextColor(Color.BLACK);
						mBtn_game_Integrated.setTextColor(Color.BLACK);
						switch (id) {
						case R.id.btn_game_Game:// 游戏按钮被选中
							ranking_subline0.setBackgroundColor(showcolor);
							mBtn_game_Game.setTextColor(showcolor);
							checkTab(0);
							break;
						case R.id.btn_game_Application:// 应用按钮被选中
							ranking_subline1.setBackgroundColor(showcolor);
							mBtn_game_Application.setTextColor(showcolor);
							checkTab(1);
							break;
						case R.id.btn_game_Integrated:// 综合按钮被选中
							ranking_subline2.setBackgroundColor(showcolor);
							mBtn_game_Integrated.setTextColor(showcolor);
							checkTab(2);
							break;
						}
					}
				});

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// bindView must run before the fetches, because it creates the list views, adapters and
		// empty-view managers that the fetch methods and their callbacks use.
		bindView();
		// The three requests are started one after another and complete independently; each
		// callback touches only its own list, adapter and empty-view manager.
		getspecialdata_appliction();
		getspecialdata_game();
		getspecialdata_multiple();

	}

	private void bindView() {
		initViewpager();
		// A showtype outside 0 to 2 matches no case in checkTab, so no tab is selected here.
		checkTab(showtype);
	}

	/**
	 * 游戏
	 */
	private void getspecialdata_game() {
		// The loading state is shown only while the list is empty, so refreshing a filled list
		// keeps its rows visible.
		if (listView_game.getCount() == 0) {
			emptyViewManager_game.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}
		params.clear();
		params.add("&a=spllist");
		params.add("&type=1");
		params.add("&page=1");
		params.add("&pagesize=30");

		urlString = BaseUtil.getURLString(params);
		// Ion sends the request with a 5000 ms timeout and calls back with either the parsed JSON
		// object or a non-null exception.
		Ion.with(mContext, urlString).setTimeout(5000).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {
						// Starts from the normal state and switches to no-data or retry only if
						// the list is still empty afterwards.
						emptyViewManager_game.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
						if (e == null) {
							specialInfos_game.clear();
							// Expects a data array whose rows each carry id, thumb and title as
							// strings; the row's id becomes specialid.
							JsonArray jsonArray = result.get("data")
									.getAsJsonArray();
							for (int i = 0; i < jsonArray.size(); i++) {
								JsonObject t = jsonArray.get(i)
										.getAsJsonObject();
								SpecialInfo specialInfo = new SpecialInfo();
								specialInfo.specialid = t.get("id").getAsString();
								specialInfo.thumb = t.get("thumb").getAsString();
								specialInfo.title = t.get("title").getAsString();
								// New rows replace the earlier ones. The list is cleared before
								// the loop.
								specialInfos_game.add(specialInfo);
							}
							// setElements hands the refilled list to the adapter, so getCount
							// below sees the new rows; an empty data array leads to the no-data
							// view.
							hotspecialAdapter_game
									.setElements(specialInfos_game);
							if (listView_game.getCount() == 0) {
								emptyViewManager_game.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
							}
						} else {
							// On failure, rows from an earlier success stay on screen; the retry
							// view appears only when the list is empty.
							if (listView_game.getCount() == 0) {
								emptyViewManager_game.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
							}
						}

					}
				});
	}

	/**
	 * 应用
	 */
	private void getspecialdata_appliction() {
		// Same flow as getspecialdata_game, but with type=2 and the application list, adapter and
		// empty-view manager.
		if (listView_appliction.getCount() == 0) {
			emptyViewManager_appliction.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}
		params.clear();
		params.add("&a=spllist");
		params.add("&type=2");
		params.add("&page=1");
		params.add("&pagesize=30");

		urlString = BaseUtil.getURLString(params);
		Ion.with(mContext, urlString).setTimeout(5000).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						emptyViewManager_appliction.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
						if (e == null) {
							specialInfos_appliction.clear();
							JsonArray jsonArray = result.get("data")
									.getAsJsonArray();
							for (int i = 0; i < jsonArray.size(); i++) {
								JsonObject t = jsonArray.get(i)
										.getAsJsonObject();
								SpecialInfo specialInfo = new SpecialInfo();
								specialInfo.specialid = t.get("id").getAsString();
								specialInfo.thumb = t.get("thumb").getAsString();
								specialInfo.title = t.get("title").getAsString();
								specialInfos_appliction.add(specialInfo);
							}
							hotspecialAdapter_appliction
									.setElements(specialInfos_appliction);
							if (listView_appliction.getCount() == 0) {
								emptyViewManager_appliction.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
							}
						} else {
							if (listView_appliction.getCount() == 0) {
								emptyViewManager_appliction.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
							}
						}
					}
				});
	}

	/**
	 * 综合
	 */
	private void getspecialdata_multiple() {
		// Same flow as getspecialdata_game, but with type=3 and the multiple list, adapter and
		// empty-view manager.
		if (listView_multiple.getCount() == 0) {
			emptyViewManager_multiple.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}
		params.clear();
		params.add("&a=spllist");
		params.add("&type=3");
		params.add("&page=1");
		params.add("&pagesize=30");

		urlString = BaseUtil.getURLString(params);
		Ion.with(mContext, urlString).setTimeout(5000).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						emptyViewManager_multiple.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
						if (e == null) {
							specialInfos_multiple.clear();
							JsonArray jsonArray = result.get("data")
									.getAsJsonArray();
							for (int i = 0; i < jsonArray.size(); i++) {
								JsonObject t = jsonArray.get(i)
										.getAsJsonObject();
								SpecialInfo specialInfo = new SpecialInfo();
								specialInfo.specialid = t.get("id").getAsString();
								specialInfo.thumb = t.get("thumb").getAsString();
								specialInfo.title = t.get("title").getAsString();
								specialInfos_multiple.add(specialInfo);
							}
							hotspecialAdapter_multiple
									.setElements(specialInfos_multiple);
							if (listView_multiple.getCount() == 0) {
								emptyViewManager_multiple.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
							}
						} else {
							if (listView_multiple.getCount() == 0) {
								emptyViewManager_multiple.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
							}
						}
					}
				});
	}

	private void initViewpager() {
		// All three pages inflate the same layout, so each page's list is found by the same id
		// inside its own root view.
		LayoutInflater layoutInflater = getLayoutInflater(getArguments());
		View gameView = layoutInflater.inflate(
				R.layout.specialcenter_viewpager_layout, null);
		View applictionView = layoutInflater.inflate(
				R.layout.specialcenter_viewpager_layout, null);
		View multipleView = layoutInflater.inflate(
				R.layout.specialcenter_viewpager_layout, null);

		listView_game = (ListView) gameView
				.findViewById(R.id.special_viewpager_listview);
		listView_appliction = (ListView) applictionView
				.findViewById(R.id.special_viewpager_listview);
		listView_multiple = (ListView) multipleView
				.findViewById(R.id.special_viewpager_listview);

		// Each manager switches its page between the list and the empty-state views. The doRetry
		// callbacks below make its retry action re-run only that page's fetch.
		emptyViewManager_game = new EmptyViewManager(gameView, listView_game);
		emptyViewManager_appliction = new EmptyViewManager(applictionView,
				listView_appliction);
		emptyViewManager_multiple = new EmptyViewManager(multipleView,
				listView_multiple);

		emptyViewManager_game.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
			@Override
			public void doRetry() {
				getspecialdata_game();
			}
		});
		emptyViewManager_appliction.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
			@Override
			public void doRetry() {
				getspecialdata_appliction();
			}
		});
		emptyViewManager_multiple.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
			@Override
			public void doRetry() {
				getspecialdata_multiple();
			}
		});

		// Cleared first so that a repeat call does not append a second set of pages.
		mViews.clear();
		mViews.add(gameView);
		mViews.add(applictionView);
		mViews.add(multipleView);
		hotspecialAdapter_game = new HotspecialAdapter(mContext);
		hotspecialAdapter_appliction = new HotspecialAdapter(mContext);
		hotspecialAdapter_multiple = new HotspecialAdapter(mContext);

		listView_game.setAdapter(hotspecialAdapter_game);
		listView_appliction.setAdapter(hotspecialAdapter_appliction);
		listView_multiple.setAdapter(hotspecialAdapter_multiple);
		// One listener serves all three lists because it reads the tapped item from the clicked
		// list's own adapter.
		MyItemOnclic myItemOnclic = new MyItemOnclic();
		listView_game.setOnItemClickListener(myItemOnclic);
		listView_appliction.setOnItemClickListener(myItemOnclic);
		listView_multiple.setOnItemClickListener(myItemOnclic);

		GamePagerAdapter pagerAdapter = new GamePagerAdapter(mViews);

		mPager_game_Fragment.setAdapter(pagerAdapter);
		// A limit equal to the page count (3) keeps every page attached, so the lists and their
		// loaded rows stay in place while swiping.
		mPager_game_Fragment.setOffscreenPageLimit(pagerAdapter.getCount());
		mPager_game_Fragment
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageSelected(int arg0) {
						// A swipe selects the matching radio button, which keeps the tab and the
						// page in step.
						checkTab(arg0);
					}
				});
	}

	/**
	 * The pages are the prebuilt views themselves. instantiateItem adds the view at that position
	 * to the pager and returns it as the key, and isViewFromObject compares by identity.
	 */
	class GamePagerAdapter extends PagerAdapter {
		ArrayList<View> views;

		public GamePagerAdapter(ArrayList<View> views) {
			this.views = views;
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(views.get(arg1));
			return views.get(arg1);
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	class HotspecialAdapter extends TypedListAdapter<SpecialInfo> {

		public HotspecialAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Inflates a row only when there is none to reuse and stores its views in a tagged
			// holder, so recycled rows skip findViewById.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = cInflater.inflate(
						R.layout.hotspecial_listeview_item, null);
				viewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.hotspecial_layout_imageview1);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.hotspecial_layout_textv1);

				// The banner height is the width divided by 3.5, truncated; for example, a width
				// of 1080 gives a height of 308.
				viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams(
						mWidth, (int) (mWidth / 3.5)));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Image and title are set on every call, including for recycled rows, so a row never
			// keeps the previous item's content.
			SpecialInfo specialInfo = getItem(position);
			UrlGet.loadImage(mContext, viewHolder.imageView, specialInfo.thumb,
					options);
			viewHolder.title.setText(specialInfo.title);
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView title;
		}
	}

	class MyItemOnclic implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long arg3) {
			// The item comes from the clicked list's adapter, and its title and specialid open
			// SpecialActivity.
			SpecialInfo specialInfo = (SpecialInfo) parent.getAdapter()
					.getItem(position);
			SpecialActivity.launch(mContext, specialInfo.title,
					specialInfo.specialid);
		}
	}

	/**
	 * Colours only the chosen tab and leaves clearing the others to the radio group listener.
	 * setChecked fires that listener, which clears all tabs and calls back here. On that second
	 * pass the button is already checked and the page is already current, so no further events
	 * follow. Values other than 0 to 2 do nothing.
	 */
	private void checkTab(int pagerID) {
		switch (pagerID) {
		case 0:
			ranking_subline0.setBackgroundColor(showcolor);
			mBtn_game_Game.setTextColor(showcolor);
			mBtn_game_Game.setChecked(true);
			mPager_game_Fragment.setCurrentItem(0);
			break;
		case 1:
			ranking_subline1.setBackgroundColor(showcolor);
			mBtn_game_Application.setTextColor(showcolor);
			mBtn_game_Application.setChecked(true);
			mPager_game_Fragment.setCurrentItem(1);
			break;
		case 2:
			ranking_subline2.setBackgroundColor(showcolor);
			mBtn_game_Integrated.setTextColor(showcolor);
			mBtn_game_Integrated.setChecked(true);
			mPager_game_Fragment.setCurrentItem(2);
			break;
		}
	}

	/**
	 * Dismisses any dialog already shown, ignoring errors from dismissing. If bShow is true it
	 * then shows a new progress dialog tagged dialog, so passing false only hides it.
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
			mDialogFragment.show(getFragmentManager(), "dialog");
		}
	}
}
