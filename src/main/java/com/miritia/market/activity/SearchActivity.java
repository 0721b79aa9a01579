/*
 * Runs a search screen that offers three inputs: a hot-keyword tag area, a search-history list and
 * an autocomplete box built from all app titles. onCreate runs initUI, initData, getData and
 * initSearch in that order, then restores history from the cache. Three Ion requests run in the
 * background: refreshData fills the tags, getData fills appInfosEveryone and initSearch may fill
 * the suggestion data. Every search path ends in two calls: a PostSearchKey task that reports the
 * word to a remote endpoint, and requestSearch, which swaps a HotSearchFragment into the
 * container. History is one cached string of keys, each followed by ':', and is shown without
 * duplicates through a HashSet.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.db.DbFun;
import com.miritia.market.fragment.HotSearchFragment;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.HotInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.CreateSearchHotView;
import com.miritia.market.util.Md5Factory;
import com.miritia.market.util.MyACache;
import com.miritia.market.util.commentUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
	public final static String EXTRA_KEY = "EXTRA_KEY";
	/**
	 * Cache key for the history string, for example "apk:game:", built up by the search button and
	 * by hot-keyword clicks.
	 */
	public final static String HOT_KEY = "hotkeyhistroy";
	
    private AutoCompleteTextView searchact_key_edit;
    private ImageView searchact_key_btn;
    private View search_titlelayout;
    private LinearLayout searcht_addhotkey_layout;
    
    private TextView search_clearhistroy,search_transh;
    private ListView search_history_listview;
    private MyHistoryListAdapter historyListAdapter;
    
    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SearchActivity.class);
        context.startActivity(intent);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchact_activity);
		initUI();
		initData();
		getData();
		initSearch();
		
		// aCache here is the named cache that initSearch assigned, not the one created in
		// initData.
		String msg = aCache.getAsString(HOT_KEY);
		if (msg != null) {
			// String.split drops trailing empty strings, so "apk:game:apk:" gives
			// ["apk","game","apk"], and the HashSet reduces that to two rows in no fixed order.
			String[] keys = msg.split(":");
			hashSet.clear();
			for (int i = 0; i < keys.length; i++) {
				hashSet.add(keys[i]);
			}
			// On a fresh activity no adapter exists yet, so this first branch creates and attaches
			// it.
			if (historyListAdapter == null) {
				historyListAdapter = 
						new MyHistoryListAdapter(hashSet);
				search_history_listview.setAdapter(historyListAdapter);
			} else {
				historyListAdapter.setData(hashSet);
			}
			
			// The clear link is visible only when a history string was found.
			search_clearhistroy.setVisibility(View.VISIBLE);
		} else {
			search_clearhistroy.setVisibility(View.GONE);
		}
	}
    
    /**
     * Reused query-parameter list; refreshData and initSearch clear it before building their own
     * URL.
     */
    private ArrayList<String> params;
    private HashSet<String> hashSet;
    private MyACache aCache;
    /**
     * Maps each autocomplete entry, whether a title or a pinyin string, to the title placed in the
     * search box.
     */
    private HashMap<String, String> hashMap;
    private HotKeyClick hotKeyClick;
    private ArrayList<String> keys;
    /**
     * Passed to CreateSearchHotView; nothing in this class adds to it.
     */
    private ArrayList<Integer> colos;
    private ArrayList<HotInfo> mTitles;
    /**
     * Hot-keyword title to adid, filled by refreshData and read by HotKeyClick.
     */
    private HashMap<String, Integer> hotMap;
    private void initData() {
    	params = new ArrayList<String>();
    	hashSet = new HashSet<String>();
    	hashMap = new HashMap<String, String>();
    	hotMap = new HashMap<String, Integer>();
    	aCache = MyACache.get(mActivity);
    	hotKeyClick = new HotKeyClick();
    	keys = new ArrayList<String>();
    	colos = new ArrayList<Integer>();
    	// Starts the first hot-keyword request as soon as the collections exist.
    	refreshData();
    	
    	search_transh.setOnClickListener(this);
        searchact_key_btn.setOnClickListener(this);
        search_clearhistroy.setOnClickListener(this);
        search_history_listview.
        	setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			// The adapter's getItem returns null, so the row text comes from its backing list by
			// position; a history search does not append to the history again.
			String key = historyListAdapter.getData().get(position);
			searchact_key_edit.setText(key);
			searchact_key_edit.setSelection(key.length());
			searchact_key_edit.dismissDropDown();
			
			new PostSearchKey().execute(key);
			requestSearch(key);
		}
	});
	}

    private void initUI() {
		searcht_addhotkey_layout = (LinearLayout)findViewById(R.id.searcht_addhotkey_layout);
		searchact_key_edit = (AutoCompleteTextView)findViewById
				(R.id.searchact_key_edit);
		search_titlelayout = findViewById(R.id.search_titlelayout);
		searchact_key_btn = (ImageView)findViewById(R.id.searchact_key_btn);
		DbFun dbFun = new DbFun(mActivity);
		dbFun.getAllAppInfos();
		
        ImageView search_back = (ImageView)findViewById(R.id.search_back);
        ImageView deleteinput = (ImageView)findViewById(R.id.deleteinput);
        search_history_listview = (ListView)findViewById
        		(R.id.search_history_listview);
        search_clearhistroy = (TextView)findViewById(R.id.search_clearhistroy);
        search_transh = (TextView)findViewById(R.id.search_transh);
        search_back.setOnClickListener(this);
        deleteinput.setOnClickListener(this);
		// The hint comes from a static field in MainActivity, and the search button searches for
		// it when the box is empty.
		searchact_key_edit.setHint(MainActivity.inputwrod);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.search_back:
			finish();
			break;
		case R.id.deleteinput:
			searchact_key_edit.setText("");
			break;
		case R.id.searchact_key_btn:
			String key = searchact_key_edit.getText().toString().trim();
			// A blank box searches for the hint text and returns early, so the hint is never
			// written to history.
			if (key.equals("")) {//未输入关键字
				String hint = searchact_key_edit.getHint().toString();
				dosearch(hint);
				return;
			}
			// Appends key plus ':'; for example "apk:" with key "game" becomes "apk:game:".
			// Repeats are stored again and collapse only when onCreate loads them. The list shown
			// on screen is not rebuilt here.
			String msg = aCache.getAsString(HOT_KEY);
			if (msg != null) {
				msg += key + ":";
				aCache.put(HOT_KEY, msg);
			} else {
				msg = key + ":";
				aCache.put(HOT_KEY, msg);
			}
			dosearch(key);
			break;
			
		case R.id.search_transh:
			// The loading dialog is hidden by the refreshData callback, whether or not the request
			// succeeded.
			showLoadingDialog(true);
			refreshData();
			break;
			
		case R.id.search_clearhistroy:
			aCache.remove(HOT_KEY);
			// Re-reads the cache after removal and clears the visible list only once the key is
			// confirmed gone.
			String msg_ = aCache.getAsString(HOT_KEY);
			if (msg_ == null) {
				hashSet.clear();
				historyListAdapter.setData(hashSet);
				search_clearhistroy.setVisibility(View.GONE);
			}
			break;
		}
	}
	/**
	 * One shared listener for every hot-keyword tag. It takes the tapped TextView's text as the
	 * key, records it in history, reports its adid, then searches.
	 */
	class HotKeyClick implements View.OnClickListener {
		
		@Override
		public void onClick(View arg0) {
			TextView view = (TextView)arg0;
			String key = view.getText().toString().trim();
			searchact_key_edit.setText(key);
			searchact_key_edit.setSelection(key.length());
			searchact_key_edit.dismissDropDown();
			
			String msg = aCache.getAsString(HOT_KEY);
			if (msg != null) {
				msg += key + ":";
				aCache.put(HOT_KEY, msg);
			} else {
				msg = key + ":";
				aCache.put(HOT_KEY, msg);
			}
			// The adid comes from hotMap, which refreshData filled for this exact title.
			BaseUtil.adidRecord(mActivity, hotMap.get(key));
			new PostSearchKey().execute(key);
			requestSearch(key);
		}
		
		public void getinfo() {}
	}
	/**
	 * Each call starts a new mTitles list. A successful response rebuilds it from the data array,
	 * pairing each title with its adid. It then shuffles the list so the tag order changes on each
	 * refresh and rebuilds the tag views.
	 */
	void refreshData() {
		mTitles = new ArrayList<HotInfo>();
		params.clear();
		params.add("&a=search_hot");
		String url = BaseUtil.getURLString(params);
		// The timeout is 15000 ms, and noCache forces a fresh network fetch every time.
		Ion.with(mActivity).load(url).
				setTimeout(15000).noCache().asJsonObject().
				setCallback(new FutureCallback<JsonObject>() {
			
			@Override
			public void onCompleted(Exception exception,
					JsonObject result) {
				if (exception == null) {
					mTitles.clear();
					JsonArray jsonArray = result.getAsJsonArray("data");
					for (int i = 0; i < jsonArray.size(); i++) {
						JsonObject jsonObject = 
								(JsonObject)jsonArray.get(i);
						HotInfo hotInfo = new HotInfo();
						hotInfo.title = jsonObject.get("title").
								getAsString();
						hotInfo.adid = jsonObject.get("adid").
								getAsInt();
						// A title that repeats in the response keeps the adid of its last
						// occurrence.
						hotMap.put(hotInfo.title, hotInfo.adid);
						mTitles.add(hotInfo);
					}
					Collections.shuffle(mTitles);
					CreateSearchHotView.creater(mActivity, 
							searcht_addhotkey_layout, mTitles, colos, 
											hotKeyClick);
				}
				
				// Runs on failure too, so the dialog opened by the refresh link is always
				// dismissed.
				showLoadingDialog(false);
			}
		});
	}
	
	private ArrayList<AppInfo> appInfosEveryone;
	/**
	 * Loads the "everyone downloads" app list with a 150000 ms timeout. appInfosEveryone stays
	 * null until this succeeds, and requestSearch hands the field to HotSearchFragment as it
	 * stands at that moment.
	 */
	private void getData() {
		ArrayList<String> params = new ArrayList<String>();
		params.add("&a=everyone_down");
		String everyone_download_url = BaseUtil.getURLString(params);
		Ion.with(mActivity).load
				(everyone_download_url).setTimeout(150000).
				noCache().asJsonObject().
				setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception exception, JsonObject jsonObject) {
					if (exception == null) {
						JsonArray datas = jsonObject.getAsJsonArray("data");
						ArrayList<AppInfo> apps 
						= getAppInfosByJsonArray(datas);
						// A new list is assigned on each success, so earlier fragments keep the
						// list they were given.
						appInfosEveryone = new ArrayList<AppInfo>();
						for (int i = 0; i < apps.size(); i++) {
							appInfosEveryone.add(apps.get(i));
						}
					}
					}
					});
	}
	
	/**
	 * 通用方法，将JsonArray转换成AppInfo ArrayList集合
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas) {
		// Converts each element in order with AppInfo.getAppInfoByJsonObject; an empty array
		// yields an empty list.
		int count = datas.size();
		AppInfo appInfo;
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		JsonObject itemJsonObject;
		for (int i = 0; i < count; i++) {
			itemJsonObject = datas.get(i).getAsJsonObject();
			appInfo = AppInfo.getAppInfoByJsonObject(itemJsonObject);
			apps.add(appInfo);
		}
		return apps;
	}
	
	/**
	 * Builds the autocomplete entries from the cached ALLTITLE array, or fetches and caches it
	 * when it is absent. Every title maps to itself. A title whose first character is not an ASCII
	 * letter or digit also adds its pinyin, mapped to the title, so typing pinyin finds it.
	 * Example: title T with a non-ASCII first character and pinyin "youxi" adds "youxi" and T,
	 * with hashMap "youxi"→T and T→T.
	 */
	void initSearch() {
		ArrayList<String> mSearchContentList = new ArrayList<String>();
		// Reassigns the shared aCache field, so every later HOT_KEY read and write, including the
		// history restore in onCreate, uses this named cache.
		aCache = MyACache.get(mActivity, "marketacache");
		JSONArray array = aCache.getAsJSONArray("ALLTITLE");
		if (array != null) {
			for (int i = 0, length =  array.length(); i < length; i++) {
				String string;
				try {
					// Entries with a null title are skipped. A JSONException breaks out of the
					// loop, so entries after a malformed one are not added.
					if (array.getJSONObject(i).isNull("title")) {
						continue;
					}
					string = (String) array.getJSONObject(i).get("title");
					String string2 = (String) array.getJSONObject(i).get("pinyin");
					if (!check(string)) {// not starting with an ASCII letter or digit
						hashMap.put(string2, string);
						mSearchContentList.add(string2);
					}
					hashMap.put(string, string);
					mSearchContentList.add(string);
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
				
			}
		} else {
			params.clear();
			params.add("&a=alltitle");
			String url = BaseUtil.getURLString(params);
			Ion.with(mActivity).load(url).setTimeout(15000).
					noCache().asJsonObject().setCallback
					(new FutureCallback<JsonObject>() {
				@Override
				public void onCompleted(Exception arg0,
						JsonObject result) {
					if (arg0 == null && result != null) {
						JsonArray datas = result.getAsJsonArray("data");
						// Stores the raw array with a lifetime argument of 360000. It is then
						// re-read as a JSONArray, so both paths parse the same org.json form.
						aCache.put("ALLTITLE", datas.toString(), 360000);
						JSONArray array = aCache.getAsJSONArray("ALLTITLE");
						if (array != null) {
							for (int i = 0, length =  array.length(); i < length; i++) {
								String string;
								try {
									JSONObject jsonObject;
									jsonObject = array.getJSONObject(i);
									if (jsonObject ==null || jsonObject.isNull("title") ) {
										continue;
									}
									string = jsonObject.getString("title");
									String pinyin = jsonObject.getString("pinyin");
									if (!check(string)) {// not starting with an ASCII letter or digit
										hashMap.put(pinyin, string);
										mSearchContentList.add(pinyin);
									}
									hashMap.put(string, string);
									mSearchContentList.add(string);
								} catch (JSONException e) {
									e.printStackTrace();
									break;
								}
							}
						}
					}
				}
			});
		}

		// The adapter's rows show hashMap's title for each entry, so a pinyin match is displayed
		// as its title.
		myadapter adapter = new myadapter(mActivity, R.layout.search_dropdown_itemtext, 
				mSearchContentList);
        searchact_key_edit.setAdapter(adapter);
        searchact_key_edit.setDropDownAnchor(R.id.search_titlelayout);
        // Suggestions appear after a single typed character.
        searchact_key_edit.setThreshold(1);
		searchact_key_edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The picked entry may be pinyin; hashMap turns it back into the title, which is
			// placed in the box and searched. Autocomplete picks are not added to history.
			final String key = adapter.getItem(position).toString().trim();
			searchact_key_edit.setText((CharSequence)hashMap.get(key));
			searchact_key_edit.setSelection(hashMap.get(key).length());
			dosearch(hashMap.get(key));
		}
		});
	}
	/**
	 * A null or empty title shows a prompt toast and sends nothing; otherwise the word is reported
	 * and searched.
	 */
	private void dosearch(String title) {
		if (TextUtils.isEmpty(title)) {
			Toast.makeText(mActivity, "请输入关键字", Toast.LENGTH_SHORT).show();
			return;
		} 
		new PostSearchKey().execute(title);
		requestSearch(title);
	}
	
	/**
	 * Trims the string first, so a whitespace-only search shows a toast instead of opening a
	 * fragment.
	 */
	void requestSearch(String searchString) {
		commentUtil.hidePan(mActivity);
		String s = searchString.trim();
		if (TextUtils.isEmpty(s)) {
			Toast.makeText(getApplicationContext(), "请输入搜索关键字", Toast.LENGTH_SHORT).show();
		} else {
			HotSearchFragment searchFragment = HotSearchFragment.
					newInstance(appInfosEveryone, s);
			openFragment(searchFragment);
		}
	}
	/**
	 * replace drops any earlier result fragment, and nothing is added to the back stack, so only
	 * the latest search is shown.
	 */
	private void openFragment(BaseFragment fragment) {
		if (null != fragment) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.replace(R.id.fragment_container, fragment);
			transaction.commit();
		}

	}
	/**
	 * Returns true if the first character is an ASCII letter or digit.
	 */
	public boolean check(String fstrData) {
		 char c = fstrData.charAt(0);
		 int fstrValue = (int) c;
		 if (fstrValue >= 65 && fstrValue <= 90 || fstrValue >= 97 && fstrValue <= 122 || fstrValue >= 48 && fstrValue <= 57) {
			 return true;
		 } else {
			 return false;
		 }
	}
	/**
	 * Suggestion adapter whose getView inflates a fresh row for every position and shows hashMap's
	 * value for the entry, not the entry itself.
	 */
	class myadapter extends ArrayAdapter<String> {
		  private int resourceid;

		  public myadapter(Context context, int textViewResourceId,
		    List<String> objects) {
		   super(context, textViewResourceId, objects);
		   resourceid = textViewResourceId;

		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		   LayoutInflater inflater = (LayoutInflater) getContext()
		     .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   View view = inflater.inflate(resourceid, null);
		   TextView text = (TextView) view.findViewById(R.id.text1);
		   text.setText((CharSequence)hashMap.get(getItem(position)));
		   return view;
		  }
		 }
	 /**
	  * Copies the history set into a list in the set's iteration order. getItem returns null and
	  * getItemId returns 0, so callers read rows through getData.
	  */
	 class MyHistoryListAdapter extends BaseAdapter {
			
		ArrayList<String> strings = new ArrayList<String>();;
		public MyHistoryListAdapter(HashSet<String> strings_) {
			Iterator<String> itrea = strings_.iterator();
			while(itrea.hasNext()){
				strings.add(itrea.next());
			}
		}
		
		public void setData(HashSet<String> strings_) {
			strings.clear();
			Iterator<String> itrea = strings_.iterator();
			while(itrea.hasNext()){
				strings.add(itrea.next());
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
				convertView = getLayoutInflater().inflate
						(R.layout.search_key_item, null);
			TextView textView = (TextView)convertView.findViewById
			(R.id.search_item_title);
			textView.setText(strings.get(position));
			return convertView;
		}
	 }
	 /**
	  * doInBackground only returns the word. The POST starts in onPostExecute on the main thread,
	  * and Ion runs it asynchronously.
	  */
	 class PostSearchKey extends AsyncTask<String, Void, String> {
		 
	        @Override
	        protected String doInBackground(String... arg0) {
	            return arg0[0];
	        }

	        @Override
	        protected void onPostExecute(String key) {
	        	super.onPostExecute(key);
	        	// The body carries an MD5 from Md5Factory.getCurrentTimeMD5 plus fixed m, c and a
	        	// fields and the word. The response is only logged.
	        	Ion.with(mActivity)
						.load("http://s.search.example/index.php?").setTimeout(150000)
						.noCache().setBodyParameter("apimd", Md5Factory.getCurrentTimeMD5())
						.setBodyParameter("m","openbox").setBodyParameter("c","index")
						.setBodyParameter("a","searchwords").setBodyParameter("word",key)
						.asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception exception,
									JsonObject response) {
								if (exception == null) {
									Log.e("搜索词统计", response.toString());
								}
							}
						});
	        	
	        	
	        }
	    }
}
