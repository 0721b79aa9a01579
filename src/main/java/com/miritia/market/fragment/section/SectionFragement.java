/*
 * Shows a pull-to-refresh list of apps that can load more pages, fetched as JSON from a section
 * URL. Each server item is merged with the download state saved in the local database and with the
 * installed-package map held by the application. Each row shows an open, install, pause, waiting
 * or resume control, chosen by installed state and download status, and download broadcasts update
 * matching rows in place. Optional parts are a swiping header carousel with four shortcut entries,
 * a special-topic banner header, rank badges on the first ten rows and a special card in every
 * block of six rows, fed by a second request. onCreate reads its settings from the arguments the
 * two factory methods write. findView runs during view creation, then bindView registers the
 * broadcast listener and starts the first load.
 */
package com.miritia.market.fragment.section;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;
import com.miritia.market.R;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.activity.GiftActivity;
import com.miritia.market.activity.SectionActivity;
import com.miritia.market.activity.SpecialActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.behindservice.MainBroadcastReceiver;
import com.miritia.market.coustomview.ChildViewPager;
import com.miritia.market.coustomview.XListView;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.fragment.HeadFragement;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.interfaceholder.OnBroadcastReviceListener;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.SpecialInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.BaseUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 专题栏目
 */
public class SectionFragement extends BaseFragment implements XListView.IXListViewListener, View.OnClickListener {

    /**
     * List that hosts the app rows, the optional carousel and banner headers, and the
     * pull-to-refresh and load-more gestures.
     */
    XListView mListView;
    /**
     * Section URL from the arguments; refreshData requests it as is, and goNextPage rewrites its
     * page parameter for later pages.
     */
    String mUrlString;
    public static final String EXTRA_HEAD = "EXTRA_HEAD";
    public static final String EXTRA_URL0 = "EXTRA_URL0";
    public static final String EXTRA_RANKICO = "EXTRA_RANKICO";
    public static final String SHOW_SPECIAL = "SHOW_SPECIAL";
    /**
     * Flags read from the arguments in onCreate: head builds the carousel from the response's head
     * array, isShowSpecial lets rows show special cards, rankico turns on rank badges.
     */
    boolean head;
    boolean isShowSpecial;
    boolean rankico;
    HotAdapter mAdapter;
    View mHeadView;
    ChildViewPager mHeadViewPager;
    HeadAdapter headAdapter;
    EmptyViewManager mEmptyViewManager;
    ArrayList<AppInfo> mDbAppInfos;//数据库获取过来的数据
    /**
     * Installed apps keyed by package name, taken from the application; a row whose package is a
     * key shows the open action instead of any download control.
     */
    HashMap<String, NavAppInfo> mInstalledHashMap;
    /**
     * Screen width in pixels, read once in onCreate and used to size the special card image in
     * getView.
     */
    private int width;
    FrameLayout mSectionFrameLayout0;
    private TextView mHeadTitleTextView;
    private TextView mHeadTagTextView;
    /**
     * Image options for special card thumbnails, assigned when HotAdapter is constructed.
     */
    private DisplayImageOptions specialOptions;
    /**
     * Banner header built on the first response that carries specialdata; it is kept so later
     * refreshes reuse it rather than adding a second header.
     */
    View mSpecialdata;
    TextView mSpecialtv;
    ImageView mSpecialimg;
    private MainBroadcastReceiver receiver;

