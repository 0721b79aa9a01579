/*
 * Gift home page with two tabs: a grid of up to six of today's gift packages and a list of
 * featured special topics. onCreate registers a login-state receiver, creates the shared image
 * options and copies the screen size. onActivityCreated wires the views and adapters, then starts
 * both network loads. Each load uses Ion with a 5000 ms timeout, parses the JSON into a list held
 * by the fragment, hands it to its adapter, and moves that section's EmptyViewManager through
 * loading, normal, no-data and retry states; retry reruns the same loader. Header buttons open the
 * gift center, topic center, earn-points and my-gifts screens.
 */
package com.miritia.market.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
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
import com.umeng.analytics.MobclickAgent;
import com.miritia.market.R;
import com.miritia.market.activity.CenterActivity;
import com.miritia.market.activity.GiftActivity;
import com.miritia.market.activity.GiftPackageDetailActivity;
import com.miritia.market.activity.SpecialActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.member.GiftInfo;
import com.miritia.market.model.member.SpecialInfo;
import com.miritia.market.util.BaseUtil;

import java.util.ArrayList;

public class GiftFragment extends BaseFragment implements View.OnClickListener {
    private ListView hotspecial_listview;
    private HotspecialAdapter hotspecialAdapter;
    private DisplayImageOptions options;
    private TextView giftfragment_hottop;
    private GridView todaygift_gridView;
    private TodayGiftAdapter todayGiftAdapter;
    private MyBroadCastReceiver mBroadcastReceiver;
    private ArrayList<SpecialInfo> specialInfos;
    private final String todayspecialUrl = "http://www.market.example/shouji/index.php?m=catlist&c=index&a=getspecial&postids=1";//首页专题推荐
    private final String todayGiftUrl = "http://www.gifts.example/api.php?op=libao";//今日礼包
    private View todaygift_layout, giftfragment_giftcenter,
            hotspecial_layout, giftfragment_markpointonline, giftfragment_specialcenter;
    private RadioGroup mRadioGroup;
    private EmptyViewManager mEmptyViewManager_todaygift;
    private EmptyViewManager mEmptyViewManager_hotspecial;
    /**
     * Screen size copied from the application singleton in onCreate; both adapters use it to size
     * item images.
     */
    private int mWidth;
    private int mHeight;

    private ArrayList<GiftInfo> giftInfos;

    /**
     * Underlines under the two tabs; the checked tab's line gets 0xff21b4df and the other is set
     * transparent.
     */
    TextView ranking_subline0, ranking_subline1;

