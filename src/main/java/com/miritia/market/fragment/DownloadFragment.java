/*
 * Shows a pull-to-refresh list of apps in one of several modes chosen by the fragment arguments.
 * The modes are the locally stored download tasks, a server-checked list of upgrades for installed
 * apps, one unpaged list, or a paged list that is fetched either from a URL or, in mode 1, by
 * posting an app's ids to the API. Server rows are merged with local download state in parseApps
 * and handed to DownloadAdapter, whose getView turns each row's status into a button and a
 * progress display. A receiver registered in onCreate patches rows as progress, install and
 * removal broadcasts arrive. Loaders, adapter and receiver share currentPage, totalPages,
 * expandedMap, selectedApps and navAppMap, and loading starts in onActivityCreated because it
 * needs the views from onCreateView.
 */
package com.miritia.market.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;
import com.miritia.market.R;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.coustomview.ChildViewPager;
import com.miritia.market.coustomview.HorizontalListView;
import com.miritia.market.coustomview.XListView;
import com.miritia.market.ctrl.AppActionHelper;
import com.miritia.market.ctrl.AppLog;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.SizeFormatter;
import com.miritia.market.ctrl.TaskExecutor;
import com.miritia.market.db.AppDatabase;
import com.miritia.market.model.AppCollection;
import com.miritia.market.model.BaseListAdapter;
import com.miritia.market.model.EmptyStateView;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.SpecialInfo;
import com.miritia.market.util.ApiParamUtil;
import com.miritia.market.util.MyACache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the XListView callbacks, so pull-down refresh reloads from the start through loadList
 * and pull-up loading fetches the next page through loadNextPage.
 */