    /**
     * Moves the carousel to the page index carried in msg.what. The carousel TimerTask runs on the
     * Timer's own thread, so it posts here to change the pager on the thread that created this
     * handler.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mHeadViewPager != null)
                mHeadViewPager.setCurrentItem(msg.what);
        };
    };
    /**
     * Carousel autoplay task; it is created once in createHeadView.
     */
    private TimerTask task;
    /**
     * Runs the autoplay task and is cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * Attaches a listener to the broadcast receiver held by the application so download and
     * install events reach this list. Several callbacks are left empty; the ones with bodies
     * change the adapter's AppInfo items or the installed map and then redraw.
     */
    private void registerProgressReceiver() {
        receiver=MyApplication.getInstance().getBroadcastReceiver();
        receiver.setOnBroadcastReviceListener(new OnBroadcastReviceListener() {

            // Copies a status update onto the first adapter item with the same serverId. Sizes and
            // package are copied only when the update has a nonzero size, so an update without a
            // size keeps the row's current progress. The status is always copied, and the list
            // redraws only if a match was found.
            @Override
            public void downRefesh(AppInfo appInfo) {
                boolean hasStatus = false;
                for (int j = 0; j < mAdapter.getCount(); j++) {
                    AppInfo tempInfo = mAdapter.getItem(j);
                    if (tempInfo.serverId != appInfo.serverId) {
                        continue;
                    }
                    Debugs.e("star", "xxxxxx:up in");
                    if(appInfo.size!=0){
                        
                        tempInfo.loadedSize = appInfo.loadedSize;
                        tempInfo.size = appInfo.size;
                        if(!TextUtils.isEmpty(appInfo.packageString)){
                            tempInfo.packageString = appInfo.packageString;
                            Debugs.e("star", "xxxxxx:update package:" + appInfo.packageString);
                        }
                    }
                    hasStatus = true;
                    tempInfo.nDownloadStatus = appInfo.nDownloadStatus;
                    
                    break;
                }
                if (hasStatus) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void downlistnum(ArrayList<AppInfo> alist) {
                
            }

            @Override
            public void deletAPK(AppInfo appInfo) {
                
            }

            // Re-reads the installed map from the application, adds the new package and redraws so
            // that row shows the open action; a null package is ignored.
            @Override
            public void addApp(NavAppInfo apppackage) {
                if (apppackage != null) {
                    mInstalledHashMap = MyApplication.getInstance().getInstalledHashMap();
                    mInstalledHashMap.put(apppackage.packageString, apppackage);
                    Debugs.e("star", "xxxxxxxx: nav add:"+apppackage.packageString);
                    mAdapter.notifyDataSetChanged();
                }
            }

            // Drops the package from both the local map reference and the application's map, then
            // redraws so the row falls back to its download state.
            @Override
            public void removeApp(String packageString) {
                mInstalledHashMap.remove(packageString);
                MyApplication.getInstance().getInstalledHashMap().remove(packageString);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void netchange(ArrayList<AppInfo> alist) {
                
            }

            // Updates one visible row without a full redraw, and only when both sizes are
            // positive. The row is found by the apk URL tag that getView puts on
            // leftContainLayout. When no view carries that tag, nothing is drawn and the matching
            // adapter item is left as it was.
            @Override
            public void downloadProgress(AppInfo item) {
                if (item.loadedSize > 0 && item.size > 0) {
                    View v=mListView.findViewWithTag(item.apkurlString);
                    if (v != null) {
                        ProgressBar progressView = ((ProgressBar) v.findViewById(R.id.download_progressBar));
                        TextView statusTextView = (TextView) v.findViewById(R.id.download_state_text);
                        TextView hotfragment_item_progresstxt = (TextView) v.findViewById(R.id.hotfragment_item_progresstxt);
                        TextView download_speed_tv = (TextView) v.findViewById(R.id.download_speed_tv);
                        // Stores the new sizes and status on the matching item so the next getView
                        // draws the same progress.
                        for (int j = 0; j < mAdapter.getCount(); j++) {
                            AppInfo tempInfo = mAdapter.getItem(j);
                            if (tempInfo.serverId == item.serverId) {
                                tempInfo.loadedSize = item.loadedSize;
                                tempInfo.size = item.size;
                                tempInfo.nDownloadStatus = item.nDownloadStatus;
                                break;
                            }
                        }
                        // Only status 100 repaints the bar, size text, button and speed here;
                        // other statuses leave the row as it is.
                        if (item.nDownloadStatus == 100) {
                            float progres;
                            if (item.size == 0) {
                                hotfragment_item_progresstxt.setText("0M");
                                statusTextView.setText("暂停");
                                statusTextView.setBackgroundResource(R.drawable.section_download_state_text);
                                progressView.setProgress(0);
                            } else {
                                // Fraction loaded, scaled to 0 to 100 for the bar: 512 of 2048
                                // gives 0.25 and progress 25.
                                progres = item.loadedSize * 1.0f / item.size;
                                progressView.setProgress((int) (100 * progres));
                                hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(item.loadedSize) + "/"
                                        + item.sizeString);
                                statusTextView.setText("暂停");
                                statusTextView.setBackgroundResource(R.drawable.section_download_state_text);
                                // A speed above 1024 is divided by 1024 and labelled M/S; anything
                                // else is shown as is with K/S.
                                if (item.downloadSpeed > 1024) {
                                    download_speed_tv.setText(item.downloadSpeed / 1024 + "M/S");
                                } else {
                                    download_speed_tv.setText(item.downloadSpeed + "K/S");
                                }
                            }
                        }

                    }
                }
            }

            @Override
            public void AppUpgradeNum(ArrayList<AppInfo> alist) {
                
            }

            @Override
            public void modif(String process, UserBaseInfo userInfo) {
                
            }

            @Override
            public void loginOK(UserBaseInfo userBaseInfo) {
                
            }

            @Override
            public void unlogin() {
                
            }
        });

    }

    /**
     * Stores the URL, rank badge flag and carousel flag. SHOW_SPECIAL is not written, so onCreate
     * reads it as false and rows show no special cards.
     */
    public static SectionFragement newInstance(String urlString0, boolean rankico, boolean head) {
        SectionFragement f = new SectionFragement();
        Bundle b = new Bundle();
        b.putString(EXTRA_URL0, urlString0);
        b.putBoolean(EXTRA_RANKICO, rankico);
        b.putBoolean(EXTRA_HEAD, head);
        f.setArguments(b);
        return f;
    }

    /**
     * Same as newInstance, but also stores whether rows may show special cards.
     */
    public static SectionFragement newInstanceSection(String urlString0, boolean rankico, boolean head,
            boolean isShowSpecial) {
        SectionFragement f = new SectionFragement();
        Bundle b = new Bundle();
        b.putString(EXTRA_URL0, urlString0);
        b.putBoolean(EXTRA_RANKICO, rankico);
        b.putBoolean(EXTRA_HEAD, head);
        b.putBoolean(SHOW_SPECIAL, isShowSpecial);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the settings written by the factory methods; missing booleans default to false.
        mUrlString = getArguments().getString(EXTRA_URL0);
        rankico = getArguments().getBoolean(EXTRA_RANKICO, false);
        head = getArguments().getBoolean(EXTRA_HEAD, false);
        isShowSpecial = getArguments().getBoolean(SHOW_SPECIAL, false);
        // Captures the display width once for the special card image height.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and prepares the list, adapter and empty view; no request is made
        // until bindView.
        View view = inflater.inflate(R.layout.sectionfragment, container, false);
        findView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Wires the list callbacks and starts the first load once the activity is created.
        bindView();
    }

    void findView(View view) {
        // Takes the installed map held by the application; addApp and removeApp keep it in step.
        mInstalledHashMap = MyApplication.getInstance().getInstalledHashMap();
        mListView = (XListView) view.findViewById(R.id.section_list);
        // The adapter exists from here on, but it is attached to the list only after a successful
        // response in refreshData.
        mAdapter = new HotAdapter(mContext);
        mEmptyViewManager = new EmptyViewManager(view, mListView);
        mEmptyViewManager.setNoDataDefault("暂无相关数据");
        // The empty view's retry action reloads the first page.
        mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {

            @Override
            public void doRetry() {
                refreshData();
            }
        });

    }

