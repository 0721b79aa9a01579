/*
 * Builds a recommendation page: an XRecyclerView of recommended items, with a header that holds an
 * auto-turning banner and four featured-app tiles. onCreateView finds the list, and
 * onActivityCreated sets up the list, header and adapter before calling loadData. loadData
 * requests the list, the featured apps and the banner pages together. Reaching the end appends the
 * next page through the same RecommendDataSource. The banner turns only between onResume and
 * onPause.
 */
package com.miritia.market.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.miritia.market.R;
import com.miritia.market.activity.AppDetailTestActivity;
import com.miritia.market.activity.SpecialActivity;
import com.miritia.market.adapter.RecyclerViewAdapter.BaseItemAdapter;
import com.miritia.market.io.element.AppData.AppCustomInfo;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.ItemAdapterInfo;
import com.miritia.market.io.element.AppData.SpecialInfo;
import com.miritia.market.io.api.request.AppListCallback;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.io.remote.source.CategoryDataSource;
import com.miritia.market.io.remote.source.RecommendDataSource;
import com.miritia.market.util.ConfigUtil;
import com.miritia.market.util.EventLogger;
import com.miritia.market.util.ListViewUtils;

import java.util.List;

/**
 * 软件推荐
 */
public class SoftRecommendFragment extends BaseFragment {