    public static GiftFragment newInstance() {
        GiftFragment f = new GiftFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is created here and unregistered in onDestroy, so it stays registered for
        // the whole fragment lifetime, not only while the view exists.
        registerProgressReceiver();
        specialInfos = new ArrayList<SpecialInfo>();
        giftInfos = new ArrayList<GiftInfo>();
        // One options object is shared by both adapters, with special_defualt as the image
        // resource passed in.
        options = UrlGet.getDisplayImageOptions(mContext, false,
                R.drawable.special_defualt);
        mWidth = MyApplication.getInstance().mWidth;
        mHeight = MyApplication.getInstance().mHeight;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterProgressReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.giftfragment_layout, null);
        findview(view);
        return view;
    }

    private void findview(View view) {
        todaygift_layout = view.findViewById(R.id.todaygift_layout);
        hotspecial_layout = view.findViewById(R.id.hotspecial_layout);
        mRadioGroup = (RadioGroup) view.findViewById(R.id.gifts_radiogroup);
        giftfragment_hottop = (TextView) view.findViewById(R.id.giftfragment_hottop);//用户中心或者点击登录
        giftfragment_giftcenter = view.findViewById(R.id.giftfragment_giftcenter);//礼包中心
        giftfragment_markpointonline = view.findViewById(R.id.giftfragment_markpointonline);//在线赚金币
        giftfragment_specialcenter = view.findViewById(R.id.giftfragment_specialcenter);//专题中心
        hotspecial_listview = (ListView) view.findViewById(R.id.hotspecial_listview);
        todaygift_gridView = (GridView) view
                .findViewById(R.id.todaygift_gridView);
        // Each section gets its own manager built from its container and its list, so the two
        // sections show loading, no-data and retry states independently.
        mEmptyViewManager_todaygift = new EmptyViewManager(todaygift_layout,
                todaygift_gridView);
        mEmptyViewManager_hotspecial = new EmptyViewManager(hotspecial_layout, hotspecial_listview);

        ranking_subline0 = (TextView) view.findViewById(R.id.new_subline0);
        ranking_subline1 = (TextView) view.findViewById(R.id.new_subline1);


    }

    /**
     * Type 0 shows the gift grid and hides the topic list, type 1 does the reverse, and any other
     * value changes nothing. Type 0 also colors subline0, which the first call from bindview
     * relies on because the radio listener has not fired yet.
     */
    void setSelectSection(int type) {
        if (type == 0) {
            ranking_subline0.setBackgroundColor(0xff21b4df);
            todaygift_layout.setVisibility(View.VISIBLE);
            hotspecial_layout.setVisibility(View.GONE);
        } else if (type == 1) {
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
        // Sets the starting label from the current login flag; later changes arrive through
        // MyBroadCastReceiver.
        boolean isloginOK = MyApplication.getInstance().isIsloginOK();
        if (isloginOK) {
            giftfragment_hottop.setText("我的礼包");
        } else {
            giftfragment_hottop.setText("立即登录");
        }

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Both underlines are cleared first so that only the checked tab's line ends up
                // colored.
                ranking_subline0.setBackgroundColor(Color.TRANSPARENT);
                ranking_subline1.setBackgroundColor(Color.TRANSPARENT);
                if (checkedId == R.id.tab_giftspacker) {
                    setSelectSection(0);
                    ranking_subline0.setBackgroundColor(0xff21b4df);
                } else if (checkedId == R.id.tab_special) {
                    setSelectSection(1);
                    ranking_subline1.setBackgroundColor(0xff21b4df);
                }
            }
        });
        // The page opens on the gift tab.
        setSelectSection(0);
        hotspecialAdapter = new HotspecialAdapter(mContext);
        todayGiftAdapter = new TodayGiftAdapter(mContext);
        hotspecial_listview.setAdapter(hotspecialAdapter);
        todaygift_gridView.setAdapter(todayGiftAdapter);
        hotspecial_listview.setOnItemClickListener(new ListViewItemOnclic());
        todaygift_gridView.setOnItemClickListener(new GridViewItemOnclic());

        // Retry on either empty view reruns the same loader, which reloads that section's list.
        mEmptyViewManager_todaygift
                .setEmptyInterface(new EmptyViewManager.EmptyInterface() {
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
        // bindview must run before the loaders, because their callbacks call setElements on
        // adapters that bindview creates.
        bindview();
        getTodayData();
        getspecialdata();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.giftfragment_giftcenter:
                GiftActivity.launch(mContext, GiftActivity.FRAGMENT_NUM_GIFTCENTER, "礼包中心", "GIFT_COLOR");
                break;
            case R.id.giftfragment_specialcenter:
                GiftActivity.launchAddType(mContext, GiftActivity.FRAGMENT_NUM_SPECIALCENTER, "专题中心", "GIFT_COLOR", 0);
                break;
            case R.id.giftfragment_markpointonline:
                GiftActivity.launch(mContext, GiftActivity.FRAGMENT_NUM_MAKEPOINT, "在线赚金币", "GIFT_COLOR");
                break;
            case R.id.giftfragment_hottop:
                // The current login flag is passed to CenterActivity together with the my-gifts
                // fragment number.
                boolean isloginOK = MyApplication.getInstance().isIsloginOK();
                CenterActivity.launch(mContext, isloginOK, "我的礼包", CenterActivity.FRAGMENT_NUM_MYGIFT);
                break;
        }
    }

    class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions added to the filter in registerProgressReceiver change the
            // label; each one sets the matching logged-in or logged-out text.
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals("ACITON_LOGINOK")) {
                    giftfragment_hottop.setText("我的礼包");
                }
                if (action.equals("ACITON_UNLOGIN")) {
                    giftfragment_hottop.setText("立即登录");
                }
            }
        }
    }

    void registerProgressReceiver() {
        mBroadcastReceiver = new MyBroadCastReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("ACITON_LOGINOK");
        mFilter.addAction("ACITON_UNLOGIN");
        getActivity().registerReceiver(mBroadcastReceiver, mFilter);
    }

    void unregisterProgressReceiver() {
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    private void getspecialdata() {

        // The loading state appears only while the list is empty, so a reload with items already
        // shown keeps them visible instead of covering them.
        if (hotspecial_listview.getCount() == 0) {
            mEmptyViewManager_hotspecial
                    .setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
        }

        // BaseUtil.getURLString builds the request URL from these query fragments; here they ask
        // for action spllist with push=5.
        ArrayList<String> params = new ArrayList<>();
        params.clear();
        params.add("&a=spllist");
        params.add("&push=5");
        String urlString = BaseUtil.getURLString(params);
        Builders.Any.B build = Ion.with(mContext, urlString).setTimeout(5000);
        build.asJsonObject().setCallback(
                new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Reset to normal before checking the outcome, so the loading state is
                        // cleared on success, empty data and error alike.
                        mEmptyViewManager_hotspecial
                                .setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
                        if (e == null) {
                            JsonArray jsonArray = result.get("data").getAsJsonArray();
                            // The list is cleared only when new items arrive. For example, if 3
                            // topics were shown and the reply has 0, the 3 stay and no-data is not
                            // shown, because the check below looks at the list count.
                            if (jsonArray.size() > 0) {
                                specialInfos.clear();
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                                    SpecialInfo specialInfo = new SpecialInfo();
                                    specialInfo.specialid = jsonObject.get("id").getAsString();
                                    specialInfo.thumb = jsonObject.get("thumb").getAsString();
                                    specialInfo.title = jsonObject.get("title").getAsString();
                                    // adid is parsed as an int and later passed to
                                    // BaseUtil.adidRecord when the item is clicked.
                                    specialInfo.adid = jsonObject.get("adid").getAsInt();
                                    specialInfos.add(specialInfo);
                                }
                                hotspecialAdapter.setElements(specialInfos);

                            }
                            if (hotspecial_listview.getCount() == 0) {
                                mEmptyViewManager_hotspecial
                                        .setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
                            }
                        } else {
                            mEmptyViewManager_hotspecial
                                    .setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
                        }
                    }
                });
    }

    private void getTodayData() {
        if (todaygift_gridView.getCount() == 0) {
            mEmptyViewManager_todaygift
                    .setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
        }

        // act=todaylibao is sent as a body parameter to the fixed todayGiftUrl, unlike the topic
        // request, which builds its URL from query fragments.
        Builders.Any.U build = Ion.with(mContext, todayGiftUrl)
                .setTimeout(5000).setBodyParameter("act", "todaylibao");
        build.asJsonObject().setCallback(
                new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        mEmptyViewManager_todaygift
                                .setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
                        if (e == null) {

                            String mesString = result.get("mesage").getAsString();
                            // The gift array is parsed only when the "mesage" field equals this
                            // exact label; any other message shows no-data and leaves the current
                            // grid items unchanged.
                            if (mesString.equals("今日礼包")) {
                                JsonArray jsonArray = result.get("giftinfo").getAsJsonArray();
                                // Unlike the topic list, this list is cleared before parsing, so
                                // an empty array leaves an empty grid and the no-data state.
                                giftInfos.clear();
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    // Keeps at most six gifts; for example, a reply with 10
                                    // entries keeps indices 0 to 5 and skips the rest.
                                    if (i < 6) {
                                        JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                                        GiftInfo giftInfo = new GiftInfo();
                                        giftInfo.id = jsonObject.get("id").getAsString();
                                        giftInfo.thumbrul = jsonObject.get("thumb").getAsString();
                                        giftInfo.title = jsonObject.get("title").getAsString();
                                        giftInfo.prename = jsonObject.get("prename").getAsString();
                                        giftInfos.add(giftInfo);
                                    }
                                }
                                todayGiftAdapter.setElements(giftInfos);
                                if (todayGiftAdapter.getCount() == 0) {
                                    mEmptyViewManager_todaygift
                                            .setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
                                }
                            } else {
                                mEmptyViewManager_todaygift
                                        .setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
                            }
                        } else {
                            mEmptyViewManager_todaygift
                                    .setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
                        }
                    }
                });
    }

    class TodayGiftAdapter extends TypedListAdapter<GiftInfo> {
        private ImageLoader instance;

        public TodayGiftAdapter(Context context) {
            super(context);
            instance = ImageLoader.getInstance();
        }

        class ViewHolder {
            View hotgift_item;
            ImageView imageView;
            TextView title, takebtn;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = cInflater.inflate(
                        R.layout.todaygift_listview_item, null);
                holder.hotgift_item = convertView
                        .findViewById(R.id.hotgift_item);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.imageView1);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        mWidth / 2, (int) (mHeight / 5.5));
                holder.imageView.setLayoutParams(layoutParams);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.takebtn = (TextView) convertView
                        .findViewById(R.id.takebtn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            GiftInfo item = getItem(position);
            // Image and texts are set on every call, not only when a view is inflated, because a
            // recycled convertView still shows an earlier item.
            instance.displayImage(item.thumbrul, holder.imageView, options);
            holder.title.setText(item.title);
            holder.takebtn.setText(item.prename);
            return convertView;
        }
    }

    class ListViewItemOnclic implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The item comes from the list's adapter, which bindview set to hotspecialAdapter, so
            // the cast to SpecialInfo matches.
            SpecialInfo item = (SpecialInfo) ((Adapter) parent
                    .getAdapter()).getItem(position);
            SpecialActivity.launch(mContext, item.title, item.specialid);
            // After the topic screen is launched, the click is recorded with the item's adid.
            BaseUtil.adidRecord(mContext, item.adid);
        }
    }

    class GridViewItemOnclic implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            GiftInfo item = (GiftInfo) ((Adapter) parent.getAdapter()).getItem(position);
            // The whole GiftInfo is passed to the detail screen along with its fragment number and
            // title text.
            GiftPackageDetailActivity.launch(mContext, GiftPackageDetailActivity.FRAGMENT_NUM_GETGIFTPACKER, "领号", item);
        }
    }

    class HotspecialAdapter extends TypedListAdapter<SpecialInfo> {

        public HotspecialAdapter(Context context) {
            super(context);
        }

        class ViewHolder {
            ImageView imageView;
            TextView title;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = cInflater.inflate(
                        R.layout.hotspecial_listeview_item, null);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.hotspecial_layout_imageview1);
                holder.title = (TextView) convertView
                        .findViewById(R.id.hotspecial_layout_textv1);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        mWidth, (int) (mWidth / 3.5));
                holder.imageView.setLayoutParams(layoutParams);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SpecialInfo item = getItem(position);
            UrlGet.loadImage(mContext, holder.imageView, item.thumb, options);
            holder.title.setText(item.title);
            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start here and page end in onPause use the same page name, so analytics counts the
        // time this page is visible.
        MobclickAgent.onPageStart("活动首页");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("活动首页");
    }

}