    /**
     * Reloads page one and replaces the list. The loading view shows only when the list is empty,
     * so a pull-to-refresh over existing rows keeps them visible until the response arrives.
     */
    public void refreshData() {
        if (mAdapter.getCount() == 0) {
            mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
        }

        // Request with a 15 second timeout and caching turned off; the callback runs when the JSON
        // arrives or the request fails.
        Ion.with(mContext).load(mUrlString).setTimeout(15000).noCache().asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject json) {
                        // Clears the loading view first; the checks below switch to no-data or
                        // retry if the list is still empty.
                        mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);

                        if (e == null) {
                            ArrayList<AppInfo> infos = null;
                            if (!json.isJsonNull()) {
                                JsonArray datas = json.getAsJsonArray("data");
                                infos = getAppInfosByJsonArray(datas);
                                // Replaces all rows with page one, each already merged with its
                                // saved download state.
                                mAdapter.setElements(infos);
                                // Starts the separate special-topic request on each successful
                                // refresh; its result reaches the adapter later, in its own
                                // callback.
                                getspecialdata_multiple();
                                // Resets the page counter to one and takes the total from
                                // pagecount; goNextPage and onLoad compare against it to stop
                                // load-more.
                                mPageIndex = 1;
                                mPageCount = json.get("pagecount").getAsInt();
                                JsonElement spelement = json.get("specialdata");
                                // The head array is read only when the carousel flag is set.
                                if (head) {
                                    ArrayList<AppInfo> headArrayList = getAppInfosByJsonArray(json.get("head")
                                            .getAsJsonArray());
                                    createHeadView(headArrayList);
                                }
                                JsonObject speciladata;
                                // The banner header takes description as its text and banner as
                                // its image URL from the specialdata object.
                                if (spelement != null) {
                                    // the header is made once; a refresh only sets its text and image
                                    if (mSpecialdata == null) {
                                    mSpecialdata = LayoutInflater.from(mContext).inflate(R.layout.special_headview,
                                            null);
                                    mListView.addHeaderView(mSpecialdata);
                                    }
                                    speciladata = json.get("specialdata").getAsJsonObject();
                                    String text = speciladata.get("description").getAsString();
                                    String img = speciladata.get("banner").getAsString();
                                    mSpecialtv = (TextView) mSpecialdata.findViewById(R.id.specialdata_tv);
                                    mSpecialimg = (ImageView) mSpecialdata.findViewById(R.id.specialdata_img);
                                    DisplayImageOptions options = UrlGet.getDisplayImageOptions(mContext, false,
                                            R.drawable.ic_default);
                                    UrlGet.loadImage(mContext, mSpecialimg, img, options);
                                    mSpecialtv.setText(text);
                                }
                                // Load-more stays on only while pages remain; with pagecount 1 it
                                // is turned off right after the first page.
                                if (mPageIndex == mPageCount) {
                                    mListView.setPullLoadEnable(false);
                                } else {
                                    mListView.setPullLoadEnable(true);
                                }
                                // Attaches the adapter after any header views were added in this
                                // callback, and attaches it again on every successful refresh.
                                mListView.setAdapter(mAdapter);
                            }
                            // An empty result over an empty list shows the no-data view. A failed
                            // request over an empty list shows retry, while a failure over
                            // existing rows keeps them.
                            if (mAdapter.getCount() == 0) {
                                mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);

                            }

                        } else {

                            if (mAdapter.getCount() == 0) {
                                mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
                            }

                        }
                        // Ends the refresh animation whether the request failed or not; when the
                        // last page is reached it also turns off load-more.
                        onLoad(mPageIndex == mPageCount);
                    }
                });
    }

    /**
     * Turns on both gestures, sets this fragment as their listener, registers for download
     * broadcasts and starts the first load, in that order.
     */
    void bindView() {
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this);
        registerProgressReceiver();
        refreshData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the carousel timer so its task posts no more page changes after the fragment is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // Pull-down reloads from page one and replaces the rows.
        refreshData();
    }

    /**
     * 下一页
     */
    @Override
    public void onLoadMore() {
        // Pull-up fetches the page after mPageIndex and appends it.
        goNextPage();
    }

    @Override
    public void onStartPullDown() {
        // Updates the list's last-updated time text when a pull starts.
        mListView.calculateTime();
    }

    public void manualRefresh() {
        // Lets outside code start the list's refresh gesture.
        mListView.manualRefresh();
    }

    /**
     * 列表适配器
     */
    class HotAdapter extends TypedListAdapter<AppInfo> {
        /**
         * specialInfos holds the special topics, one per six-row block, set through
         * setSpecilaData.
         */
        List<String> necetypeStrings;
        ArrayList<SpecialInfo> specialInfos;

        /**
         * Icon options shared by every row's app icon.
         */
        private DisplayImageOptions displayImageOptions = UrlGet.getDisplayImageOptions(mContext, true,
                R.drawable.ic_default);

        public void setStrings(List<String> necetypeStrings) {
            this.necetypeStrings = necetypeStrings;
            notifyDataSetChanged();
        }

        /**
         * Replacing the special list redraws so rows at slot four pick up their cards.
         */
        public void setSpecilaData(ArrayList<SpecialInfo> specialInfos) {
            this.specialInfos = specialInfos;
            notifyDataSetChanged();
        }

        public HotAdapter(Context context) {
            super(context);
            // Sets the fragment's specialOptions field, so it is ready before the first getView.
            specialOptions = UrlGet.getDisplayImageOptions(mContext, false, R.drawable.special_defualt);
        }

        /**
         * Fills one row. Views are recycled, so each branch below sets every view it touches to
         * visible or gone and sets a fresh click listener; otherwise a row could keep state from
         * the row that used the view before.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Every block of six rows can carry one special card, drawn on the fifth row of the
            // block. For example, position 10 gives block = 1 and slot = 4, so row 10 shows
            // specialInfos[1].
            int block = position / 6;
            int slot = position % 6;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = cInflater.inflate(R.layout.section_fragment_item, parent, false);
                viewHolder.hotfragment_item_progresstxt = (TextView) convertView
                        .findViewById(R.id.hotfragment_item_progresstxt);
                viewHolder.home_description_tv = (TextView) convertView.findViewById(R.id.home_description_tv);// 描述
                viewHolder.download_speed_tv = (TextView) convertView.findViewById(R.id.download_speed_tv);// 下载速度
                viewHolder.sepcial_contenr = convertView.findViewById(R.id.sepcial_contenr);
                viewHolder.sepcial_title = (TextView) convertView.findViewById(R.id.hotspecial_layout_textv1);
                viewHolder.sepcial_imageView = (ImageView) convertView.findViewById(R.id.hotspecial_layout_imageview1);
                // Special image height is width divided by 3.5; on a 1080 pixel screen that is 308
                // pixels.
                viewHolder.sepcial_imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (width / 3.5)));
                viewHolder.hotfragment_downinglayout = convertView
                        .findViewById(R.id.hotfragment_downinglayout);// 下载的布局
                viewHolder.hotTextView = (TextView) convertView.findViewById(R.id.app_hot);
                viewHolder.leftContainLayout = (LinearLayout) convertView.findViewById(R.id.item_button);
                viewHolder.hotfg_item_fir = (ImageView) convertView.findViewById(R.id.hotfg_item_fir);
                viewHolder.hotfg_item_gov = (ImageView) convertView.findViewById(R.id.hotfg_item_gov);
                viewHolder.hotfg_item_hot = (ImageView) convertView.findViewById(R.id.hotfg_item_hot);
                viewHolder.app_version = (TextView) convertView.findViewById(R.id.app_version);
                viewHolder.leftContainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                viewHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.app_icon);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.app_name);
                viewHolder.sizeTextView = (TextView) convertView.findViewById(R.id.app_size);
                viewHolder.rightContainLayout = (RelativeLayout) convertView.findViewById(R.id.donwload_button);
                viewHolder.progressView = (ProgressBar) convertView.findViewById(R.id.download_progressBar);
                viewHolder.statusTextView = (TextView) convertView.findViewById(R.id.download_state_text);
                viewHolder.app_hot_layout = convertView.findViewById(R.id.app_hot_layout);
                viewHolder.hotfragment_rating = (RatingBar) convertView.findViewById(R.id.hotfragment_rating);
                viewHolder.rankico = (TextView) convertView.findViewById(R.id.rankico);
                // The holder is stored on the view so a recycled view skips the lookups.
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (slot == 4 && isShowSpecial) {
                // A card appears only when the special list has an entry for this block. With
                // three topics, rows 4, 10 and 16 get cards and row 22 does not.
                if (specialInfos != null && specialInfos.size() > block) {
                    final SpecialInfo specialInfo = specialInfos.get(block);
                    viewHolder.sepcial_title.setText(specialInfo.title);
                    UrlGet.loadImage(mContext, viewHolder.sepcial_imageView, specialInfo.thumb, specialOptions);
                    viewHolder.sepcial_contenr.setVisibility(View.VISIBLE);
                    viewHolder.sepcial_contenr.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            SpecialActivity.launch(mContext, specialInfo.title, specialInfo.specialid);
                        }
                    });
                } else {
                    viewHolder.sepcial_contenr.setVisibility(View.GONE);
                }
            } else {
                viewHolder.sepcial_contenr.setVisibility(View.GONE);
            }
            /**
             * 排行榜标志，
             */

            if (rankico) {
                // Rows 0, 1 and 2 get their own badge backgrounds showing 1, 2 and 3. Rows 3 to 9
                // share the fourth background, with text position plus one. From row 10 on, the
                // badge is hidden.
                viewHolder.rankico.setVisibility(View.VISIBLE);
                if (position == 0) {
                    viewHolder.rankico.setText("1");
                    viewHolder.rankico.setBackgroundResource(R.drawable.rankico_01);
                } else if (position == 1) {
                    viewHolder.rankico.setText("2");
                    viewHolder.rankico.setBackgroundResource(R.drawable.rankico_02);
                } else if (position == 2) {
                    viewHolder.rankico.setText("3");
                    viewHolder.rankico.setBackgroundResource(R.drawable.rankico_03);
                } else if (position == 3) {
                    viewHolder.rankico.setText("" + (position + 1));
                    viewHolder.rankico.setBackgroundResource(R.drawable.rankico_04);
                } else {
                    if (position < 10) {
                        viewHolder.rankico.setText("" + (position + 1));
                        viewHolder.rankico.setBackgroundResource(R.drawable.rankico_04);
                    } else {
                        viewHolder.rankico.setVisibility(View.GONE);
                    }
                }

            } else {
                viewHolder.rankico.setVisibility(View.GONE);
            }

            // Row data as merged in getAppInfosByJsonArray or goNextPage, possibly changed since
            // by broadcasts.
            final AppInfo info = getItem(position);
            viewHolder.home_description_tv.setText(info.description);
            viewHolder.hotfragment_rating.setRating(info.nRate);

            int hotCount = info.hotCount;

            // Counts of 10000 and up show in units of ten thousand, with two digits after the
            // point, truncated. 123456 gives 12 and 3456, so 12.34万人安装. 10050 gives 1 and 0050, so
            // 1.00万人安装.
            if (hotCount > 9999) {
                int Count1 = hotCount / 10000;
                int Count2 = info.hotCount % 10000;
                // 补足四位，保证取到的是小数点后的前两位
                String valueOf = String.format("%04d", Count2);
                int length = valueOf.length();

                viewHolder.hotTextView.setText(Count1 + "." + valueOf.substring(0, length / 2) + "万人安装");

            } else {

                viewHolder.hotTextView.setText(hotCount + "人安装");
            }

            // Each of the three badges shows only when its flag equals 1.
            if (info.first == 1) {

                viewHolder.hotfg_item_fir.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hotfg_item_fir.setVisibility(View.GONE);
            }

            if (info.hot == 1) {

                viewHolder.hotfg_item_hot.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hotfg_item_hot.setVisibility(View.GONE);
            }

            if (info.official == 1) {

                viewHolder.hotfg_item_gov.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hotfg_item_gov.setVisibility(View.GONE);
            }

            viewHolder.titleTextView.setText(info.titleString);

            viewHolder.sizeTextView.setText(info.sizeString);
            UrlGet.loadImage(mContext, viewHolder.thumbImageView, info.thumbUrlString, displayImageOptions);
            // Tapping the info area opens the detail screen and records the item's adid.
            viewHolder.leftContainLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DetailActivity.launch(getActivity(), info);
                    BaseUtil.adidRecord(mContext, info.adid);

                }
            });

            // downloadProgress uses this tag to find the row's view for in-place updates.
            viewHolder.leftContainLayout.setTag(info.apkurlString);

            // An installed package takes precedence over any download status and shows the open
            // action.
            if (mInstalledHashMap.containsKey(info.packageString)) {

                viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);// 下载的布局
                viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
                viewHolder.statusTextView.setText("启动");
                viewHolder.statusTextView.setBackgroundResource(R.drawable.section_download_state_text);
                viewHolder.rightContainLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 启动应用

                        UrlGet.openApp(mContext, info.packageString);

                    }
                });

            } else {
                // Status 101 shows install; the tap installs the apk found at the download path
                // with .apk appended.
                if (info.nDownloadStatus == 101) {
                    viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
                    viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
                    viewHolder.statusTextView.setText("安装");
                    viewHolder.statusTextView.setBackgroundResource(R.drawable.section_download_state_text);
                    viewHolder.rightContainLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 安装应用
                            String apkPathString = FileDownloadThread.getDownloadedApkPrePath(info) + ".apk";
                            File file =new File(apkPathString); 
                            if(file.exists()){
                                DownloadService.installDownload(mContext, apkPathString);
                            } else {//文件不存在
                                // If the file is gone, the item goes back to status 0, the row
                                // redraws with the download action, and the change is saved to the
                                // database so the next merge reads 0 as well.
                                Toast.makeText(mContext, "安装包已丢失，请重新下载", Toast.LENGTH_SHORT).show();
                                info.nDownloadStatus = 0;
                                notifyDataSetChanged();
                                DbFun.instance(mContext).updateDownloadData(info);
                            }

                        }
                    });

                } else if (info.nDownloadStatus == 100 || info.nDownloadStatus == 98) {
                    // Statuses 100 and 98 show the progress layout with a pause action. A zero
                    // size gives zero progress instead of dividing by it, and relabels the button
                    // as waiting.
                    viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);// 下载的布局
                    viewHolder.app_hot_layout.setVisibility(View.GONE);

                    viewHolder.statusTextView.setText("暂停");
                    viewHolder.statusTextView.setBackgroundResource(R.drawable.section_download_state_text);
                    float progres;

                    if (info.size == 0) {
                        progres = 0;
                    } else {
                        progres = info.loadedSize * 1.0f / info.size;
                    }
                    viewHolder.progressView.setProgress((int) (100 * progres));

                    viewHolder.hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize) + "/"
                            + info.sizeString);

                    // Pause tap stops the download by its apk URL and cancels its notification.
                    viewHolder.rightContainLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            DownloadService.pauseDownload(info.apkurlString);
                            DownloadService.cancelNotification(mContext, info);
                        }
                    });

                    if (info.size == 0) {
                        viewHolder.statusTextView.setText("等待下载");
                    }
                } else if (info.nDownloadStatus == 0) {
                    // Status 0 shows the download action, which sends a download command for the
                    // item.
                    viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
                    viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
                    viewHolder.statusTextView.setText("下载");
                    viewHolder.statusTextView.setBackgroundResource(R.drawable.section_download_state_text);
                    viewHolder.rightContainLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            DownloadService.sendDownloadCommond(mContext, info, true);

                        }
                    });

                } else if (info.nDownloadStatus == 103
                        || info.nDownloadStatus == 99) {
                    // Statuses 103 and 99 show the saved progress with a resume action and a
                    // paused speed text; the tap sends the same download command as the download
                    // action.
                    viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
                    viewHolder.app_hot_layout.setVisibility(View.GONE);// 信息的布局
                    float progres;

                    if (info.size == 0) {
                        progres = 0;
                    } else {
                        progres = info.loadedSize * 1.0f / info.size;
                    }

                    viewHolder.progressView.setProgress((int) (100 * progres));
                    viewHolder.hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize) + "/"
                            + info.sizeString);

                    viewHolder.statusTextView.setText("继续");

                    viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_download_pause);
                    viewHolder.download_speed_tv.setText("暂停中");// 下载速度
                    viewHolder.rightContainLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            DownloadService.sendDownloadCommond(mContext, info, true);

                        }
                    });

                }

            }
            return convertView;
        }

        /**
         * Cached child views of one row, filled once per inflated view.
         */
        class ViewHolder {
            TextView app_version;
            TextView titleTextView;
            TextView statusTextView;
            LinearLayout leftContainLayout;
            RelativeLayout rightContainLayout;
            ImageView thumbImageView;
            TextView sizeTextView;
            ProgressBar progressView;
            RatingBar hotfragment_rating;
            View app_hot_layout;
            View hotfragment_downinglayout;
            TextView hotfragment_item_progresstxt;
            TextView download_speed_tv;
            TextView hotTextView;
            ImageView hotfg_item_hot;
            ImageView hotfg_item_fir;
            ImageView hotfg_item_gov;
            TextView rankico;

            View sepcial_contenr;
            TextView sepcial_title;
            ImageView sepcial_imageView;
            TextView home_description_tv;

        }

    }

    /**
     * Turns a JSON array into AppInfo items in the same order. Each item is merged with the first
     * database row of the same serverId, so status, sizes and package survive a reload. Items with
     * no database row keep what the JSON gave, and an empty array gives an empty list.
     */
    public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas) {
        int count = datas.size();
        ArrayList<AppInfo> infos = new ArrayList<AppInfo>();
        for (int i = 0; i < count; i++) {
            JsonObject itemJsonObject = datas.get(i).getAsJsonObject();
            AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);
            /********** 这里为了获取数据库,并显示 *********/
            mDbAppInfos = DbFun.instance(mContext).getAllAppInfos();
            // The database list is read again for each item, and the last read stays in
            // mDbAppInfos.
            for (int j = 0; j < mDbAppInfos.size(); j++) {
                AppInfo tempInfo = mDbAppInfos.get(j);

                if (tempInfo.serverId != info.serverId) {
                    continue;
                }
                info.nDownloadStatus = tempInfo.nDownloadStatus;
                info.loadedSize = tempInfo.loadedSize;
                info.size = tempInfo.size;
                info.packageString = tempInfo.packageString;
                break;
            }

            infos.add(info);
        }
        return infos;
    }

    /**
     * Last page loaded; starts at 1 and is reset to 1 on each refresh.
     */
    private int mPageIndex = 1;
    /**
     * Total page count from the server, 100 until the first response replaces it.
     */
    private int mPageCount = 100;

    /**
     * Ends both pull animations and stamps the update time. A true bLast turns off load-more,
     * while a false value does not turn it back on here.
     */
    private void onLoad(boolean bLast) {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(UrlGet.formatTime(System.currentTimeMillis()));
        if (bLast) {
            mListView.setPullLoadEnable(false);
        }
    }

    /**
     * Loads the next page and appends it. mPageIndex moves forward only on success, so after a
     * failure the next pull asks for the same page again.
     */
    public void goNextPage() {
        final int nextpage = mPageIndex + 1;
        // Rewrites the page parameter: with nextpage 2, &page=1 becomes &page=2 and a bare &page=
        // becomes &page=2; a URL without &page is requested unchanged.
        String replace = mUrlString.replaceAll("(&page=1?)", "&page=" + nextpage);
        Ion.with(mContext).load(replace).setTimeout(15000).noCache().asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject json) {
                        // Anything but a data array counts as failure; it only stops the
                        // animations.
                        if (e == null && json.get("data") != null && json.get("data").isJsonArray()) {
                            JsonArray datas = json.getAsJsonArray("data");
                            int count = datas.size();
                            ArrayList<AppInfo> infos = new ArrayList<AppInfo>();
                            // Saved download rows are read once for the whole page, then matched
                            // by serverId per item.
                            ArrayList<AppInfo> dbInfos = DbFun.instance(mContext).getAllAppInfos();
                            for (int i = 0; i < count; i++) {
                                JsonObject itemJsonObject = datas.get(i).getAsJsonObject();
                                if (itemJsonObject != null) {
                                    AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);
                                    for (AppInfo tempInfo : dbInfos) {
                                        if (tempInfo.serverId == info.serverId) {
                                            info.nDownloadStatus = tempInfo.nDownloadStatus;
                                            info.loadedSize = tempInfo.loadedSize;
                                            info.size = tempInfo.size;
                                            info.packageString = tempInfo.packageString;
                                            break;
                                        }
                                    }
                                    infos.add(info);
                                }
                            }
                            // Appends after the existing rows, keeping earlier pages.
                            mAdapter.addElements(infos);
                            mPageIndex = nextpage;
                            if (mPageIndex == mPageCount) {
                                mListView.setPullLoadEnable(false);
                            }
                        }
                        // Runs on success and failure alike, ending the load-more animation.
                        onLoad(mPageIndex == mPageCount);
                    }
                });

    }

    /**
     * 头部轮播视图
     */
    class HeadAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {
        /**
         * Carousel items set by createHeadView; a null list gives no pages.
         */
        ArrayList<AppInfo> infos;

        public HeadAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setDatas(ArrayList<AppInfo> datas) {
            infos = datas;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // so new head data replaces the old fragments.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            AppInfo info = infos.get(position);
            // Each page is a HeadFragement built from one item.
            return HeadFragement.newInstance(info);
        }

        @Override
        public int getCount() {
            return infos == null ? 0 : infos.size();
        }

        /**
         * Every indicator dot uses the same drawable.
         */
        @Override
        public int getIconResId(int index) {
            return R.drawable.perm_group_calendar;
        }
    }

    /**
     * Dot indicator under the carousel; it also carries the page change listener set in
     * createHeadView.
     */
    IconPageIndicator mIconPageIndicator;

    /**
     * 创建轮播视图
     * 
     * @param headArrayList
     */
    void createHeadView(final ArrayList<AppInfo> headArrayList) {
        // A null or empty head list leaves any existing carousel untouched.
        if (headArrayList == null || headArrayList.size() == 0) {
            return;
        }
        // The first non-empty call inflates the header, adds it to the list and wires the pager,
        // indicator and shortcut views; later calls only swap the data.
        if (mHeadView == null) {
            mHeadView = LayoutInflater.from(mContext).inflate(R.layout.sectionheadview, null);
            mListView.addHeaderView(mHeadView);
            mHeadTitleTextView = ((TextView) mHeadView.findViewById(R.id.headtitle));
            mHeadTagTextView = ((TextView) mHeadView.findViewById(R.id.head_tag));

            headAdapter = new HeadAdapter(getChildFragmentManager());
            headAdapter.setDatas(headArrayList);
            mHeadViewPager = (ChildViewPager) mHeadView.findViewById(R.id.headpager);
            mHeadViewPager.setCurrentItem(0);
            // The offscreen limit equals the page count, so every carousel page stays alive while
            // swiping.
            mHeadViewPager.setOffscreenPageLimit(headArrayList.size());
            mHeadViewPager.setAdapter(headAdapter);
            mIconPageIndicator = (IconPageIndicator) mHeadView.findViewById(R.id.headindicator);
            mIconPageIndicator.setViewPager(mHeadViewPager);

            mGame_selected = mHeadView.findViewById(R.id.section_selected);
            mGame_ranking = mHeadView.findViewById(R.id.section_ranking);
            mGame_classify = mHeadView.findViewById(R.id.section_classify);
            mSection_topics = mHeadView.findViewById(R.id.section_topics);
            // Clamps the current page to the last index so the title lookup stays in range; with 3
            // items and current item 5 it uses index 2.
            int currentIndex = mHeadViewPager.getCurrentItem() > headArrayList.size() - 1 ? headArrayList.size() - 1
                    : mHeadViewPager.getCurrentItem();
            changeHeaderStatus(headArrayList.get(currentIndex));

            // The timer is made only once; it fires at once and then every 6000 ms.
            if (task == null) {
                task = new TimerTask() {// 轮播定时器

                    @Override
                    public void run() {
                        int count = headAdapter.getCount();
                        int currentItem = mHeadViewPager.getCurrentItem();
                        int next = currentItem + 1;
                        // Wraps from the last page back to page 0; the page index reaches the
                        // handler as the message's what value.
                        if (next >= count) {
                            handler.sendEmptyMessage(0);
                        } else {
                            handler.sendEmptyMessage(next);
                        }
                    }
                };
                timer = new Timer();
                timer.schedule(task, 0, 6000);
            }
        } else {
            // Refresh path: new data, rebuilt pages and indicator, and the title for the clamped
            // current page.
            headAdapter.setDatas(headArrayList);
            headAdapter.notifyDataSetChanged();
            mIconPageIndicator.notifyDataSetChanged();
            int currentIndex = mHeadViewPager.getCurrentItem() > headArrayList.size() - 1 ? headArrayList.size() - 1
                    : mHeadViewPager.getCurrentItem();
            changeHeaderStatus(headArrayList.get(currentIndex));
        }
        // Listeners are set on every call, so the page change and touch handlers capture the
        // newest head list.
        mGame_classify.setOnClickListener(this);
        mGame_ranking.setOnClickListener(this);
        mGame_selected.setOnClickListener(this);
        mSection_topics.setOnClickListener(this);
        mIconPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Updates the title text for the selected carousel item.
                AppInfo info = headArrayList.get(position);
                changeHeaderStatus(info);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        mHeadViewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {

            @Override
            public void onSingleTouch() {
                final AppInfo info = headArrayList.get(mHeadViewPager.getCurrentItem());
                // headType 0 opens app detail; any other value opens the special screen with
                // serverId as its id. The adid is recorded either way.
                if (info.headType == 0) {
                    DetailActivity.launch(mContext, info);
                } else {
                    SpecialActivity.launch(mContext, info.titleString, info.serverId + "");
                }
                BaseUtil.adidRecord(mContext, info.adid);
            }
        });

    }

    void changeHeaderStatus(AppInfo info) {
        // Shows the item's title and hides the tag text, whatever the item.
        mHeadTitleTextView.setText(info.titleString);
        mHeadTagTextView.setVisibility(View.GONE);

    }

    /**
     * Special topics for the row cards; a new list is made on each call of
     * getspecialdata_multiple.
     */
    private ArrayList<SpecialInfo> specialInfos_multiple;

    /***** 多个专题的内容 *******/
    private void getspecialdata_multiple() {

        specialInfos_multiple = new ArrayList<SpecialInfo>();

        ArrayList<String> tempStrings = new ArrayList<String>();
        tempStrings.clear();
        // Query parts for the special list, asking for the first page with up to 30 entries;
        // BaseUtil.getURLString joins them into the request URL.
        tempStrings.add("&a=spllist");
        tempStrings.add("&type=2");
        tempStrings.add("&page=1");
        tempStrings.add("&pagesize=30");
        String urlString = BaseUtil.getURLString(tempStrings);
        // Five second timeout; a failure or an empty data array leaves the adapter's current
        // special list in place.
        Ion.with(mContext, urlString).setTimeout(5 * 1000).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject jsonObject) {
                if (e == null) {
                    JsonArray asJsonArray = jsonObject.get("data").getAsJsonArray();
                    if (asJsonArray.size() > 0) {
                        for (int i = 0; i < asJsonArray.size(); i++) {
                            JsonObject asJsonObject = asJsonArray.get(i).getAsJsonObject();
                            SpecialInfo info = new SpecialInfo();
                            info.specialid = asJsonObject.get("id").getAsString();
                            info.thumb = asJsonObject.get("thumb").getAsString();
                            info.title = asJsonObject.get("title").getAsString();
                            specialInfos_multiple.add(info);
                        }
                        // Hands the topics to the adapter, which redraws; topic i lands on row 6
                        // times i plus 4.
                        mAdapter.setSpecilaData(specialInfos_multiple);
                    }

                }

            }
        });
    }

    /**
     * Shortcut views found in the carousel header; they are set only after createHeadView has
     * built it.
     */
    View mGame_selected;// 精选
    View mGame_ranking;// 排行
    View mGame_classify;// 分类

    View mSection_topics;// 专题中心

    /**
     * Routes taps on the four header shortcuts: three open SectionActivity with a fragment number
     * and title, and the topics entry opens GiftActivity on its special center page.
     */
    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.section_selected:
                SectionActivity.launch(mContext, SectionActivity.FRAGMENT_NUM_SELECTED, "精选");
                break;
            case R.id.section_classify:
                SectionActivity.launch(mContext, SectionActivity.FRAGMENT_NUM_CLASSIFY, "分类");
                break;
            case R.id.section_ranking:
                SectionActivity.launch(mContext, SectionActivity.FRAGMENT_NUM_RANKING, "排行榜");
                break;
            case R.id.section_topics:
                GiftActivity.launchAddType(mContext, GiftActivity.FRAGMENT_NUM_SPECIALCENTER, "专题中心", "APP_COLOR", 1);
                break;
            default:
                break;
        }
    }

}