    BaseItemAdapter adapter;
    XRecyclerView recyclerView;
    /**
     * titles, images and tags are parallel arrays of four, one index per featured tile, filled in
     * addHeader.
     */
    TextView titles[];
    ImageView images[];
    View tags[];
    /**
     * Set in addHeader during onActivityCreated, which runs before onResume starts it turning.
     */
    ConvenientBanner banner;
    int[] bannerIds;
    List<AppCustomInfo> customInfos = null;
    /**
     * Created on the first load and reused by loadMoreData, so all pages come from one source.
     */
    RecommendDataSource recommendDataSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_soft_recommend, null);
        initViews(root);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initList();
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starting here and stopping in onPause keeps the banner rotating only while the page is
        // in the foreground.
        banner.startTurning(4000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        banner.stopTurning();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because initList may not have run if the fragment is destroyed before
        // onActivityCreated.
        if (adapter != null) {
            adapter.unregister();
        }
    }

    private void initViews(View root) {
        bannerIds = ConfigUtil.getBannerIds();
        recyclerView = (XRecyclerView) root.findViewById(R.id.soft_recommend_listView);
        attachStateLayout((ViewGroup) root, recyclerView);
    }


    private void initList() {
        // Reaching the list's end triggers loadMoreData whatever isTheEnd reports.
        ListViewUtils.setup(context, recyclerView, (isTheEnd) -> loadMoreData());
        // A previous adapter is unregistered before it is replaced.
        if (adapter != null) {
            adapter.unregister();
        }
        adapter = new BaseItemAdapter(context);
        // The header is built and attached here, so banner, titles, images and tags exist once
        // initList returns.
        addHeader(recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.register();
    }

    private void addHeader(XRecyclerView recyclerView) {
        View head = inflateLayout(R.layout.layout_soft_recommend_header);
        banner = (ConvenientBanner) head.findViewById(R.id.conv_banner);
        titles = new TextView[4];
        titles[0] = (TextView) head.findViewById(R.id.textView36);
        titles[1] = (TextView) head.findViewById(R.id.textView37);
        titles[2] = (TextView) head.findViewById(R.id.textView38);
        titles[3] = (TextView) head.findViewById(R.id.textView39);
        images = new ImageView[4];
        images[0] = (ImageView) head.findViewById(R.id.soft_image1);
        images[1] = (ImageView) head.findViewById(R.id.soft_image2);
        images[2] = (ImageView) head.findViewById(R.id.soft_image3);
        images[3] = (ImageView) head.findViewById(R.id.soft_image4);
        tags = new View[4];
        tags[0] = head.findViewById(R.id.soft_tag1);
        tags[1] = head.findViewById(R.id.soft_tag2);
        tags[2] = head.findViewById(R.id.soft_tag3);
        tags[3] = head.findViewById(R.id.soft_tag4);
        // Every tile shares one listener, which reads the AppInfo that loadFeaturedApps stores in
        // the tile's tag.
        for (int i = 0; i < tags.length; i++) {

            tags[i].setOnClickListener(tagClickListener);
        }

        recyclerView.addHeaderView(head);
    }

    /**
     * Casts the tapped view's tag to AppInfo, so it relies on loadFeaturedApps having stored one
     * in that tile.
     */
    private View.OnClickListener tagClickListener = v -> AppDetailTestActivity.launch(context, (AppInfo) v.getTag());

    private View inflateLayout(int id) {
        return LayoutInflater.from(context).inflate(id, null);
    }

    private void setupBanner(List<AppInfo> appList) {
        // Each page gets a BannerHolder. The same list goes to the click listener, so a clicked
        // position indexes the app that was drawn.
        banner.setPages(new CBViewHolderCreator() {
                    @Override
                    public Holder createHolder() {
                        return new BannerHolder();
                    }
                }, appList)
                .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused})
                .setOnItemClickListener(new BannerClickListener(appList));
    }

    public void loadBanner() {
        // The failure branch does nothing, so a failed request leaves both the banner's current
        // pages and the page state unchanged.
        CategoryDataSource.create(2).load(new BaseDataSourceCallback<Void, List<AppInfo>>() {
            @Override
            public void onSuccess(Void param, List<AppInfo> result) {
                setupBanner(result);
            }

            @Override
            public void onFailure(Void param, Throwable throwable) {

            }
        });
    }

    private void loadData() {
        // The loading state appears only for an empty list, so a reload keeps existing rows until
        // the new result arrives.
        if (adapter.getItemCount() == 0) {
            // 列表为空时显示加载状态
            setState(LoadState.LOAD_STATE_LOADING);
        }
        if (recommendDataSource == null) {
            recommendDataSource = RecommendDataSource.create(1);
        }
        recommendDataSource.load(new BaseDataSourceCallback<Void, List<ItemAdapterInfo>>() {

            @Override
            public void onSuccess(Void param, List<ItemAdapterInfo> result) {
                setState(LoadState.LOAD_STATE_COMPLETE);

                // setData replaces the rows, whereas loadMoreData appends with addData.
                adapter.setData(result);
            }

            @Override
            public void onFailure(Void param, Throwable throwable) {
                setState(LoadState.LOAD_STATE_RETRYLOADNING);
            }
        });
        // The header apps and the banner are requested alongside the list, so reload refreshes them all.
        loadFeaturedApps();
        loadBanner();
    }

    final void loadMoreData() {
        if (recommendDataSource == null) {
            recommendDataSource = RecommendDataSource.create(1);
        }
        recommendDataSource.loadMore(new BaseDataSourceCallback<Void, List<ItemAdapterInfo>>() {
            @Override
            public void onSuccess(Void param, List<ItemAdapterInfo> result) {
                adapter.addData(result);
            }

            @Override
            public void onFailure(Void param, Throwable throwable) {
                // A failed page switches the page to the retry state even while earlier rows are
                // shown.
                setState(LoadState.LOAD_STATE_RETRYLOADNING);
            }
        });
    }

    private void loadFeaturedApps() {
        AppListCallback.create(4, 4).load(new BaseDataSourceCallback<Void, List<AppInfo>>() {

            @Override
            public void onSuccess(Void param, List<AppInfo> result) {
                // Tiles are filled only when exactly four apps come back. With three results the
                // loop runs three times but the size check fails each time, so every tile keeps
                // its previous content and visibility.
                for (int i = 0; i < result.size(); i++) {
                    if (result.size() == 4) {
                        // Tiles become visible only here, so an unfilled tile keeps the visibility
                        // set in its layout.
                        tags[i].setVisibility(View.VISIBLE);
                        AppInfo info = result.get(i);
                        titles[i].setText(info.getTitle());
                        com.bumptech.glide.Glide.with(getContext()).load(info.getThumb()).centerCrop().placeholder(R.mipmap.def_special_icon).skipMemoryCache(true).crossFade().into(images[i]);
                        // The AppInfo goes into the tile's tag for tagClickListener.
                        tags[i].setTag(info);
                    }
                }
            }

            @Override
            public void onFailure(Void param, Throwable throwable) {
                // A failure here sets the whole page to the retry state, even if the main list
                // loaded.
                setState(LoadState.LOAD_STATE_RETRYLOADNING);
            }
        });
    }

    @Override
    public void reload() {
        // Reloads the list, featured apps and banner together through loadData.
        loadData();
    }

    @Override
    protected String getPageName() {
        return null;
    }


    /**
     * Keeps the list the banner was built from, so a clicked position maps to the same app.
     */
    class BannerClickListener implements OnItemClickListener {
        List<AppInfo> appList = null;

        BannerClickListener(List<AppInfo> appList) {
            this.appList = appList;
        }

        @Override
        public void onItemClick(int position) {
            AppInfo info = appList.get(position);
            // htype 0 opens the app detail screen. Any other value treats the item as a special
            // built from its title and app id; for example, app id 57 is passed as the string
            // "57".
            if (info.getHtype() == 0) {
                AppDetailTestActivity.launch(context, info);
            } else {
                SpecialInfo specialInfo = new SpecialInfo();
                specialInfo.setTitle(info.getTitle());
                specialInfo.setSpecialId(info.getAppId());
                SpecialActivity.launch(context, specialInfo.getTitle(), String.valueOf(specialInfo.getSpecialId()));
            }
            // Logged in both branches.
            EventLogger.onEvent(context, "应用_banner广告");
        }
    }

    /**
     * One banner page: the item's big picture.
     */
    public static class BannerHolder implements Holder<AppInfo> {
        private ImageView imageView;

        @Override
        public View createView(Context context) {
            // Each holder makes its own ImageView here for UpdateUI to draw into, so createView
            // must run before UpdateUI.
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, AppInfo data) {
            // Loads the big picture rather than the icon, center-cropped, with the advertisement
            // placeholder shown until it arrives.
            com.bumptech.glide.Glide.with(context).load(data.getBigPic()).centerCrop()
                    .placeholder(R.mipmap.def_special_advertisement).crossFade().into(imageView);
        }
    }
}
