/*
 * A custom Toolbar that fills itself from its own layout with back, title, search, download (with
 * a count badge) and more items, then configures them from XML attributes. The constructor runs in
 * a fixed order: it inflates the layout, looks up the child views, applies the attributes and then
 * attaches the listeners. The download badge is bound to the shared DownloadCountManager only when
 * the download item was not disabled in XML, and release() undoes that binding. Public methods
 * pick an item by one of the TYPE_ constants.
 */
package com.miritia.market.view.toolbar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.manager.download.DownloadCountManager;

public class MarketToolBar extends Toolbar{

    /**
     * These selectors drive the four switch methods below. Any value outside 1 to 5 matches no
     * case and is silently ignored. TYPE_TITLE only has a case in hideItem and showItem.
     */
    public static final int TYPE_BACK = 1;
    public static final int TYPE_TITLE = 2;
    public static final int TYPE_SEARCH = 3;
    public static final int TYPE_DOWNLOAD = 4;
    public static final int TYPE_MORE = 5;
    private ImageButton backButton;
    private TextView titleView;
    private ImageButton searchButton;
    private ImageButton downloadButton;
    private FrameLayout downloadContainer;
    private TextView downloadNumberView;
    private ImageButton moreButton;
    private DownloadCountManager downloadManager;
    /**
     * This is cleared only by the disable-download attribute and read once in setupListeners. It
     * is not touched by showItem(TYPE_DOWNLOAD), so showing the item later does not bind the
     * badge.
     */
    private boolean downloadEnabled = true;
    /**
     * -1 is also a valid ARGB color, so applyAttributes checks hasValue instead of comparing the
     * result with this fallback.
     */
    private static final int NO_COLOR = -1;

    /**
     * Holds the same context passed to super, set once in the constructor.
     */
    Context context;

    public MarketToolBar(Context context) {
        this(context ,null);
    }

    public MarketToolBar(Context context , AttributeSet attributeSet) {
        this(context, attributeSet,0);
    }

