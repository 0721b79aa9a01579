/*
 * Runs the market's search screen, which has a keyword box with autocomplete, a shuffled
 * hot-keyword panel, a keyword history tab and a three-page pager of suggested apps. onCreate
 * binds views in initUI, then initData creates the shared collections and listeners and starts the
 * hot-key fetch, getData loads the suggested apps, and initSearch fills the autocomplete titles
 * from cache or network. History lives in aCache under HOT_KEY as one string of colon-terminated
 * entries. The search button and hot-key taps append to it, and the history tab and the edit-box
 * prefill split it apart again. Each non-empty search reports the keyword through PostSearchKey
 * and then opens SearchDetailActivity in FRAGMENT_NUM_DETAIL mode.
 */
package com.miritia.market;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;
import com.miritia.market.util.CreateSearchHotView;
import com.miritia.market.util.Md5Factory;
import com.miritia.market.util.MyACache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Distinct history entries for the history tab. It is rebuilt from HOT_KEY each time that tab
	 * is checked and emptied on clear, so a repeated keyword shows once and rows follow HashSet
	 * iteration order, not search order.
	 */
	private HashSet<String> hashSet;

	private View search_titlelayout;
	private AutoCompleteTextView searchact_key_edit;
	private ImageView searchact_key_btn;
	private LinearLayout searcht_addhotkey_layout;
	/**
	 * Created empty in initData and passed with the titles to CreateSearchHotView.creater on every
	 * hot-key refresh.
	 */
	private ArrayList<Integer> colos;
	private HotKeyClick hotKeyClick;
	private ArrayList<String> keys;
	private ListView search_history_listview;
	private MyHistoryListAdapter historyListAdapter;
	private TextView search_clearhistroy;
	/**
	 * Cache key of the history string, in which every entry is followed by ':', e.g.
	 * "game:music:".
	 */
	public static final String HOT_KEY = "hotkeyhistroy";

	public final static String EXTRA_KEY = "EXTRA_KEY";
	private String key;
	private MyACache aCache;
	private ArrayList<String> mTitles;

	private TextView search_transh;

	private ViewPager search_pager;
	private View search_pager_ind1;
	private View search_pager_ind2;
	private View search_pager_ind3;
	private View search_gonelayout2;

	/**
	 * Opens this screen with the given keyword stored under EXTRA_KEY.
	 */
	public static void launch(Context context, String key) {
		Intent it = new Intent();
		it.setClass(context, SearchActivity.class);
		it.putExtra(EXTRA_KEY, key);
		context.startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchact);
		key = getIntent().getStringExtra(EXTRA_KEY);
		// initUI must come first: initData attaches listeners to the views it finds, and
		// refreshData draws into searcht_addhotkey_layout.
		initUI();

		initData();

		getData();
		// initSearch replaces aCache with the "marketacache" instance, so the HOT_KEY read just
		// below and every later history read and write use that instance rather than the one set
		// in initData.
		initSearch();
		// Prefill the edit box with the most recent history entry
		String s = aCache.getAsString(HOT_KEY);
		if (null != s) {
			// split drops trailing empty strings, so "game:music:" gives ["game", "music"] and the
			// box is prefilled with "music".
			String[] entries = s.split(":");
			if (entries.length > 0) {
				searchact_key_edit.setText(entries[entries.length - 1]);
			}
		}

	}

	/**
	 * Creates the shared state that refreshData needs (hotKeyClick, colos) before calling it, then
	 * wires the clicks. This first hot-key fetch runs without a loading dialog, and only the
	 * refresh button shows one.
	 */
	private void initData() {
		hashSet = new HashSet<String>();

		aCache = MyACache.get(mActivity);

		hotKeyClick = new HotKeyClick();
		keys = new ArrayList<String>();
		colos = new ArrayList<Integer>();
		refreshData();
		search_transh.setOnClickListener(this);

		searchact_key_btn.setOnClickListener(this);
		search_clearhistroy.setOnClickListener(this);

		search_history_listview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The history adapter's getItem returns null, so the keyword comes from
						// getData() by position. This path does not append the keyword to HOT_KEY
						// again.
						String clickstr = historyListAdapter.getData().get(
								position);
						new PostSearchKey().execute(clickstr);
						SearchDetailActivity.launch(mActivity, SearchDetailActivity.FRAGMENT_NUM_DETAIL,  clickstr);
					}
				});
	}

	/**
	 * Besides finding views, it reads the local app table through DbFun for the badge. A non-empty
	 * table shows its count and hides search_manage, an empty one shows the manage icon instead,
	 * and a null result leaves both as laid out.
	 */
	private void initUI() {
		search_gonelayout2 = findViewById(R.id.search_gonelayout2);
		searcht_addhotkey_layout = (LinearLayout) findViewById(R.id.searcht_addhotkey_layout);
		searchact_key_edit = (AutoCompleteTextView) findViewById(R.id.searchact_key_edit);
		search_titlelayout = findViewById(R.id.search_titlelayout);
		View search_manage_layout = findViewById(R.id.search_manage_layout);
		searchact_key_btn = (ImageView) findViewById(R.id.searchact_key_btn);
		TextView search_number = (TextView) findViewById(R.id.search_number);
		ImageView search_manage = (ImageView) findViewById(R.id.search_manage);
		search_number.setTextColor(Color.parseColor("#0994ff"));
		search_number.getPaint().setFakeBoldText(true);
		DbFun dbFun = new DbFun(mActivity);
		ArrayList<AppInfo> allAppInfos = dbFun.getAllAppInfos();
		if (null != allAppInfos) {
			int all = allAppInfos.size();
			if (all > 0) {
				search_number.setVisibility(View.VISIBLE);
				search_number.setText("" + all);
				search_manage.setVisibility(View.GONE);
			} else {
				search_number.setVisibility(View.GONE);
				search_manage.setVisibility(View.VISIBLE);
			}
		}
		ImageView search_back = (ImageView) findViewById(R.id.search_back);
		search_history_listview = (ListView) findViewById(R.id.search_history_listview);
		search_clearhistroy = (TextView) findViewById(R.id.search_clearhistroy);
		search_pager_ind1 = findViewById(R.id.search_pager_ind1);
		search_pager_ind2 = findViewById(R.id.search_pager_ind2);
		search_pager_ind3 = findViewById(R.id.search_pager_ind3);
		search_transh = (TextView) findViewById(R.id.search_transh);
		search_pager = (ViewPager) findViewById(R.id.search_pager);
		search_pager.setOnPageChangeListener(new MyOnPageChangeListener());
		search_manage_layout.setOnClickListener(this);
		search_back.setOnClickListener(this);

		// The tabs switch between this hot-key panel and search_gonelayout2.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.searcht_addview_layout);

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.searchct_radiogroup);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.tab_history:
							layout.setVisibility(View.GONE);

							search_gonelayout2.setVisibility(View.VISIBLE);

							// The history tab rebuilds hashSet from the stored string on every
							// check. The adapter is created on first show and refilled afterwards.
							// With no stored history, only the clear button is hidden and the list
							// keeps its previous rows.
							String hotkeys = aCache.getAsString(HOT_KEY);
							if (null != hotkeys) {
								String[] entries = hotkeys.split(":");
								hashSet.clear();
								for (int i = 0; i < entries.length; i++) {
									hashSet.add(entries[i]);
								}
								if (null == historyListAdapter) {
									historyListAdapter = new MyHistoryListAdapter(
											hashSet);
									search_history_listview
											.setAdapter(historyListAdapter);
								} else {
									historyListAdapter.setData(hashSet);
								}
								search_clearhistroy.setVisibility(View.VISIBLE);
							} else {
								search_clearhistroy.setVisibility(View.GONE);
							}

							break;

						case R.id.tab_hotkey:
							layout.setVisibility(View.VISIBLE);
							search_gonelayout2.setVisibility(View.GONE);

							break;
						default:
							break;
						}
					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchact_key_btn:
			String s = searchact_key_edit.getText().toString().trim();

			// An empty box searches the hint text instead, and that path skips the history append,
			// so only typed keywords are recorded.
			if (s.equals("")) {
				String hintKey = searchact_key_edit.getHint().toString();
				dosearch(hintKey);
				return;
			}
			// Appends "s:" to the stored string. Repeats are stored again and collapse only when
			// shown through hashSet.
			String history = aCache.getAsString(HOT_KEY);
			if (null != history) {
				aCache.put(HOT_KEY, history + s + ":");
			} else {
				aCache.put(HOT_KEY, s + ":");
			}
			dosearch(s);
			break;

		case R.id.search_manage_layout:
			ManageActivity.launch(mActivity, "OTHER_MSG");
			break;
		case R.id.search_back:
			finish();
			break;
		// Removes HOT_KEY, then reads it back, and empties the list and hides the button only when
		// the cache really returns null.
		case R.id.search_clearhistroy:
			aCache.remove(HOT_KEY);
			String historyAfterClear = aCache.getAsString(HOT_KEY);
			if (null == historyAfterClear) {
				hashSet.clear();
				historyListAdapter.setData(hashSet);
				search_clearhistroy.setVisibility(View.GONE);
			}
			break;
		case R.id.search_transh:
			// The dialog is closed by refreshData's callback, which hides it after both success
			// and failure.
			showLoadingDialog(true);
			refreshData();
			break;
		default:
			break;
		}

	}

	/**
	 * Loads the hot-keyword array (objects with a "title"), shuffles the titles so each refresh
	 * shows a different order, and rebuilds the panel with hotKeyClick on each chip. mTitles is a
	 * new list on each call. On error the previous panel stays and only the dialog is hidden.
	 */
	void refreshData() {
		mTitles = new ArrayList<String>();
		Ion.with(mActivity)
				.load(UrlGet.URL_HOT_KEY)
				.setTimeout(15000)
				.noCache()
				.asJsonArray()
				.setCallback(new FutureCallback<JsonArray>() {
					@Override
					public void onCompleted(Exception e, JsonArray json) {
						if (e == null) {
							mTitles.clear();
							for (int i = 0; i < json.size(); i++) {
								String title = ((JsonObject) json.get(i)).get(
										"title").getAsString();
								mTitles.add(title);
							}
							Collections.shuffle(mTitles);
							CreateSearchHotView.creater(mActivity,
									searcht_addhotkey_layout, mTitles, colos,
									hotKeyClick);
						}
						showLoadingDialog(false);
					}
				});
	}

	/**
	 * Returns the MD5 of today's date as yyyy-MM-dd, in the device's default time zone, followed
	 * by a fixed suffix, so the value changes once per calendar day and is sent as "md" by
	 * PostSearchKey.
	 */
	private String getMd5Psw() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String date = formatter.format(curDate);
		String pas = date + "YOUR_SECRET_SALT";
		return Md5Factory.encryption(pas);
	}

	/**
	 * Posts m/c/a form fields to get suggested apps, splits them into three pages and installs a
	 * new pager adapter. On error nothing changes.
	 */
	private void getData() {

		String url = "http://market.example/shouji/index.php";
		Ion.with(mActivity)
				.load(url)
				.setTimeout(150000)
				.noCache()
				.setBodyParameter("m", "catlist")
				.setBodyParameter("c", "index")
				.setBodyParameter("a", "guess")
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject json) {
						if (e == null) {
							JsonArray data = json.getAsJsonArray("data");
							ArrayList<AppInfo> appInfos = getAppInfosByJsonArray(data);
							ArrayList<AppInfo> appInfos1 = new ArrayList<AppInfo>();
							ArrayList<AppInfo> appInfos2 = new ArrayList<AppInfo>();
							ArrayList<AppInfo> appInfos3 = new ArrayList<AppInfo>();
							// Split the results into three pages
							int count = 0;
							for (int i = 0; i < appInfos.size(); i++) {

								if (count <= appInfos.size() / 3) {
									appInfos1.add(appInfos.get(i));
								}
								if (count > appInfos.size() / 3
										&& count <= appInfos.size() / 3 * 2) {
									appInfos2.add(appInfos.get(i));
								}
								if (count > appInfos.size() / 3 * 2
										&& count <= appInfos.size()) {
									appInfos3.add(appInfos.get(i));
								}
								count++;
							}
							ArrayList<BaseFragment> views = new ArrayList<BaseFragment>();
							SearchPagerFragment newInstance1 = SearchPagerFragment
									.newInstance(appInfos1);
							SearchPagerFragment newInstance2 = SearchPagerFragment
									.newInstance(appInfos2);
							SearchPagerFragment newInstance3 = SearchPagerFragment
									.newInstance(appInfos3);
							views.add(newInstance1);
							views.add(newInstance2);
							views.add(newInstance3);
							search_pager.setAdapter(new MyPagerAdapter(
									getSupportFragmentManager(), views));

						}
					}
				});
	}

	/**
	 * Serves the prebuilt fragments by position. getData always passes three, one per indicator
	 * view.
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {

		ArrayList<BaseFragment> views;

		public MyPagerAdapter(FragmentManager fragmentManager,
				ArrayList<BaseFragment> views) {
			super(fragmentManager);
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Fragment getItem(int position) {
			return views.get(position);
		}
	}

	/**
	 * Converts the array elements in order through AppInfo.getAppInfoByJsonObject. An empty array
	 * gives an empty list, and a non-object element makes Gson's getAsJsonObject throw.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray json1) {
		int curCount = 0;
		int count = json1.size();

		ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
		while (curCount < count) {// 直到达到数据量上限
			JsonObject jo = json1.get(curCount).getAsJsonObject();
			AppInfo appInfo = AppInfo.getAppInfoByJsonObject(jo);
			appInfos.add(appInfo);
			curCount++;
		}

		return appInfos;
	}

	/**
	 * Builds the autocomplete list from the cached ALLTITLE titles. On a cache miss it fetches
	 * them, caches the data and reads the titles back into the same list object the adapter below
	 * receives. The adapter is set up immediately in both branches, so after a miss the list
	 * starts empty and gains titles only when the callback runs.
	 */
	void initSearch() {
		ArrayList<String> mSearchContentList = new ArrayList<String>();
		aCache = MyACache.get(mActivity, "marketacache");
		JSONArray asJSONArray = aCache.getAsJSONArray("ALLTITLE");
		if (null != asJSONArray) {

			int length = asJSONArray.length();
			for (int i = 0; i < length; i++) {
				String title = "";
				try {
					JSONObject jsonObject = asJSONArray.getJSONObject(i);
					// A JSONException stops the loop, and the titles read so far are kept. A null
					// title is skipped.
					if (jsonObject.get("title") != JSONObject.NULL) {
						title = (String) jsonObject.get("title");
						mSearchContentList.add(title);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
			}
		} else {
			Ion.with(mActivity).load(UrlGet.URL_ALLTITLE)
					.setTimeout(15000).noCache()
					.asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject json) {
							if (e == null && json != null) {
								JsonArray data = json.getAsJsonArray("data");
								// Stores the array text and reads it back as a JSONArray, so this
								// branch parses the same form as the cache-hit branch.
								aCache.put("ALLTITLE", data.toString(), 360000);

								JSONArray asJSONArray1 = aCache
										.getAsJSONArray("ALLTITLE");
								if (null != asJSONArray1) {int length = asJSONArray1
									.length();
									for (int i = 0; i < length; i++) {
										String title = "";
										try {
											JSONObject jsonObject = asJSONArray1
													.getJSONObject(i);
											if (null != jsonObject) {
												if (!jsonObject.isNull("title")) {
													title = jsonObject
															.getString("title");
													mSearchContentList
															.add(title);
												}
											}

										} catch (JSONException e1) {
											e1.printStackTrace();
											// A bad element ends the whole callback, and the
											// titles already added stay in the list.
											return;
										}

									}
								}
								

							}
						}

					});
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				mActivity, R.layout.search_dropdown_itemtext, mSearchContentList);
		
		searchact_key_edit.setAdapter(adapter);
		searchact_key_edit
				.setDropDownAnchor(R.id.search_titlelayout);
		// Suggestions appear after one typed character, shown below the title bar.
		searchact_key_edit.setThreshold(1);
		searchact_key_edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing a suggestion clears the box and searches directly. This path does not
				// add to history.
				String key = adapter.getItem(position).toString().trim();
				searchact_key_edit.setText("");
				dosearch(key);

			}
		});
	}

	/**
	 * An empty or null key only shows a toast. Otherwise the keyword is reported and the results
	 * screen opens.
	 */
	private void dosearch(String key) {
		if (TextUtils.isEmpty(key)) {
			Toast.makeText(mActivity, "请输入关键字", Toast.LENGTH_SHORT).show();
			return;
		}
		new PostSearchKey().execute(key);
		SearchDetailActivity.launch(mActivity, SearchDetailActivity.FRAGMENT_NUM_DETAIL,
				key);

	}

	/**
	 * Copies the given set into its own list, so getData() positions match the rows shown. setData
	 * does the same copy and then notifies the list view.
	 */
	class MyHistoryListAdapter extends BaseAdapter {

		ArrayList<String> strings = new ArrayList<String>();

		public MyHistoryListAdapter(HashSet<String> strings) {
			Iterator<String> iterator = strings.iterator();
			while (iterator.hasNext()) {
				this.strings.add(iterator.next());
			}
		}

		public void setData(HashSet<String> strings) {
			this.strings.clear();
			Iterator<String> iterator = strings.iterator();
			while (iterator.hasNext()) {
				this.strings.add(iterator.next());
			}
			notifyDataSetChanged();
		}

		public ArrayList<String> getData() {
			return strings;
		}

		@Override
		public int getCount() {
			return strings.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View inflate = getLayoutInflater().inflate(
					R.layout.search_key_item, null);
			TextView tv = (TextView) inflate
					.findViewById(R.id.search_item_title);

			tv.setText(strings.get(position));
			return inflate;
		}

	}

	/**
	 * Handles each hot-key chip. It appends the chip text to history, reports it and opens the
	 * results the way the search button does, but without an empty check or the hint fallback.
	 */
	class HotKeyClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			TextView textView = (TextView) v;
			String key = textView.getText().toString().trim();
			String history = aCache.getAsString(HOT_KEY);
			if (null != history) {
				aCache.put(HOT_KEY, history + key + ":");
			} else {
				aCache.put(HOT_KEY, key + ":");
			}
			new PostSearchKey().execute(key);
			SearchDetailActivity.launch(mActivity, SearchDetailActivity.FRAGMENT_NUM_DETAIL,
					key);

		}

	}

	/**
	 * doInBackground only returns the keyword. The report is built in onPostExecute on the main
	 * thread, where Ion sends it asynchronously with the keyword as "word" and getMd5Psw() as
	 * "md". The response is ignored.
	 */
	class PostSearchKey extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String md5 = getMd5Psw();
			String url = "http://market.example/shouji/index.php";
			Ion.with(mActivity)
					.load(url)
					.setTimeout(150000)
					.noCache()
					.setBodyParameter("m", "catlist")
					.setBodyParameter("c", "index")
					.setBodyParameter("a", "searchwords")
					.setBodyParameter("word", result)
					.setBodyParameter("md", md5)
					.asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject json) {
						}
					});

		}

	}

	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Highlights the indicator for the selected page and greys the other two. Positions
			// above 2 change nothing.
			switch (position) {
			case 0:
				search_pager_ind1.setBackgroundColor(Color
						.parseColor("#0994ff"));
				search_pager_ind2.setBackgroundColor(Color
						.parseColor("#cacaca"));
				search_pager_ind3.setBackgroundColor(Color
						.parseColor("#cacaca"));
				break;

			case 1:
				search_pager_ind2.setBackgroundColor(Color
						.parseColor("#0994ff"));
				search_pager_ind1.setBackgroundColor(Color
						.parseColor("#cacaca"));
				search_pager_ind3.setBackgroundColor(Color
						.parseColor("#cacaca"));
				break;
			case 2:
				search_pager_ind3.setBackgroundColor(Color
						.parseColor("#0994ff"));
				search_pager_ind2.setBackgroundColor(Color
						.parseColor("#cacaca"));
				search_pager_ind1.setBackgroundColor(Color
						.parseColor("#cacaca"));
				break;
			default:
				break;
			}

		}

	}

}