public class DownloadFragment extends BaseFragment implements
        XListView.XListViewListener {

    /**
     * Bundle keys written by the newInstance factories and read back in onCreate; EXTRA_WHITEBG is
     * read but neither factory writes it, so whiteBg stays false unless a caller puts it into the
     * arguments.
     */
    public static String EXTRA_URL = "EXTRA_URL";
    public static String EXTRA_CANREFRESH = "EXTRA_CANREFRESH";
    public static String EXTRA_ISDOWNLOADMODE = "EXTRA_ISDOWNLOADMODE";
    public static String EXTRA_UPGRADEMODE = "EXTRA_UPGRADEMODE";
    public static String EXTRA_HASHEAD = "EXTRA_HASHEAD";
    private static String EXTRA_ISCOLLECITIONMODE = "EXTRA_ISCOLLECITIONMODE";
    public static String EXTRA_WHITEBG = "EXTRA_WHITEBG";
    public static String EXTRA_ISNECESSARY = "EXTRA_ISNECESSARY";
    private static String KEY_ISNOTIF = "ISNOTIF";
    /**
     * Static, so the value loaded in initCache is shared by every instance in the process;
     * initCache only overwrites it when the cache holds a stored value.
     */
    public static boolean notifEnabled = true;
    public interface OnDataLoadedListener{
    	public void onDataLoaded(ArrayList<AppInfo> list);
    }
    public AppCollection collection = null;
    String                          url;
    ArrayList<ArrayList<AppInfo>>   groupedApps = new ArrayList<ArrayList<AppInfo>>();

    ArrayList<String> urlList = new ArrayList<String>();
    ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
    ArrayList<String> nameList = new ArrayList<String>();
    ArrayList<String> keyList = new ArrayList<String>();
    ArrayList<AppInfo> appListCopy = new ArrayList<AppInfo>();
    ArrayList<AppInfo> appListOther = new ArrayList<AppInfo>();
    /**
     * getView puts true here for each position whose active download still reports a size of zero.
     */
    HashMap<Integer, Boolean> checkedMap = new HashMap<Integer, Boolean>();
    boolean selectMode = false;
    /**
     * Reloaded from AppDatabase for every JSON entry in parseApps; its serverId values are matched
     * against server rows to carry local download progress over.
     */
    ArrayList<AppInfo>              localApps;
    /**
     * Filled on the background thread of LoadDownloadListTask with downloaded apps whose package
     * also appears among the database's "original" entries, and cleared at the start of each run.
     */
    ArrayList<AppInfo>              excludedApps = new ArrayList<AppInfo>();
    /**
     * Keyed by serverId; holds the rows tapped while select mode is on and is replaced by an empty
     * map each time select mode is switched on.
     */
    HashMap<Long, AppInfo> selectedApps;
    /**
     * Keyed by adapter position rather than by app; a missing key counts as collapsed, and
     * LoadDownloadListTask seeds false for every loaded row.
     */
    HashMap<Integer, Boolean>       expandedMap;
    XListView                       listView;
    public HorizontalListView 	    horizontalList;
    HeadPagerAdapter                pagerAdapter;
    DownloadAdapter                 adapter;
    AppDatabase                     database;
    AppInfo                         appInfo;
    /**
     * Keyed by package name; a row whose package is present shows a launch button instead of
     * download controls, except in upgrade mode.
     */
    HashMap<String, NavAppInfo> navAppMap;

    private TextView clearAllView;
    RelativeLayout clearLayout;
    MyACache                        cache;

    /**
     * Paging state for the paged sources: the URL responses overwrite both values from pageinfo,
     * and pull-to-load stays enabled only while currentPage is below totalPages.
     */
    int                             currentPage = 1;
    int                             totalPages  = 1;
    boolean                         isDownloadMode;
    EmptyStateView                  emptyState;
    ProgressBroadcastReceiver       progressReceiver;

    View                            headerView;
    TextView                        headerTitle;
    ImageView                       headerImage;
    ChildViewPager                  headerPager;
    IconPageIndicator               pageIndicator;
    TextView                        nameText;
    TextView                        sizeText;
    View                            headerLayout;
    /**
     * Taken from the "key" argument; Bundle.getInt returns 0 when the URL factory was used, and
     * only the value 1 switches requests to the POST API and marks parsed rows with key 1.
     */
    int mode;
    OnDataLoadedListener dataLoadedListener;


    boolean canRefresh;
    boolean whiteBg;

    /**
     * Shortcut for a plain list, with upgrade mode, the header and the unpaged list all turned
     * off.
     */
    public static DownloadFragment newInstance(String url, boolean canRefresh,
            boolean mode) {
        return newInstance(url, canRefresh, mode, false, false,false);
    }

    /**
     * Builds a fragment driven by a URL; no "key" or "appInfo" argument is stored, so mode ends up
     * 0 and appInfo null.
     */
    public static DownloadFragment newInstance(String url, boolean canRefresh,
            boolean isDowmloadMode, boolean isUpgradeMode, boolean hasHead,boolean isNecessary) {
        DownloadFragment f = new DownloadFragment();
        Bundle argu = new Bundle();
        argu.putString(EXTRA_URL, url);
        argu.putBoolean(EXTRA_CANREFRESH, canRefresh);
        argu.putBoolean(EXTRA_ISDOWNLOADMODE, isDowmloadMode);
        argu.putBoolean(EXTRA_UPGRADEMODE, isUpgradeMode);
        argu.putBoolean(EXTRA_HASHEAD, hasHead);
        argu.putBoolean(EXTRA_ISNECESSARY,isNecessary);
        f.setArguments(argu);
        return f;
    }
    /**
     * Builds a fragment whose mode 1 requests post appInfo's serverId and fltype; no URL is
     * stored, so url is null and only the mode 1 and upgrade requests do not depend on it.
     */
    public static DownloadFragment newInstance(AppInfo appinfo, boolean canRefresh,
            boolean isDowmloadMode, boolean isUpgradeMode, boolean hasHead,boolean isNecessary,int key) {
        DownloadFragment f = new DownloadFragment();
        Bundle argu = new Bundle();
        argu.putParcelable("appInfo", appinfo);
        argu.putBoolean(EXTRA_CANREFRESH, canRefresh);
        argu.putBoolean(EXTRA_ISDOWNLOADMODE, isDowmloadMode);
        argu.putBoolean(EXTRA_UPGRADEMODE, isUpgradeMode);
        argu.putBoolean(EXTRA_HASHEAD, hasHead);
        argu.putBoolean(EXTRA_ISNECESSARY,isNecessary);
        argu.putInt("key",key);
        f.setArguments(argu);
        return f;
    }
    /**
     * Uses adapter, so it may only be called after onCreateView has created it. Switching on
     * discards earlier selections; switching off keeps the map, and row taps go back to toggling
     * expansion.
     */
    public void setSelectMode(boolean selectMode){
    	this.selectMode = selectMode;
    	if(selectMode)
    		selectedApps = new HashMap<Long, AppInfo>();
    	adapter.notifyDataSetChanged();
    }

    /**
     * Counts map entries keyed by serverId, so two rows that share a serverId count once.
     */
    public int getSelectedCount(){
    	AppLog.log("star","xxxxx:"+selectedApps.size());
    	return selectedApps.size();
    }

    /**
     * Calls removeApp for each selected row, which stops the download, deletes the app through
     * AppActionHelper and drops the row; removeApp never touches selectedApps, so removing rows
     * while iterating its values is allowed.
     */
    public void deleteSelected(){
    	Iterator iter = selectedApps.values().iterator();

    	AppInfo info;
    	while (iter.hasNext()) {
    	      info = (AppInfo)iter.next();
    	      removeApp(info);
    	    }
    }
    /**
     * Reads every argument before any view exists. Missing flags fall back to the defaults given
     * here, so refresh is on and the other modes are off. The receiver is registered here through
     * getActivity and unregistered in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString(EXTRA_URL);
        canRefresh = getArguments().getBoolean(EXTRA_CANREFRESH, true);
        expandedMap = new HashMap<Integer, Boolean>();
        selectedApps = new HashMap<Long, AppInfo>();
        isDownloadMode = getArguments().getBoolean(EXTRA_ISDOWNLOADMODE, false);
        upgradeMode = getArguments().getBoolean(EXTRA_UPGRADEMODE, false);
        whiteBg = getArguments().getBoolean(EXTRA_WHITEBG,false);
        isNecessary = getArguments().getBoolean(EXTRA_ISNECESSARY,false);
        appInfo = (AppInfo) getArguments().getParcelable("appInfo");
        mode = getArguments().getInt("key");
        this.registerReceiver();
        this.initCache();
    }

    /**
     * Opens the cache named "marketacache" and the database singleton; the cached notification
     * flag is cast to Boolean, so it must have been stored as one.
     */
    private void initCache(){
    	cache = MyACache.get(mContext, "marketacache");
    	database = AppDatabase.getInstance(mContext);
    	Boolean bn = (Boolean) cache.getAsObject(KEY_ISNOTIF);
    	if(bn != null) notifEnabled = bn;
    }
    /**
     * Records the display width before inflating the layout; getView uses it to size each row in
     * upgrade mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    	screenWidth = wm.getDefaultDisplay().getWidth();
    	View rootView = inflater.inflate(R.layout.downloadfragment, container,false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.initListView();
    }

    /**
     * Builds the empty-state view around the list and wires its retry action to loadList. In
     * download mode a tap on the empty view closes the hosting activity, and the empty text
     * differs between download mode and the other modes. The clear dialog is created once here and
     * reused by showClearDialog.
     */
    void initViews(View root) {
        clearAllView = (TextView) root.findViewById(R.id.clear_all);
        clearLayout = (RelativeLayout) root.findViewById(R.id.clear_layout);
        clearDialog = new Dialog(mContext, R.style.MyDialog);
        clearDialog.setContentView(R.layout.clear_all);

        navAppMap = MyApplication.getInstance().getNavAppMap();
        adapter = new DownloadAdapter(mContext);
        listView = (XListView) root.findViewById(R.id.hot_list);
        emptyState = new EmptyStateView(root,listView);
        if(isDownloadMode){
        	emptyState.setEmptyText("亲没有下载任务哦！");
        	emptyState.setOnEmptyClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
        }else{
        	emptyState.setEmptyText("暂无相关数据");
        }
        emptyState.setOnRetryClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadList();
			}
		});

        clearAllView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showClearDialog();
			}
		});
    }
    Dialog clearDialog;
    private int screenWidth;

    /**
     * Runs from onActivityCreated, after initViews. Download mode reads its tasks from the
     * database on a background task and turns pull-to-load off because that list has no pages;
     * every other mode goes to loadList. On API 11 and later the task runs through TaskExecutor
     * instead of AsyncTask.execute.
     */
    void initListView() {
        listView.setPullRefreshEnable(canRefresh);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        if (isDownloadMode) {
            LoadDownloadListTask t = new LoadDownloadListTask();

            listView.setAdapter(adapter);
            listView.setPullLoadEnable(false);
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                TaskExecutor.execute(t, new Void[0]);
            } else {
                t.execute();
            }
        } else {
            loadList();
        }
    }

    /**
     * The dialog buttons are looked up after show, and their listeners are set again on each call.
     * Confirming stops and deletes every row in the adapter, empties the list, hides the clear bar
     * and switches to the no-data style.
     */
    public void showClearDialog(){
    	clearDialog.show();
    	Window window = clearDialog.getWindow();
    	TextView cancel = (TextView)window.findViewById(R.id.cancel);
    	TextView sure = (TextView)window.findViewById(R.id.sure);
    	cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				clearDialog.dismiss();
			}
		});

    	sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	for(AppInfo app : adapter.getList()){
		    		DownloadService.stopDownload(app.apkurlString);
		    		AppActionHelper.deleteApp(mContext, app);
		    	}
		    	adapter.getList().clear();
		    	adapter.notifyDataSetChanged();
		    	clearLayout.setVisibility(View.GONE);
		    	emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NODATA);
				clearDialog.dismiss();
			}
		});
    }
    /**
     * Stops the download by its APK URL, deletes the stored app and drops the row. When no rows
     * are left, the clear bar is hidden and the no-data style is shown; otherwise the normal style
     * is shown.
     */
    void removeApp(AppInfo app){
    	adapter.getList();
    	DownloadService.stopDownload(app.apkurlString);
		AppActionHelper.deleteApp(mContext, app);
		adapter.remove(app);
		adapter.notifyDataSetChanged();
		if(adapter.getList().size() == 0){
			clearLayout.setVisibility(View.GONE);
			emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NODATA);
		}else{
			emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
		}
    }

    /**
     * Removes every row whose package equals the given app's, not only the first match.
     */
    void removeAppByPackage(AppInfo app) {
    	for (int i = 0; i < adapter.getCount(); i++) {
    		AppInfo item = adapter.getItem(i);
    		if (app.packageString.equals(item.packageString)) {
    			DownloadService.stopDownload(item.apkurlString);
			AppActionHelper.deleteApp(mContext, app);
			adapter.remove(item);
			// After a removal the next row slides into index i, so stepping i back keeps it from
			// being skipped. With rows A, B, C where A and B match, i=0 removes A, i goes to -1
			// and then back to 0, and B is checked and removed next.
			i--;
    		}
    	}

    	adapter.notifyDataSetChanged();

		if(adapter.getList().size() == 0){
			clearLayout.setVisibility(View.GONE);
			emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NODATA);
		}else{
			emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
		}
    }

    public void setOnDataLoadedListener(OnDataLoadedListener l){
    	dataLoadedListener = l;
    }
    /**
     * Converts each JSON object to an AppInfo and keeps the array's order. When a stored app has
     * the same serverId, its download status, loaded size, total size and package are copied over
     * so the row shows local progress; the first match wins. The database list is read again for
     * every entry, so n entries cost n reads. The two branches differ only in mode 1 setting key
     * to 1.
     */
    public ArrayList<AppInfo> parseApps(JsonArray jsonApps) {
		int size = jsonApps.size();
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		AppInfo appinfo = null;
		if(mode==1){
			for (int i = 0; i < size; i++) {
				    appinfo = AppInfo.getAppInfoByJsonObject(jsonApps.get(i).getAsJsonObject());
					localApps = AppDatabase.getInstance(mContext).getAllApps();
					appinfo.key = 1;
					for (int j = 0; j < localApps.size(); j++) {
						if (localApps.get(j).serverId == appinfo.serverId) {
							appinfo.nDownloadStatus = localApps.get(j).nDownloadStatus;
							appinfo.loadedSize = localApps.get(j).loadedSize;
							appinfo.size = localApps.get(j).size;
							appinfo.packageString = localApps.get(j).packageString;
							break;
						}
					}

					apps.add(appinfo);
				}
			}else{
			for(int i = 0;i<size;i++){
				appinfo= AppInfo.getAppInfoByJsonObject(jsonApps.get(i).getAsJsonObject());
	       		 localApps = AppDatabase.getInstance(mContext).getAllApps();

	    		 for(int j = 0;j<localApps.size();j++){
	    			 if(localApps.get(j).serverId==appinfo.serverId){

	    			   appinfo.nDownloadStatus=localApps.get(j).nDownloadStatus;
	    			   appinfo.loadedSize=localApps.get(j).loadedSize;
	    			   appinfo.size=localApps.get(j).size;
	    			   appinfo.packageString = localApps.get(j).packageString;
	    			   break;
	    			 }
	    		 }
				apps.add(appinfo);
			}
		}
		return apps;
	}

	/**
	 * Reloads from the start: the paged sources ask for page 1, and every success replaces the
	 * adapter's list through setList, so pull-down refresh can call it directly. Branch order
	 * matters: upgrade mode wins over isNecessary, isNecessary wins over mode 1, and the paged URL
	 * source is the fallback.
	 */
	public void loadList() {
		String fullUrl = null;
		// The page suffix is appended to url, but only the final branch requests fullUrl; the
		// other branches ignore it.
		String suffix = String.format(SizeFormatter.PAGE_FORMAT, 1);
		fullUrl = url + suffix;

		if (upgradeMode) {
			listView.setAdapter(adapter);
			CheckUpgradeTask t = new CheckUpgradeTask();
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				TaskExecutor.execute(t, new Void[0]);
			} else {
				t.execute();
			}
        }else{
	        // Unpaged list fetched from url itself. Pull-to-load is turned off, and the loading
	        // style appears only while the adapter is empty, so a refresh keeps the old rows on
	        // screen.
	        if(isNecessary){
	        	listView.setAdapter(adapter);
	        	listView.setPullLoadEnable(false);
	        	if(adapter.getCount() == 0)
	    			  emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_LOADING);
	    		  Ion.with(mContext,url).noCache().setTimeout(15000).asJsonObject().setCallback(new FutureCallback<JsonObject>(){
	    			  @Override
	  				public void onCompleted(Exception e, final JsonObject result) {
	  					// A request error ends the refresh and shows no-data without touching the
	  					// list.
	  					if(e != null){
	  						emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NODATA);
	  						finishRefresh(false);
	  						return;
	  					}
	  					if(TextUtils.isEmpty(result.toString())){
	  						emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NODATA);
	  					}else{
	  						// Only a status.info of "success" replaces the list from the "data"
	  						// array; any other status leaves the current rows in place.
	  						String status = result.getAsJsonObject("status").get("info").getAsString();
	  						if(status.equals("success")){
	  							JsonArray apps = result.getAsJsonArray("data");
	  	  						final ArrayList<AppInfo> realApps = parseApps(apps);
	  	  						adapter.setList(realApps);
	  	  					}
	  					}
	  					emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
	  					finishRefresh(false);
	  				}
	    		  });
	        }else{
	        	if(adapter.getCount() == 0)
	    			  emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_LOADING);
	        	// Mode 1 posts the app's serverId and fltype with page 1 and a page size of 10; a
	        	// status.rank of 1 marks success, and the rows come from "list".
	        	if(mode==1){
	            	Ion.with(mContext,SizeFormatter.API_URL).setBodyParameter("act", "mobilepost")
						.setBodyParameter("softid", appInfo.serverId + "")
						.setBodyParameter("Serverid", appInfo.fltype + "")
						.setBodyParameter("page", "1")
						.setBodyParameter("pagesize", "10").asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception ex,
									final JsonObject result) {
								emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
								finishRefresh(false);
								// A null result leaves the list as it was; the normal style and
								// the end of the refresh were already applied above.
								if (result == null) {
									return;
								}
								if (TextUtils.isEmpty(result.toString())) {
									emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NODATA);
								} else {

									int status = result.getAsJsonObject("status").get("rank").getAsInt();
									if (status == 1) {
										 JsonArray apps = result.getAsJsonArray("list");
										 final ArrayList<AppInfo> realApps = parseApps(apps);
										 adapter.setList(realApps);
									}
								}
							}
						});

	        }else{
	    		  // Paged URL source: an errno of 0 marks success, the rows come from
	    		  // result.appinfo and the paging numbers from result.pageinfo.
	    		  Ion.with(mContext).load(fullUrl).setTimeout(15000).noCache().asJsonObject().setCallback(new FutureCallback<JsonObject>(){
	    			  @Override
	  				public void onCompleted(Exception e, final JsonObject result) {
	  					emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
	  					finishRefresh(false);
	  					if(result == null) return;
	  					if(TextUtils.isEmpty(result.toString())){
	  						emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NODATA);
	  					}else{
	  						int errno = result.get("errno").getAsInt();
	  						if(errno == 0){
	  							JsonObject resultObject = result.getAsJsonObject("result");
	  							JsonObject pageObj = resultObject.getAsJsonObject("pageinfo");
	  							JsonArray appArray = resultObject.getAsJsonArray("appinfo");
	  							currentPage = pageObj.get("currentpage").getAsInt();
	  							totalPages = pageObj.get("totalpage").getAsInt();
	  							final ArrayList<AppInfo> apps = parseApps(appArray);
	  	  				  		adapter.setList(apps);
	  						}
	  						// Runs even when errno is non-zero, using the page numbers from the
	  						// last successful response. With currentpage 2 of totalpage 5,
	  						// pull-to-load stays on; at 5 of 5 it turns off.
	  						if(currentPage<totalPages){
	  							listView.setPullLoadEnable(true);
	  						}else{
	  							listView.setPullLoadEnable(false);
	  						}
	  					}
	  				}
	    		  });
	        }
        }
    }
    }

    /**
     * Asks for currentPage+1 and appends the returned rows to the adapter's list instead of
     * replacing it. The mode 1 branch advances currentPage only when status.rank is 1 and reads no
     * page counts from its response, so its pull-to-load decision uses the totalPages already
     * held.
     */
    public void loadNextPage(){
    	// Example: after page 3 has loaded, next is 4, and the URL gets the suffix formatted from
    	// 4.
    	final int next = currentPage+1;
    	String suffix = String.format(SizeFormatter.PAGE_FORMAT, next);
    	String fullUrl = url+suffix;
        if(mode==1){
        	Ion.with(mContext,SizeFormatter.API_URL).setTimeout(15000).noCache().setBodyParameter("act", "mobilepost")
			.setBodyParameter("softid", appInfo.serverId+"")
			.setBodyParameter("Serverid", appInfo.fltype+"")
			.setBodyParameter("page", next+"")
			.setBodyParameter("pagesize", "10").asJsonObject().setCallback(new FutureCallback<JsonObject>() {
				@Override
				public void onCompleted(Exception ex,
						final JsonObject result) {
					emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
					finishRefresh(false);
					if(result == null) return;
					if(TextUtils.isEmpty(result.toString())){
						emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NODATA);
					}else{
						int status = result.getAsJsonObject("status").get("rank").getAsInt();
						if(status == 1){
							currentPage = next;
							JsonArray appArray = result.getAsJsonArray("list");
				  			final ArrayList<AppInfo> apps = parseApps(appArray);
				  	  		adapter.getList().addAll(apps);
				  	  		adapter.notifyDataSetChanged();
						}
						if(currentPage<totalPages){
							listView.setPullLoadEnable(true);
						}else{
							listView.setPullLoadEnable(false);
						}
					}
				}
			});
        }else{
	        // currentPage is taken from the response rather than from next, so the server's
	        // pageinfo decides which page counts as delivered.
	        Ion.with(mContext).load(fullUrl).setTimeout(15000).noCache().asJsonObject().setCallback(new FutureCallback<JsonObject>(){
	    		  @Override
	  				public void onCompleted(Exception e, final JsonObject result) {
	  					emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
	  					finishRefresh(false);
	  					if(result == null) return;
	  					if(TextUtils.isEmpty(result.toString())){
	  						emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NODATA);
	  					}else{
	  						int errno = result.get("errno").getAsInt();
	  						if(errno == 0){
	  							JsonObject resultObject = result.getAsJsonObject("result");
	  							JsonObject pageObj = resultObject.getAsJsonObject("pageinfo");
	  							JsonArray appArray = resultObject.getAsJsonArray("appinfo");
	  							currentPage = pageObj.get("currentpage").getAsInt();
	  							totalPages = pageObj.get("totalpage").getAsInt();
	  							final ArrayList<AppInfo> apps = parseApps(appArray);
	  	  				  		adapter.getList().addAll(apps);
	  	  				  		adapter.notifyDataSetChanged();
	  						}
	  						if(currentPage<totalPages){
	  							listView.setPullLoadEnable(true);
	  						}else{
	  							listView.setPullLoadEnable(false);
	  						}
	  					}
	  				}
	    	});
        }
    }
    /**
     * Stops both the refresh and load-more animations and stamps the refresh time. Passing true
     * also turns pull-to-load off; every call in this class passes false.
     */
    private void finishRefresh(boolean hasMore) {
		this.listView.stopRefresh();
		this.listView.stopLoadMore();
		listView.setRefreshTime(SizeFormatter.formatTime(System.currentTimeMillis()));
		if (hasMore) {
			listView.setPullLoadEnable(false);
		}
	}
    void setHeadInfo(AppInfo app) {
        nameText.setText(app.titleString);
        sizeText.setVisibility(View.GONE);
    }
    @Override
    public void onRefresh() {
        this.loadList();
    }

    @Override
    public void onLoadMore() {
        this.loadNextPage();
    }

    @Override
    public void onLoadDone() {
        listView.loadDone();
    }

    public void refreshDone() {
        listView.refreshDone();
    }

    /**
     * In the list modes the installed-app map is fetched when it is empty, so rows can switch to
     * launch buttons once it arrives; download and upgrade modes skip this.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (! isDownloadMode && ! upgradeMode && navAppMap.size() == 0) {
            LoadNavAppsTask t = new LoadNavAppsTask();
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                TaskExecutor.execute(t, new Void[0]);
            } else {
                t.execute();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver that onCreate registered, so it receives no broadcasts after
        // the fragment is destroyed.
        if (progressReceiver != null) mContext.unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

    /**
     * The actions are plain strings without a package prefix, so senders must use exactly these
     * names; ProgressBroadcastReceiver.onReceive handles each one.
     */
    void registerReceiver() {
        progressReceiver = new ProgressBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PROGRESS");
        filter.addAction("ACTION_REFRESH");
        filter.addAction("ACTION_NAVAPP_ADD");
        filter.addAction("ACTION_NAVAPP_REMOVE");
        filter.addAction("ACTION_UPGRADENUMBER");
        filter.addAction("ACTION_DELETAPK_AFTERINSTALL");

        this.getActivity().registerReceiver(progressReceiver, filter);
    }

    // Adapter
    class DownloadAdapter extends BaseListAdapter<AppInfo> {
    	List<String> names;
    	ArrayList<SpecialInfo> specials;
    	/**
    	 * Built once per adapter and reused for every icon load in getView, with ic_default as the
    	 * drawable passed in.
    	 */
    	private DisplayImageOptions imageOptions = SizeFormatter.getImageOptions(mContext, true, R.drawable.ic_default);

        public void setNames(List<String> ns){
        	names = ns;
        	notifyDataSetChanged();
        }
        public void setSpecials(ArrayList<SpecialInfo> ss){
        	specials = ss;
        	notifyDataSetChanged();
        }
        public DownloadAdapter(Context context) {
            super(context);
        }

        /**
         * Uses the view-holder pattern: child views are looked up once per inflated row and cached
         * in the view's tag. A recycled row keeps whatever the previous item set, so any
         * visibility, text or listener not set again here carries over.
         */
        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.download_fragment_item, parent, false);
                holder.speedText = (TextView)convertView.findViewById(R.id.download_speed_tv);
                holder.progressText = (TextView)convertView.findViewById(R.id.hotfragment_item_progresstxt);
                holder.downloadingLayout = convertView.findViewById(R.id.hotfragment_downinglayout);
                holder.hotText = (TextView)convertView.findViewById(R.id.app_hot);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_button);
                holder.firstImage = (ImageView)convertView.findViewById(R.id.hotfg_item_fir);
                holder.officialImage = (ImageView)convertView.findViewById(R.id.hotfg_item_gov);
                holder.hotImage = (ImageView)convertView.findViewById(R.id.hotfg_item_hot);
                holder.versionText = (TextView)convertView.findViewById(R.id.app_version);

                // The row width is fixed only when the row is first inflated; in upgrade mode it
                // is the screen width measured in onCreateView.
                if(upgradeMode){
                	holder.itemLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                }else{
                	holder.itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                holder.iconImage = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.app_name);
                holder.sizeText = (TextView) convertView.findViewById(R.id.app_size);
                holder.downloadButton = (RelativeLayout) convertView.findViewById(R.id.donwload_button);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.download_progressBar);
                holder.stateText = (TextView) convertView.findViewById(R.id.download_state_text);
                holder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.donwload_delete);
                holder.dropLayout = (LinearLayout) convertView.findViewById(R.id.drop_layout);
                holder.againLayout = (LinearLayout) convertView.findViewById(R.id.download_again);
                holder.expandButton = (RelativeLayout) convertView.findViewById(R.id.manage_download_down);
                holder.expandImage = (ImageView) convertView.findViewById(R.id.manage_downup_image);
                holder.hotLayout = convertView.findViewById(R.id.app_hot_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final AppInfo item = getItem(position);

            // In upgrade mode the download-count label is replaced by a version and a new-size
            // label.
            if(upgradeMode){
            	holder.versionText.setVisibility(View.VISIBLE);
            	holder.versionText.setText(" V"+item.versionString);
            	holder.hotText.setText("新版大小：");
            	holder.sizeText.setGravity(Gravity.LEFT);
            	holder.sizeText.setTextColor(Color.parseColor("#099e1b"));
            	holder.hotText.setLayoutParams(new LinearLayout.LayoutParams(
                		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }else{
            	// Counts above 9999 are shown in units of ten thousand with two truncated
            	// decimals. For 123456, x=12, y=3456, ystr is "3456", and the label starts
            	// "12.34"; for 120500, y=500 and ystr is "0500", giving "12.05". The zero padding
            	// keeps the decimals in place.
            	final int downloadCount = item.hotCount;
            	if(downloadCount>9999){
            		int x = downloadCount/10000;
            		int y = downloadCount%10000;
            		String ystr = String.format("%04d", y);
            		holder.hotText.setText( x +"." + ystr.substring(0, ystr.length()/2) + "万已下载");
            	}else{
            		holder.hotText.setText( downloadCount +   "已下载");
            	}
            }
        	if(item.first ==1){
        		holder.firstImage.setVisibility(View.VISIBLE);
        	}else{
        		holder.firstImage.setVisibility(View.GONE);
        	}
        	if(item.hot ==1){
        		holder.hotImage.setVisibility(View.VISIBLE);
        	}else{
        		holder.hotImage.setVisibility(View.GONE);
        	}
        	if(item.official ==1){
        		holder.officialImage.setVisibility(View.VISIBLE);
        	}else{
        		holder.officialImage.setVisibility(View.GONE);
        	}



            // expandedMap is read by position; Boolean.TRUE.equals treats a missing entry as
            // collapsed.
            if (Boolean.TRUE.equals(expandedMap.get(position))) {
                holder.dropLayout.setVisibility(View.VISIBLE);
                holder.expandImage.setImageResource(R.drawable.manage_download_up);
            } else {
                holder.dropLayout.setVisibility(View.GONE);
                holder.expandImage.setImageResource(R.drawable.manage_download_down);
            }
            holder.expandButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Flips the flag for this position and redraws. A new listener is set on every
                    // getView, so the captured position always matches the item shown.
                    expandedMap.put(position, ! Boolean.TRUE.equals(expandedMap.get(position)));
                    notifyDataSetChanged();
                }
            });

            holder.againLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Collapses the row before restarting the download of the same item.
                    expandedMap.put(position, false);
                    DownloadService.startDownload(mContext, item);
                    notifyDataSetChanged();
                }
            });
            holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							removeApp(item);
						}
					});

            holder.nameText.setText(item.titleString);
            holder.sizeText.setText(item.sizeString);

            SizeFormatter.displayImage(mContext, holder.iconImage, item.thumbUrlString, imageOptions);
            // In select mode a row tap adds the item to selectedApps, keyed by serverId, or
            // removes it, then redraws through the outer adapter field. Outside select mode a tap
            // toggles expansion, the same as the arrow button.
            if(selectMode){
            	holder.itemLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    	Long key = Long.valueOf(item.serverId);
                    	if(selectedApps.get(key) != null){
                    		selectedApps.remove(key);
                    	}else{
                    		selectedApps.put(key, item);
                    	}
                    	AppLog.log("star","selectedApps:"+selectedApps.size());
                        adapter.notifyDataSetChanged();
                    }
                });
            }else{
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        expandedMap.put(position, ! Boolean.TRUE.equals(expandedMap.get(position)));
                        notifyDataSetChanged();
                    }
                });
            }

            // The APK URL tag lets ProgressBroadcastReceiver find this row with findViewWithTag
            // when progress arrives, without redrawing the whole list.
            holder.itemLayout.setTag(item.apkurlString);
            // An installed package turns the button into a launch action and is checked before
            // download status. In upgrade mode this check is skipped, so installed apps still show
            // their status button.
            if(navAppMap.containsKey(item.packageString) && !upgradeMode){
            	holder.downloadingLayout.setVisibility(View.GONE);
                holder.hotLayout.setVisibility(View.VISIBLE);
                holder.stateText.setText("启动");
                holder.stateText.setTextColor(-10900724);
                holder.stateText.setBackgroundResource(R.drawable.bg_download_open);
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getLaunchIntentForPackage returns null for a package without a launcher
                        // entry; in that case the tap does nothing.
                        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(item.packageString);
                        if (launch != null) {
                            mContext.startActivity(launch);
                        }
                    }
                });
            }else{
                // 101: finished, 100/98: downloading, 0: not started, 103/99: paused
                if (item.nDownloadStatus == 101) {
                	holder.downloadingLayout.setVisibility(View.GONE);
					holder.hotLayout.setVisibility(View.VISIBLE);
					holder.stateText.setText("安装");
					holder.stateText.setTextColor(-14958879);
					holder.stateText.setBackgroundResource(R.drawable.download_state_text);
					holder.downloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DownloadService.installApk(mContext, item);
						}
					});
                } else if (item.nDownloadStatus == 100
                        || item.nDownloadStatus == 98) {
                	holder.downloadingLayout.setVisibility(View.VISIBLE);
					holder.speedText.setText("");
					holder.hotLayout.setVisibility(View.GONE);
					holder.stateText.setText("暂停");
					holder.stateText.setTextColor(-14958879);
					holder.stateText.setBackgroundResource(R.drawable.download_state_text);

					// Fraction of bytes loaded, guarded against a zero size: 512 loaded of 2048
					// gives 0.25 and a bar value of 25.
					float newprogress;
					if (item.size == 0) {
						newprogress = 0.0f;
					} else {
						newprogress = item.loadedSize * 1.0f / item.size;
					}
					holder.progressBar.setProgress((int) (newprogress * 100));
					holder.progressText.setText(SizeFormatter.formatSize(item.loadedSize)+ "/"+ item.sizeString);
					holder.downloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DownloadService.stopDownload(item.apkurlString);
						}
					});
					// While no size is known yet, the button switches to a waiting label and the
					// position is recorded in checkedMap.
					if (item.size == 0) {
						holder.stateText.setText("等待下载");
						checkedMap.put(position, true);
					}
                } else if (item.nDownloadStatus == 0) {
                	holder.downloadingLayout.setVisibility(View.GONE);
					holder.hotLayout.setVisibility(View.VISIBLE);
					holder.stateText.setText("下载");
					holder.stateText.setTextColor(-14958879);
					holder.stateText.setBackgroundResource(R.drawable.download_state_text);
					// In upgrade mode the start button gets an upgrade label instead of the
					// download label.
					if (upgradeMode)
						holder.stateText.setText("升级");
					holder.downloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DownloadService.startDownload(mContext, item);
						}
					});
			} else if (item.nDownloadStatus == 103
					|| item.nDownloadStatus == 99) {
				// Paused rows keep the progress bar and show a resume button that restarts the
				// download through startDownload.
				holder.downloadingLayout.setVisibility(View.VISIBLE);
				holder.hotLayout.setVisibility(View.GONE);
				float newprogress;
				if (item.size == 0) {
					newprogress = 0.0f;
				} else {
					newprogress = item.loadedSize * 1.0f / item.size;
				}
				holder.progressBar.setProgress((int) (newprogress * 100));
				holder.progressText.setText(SizeFormatter.formatSize(item.loadedSize)+"/"+item.sizeString);
				holder.stateText.setText("继续");
				holder.stateText.setTextColor(-488682);
				holder.stateText.setBackgroundResource(R.drawable.bg_download_pause);
				holder.speedText.setText("暂停中");
				holder.downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DownloadService.startDownload(mContext, item);
					}
				});
			}
		}
            return convertView;
        }
        /**
         * Caches each row's child views so getView avoids repeated findViewById calls.
         */
        class ViewHolder {
        	LinearLayout itemLayout;
        	ImageView iconImage;
        	TextView nameText;
        	TextView hotText;
        	TextView sizeText;
        	RelativeLayout downloadButton;
        	ProgressBar progressBar;
        	TextView stateText;
        	LinearLayout deleteLayout;
        	LinearLayout dropLayout;
        	LinearLayout againLayout;
        	RelativeLayout expandButton;
        	ImageView expandImage;
        	TextView progressText;
        	View downloadingLayout;
        	ImageView hotImage;
        	ImageView firstImage;
        	ImageView officialImage;
        	TextView versionText;
        	View hotLayout;
        	TextView speedText;
        }
    }

    /**
     * Supplies header pages, one HeadFragement per app, with the same icon for every indicator.
     */
    class HeadPagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {
        ArrayList<AppInfo> apps;

        public HeadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setApps(ArrayList<AppInfo> apps) {
            this.apps = apps;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild all pages on notifyDataSetChanged, so a list
            // passed to setApps gets shown.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            AppInfo app = apps.get(position);
            return HeadFragement.newInstance(app);
        }

        @Override
        public int getCount() {
            // Reports three pages once apps is set, and getItem indexes apps directly, so setApps
            // needs a list with at least three entries.
            return apps == null ? 0 : 3;
        }

        @Override
        public int getIconResId(int index) {
            return R.drawable.perm_group_calendar;
        }
    }

    /**
     * Read from the arguments in onCreate; in loadList, upgradeMode selects the upgrade check and
     * isNecessary selects the unpaged URL list.
     */
    boolean isNecessary;
    boolean upgradeMode;
    // Sends the installed packages and their version codes to the server to check for upgrades
    class CheckUpgradeTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(upgradeMode) emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_LOADING);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Builds "package:versionCode;" for each installed app; packages a.b at version 3 and
            // c.d at version 10 give "a.b:3;c.d:10;". An empty result means no installed apps were
            // listed.
            ArrayList<NavAppInfo> navApps = MyApplication.getInstance().getNavAppList();
            String apptext="";  //拼接url参数 软件列表
            for(int i=0;i<navApps.size();i++){
            	NavAppInfo app = navApps.get(i);
            	apptext = apptext+app.packageString+":"+app.versionCode+";";
            }
            return apptext;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // With nothing to send, no request is made, and the no-data style is shown.
            if (TextUtils.isEmpty(result)) {
            	emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NODATA);
            	finishRefresh(false);
            	return;
            }
				// Posts the list as upinfo together with the value from ApiParamUtil.getApimd;
				// this request waits up to 20 seconds, while the list requests wait 15.
				Ion.with(mContext, "https://api.appstore.example/index.php?")
					.noCache()
					.setTimeout(20000)
					.setBodyParameter("apimd", ApiParamUtil.getApimd())
					.setBodyParameter("a", "upgrade")
					.setBodyParameter("m", "openbox")
					.setBodyParameter("c", "index")
					.setBodyParameter("upinfo", result).asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception ex, JsonObject result) {
							// A failed request and a response without "data" both end in the
							// no-data style.
							if(result == null || result.get("data") == null) {
								emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NODATA);
								return;
							}
							JsonArray array = result.getAsJsonArray("data");
							JsonObject  app;
							ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
							AppInfo appinfo;
				            // Each upgrade row gets only its download URL and package, with size 0
				            // and status 0, so getView shows it with the upgrade-labelled start
				            // button and no progress.
				            for(int i =0;i<array.size();i++){
				            	app = array.get(i).getAsJsonObject();
				            	appinfo = new AppInfo();
				            	appinfo.apkurlString = app.get("upurl").getAsString();
				            	appinfo.packageString = app.get("package_path").getAsString();
				            	appinfo.size = 0;
				            	appinfo.nDownloadStatus = 0;
				            	apps.add(appinfo);
				            }
							adapter.setList(apps);
							if (apps.size() == 0) {
								emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NODATA);
							} else {
								emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
							}
						}
					});
		}
	}

    /**
     * Loads the download tasks from the database for download mode, leaving out any app whose
     * package also appears among the entries of type "original".
     */
    class LoadDownloadListTask extends AsyncTask<Void, String, ArrayList<AppInfo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_LOADING);
        }

        @Override
        protected ArrayList<AppInfo> doInBackground(Void... params) {
            ArrayList<AppInfo> downloadedApps = AppDatabase.getInstance(mContext).getAllApps();
            ArrayList<AppInfo> originalApps = database.getAppsByType("original");
            excludedApps.clear();
            // Compares every downloaded app with every original one. An app matching several
            // originals is added to excludedApps once per match, which removeAll handles because
            // it removes all equal elements.
            for(int i=0;i<downloadedApps.size();i++){
            	for(int j=0;j<originalApps.size();j++){
            		if(downloadedApps.get(i).packageString.equals(originalApps.get(j).packageString))
            			excludedApps.add(downloadedApps.get(i));
            	}
            }
            downloadedApps.removeAll(excludedApps);
            return downloadedApps;
        }
        @Override
        protected void onPostExecute(ArrayList<AppInfo> apps) {
            super.onPostExecute(apps);
            this.showResult(apps);
        }

        /**
         * Marks every row collapsed and shows the clear bar only when at least one task exists.
         */
        protected void showResult(ArrayList<AppInfo> apps) {
            adapter.setList(apps);
            for (int i = 0; i < apps.size(); i ++) {
                expandedMap.put(i, false);
            }
          if(apps.size() == 0){
        	  emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NODATA);
        	  clearLayout.setVisibility(View.GONE);
          }else{
        	  clearLayout.setVisibility(View.VISIBLE);
        	  emptyState.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
          }
        }
    }

    /**
     * Fetches navAppMap from the application object off the main thread, then redraws so installed
     * apps show their launch buttons.
     */
    class LoadNavAppsTask extends AsyncTask<Void, String, HashMap<String, NavAppInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, NavAppInfo> doInBackground(Void... params) {
            return MyApplication.getInstance().getNavAppMap();
        }

        @Override
        protected void onPostExecute(HashMap<String, NavAppInfo> apps) {
            super.onPostExecute(apps);
            this.showResult(apps);
        }

        protected void showResult(HashMap<String, NavAppInfo> apps) {
            navAppMap = apps;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the main thread for each registered action and updates rows in place. The handlers
     * read their extras without null checks, except ACTION_DELETAPK_AFTERINSTALL, so senders must
     * include them.
     */
    public class ProgressBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (action == null || TextUtils.isEmpty(action)) return;
            if (action.equals("ACTION_PROGRESS")) {
                AppInfo app = (AppInfo) intent.getParcelableExtra("EXTRA_DOWN_APPINFO");
                // Updates without a positive loaded size and total size are dropped, so the bar
                // below never divides by zero.
                if (app.loadedSize <= 0 || app.size <= 0) return;
                // Finds the row by the APK URL tag set in getView. The adapter item is updated
                // only when that row is on screen.
                View v =listView.findViewWithTag(app.apkurlString);
                if(v!=null){
                    ProgressBar bar = (ProgressBar) v.findViewById(R.id.download_progressBar);
                    TextView btn = (TextView) v.findViewById(R.id.download_state_text);
                    TextView progressText = (TextView) v.findViewById(R.id.hotfragment_item_progresstxt);
                    TextView sudu = (TextView) v.findViewById(R.id.download_speed_tv);
                    // Copies the new numbers into the adapter item with the same serverId, so a
                    // later redraw agrees with what is painted here.
                    for(int i=0;i<adapter.getCount();i++){
                    	AppInfo ap = adapter.getItem(i);
                    	if(ap.serverId == app.serverId){
                    		ap.loadedSize = app.loadedSize;
                    		ap.size = app.size;
                    		ap.nDownloadStatus = app.nDownloadStatus;
                    		break;
                    	}
                    }

                    // Only status 100 repaints the row directly; for other statuses the item is
                    // updated and the change appears on the next redraw, such as the one
                    // ACTION_REFRESH triggers.
                    if(app.nDownloadStatus==100){
                    	if(app.size==0){
                    		progressText.setText("0M");
                        	btn.setText("暂停");
							btn.setTextColor(-14958879);
							btn.setBackgroundResource(R.drawable.download_state_text);
        		            bar.setProgress(0);
                    	}else{
                    		// Example: 3 MB of 12 MB loaded gives 0.25 and a bar value of 25.
                    		bar.setProgress((int)(app.loadedSize*1.0f/app.size*100));
                    		progressText.setText(SizeFormatter.formatSize(app.loadedSize)+"/"+app.sizeString);
                    		btn.setText("暂停");
							btn.setTextColor(-14958879);
							btn.setBackgroundResource(R.drawable.download_state_text);
                    		// Speeds above 1024 are divided by 1024 and shown with the M/S unit;
                    		// smaller speeds are shown with K/S.
                    		if(app.downloadSpeed>1024)
                				sudu.setText(app.downloadSpeed/1024+"M/S");
                			else
                				sudu.setText(app.downloadSpeed+"K/S");
                    	}
                    }
                }
            } else if (action.equals("ACTION_DELETAPK_AFTERINSTALL")) {
            	// Removes every row with the installed package and deletes its stored task.
            	AppInfo app = (AppInfo) intent.getParcelableExtra("EXTRA_NAME");
            	if (app != null)
            		removeAppByPackage(app);
            } else if (action.equals("ACTION_REFRESH")) {
            	// For the item with a matching serverId, the status is always copied. The sizes
            	// are copied only when the broadcast carries a non-zero size, and the package only
            	// when it is also non-empty, so a status-only broadcast keeps the known progress.
            	boolean isChanged=false;
            	AppInfo app = (AppInfo) intent.getParcelableExtra("EXTRA_DOWN_APPINFO");
            	for(int i=0;i<adapter.getCount();i++){
            		AppInfo ap = adapter.getItem(i);
                	if(ap.serverId == app.serverId){
                		if(app.size!=0){
                    		ap.loadedSize = app.loadedSize;
                    		ap.size = app.size;
                    		if(!TextUtils.isEmpty(app.packageString)){
                            	ap.packageString = app.packageString;
                    		}
                		}
                		ap.nDownloadStatus = app.nDownloadStatus;
                		isChanged = true;
                		break;
                	}
                }
            	if(isChanged){
                    adapter.notifyDataSetChanged();
            	}
            } else if (action.equals("ACTION_NAVAPP_ADD")){
            	// In upgrade mode one broadcast removes the first row with the added package. In
            	// the other modes the package is put into the application's nav app map, the local
            	// field is pointed at that same map, and the redraw turns the row's button into a
            	// launch button.
            	if(upgradeMode){
            		NavAppInfo napp = (NavAppInfo) intent.getParcelableExtra("EXTRA_NAME");
            		for(int i=0;i<adapter.getCount();i++){
            			AppInfo item = adapter.getItem(i);
            			if(item.packageString.equals(napp.packageString)){
            				adapter.removeAt(i);
            				return;
            			}
            		}
            	}else{
            		NavAppInfo napp = (NavAppInfo) intent.getParcelableExtra("EXTRA_NAME");
                    navAppMap = MyApplication.getInstance().getNavAppMap();
                    navAppMap.put(napp.packageString, napp);
                    adapter.notifyDataSetChanged();
            	}
            } else if (action.equals("ACTION_NAVAPP_REMOVE")) {
	            // Removes the package from both the local map and the application's map, then
	            // redraws so the row falls back to its download status.
	            String packString=intent.getStringExtra("EXTRA_NAME");
	            navAppMap.remove(packString);
	            MyApplication.getInstance().getNavAppMap().remove(packString);
	            adapter.notifyDataSetChanged();
            }else if(action.equals("ACTION_UPGRADENUMBER")){
            }
        }
	}

}