    public MarketToolBar(Context context , AttributeSet attributeSet , int defStyle) {
        super(context, attributeSet, defStyle);

        this.context = context;

        // attachToRoot is true, so the layout's views become children of this toolbar. This must
        // come before initViews, because findViewById only searches existing children.
        LayoutInflater.from(context).inflate(R.layout.layout_toolbar,this,true);
        initViews();
        // This has to run before setupListeners, since it decides downloadEnabled.
        applyAttributes(context,attributeSet);
        setupListeners();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.toolbar_back);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        searchButton = (ImageButton) findViewById(R.id.toolbar_search);
        downloadContainer =  (FrameLayout)findViewById(R.id.toolbar_download) ;
        downloadButton = (ImageButton) findViewById(R.id.toolbar_btn_download);
        downloadNumberView = (TextView) findViewById(R.id.tv_down_number);
        moreButton = (ImageButton)findViewById(R.id.toolbar_more);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void applyAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.MarketToolBar);
        // attribute indices follow the order of R.styleable.MarketToolBar
        String title = typedArray.getString(0);
        boolean disableBack = typedArray.getBoolean(1, false);
        boolean disableTitle = typedArray.getBoolean(2, false);
        boolean disableSearch = typedArray.getBoolean(3, false);
        boolean disableDownload = typedArray.getBoolean(4, false);
        // Unlike the other flags this defaults to true, so the more button stays hidden unless the
        // layout sets the attribute to false.
        boolean disableMore = typedArray.getBoolean(5,true);
        Drawable drawable = typedArray.getDrawable(6);
        // When the attribute is absent, the layout's own title color is kept.
        boolean hasTitleColor = typedArray.hasValue(7);
        int titleColor = typedArray.getColor(7,NO_COLOR);
        // Every value is read into locals before recycling, because the TypedArray must not be
        // used after this call.
        typedArray.recycle();

        // With no background attribute, the bundled toolbar background is used instead.
        if (drawable == null){
            //默认背景
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                //API 大于等于16, 调用新方法
                setBackground(getResources().getDrawable(R.drawable.new_toolbar_bg));
            }else{
                //API 小于16 ,调用旧方法
                setBackgroundDrawable(getResources().getDrawable(R.drawable.new_toolbar_bg));
            }

        }else{
            //设置为自定义背景
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                //API 大于等于16, 调用新方法
                setBackground(drawable);
            }else{
                //API 小于16 ,调用旧方法
                setBackgroundDrawable(drawable);
            }

        }

        if(hasTitleColor){
            titleView.setTextColor(titleColor);
        }
        titleView.setText(title);
        if (disableTitle) titleView.setVisibility(GONE);
        if (disableBack) backButton.setVisibility(GONE);
        if (disableSearch) searchButton.setVisibility(GONE);
        // Besides hiding the container, this stops setupListeners from binding the badge to the
        // count manager.
        if (disableDownload) {
            downloadContainer.setVisibility(GONE);
            downloadEnabled = false;
        }
        if(disableMore) moreButton.setVisibility(GONE);
    }

    private void setupListeners() {
        // Each default listener receives this toolbar. setItemClickListener can replace any of
        // them afterwards.
        downloadButton.setOnClickListener(new com.miritia.market.view.toolbar.DownloadClickListener(this));
        backButton.setOnClickListener(new com.miritia.market.view.toolbar.BackClickListener(this));
        searchButton.setOnClickListener(new SearchClickListener(this));
        if (downloadEnabled) {
        	// getInstance returns a shared manager. Binding keeps downloadNumberView attached to
        	// it until release() calls unbind.
        	downloadManager = DownloadCountManager.getInstance();
            downloadManager.bindCountView(downloadNumberView);
        }
    }

    /**
     * Nulling the field makes repeated calls harmless. When download was disabled in XML, the
     * field was never set and this does nothing.
     */
    public void release() {
        if (downloadManager != null) {
            downloadManager.unbind();
            downloadManager = null;
        }
    }

    /**
     * Only a String argument resolves to this overload. A CharSequence or resource id goes to the
     * inherited Toolbar.setTitle, which does not write to titleView.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    /**
     * Hiding TYPE_DOWNLOAD hides the whole container, badge included, but leaves the count binding
     * in place.
     */
    public void hideItem(int objectType) {
        switch (objectType) {
            case TYPE_BACK:
                backButton.setVisibility(GONE);
                break;

            case TYPE_TITLE:
                titleView.setVisibility(GONE);
                break;

            case TYPE_SEARCH:
                searchButton.setVisibility(GONE);
                break;

            case TYPE_DOWNLOAD:
                downloadContainer.setVisibility(GONE);
                break;
            case TYPE_MORE:
                moreButton.setVisibility(GONE);
                break;
        }
    }

    public void showItem(int objectType) {
        switch (objectType) {
            case TYPE_BACK:
                backButton.setVisibility(VISIBLE);
                break;

            case TYPE_TITLE:
                titleView.setVisibility(VISIBLE);
                break;

            case TYPE_SEARCH:
                searchButton.setVisibility(VISIBLE);
                break;

            case TYPE_DOWNLOAD:
                downloadContainer.setVisibility(VISIBLE);
                break;
            case TYPE_MORE:
                moreButton.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * The TYPE_DOWNLOAD listener goes on the inner button, not the container. TYPE_TITLE has no
     * case, so the title cannot get a listener here.
     */
    public void setItemClickListener(int objectType, View.OnClickListener listener) {
        switch (objectType) {
            case TYPE_BACK:
                backButton.setOnClickListener(listener);
                break;

            case TYPE_SEARCH:
                searchButton.setOnClickListener(listener);
                break;

            case TYPE_DOWNLOAD:
                downloadButton.setOnClickListener(listener);
                break;
            case TYPE_MORE:
                moreButton.setOnClickListener(listener);
                break;
        }
    }

    /**
     * resId replaces only the icon of the chosen button. As in setItemClickListener, TYPE_TITLE is
     * ignored.
     */
    public void setItemImageResource(int objectType, int resId){
        switch (objectType) {
            case TYPE_BACK:
                backButton.setImageResource(resId);
                break;

            case TYPE_SEARCH:
                searchButton.setImageResource(resId);
                break;

            case TYPE_DOWNLOAD:
                downloadButton.setImageResource(resId);
                break;
            case TYPE_MORE:
                moreButton.setImageResource(resId);
                break;
        }
    }

    /**
     * Search item: opens the search screen.
     */
    static class SearchClickListener implements View.OnClickListener {
        /**
         * The toolbar is kept so that its context can be read when the click happens.
         */
        private final MarketToolBar toolBar;

        SearchClickListener(MarketToolBar toolBar) {
            this.toolBar = toolBar;
        }

        @Override
        public void onClick(View v) {
            // The context comes from the View's getContext(), which is the same object the
            // constructor stored in the context field.
            com.miritia.market.activity.SearchActivity.launch(toolBar.getContext());
        }
    }
}
