/*
 * Shows one app-review article. The activity is started with an AppInfo and fetches the article by
 * the app's server id. It renders the article's HTML in a WebView and then fetches its comments,
 * putting comments stored on this device ahead of the server's. The ids in the article answer are
 * kept in fields, and the praise and comment buttons do nothing until they are set. Favourite
 * state is queried for logged-in users at start and again on each login broadcast; scrolling past
 * offsets measured on the first scroll swaps the bottom toolbar page and shows the top buttons.
 * Every request goes through Ion, and a callback inner class writes the answer back into the
 * activity's fields and views.
 */
package com.miritia.market.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.coustomview.MyListView;
import com.miritia.market.coustomview.ObservableScrollView;
import com.miritia.market.coustomview.RoundImageView;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.SizeFormatter;
import com.miritia.market.db.AppDatabase;
import com.miritia.market.fragment.SubmitCommentDialogFragment;
import com.miritia.market.model.BaseListAdapter;
import com.miritia.market.model.EmptyStateView;
import com.miritia.market.model.listener.ObservableScrollListener;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.CommentInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.share.ShareManager;
import com.miritia.market.util.ApiParamUtil;
import com.miritia.market.util.MyACache;
import com.miritia.market.util.UrlBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own click listener and scroll listener, so onClick dispatches on view ids and
 * onScrollChanged receives every scroll of the ObservableScrollView.
 */
public class EvaluatingActivity extends BaseActivity implements View.OnClickListener, ObservableScrollListener
{

    TextView topBackButton;
    private TextView topCollectionButton;
    private TextView topDownloadButton;
    private TextView topCopingButton;
    ImageView topImage;
    private ImageView icon;
    private TextView titleView;
    private TextView descriptionView;
    TextView noCommentView;
    private TextView collectionButton;
    private TextView downloadButton;
    private TextView copingButton;
    private TextView commentButtonView;
    TextView praiseTextView;
    private DisplayImageOptions defaultOptions;
    DisplayImageOptions imageOptions;
    WebView webView;
    private MyListView commentListView;
    private View toolbarView;
    private View toolbar2View;
    private List<View> pageViews;
    private ViewPager viewPager;
    ImageView toolbarImage;
    ImageView toolbar2Image;

    /**
     * Filled from the article answer; threadId and modelId address the comment thread, and
     * threadId stays null until the article has loaded, which keeps the comment button inert.
     */
    String collectionId, articleType, articleRelation, threadId, modelId;
    private String articleContent;

    /**
     * The toolbar page last selected in the pager, 0 or 1, written by PagerChangeListener.
     */
    int pageIndex;
    /**
     * The article id from the server, used both as the praise request id and as the cache key that
     * marks the article as praised on this device.
     */
    String praiseId;

    /**
     * Scroll offset at which the bottom pager switches to the comment toolbar; computed once, on
     * the first scroll event.
     */
    private int switchOffset;
    /**
     * Time and author of the comment being submitted, set by submitComment and read later by
     * SubmitCommentCallback when it stores the comment locally.
     */
    String commentTime, commentUser;

    /**
     * Map keyed by package name, reloaded from the application on each download tap.
     */
    private HashMap<String, NavAppInfo> installedApps;
    AppInfo appInfo;
    SubmitCommentDialogFragment commentDialog;
    CommentAdapter commentAdapter;
    EmptyStateView emptyStateView;
    private static final int PAGE_SIZE = 14;
    /**
     * Intent extra key under which start() passes the AppInfo that onCreate reads back.
     */
    public static String EXTRA_INFO = "EXTRA_INFO";
    AppDatabase database;
    MyACache cache;


    /**
     * Set by the comment list answer: pageNumber to 1 and pageCount from its pagecount member.
     */
    int pageNumber, pageCount;

    /**
     * Comments stored on this device for the current thread, as read from the database.
     */
    ArrayList<CommentInfo> comments;
    CommentDateComparator dateComparator;
    LoginOkReceiver loginReceiver;

    /**
     * Launches the activity for one app; the AppInfo travels as a parcelable extra, since onCreate
     * reads it back with getParcelableExtra.
     */
    public static void start(Context from, AppInfo info)
    {
        Intent intent = new Intent();
        intent.setClass(from, EvaluatingActivity.class);
        intent.putExtra(EXTRA_INFO, info);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluating);
        // initViews fills the title, description and icon from appInfo, so the extra must be
        // present when the activity is created.
        appInfo = (AppInfo) getIntent().getParcelableExtra(EXTRA_INFO);
        commentAdapter = new CommentAdapter(context);
        database = AppDatabase.getInstance(context);
        dateComparator = new CommentDateComparator();
        cache = MyACache.get(context);

        // initViews must run before bindClickListeners and loadArticle: it assigns the views they
        // use, including emptyStateView, which loadArticle first switches to the loading style.
        initViews();

        bindClickListeners();
        loadArticle();
        loadCollectionState();
        // The receiver registered here is released in onDestroy.
        registerLoginReceiver();

    }

    private void bindClickListeners()
    {
        topBackButton.setOnClickListener(this);
        topCollectionButton.setOnClickListener(this);
        topDownloadButton.setOnClickListener(this);
        topCopingButton.setOnClickListener(this);

        collectionButton.setOnClickListener(this);
        copingButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        scrollView.setScrollViewListener(this);
        toolbarImage.setOnClickListener(this);
        toolbar2Image.setOnClickListener(this);
        commentButtonView.setOnClickListener(this);
        praiseLayout.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        // PagerChangeListener only records the selected page in pageIndex.
        viewPager.setOnPageChangeListener(new PagerChangeListener(this));
    }

    private void initViews()
    {
        // Two image option sets: defaultOptions for the app icon and imageOptions for the
        // article's header image, which decodes as RGB_565 with power-of-two down-sampling to cut
        // memory.
        defaultOptions = SizeFormatter.getDisplayOptions(context, true, R.drawable.ic_default);
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.special_defualt)
            .cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
        LayoutInflater inflater = getLayoutInflater();
        scrollView = (ObservableScrollView) findViewById(R.id.myScrollView);
        headerLayout = (LinearLayout) findViewById(R.id.evaluating_linear2);
        contentLayout = (LinearLayout) findViewById(R.id.evaluating_linear3);
        bottomLayout = (LinearLayout) findViewById(R.id.rlayout);
        topBackButton = (TextView) findViewById(R.id.btn_evaluating_top_back);
        topCollectionButton = (TextView) findViewById(R.id.btn_evaluating_top_collection);
        topDownloadButton = (TextView) findViewById(R.id.btn_evaluating_top_download);
        topCopingButton = (TextView) findViewById(R.id.btn_evaluating_top_coping);
        collectionButton = (TextView) findViewById(R.id.btn_evaluating_collection);
        downloadButton = (TextView) findViewById(R.id.btn_evaluating_download);
        copingButton = (TextView) findViewById(R.id.btn_evaluating_coping);
        icon = (ImageView) findViewById(R.id.evaluating_icon);
        topImage = (ImageView) findViewById(R.id.evaluating_topimage);
        titleView = (TextView) findViewById(R.id.evaluating_title);
        descriptionView = (TextView) findViewById(R.id.evaluating_description);
        webView = (WebView) findViewById(R.id.evaluating_webView);
        commentListView = (MyListView) findViewById(R.id.evaluating_comment_listview);
        noCommentView = (TextView) findViewById(R.id.evaluating_notcomment);

        viewPager = (ViewPager) findViewById(R.id.evaluatingpager);
        // The two toolbars are inflated without a parent because ViewListPagerAdapter attaches
        // them to the pager; page 0 holds the praise and share controls, page 1 the comment
        // button.
        toolbarView = inflater.inflate(R.layout.evaluating_bottom_toolbar, null);
        toolbarImage = (ImageView) toolbarView.findViewById(R.id.evaluating_bottom_toolbar_img);
        praiseLayout = (LinearLayout) toolbarView.findViewById(R.id.evaluating_bottom_toolbar_praise);
        shareButton = (LinearLayout) toolbarView.findViewById(R.id.evaluating_bottom_toolbar_share);
        praiseTextView = (TextView) toolbarView.findViewById(R.id.evaluating_bottom_toolbar_praise_tv);
        toolbar2View = inflater.inflate(R.layout.evaluating_bottom_toolbar2, null);
        toolbar2Image = (ImageView) toolbar2View.findViewById(R.id.evaluating_bottom_toolbar2_img);
        commentButtonView = (TextView) toolbar2View.findViewById(R.id.evaluating_bottom_toolbar2_comment);

        pageViews = new ArrayList<View>();
        pageViews.add(toolbarView);
        pageViews.add(toolbar2View);

        titleView.setText(appInfo.titleString);
        descriptionView.setText(appInfo.description);
        SizeFormatter.displayImage(context, icon, appInfo.thumbUrlString, defaultOptions);
        commentListView.setAdapter(commentAdapter);

        ViewListPagerAdapter pagerAdapter = new ViewListPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        // The empty-state view covers the scroll view while the article loads, fails or is empty;
        // its retry reloads the article.
        emptyStateView = new EmptyStateView(this, scrollView);
        emptyStateView.setListener(new EmptyStateListener(this));
    }

    /**
     * Binds CommentInfo rows to comment_item views, reusing recycled rows through the
     * CommentViewHolder kept in the view tag.
     */
    class CommentAdapter extends BaseListAdapter<CommentInfo>
    {
        public CommentAdapter(Context context)
        {
            super(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            CommentViewHolder holder;
            // A new row is inflated only when the list offers no recycled view; otherwise the
            // holder saved in the tag spares repeated findViewById lookups.
            if (view == null)
            {
                holder = new CommentViewHolder();
                view = inflater.inflate(R.layout.comment_item, viewGroup, false);
                holder.title = (TextView) view.findViewById(R.id.comment_title);
                holder.thumb = (RoundImageView) view.findViewById(R.id.comment_thumb);
                holder.time = (TextView) view.findViewById(R.id.comment_time);
                holder.content = (TextView) view.findViewById(R.id.comment_content);
                holder.support = (TextView) view.findViewById(R.id.comment_support);
                holder.reply = (TextView) view.findViewById(R.id.comment_reply);
                view.setTag(holder);
            }
            else
            {
                holder = (CommentViewHolder) view.getTag();
            }

            CommentInfo info = getItem(i);
            holder.title.setText(info.username);
            holder.time.setText(info.creat_at);
            holder.content.setText(info.content);
            holder.support.setText(info.support);
            holder.reply.setText(info.adminreply);
            holder.reply.setText(info.adminreply);

            // Visibility is set in both branches because rows are recycled: a row that showed a
            // reply would otherwise keep it visible for a comment without one.
            if (TextUtils.isEmpty(info.adminreply))
            {
                holder.reply.setVisibility(View.GONE);
            }
            else
            {
                holder.reply.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    /**
     * Starts the article request; ArticleCallback then switches the empty-state view to normal,
     * retry or no-data.
     */
    final void loadArticle()
    {
        emptyStateView.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_LOADING);
        ArrayList<String> params = new ArrayList<String>();
        params.add("&a=article_show");
        // The app's server id selects the article; e.g. serverId 42 adds &relation=42 next to
        // &a=article_show, and UrlBuilder builds the request URL from these parameters.
        params.add("&relation=" + appInfo.serverId);
        String url = UrlBuilder.buildUrl(params);
        Ion.with(context).load(url).noCache().asJsonObject().setCallback(new ArticleCallback(this));

    }

    /**
     * Asks for up to 1000 of the logged-in user's favourites so CollectionStateCallback can look
     * for this app among them; with no user logged in nothing is sent and the buttons keep their
     * state.
     */
    private void loadCollectionState()
    {
        if (MyApplication.getInstance().isLogin())
        {
            UserBaseInfo user = MyApplication.getInstance().getUserInfo();
            Ion.with(context).load("http://s.market.example/index.php?m=openbox&c=user_index").setTimeout(8000)
                .setBodyParameter("a", "collection")
                .setBodyParameter("apimd", ApiParamUtil.getApiMd()).setBodyParameter("uid", "" + user.userid)
                .setBodyParameter("pagesize", "1000").asJsonObject().setCallback(new CollectionStateCallback(this));
        }
    }

    /**
     * Sends a praise for the article id; onClick calls this only after checking that praiseId is
     * set and the cache holds no mark for it.
     */
    private void praise()
    {
        ArrayList<String> params = new ArrayList<String>();
        params.add("&a=praise");
        params.add("&id=" + praiseId);
        String url = UrlBuilder.buildUrl(params);
        Ion.with(context).load(url).noCache().asJsonObject().setCallback(new PraiseCallback(this));
    }

    // Lets the article callback start loading the comments of the article.
    static void requestComments(EvaluatingActivity activity, String threadId, String modelId)
    {
        activity.loadComments(threadId, modelId);
    }

    /**
     * Reads the locally stored comments first so CommentListCallback can put them ahead of the
     * server's; the lookup uses the threadId field, which ArticleCallback set to the same value it
     * passes in here.
     */
    private void loadComments(String threadId, String modelId)
    {
        comments = database.getComments(this.threadId);
        ArrayList<String> params = new ArrayList<String>();
        params.clear();
        params.add("&a=comment");
        params.add("&commentid=" + threadId);
        params.add("&modelid=" + modelId);
        // Only the first page of 20 comments is requested.
        params.add("&page=1");
        params.add("&pagesize=20");
        String url = UrlBuilder.buildUrl(params);
        Ion.with(context).load(url).noCache().asJsonObject().setCallback(new CommentListCallback(this));
    }

    @Override
    public void onScrollChanged(ObservableScrollView view, int x, int y, int oldX, int oldY)
    {
        // Offsets are measured on the first scroll, when the layout has been measured; they are
        // not measured again, so later changes in content height keep the first values.
        if (firstScroll)
        {
            this.bottomOffset = bottomLayout.getBottom();
            // E.g. content 3000 px tall in a 1000 px scroll view gives (3000 - 1000) * 0.6 = 1200,
            // so the comment toolbar appears once 60 percent of the scrollable range is passed.
            this.switchOffset = (int) ((contentLayout.getMeasuredHeight() - scrollView.getHeight()) * 0.6);
            firstScroll = false;
        }
        if (y >= switchOffset)
        {
            viewPager.setCurrentItem(1);
        }
        else
        {
            viewPager.setCurrentItem(0);
        }

        // Past the bottom edge of bottomLayout the compact top buttons show and the header is
        // hidden; INVISIBLE keeps the header's space, so the content below does not shift.
        if (y >= this.bottomOffset)
        {
            topCollectionButton.setVisibility(View.VISIBLE);
            topDownloadButton.setVisibility(View.VISIBLE);
            topCopingButton.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.INVISIBLE);
        }
        else
        {
            topCollectionButton.setVisibility(View.GONE);
            topDownloadButton.setVisibility(View.GONE);
            topCopingButton.setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True until the first onScrollChanged has measured bottomOffset and switchOffset.
     */
    boolean firstScroll = true;
    private ObservableScrollView scrollView;
    /**
     * Bottom edge of bottomLayout, the scroll position from which the top buttons show.
     */
    private int bottomOffset;
    private LinearLayout headerLayout;
    private LinearLayout contentLayout;
    private LinearLayout bottomLayout;
    private LinearLayout praiseLayout;
    private LinearLayout shareButton;

    /**
     * Pages a fixed list of views; each page's key object is the view itself, which
     * isViewFromObject compares by identity.
     */
    class ViewListPagerAdapter extends PagerAdapter
    {
        private List<View> views;

        public ViewListPagerAdapter(List<View> views)
        {
            this.views = views;
        }

        @Override
        public int getCount()
        {
            return views.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the view from the container but keeps it in the list, so the same instance
            // is added again when the page returns.
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Adds the view at index 0 of the container and returns that same view as the page
            // key.
            container.addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }

    @Override
    public void onClick(View v)
    {

        // Several pairs of ids, the header and top copies of a button, lead to the same action.
        switch (v.getId())
        {
            case R.id.btn_evaluating_top_back:
                finish();
                break;
            case R.id.btn_evaluating_collection:
                collect();
                break;
            case R.id.btn_evaluating_top_collection:
                collect();
                break;
            case R.id.btn_evaluating_download:
                // The installed-app map is fetched anew on each tap; an installed package gets a
                // notice instead of a download.
                installedApps = MyApplication.getInstance().getInstalledApps();
                if (installedApps.containsKey(appInfo.packageString))
                {
                    Toast.makeText(context, "您已安装此应用,无须再下载", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    DownloadService.startDownload(context, appInfo, false);
                }
                break;
            case R.id.btn_evaluating_top_download:
                installedApps = MyApplication.getInstance().getInstalledApps();
                if (installedApps.containsKey(appInfo.packageString))
                {
                    Toast.makeText(context, "您已安装此应用,无须再下载", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    DownloadService.startDownload(context, appInfo, false);
                }
                break;
            case R.id.btn_evaluating_top_coping:
                scrollView.scrollTo(0, 0);
                break;
            case R.id.btn_evaluating_coping:
                scrollView.scrollTo(0, 0);
                break;
            case R.id.evaluating_bottom_toolbar_img:
                viewPager.setCurrentItem(1);
                break;
            case R.id.evaluating_bottom_toolbar2_img:
                viewPager.setCurrentItem(0);
                break;
            case R.id.evaluating_bottom_toolbar2_comment:
                // threadId is null until the article has loaded, so a tap before then does
                // nothing.
                if (threadId != null)
                {
                    // The dialog is created once and reused; the submit listener is set again
                    // before each show.
                    if (commentDialog == null)
                    {
                        commentDialog = SubmitCommentDialogFragment.newInstance(appInfo.titleString, appInfo.versionString,
                            appInfo.thumbUrlString);
                    }

                    commentDialog.setOnSubmitListener(new CommentSubmitListener(this));
                    commentDialog.show(getSupportFragmentManager(), "dialog");
                }
                break;
            case R.id.evaluating_bottom_toolbar_praise:
                if (praiseId != null)
                {
                    // A cache entry under praiseId, written by PraiseCallback, marks the article
                    // as praised on this device, so a later tap only shows a thank-you notice.
                    if (cache.getAsString(praiseId) == null)
                    {
                        praise();
                    }
                    else
                    {
                        Toast.makeText(context, "谢谢，你已点赞", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.evaluating_bottom_toolbar_share:
                if (appInfo != null && appInfo.shareString != null)
                {
                    Matcher matcher = Pattern.compile("(http://|https://){1}[\\w\\.\\-/:]+")
                        .matcher(appInfo.shareString);
                    if (matcher.find())
                    {
                        ShareManager.getInstance(context).share(appInfo.titleString, "我在【示例应用市场】发现一篇有趣的游戏评测；轻松点击阅读一起来看看吧！",
                            matcher.group(), appInfo.thumbUrlString);
                    }
                    else
                    {
                        ShareManager.getInstance(context).share(appInfo.titleString, "我在【示例应用市场】发现一篇有趣的游戏评测；轻松点击阅读一起来看看吧！",
                            "http://app.market.example/", appInfo.thumbUrlString);
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * Stamps the comment with the current time and the user name, or a fixed guest name when no
     * one is logged in, and posts it with the thread and model ids from the article.
     */
    void submitComment(final String content)
    {
        // This pattern is the one CommentDateComparator parses, so comments stored with this time
        // sort by it.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
        commentTime = dateFormat.format(new Date(System.currentTimeMillis()));
        if (MyApplication.getInstance().isLogin())
        {
            commentUser = MyApplication.getInstance().getUserInfo().userName;
        }
        else
        {
            commentUser = "助手网友";
        }
        Ion.with(context).load("http://s.market.example/index.php?").noCache().setBodyParameter("a", "commentup")
            .setBodyParameter("m", "openbox").setBodyParameter("c", "index")
            .setBodyParameter("apimd", ApiParamUtil.getApiMd()).setBodyParameter("nick", commentUser)
            .setBodyParameter("modelid", modelId).setBodyParameter("commentid", threadId)
            .setBodyParameter("dosumbit", "dosumbit").setBodyParameter("msg", content).asJsonObject()
            .setCallback(new SubmitCommentCallback(this, content));
    }

    /**
     * Re-reads the thread's local comments and appends only the last one, the comment just stored,
     * to the shown list, then sorts newest first; with no local comments the list stays as it is.
     */
    public void refreshComments()
    {
        comments = database.getComments(threadId);
        ArrayList<CommentInfo> copyList = (ArrayList<CommentInfo>) commentAdapter.getList();
        if (comments.size() > 0)
        {
            copyList.add(comments.get(this.comments.size() - 1));
            Collections.sort(copyList, dateComparator);
            commentAdapter.setList(copyList);
            noCommentView.setVisibility(View.GONE);
        }
    }

    /**
     * Orders comments newest first by their creat_at text parsed with the pattern submitComment
     * writes; being a raw Comparator, it casts both arguments to CommentInfo.
     */
    class CommentDateComparator implements Comparator
    {
        SimpleDateFormat format;

        public CommentDateComparator()
        {
            format = new SimpleDateFormat("MM月dd日 HH:mm");
        }

        @Override
        public int compare(Object p1, Object p2)
        {
            return compareDates((CommentInfo) p1, (CommentInfo) p2);
        }

        public int compareDates(CommentInfo first, CommentInfo second)
        {
            // E.g. "03月05日 10:00" against "03月06日 09:00": the first is earlier, so the result is 1
            // and it sorts after the second. The pattern has no year, so all times parse into one
            // year and order by month, day and time.
            long firstTime = timeOf(first);
            long secondTime = timeOf(second);
            // Returns 1 when the first comment is earlier, so the list sorts newest first. A time
            // that fails to parse counts as the earliest, so such comments go last.
            return firstTime < secondTime ? 1 : (firstTime == secondTime ? 0 : -1);
        }

        /**
         * Text that does not match the pattern yields Long.MIN_VALUE after the stack trace is
         * printed.
         */
        private long timeOf(CommentInfo info)
        {
            try
            {
                return format.parse(info.creat_at).getTime();
            }
            catch (ParseException e)
            {
                e.printStackTrace();
                return Long.MIN_VALUE;
            }
        }
    }

    /**
     * Logged-in users add the favourite with one of two site names, chosen by whether appInfo.key
     * is 1; others go to login, after which the login broadcast reloads the favourite state.
     */
    private void collect()
    {
        if (MyApplication.getInstance().isLogin())
        {
            addCollection(MyApplication.getInstance().getUserInfo(), appInfo.key == 1 ? "9669" : "3987");
        }
        else
        {
            LoginActivity.start(context);
        }
    }

    /**
     * Posts add_collection for this app's server id with an 8-second timeout;
     * AddCollectionCallback decides from the answer whether the entry was new.
     */
    private void addCollection(UserBaseInfo user, String siteName)
    {
        Ion.with(context).load("http://s.market.example/index.php?m=openbox&c=user_index").setTimeout(8000)
            .setBodyParameter("a", "add_collection")
            .setBodyParameter("apimd", ApiParamUtil.getApiMd()).setBodyParameter("uid", "" + user.userid)
            .setBodyParameter("sitename", siteName).setBodyParameter("modelid", "1")
            .setBodyParameter("contentid", "" + appInfo.serverId).asJsonObject()
            .setCallback(new AddCollectionCallback(this));

    }

    /**
     * Removes the favourite entry held in collectionId; reached from AddCollectionCallback when
     * the server returns that same id.
     */
    final void deleteCollection()
    {

        Ion.with(context).load("http://s.market.example/index.php?m=openbox&c=user_index").setTimeout(8000)
            .setBodyParameter("a", "del_collection")
            .setBodyParameter("apimd", ApiParamUtil.getApiMd()).setBodyParameter("id", "" + collectionId).asJsonObject()
            .setCallback(new DeleteCollectionCallback(this));
    }

    @Override
    public void onDestroy()
    {
        unregisterLoginReceiver();
        super.onDestroy();
    }

    void registerLoginReceiver()
    {
        loginReceiver = new LoginOkReceiver();
        IntentFilter filter = new IntentFilter();
        // The receiver listens for one custom action string, so the sender must use this exact
        // spelling.
        filter.addAction("ACITON_LOGINOK");
        registerReceiver(loginReceiver, filter);
    }

    void unregisterLoginReceiver()
    {
        unregisterReceiver(loginReceiver);
    }

    class LoginOkReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context p1, Intent p2)
        {
            // Only the login action reloads the favourite state; a null intent or empty action is
            // ignored.
            if (p2 != null)
            {
                String action = p2.getAction();
                if (TextUtils.isEmpty(action))
                    return;
                if (action.equals("ACITON_LOGINOK"))
                {
                    loadCollectionState();
                }
            }
        }
    }

    class CommentViewHolder
    {
        TextView title;
        RoundImageView thumb;
        TextView time;
        TextView content;
        TextView support;
        TextView reply;
    }

    /** Remembers which toolbar page is shown. */
    class PagerChangeListener extends ViewPager.SimpleOnPageChangeListener
    {
        PagerChangeListener(EvaluatingActivity activity)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            pageIndex = position;
        }
    }

    /** Retry of a failed article load. */
    class EmptyStateListener implements EmptyStateView.EmptyInterface
    {
        EmptyStateListener(EvaluatingActivity activity)
        {
        }

        @Override
        public void doRetry()
        {
            // Retry sends the same request as the first load and shows the loading style again.
            loadArticle();
        }
    }

    /**
     * Returns a JSON member as a string, or null when the key is absent or holds JSON null, so
     * callers can test for null.
     */
    private static String text(com.google.gson.JsonObject o, String key)
    {
        com.google.gson.JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * The article {status (0 = found), id, title, thumb, content, relation, catid, commentid,
     * modelid, praise, share}. Shows it, keeps the ids praise and the comments need, then loads
     * the comments.
     */
    class ArticleCallback implements com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject>
    {
        ArticleCallback(EvaluatingActivity activity)
        {
        }

        @Override
        public void onCompleted(Exception e, com.google.gson.JsonObject result)
        {
            // A failed or unparsed request offers retry; an answer whose status is not "0" or that
            // has no id shows the no-data style.
            if (e != null || result == null)
            {
                emptyStateView.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_RETRY);
                return;
            }
            if (!"0".equals(text(result, "status")) || text(result, "id") == null)
            {
                emptyStateView.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NODATA);
                return;
            }
            // Kept for later actions: praiseId for praise and its cache mark, threadId and modelId
            // for loading and submitting comments.
            praiseId = text(result, "id");
            articleType = text(result, "catid");
            articleRelation = text(result, "relation");
            threadId = text(result, "commentid");
            modelId = text(result, "modelid");
            articleContent = text(result, "content");
            // shareString is replaced only when both share and url are present; otherwise the
            // share button uses what the AppInfo already carried.
            if (text(result, "share") != null && text(result, "url") != null)
            {
                // the share text with the article's link, which the share button sends
                appInfo.shareString = text(result, "share") + " " + text(result, "url");
            }
            String praise = text(result, "praise");
            // A missing praise count shows as 0.
            praiseTextView.setText(praise == null ? "0" : praise);
            // Loaded with no base URL; absent content loads an empty page.
            webView.loadDataWithBaseURL(null, articleContent == null ? "" : articleContent, "text/html", "utf-8", null);
            SizeFormatter.displayImage(context, topImage, text(result, "thumb"), imageOptions);
            emptyStateView.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
            // Comments are requested only after a successful article load, since their thread and
            // model ids come from this answer.
            requestComments(EvaluatingActivity.this, threadId, modelId);
        }
    }

    /**
     * The comments of the article {data: [comment], pagecount}: the ones written on this device
     * first (newest first), then the server's.
     */
    class CommentListCallback implements com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject>
    {
        CommentListCallback(EvaluatingActivity activity)
        {
        }

        @Override
        public void onCompleted(Exception e, com.google.gson.JsonObject result)
        {
            // Local comments are added by walking from the last entry to the first, so their
            // stored order is reversed; the server's comments follow in the order received.
            ArrayList<CommentInfo> list = new ArrayList<CommentInfo>();
            if (comments != null)
            {
                for (int i = comments.size() - 1; i >= 0; i--)
                {
                    list.add(comments.get(i));
                }
            }
            // When the request fails or has no data array, the local comments are still shown on
            // their own.
            if (e == null && result != null && result.has("data") && result.get("data").isJsonArray())
            {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                for (com.google.gson.JsonElement item : result.getAsJsonArray("data"))
                {
                    list.add(gson.fromJson(item, CommentInfo.class));
                }
                pageNumber = 1;
                // pageCount defaults to 1 when the answer has no pagecount.
                pageCount = result.has("pagecount") ? result.get("pagecount").getAsInt() : 1;
            }
            commentAdapter.setList(list);
            // The no-comment notice depends on the merged list, so local comments alone hide it.
            noCommentView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows whether the app is among the user's favourites {data: [{id, contentid}]}. */
    class CollectionStateCallback implements com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject>
    {
        CollectionStateCallback(EvaluatingActivity activity)
        {
        }

        @Override
        public void onCompleted(Exception e, com.google.gson.JsonObject result)
        {
            // A failed or malformed answer leaves collectionId and the buttons unchanged.
            if (e != null || result == null || !result.has("data") || !result.get("data").isJsonArray())
            {
                return;
            }
            String found = null;
            for (com.google.gson.JsonElement item : result.getAsJsonArray("data"))
            {
                com.google.gson.JsonObject fav = item.getAsJsonObject();
                // Entries match by contentid against the server id as text; e.g. serverId 42
                // matches contentid "42". With no match, found stays null and showCollected clears
                // the favourite state.
                if (String.valueOf(appInfo.serverId).equals(text(fav, "contentid")))
                {
                    found = text(fav, "id");
                    break;
                }
            }
            showCollected(found);
        }
    }

    /** collectionId: the user's favourite entry of this app, null when it is not a favourite. */
    void showCollected(String id)
    {
        collectionId = id;
        String label = id != null ? "已收藏" : "收藏";
        // Both favourite buttons get the same label and selected state, so the header and top
        // copies stay in step.
        collectionButton.setText(label);
        topCollectionButton.setText(label);
        collectionButton.setSelected(id != null);
        topCollectionButton.setSelected(id != null);
    }

    /**
     * Answer of add_collection {status, mesage, id}. When the app already was this favourite, the
     * tap takes it out again.
     */
    class AddCollectionCallback implements com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject>
    {
        AddCollectionCallback(EvaluatingActivity activity)
        {
        }

        @Override
        public void onCompleted(Exception e, com.google.gson.JsonObject result)
        {
            if (e != null || result == null)
            {
                Toast.makeText(context, "收藏失败，请检查网络", Toast.LENGTH_SHORT).show();
                return;
            }
            String id = text(result, "id");
            // Success needs status 1 and an id; otherwise the server's message is shown and the
            // state is left as it was.
            if (result.get("status").getAsInt() != 1 || id == null)
            {
                Toast.makeText(context, text(result, "mesage"), Toast.LENGTH_SHORT).show();
                return;
            }
            // An id equal to the one already held means the app was already a favourite, so the
            // tap becomes a removal; while collectionId is null no id can match.
            if (id.equals(collectionId))
            {
                deleteCollection();
                return;
            }
            showCollected(id);
            Toast.makeText(context, text(result, "mesage"), Toast.LENGTH_SHORT).show();
        }
    }

    /** Answer of del_collection {status, mesage}. */
    class DeleteCollectionCallback implements com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject>
    {
        DeleteCollectionCallback(EvaluatingActivity activity)
        {
        }

        @Override
        public void onCompleted(Exception e, com.google.gson.JsonObject result)
        {
            if (e != null || result == null)
            {
                Toast.makeText(context, "取消收藏失败，请检查网络", Toast.LENGTH_SHORT).show();
                return;
            }
            // The favourite state is cleared only on status 1, but the server's message is shown
            // for every answer that arrives.
            if (result.get("status").getAsInt() == 1)
            {
                showCollected(null);
            }
            Toast.makeText(context, text(result, "mesage"), Toast.LENGTH_SHORT).show();
        }
    }

    /** Answer of a praise {status (0 = counted), praise}: the count shown, the article marked as praised here. */
    class PraiseCallback implements com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject>
    {
        PraiseCallback(EvaluatingActivity activity)
        {
        }

        @Override
        public void onCompleted(Exception e, com.google.gson.JsonObject result)
        {
            if (e != null || result == null || !"0".equals(text(result, "status")))
            {
                Toast.makeText(context, "点赞失败", Toast.LENGTH_SHORT).show();
                return;
            }
            // This cache mark under praiseId is what stops later taps from praising again.
            cache.put(praiseId, "1");
            String praise = text(result, "praise");
            if (praise != null)
            {
                // The shown count is kept when the answer carries no new one.
                praiseTextView.setText(praise);
            }
            Toast.makeText(context, "点赞成功", Toast.LENGTH_SHORT).show();
        }
    }

    /** The comment dialog's submit. */
    class CommentSubmitListener implements SubmitCommentDialogFragment.CommitInterface
    {
        CommentSubmitListener(EvaluatingActivity activity)
        {
        }

        @Override
        public void onCommitClick(String content)
        {
            submitComment(content);
        }
    }

    /**
     * Answer of commentup {status, mesage}, 0 = accepted: the comment is kept on this device and
     * shown at once.
     */
    class SubmitCommentCallback implements com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject>
    {
        private final String content;

        /**
         * Holds the submitted text until the answer arrives, since it is stored only after the
         * server accepted it.
         */
        SubmitCommentCallback(EvaluatingActivity activity, String content)
        {
            this.content = content;
        }

        @Override
        public void onCompleted(Exception e, com.google.gson.JsonObject result)
        {
            if (e != null || result == null || result.get("status").getAsInt() != 0)
            {
                Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT).show();
                return;
            }
            // Stored with commentUser and commentTime, the fields submitComment set;
            // refreshComments then reads it back as the thread's last local comment.
            com.miritia.market.db.DbFun.instance(context).addcomment(threadId, commentUser, commentTime, content);
            refreshComments();
            Toast.makeText(context, "评论成功", Toast.LENGTH_SHORT).show();
        }
    }
}
