/*
 * Shows a featured-app article page for an AppInfo passed in the intent: header images and texts,
 * the article HTML in a web view, a preview of up to three comments, and a two-page bottom toolbar
 * with praise and share on one page and commenting on the other. Loading runs in two steps. The
 * article request fills articleInfo, then its callback asks for the comment list by the article's
 * comment id. Submitting a comment and praising also read articleInfo. Comments live in a static
 * list that is handed to the full-comments screen and re-read in onResume. One scroll listener
 * toggles the top buttons and turns the toolbar page, and every click goes through onClick.
 */
package com.miritia.market.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.miritia.market.AppDownloadManager;
import com.miritia.market.R;
import com.miritia.market.model.BaseListAdapter;
import com.miritia.market.fragment.AppDetailCommentsFragment;
import com.miritia.market.io.db.AppDownloadDao;
import com.miritia.market.io.element.AppData.AppArticleInfo;
import com.miritia.market.io.element.AppData.AppCommentInfo;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.local.LocalStore;
import com.miritia.market.io.net.request.AppArticleRequest;
import com.miritia.market.io.api.request.CommentListRequest;
import com.miritia.market.io.net.request.PraiseRequest;
import com.miritia.market.io.net.request.SubmitCommentRequest;
import com.miritia.market.util.DateUtil;
import com.miritia.market.fragment.LoadState;
import com.miritia.market.io.element.AckInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.view.MarketWebView;
import com.miritia.market.view.dialog.ShareDialog;
import com.miritia.market.view.listview.CommentView;
import com.miritia.market.coustomview.ObservableScrollView;
import com.miritia.market.view.listview.ScrollViewListener;

import java.util.ArrayList;
import java.util.List;

public class BestAppActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The same string literal is reused as the AppInfo key in the bundle sent to the full-comments
     * fragment.
     */
    private static final String EXTRA_KEY_APPINFO = "EXTRA_KEY_APPINFO";   private AppInfo appInfo;

    private RelativeLayout container;

    ObservableScrollView scrollView;
    LinearLayout headerLayout;
    private ImageView topImage;

    LinearLayout contentLayout;
    private ImageView iconImage;
    private TextView titleText;
    private TextView descriptionText;
    LinearLayout infoLayout;
    private TextView backButton;
    private TextView collectionTopButton;
    TextView downloadTopButton;
    TextView copingTopButton;
    LinearLayout bottomLayout;
    private TextView collectionButton;
    private TextView downloadButton;
    private TextView copingButton;

    MarketWebView webView;

    private CommentView commentListView;
    TextView noCommentText;

    ViewPager viewPager;
    private View toolbarView1;
    private View toolbarView2;
    private LinearLayout praiseLayout;
    TextView praiseText;
    private LinearLayout shareLayout;
    ImageView toolbarImage;
    ImageView toolbarImage2;
    private TextView commentButton;
    TextView showCommentButton;

    AlertDialog commentDialog;
    TextView commentEdit;
    RatingBar ratingBar;
    private ToolbarPagerAdapter toolbarPagerAdapter;
    /**
     * Stays true until the first scroll event, when the scroll listener measures its offsets once
     * and clears it.
     */
    boolean isFirst = true;
    /**
     * Created when the fields are initialised, before onCreate runs. bindData attaches it to the
     * scroll view.
     */
    private ScrollViewListener scrollListener = new BestAppScrollListener(this);

    /**
     * Null until the article request succeeds. loadArticle, submitComment, createComment, praise
     * and the show-all button all read it.
     */
    AppArticleInfo articleInfo;
    /**
     * Static, so it is shared with other screens. loadAppInfo replaces it with a new empty list
     * each time an AppInfo is found, so a newly opened instance swaps out the list an earlier one
     * was showing.
     */
    public static List<AppCommentInfo> comments;
    /**
     * The page listener writes the selected toolbar page into pageIndex.
     */
    int pageIndex, pageSize;
    CommentAdapter commentAdapter;

    public static void start(Context context, AppInfo appInfo) {
        Intent intent = new Intent(context, BestAppActivity.class);
        intent.putExtra(EXTRA_KEY_APPINFO, appInfo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_best_app);
        loadAppInfo();
        // Without an AppInfo the screen is finishing and no views are bound. toolbarPagerAdapter
        // then stays null, so onResume skips its work.
        if (appInfo == null) return;
        initViews();
        bindData();
        loadComments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-null toolbarPagerAdapter means bindData ran, and bindData creates commentAdapter
        // before it. This refresh picks up comments changed on the full-comments screen. For
        // example, 5 comments show the first 3 and the label gets the count 5.
        if (comments != null && toolbarPagerAdapter != null) {
            // subList(0, 3) needs at least three items, which size > 2 guarantees. Lists of 0 to 2
            // comments are shown whole.
            if (comments.size() > 2) {
                commentAdapter.setData(comments.subList(0, 3));
            } else {
                commentAdapter.setData(comments);
            }
            if (comments.size() > 0) {
                showCommentButton.setText("查看全部评论(" + comments.size() + ")");
            } else {
                showCommentButton.setText("评论");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity goes away, so its window is not left
        // attached.
        if (commentDialog != null) commentDialog.dismiss();
        super.onDestroy();
    }

    private void loadAppInfo() {
        appInfo = getIntent().getParcelableExtra(EXTRA_KEY_APPINFO);
        if (appInfo == null) {
            finish();
        } else {
            comments = new ArrayList<>();
        }
    }

    private void initViews() {
        container = (RelativeLayout) findViewById(R.id.container);
        scrollView = (ObservableScrollView) findViewById(R.id.best_scroll);
        headerLayout = (LinearLayout) findViewById(R.id.beauty_linear3);
        topImage = (ImageView) findViewById(R.id.beauty_topimage);
        contentLayout = (LinearLayout) findViewById(R.id.rlayout);
        iconImage = (ImageView) findViewById(R.id.beauty_icon);
        titleText = (TextView) findViewById(R.id.beauty_title);
        descriptionText = (TextView) findViewById(R.id.beauty_description);
        bottomLayout = (LinearLayout) findViewById(R.id.beauty_linear2);
        collectionButton = (TextView) findViewById(R.id.btn_beauty_collection);
        downloadButton = (TextView) findViewById(R.id.btn_beauty_download);
        copingButton = (TextView) findViewById(R.id.btn_beauty_coping);
        webView = (MarketWebView) findViewById(R.id.beauty_webView);
        commentListView = (CommentView) findViewById(R.id.beauty_comment_listview);
        noCommentText = (TextView) findViewById(R.id.beauty_notcomment);
        infoLayout = (LinearLayout) findViewById(R.id.beauty_linear1);
        backButton = (TextView) findViewById(R.id.btn_beauty_top_back);
        collectionTopButton = (TextView) findViewById(R.id.btn_beauty_top_collection);
        downloadTopButton = (TextView) findViewById(R.id.btn_beauty_top_download);
        copingTopButton = (TextView) findViewById(R.id.btn_beauty_top_coping);
        viewPager = (ViewPager) findViewById(R.id.beauty_pager);
        showCommentButton = (TextView) findViewById(R.id.beauty_show_comment);
        // The state layout is laid over container, the view that showState hides or shows.
        setStateContainer((ViewGroup) findViewById(android.R.id.content), container);
    }

    private void bindData() {
        // skipMemoryCache keeps these large header bitmaps out of Glide's memory cache. They are
        // still loaded as bitmaps, which the share action relies on.
        Glide.with(this).load(appInfo.getBigPic()).asBitmap()
                .placeholder(R.mipmap.def_boutique_advertisement)
                .skipMemoryCache(true).centerCrop().into(topImage);
        Glide.with(this).load(appInfo.getThumb()).asBitmap()
                .placeholder(R.mipmap.def_special_icon)
                .skipMemoryCache(true).centerCrop().into(iconImage);

        collectionButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        copingButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        collectionTopButton.setOnClickListener(this);
        downloadTopButton.setOnClickListener(this);
        copingTopButton.setOnClickListener(this);
        showCommentButton.setOnClickListener(this);

        scrollView.setScrollViewListener(scrollListener);

        commentAdapter = new CommentAdapter(this);
        commentListView.setAdapter(commentAdapter);
        // The no-comment text is visible until comments arrive. showCommentPreview hides it once
        // the list is non-empty.
        noCommentText.setVisibility(View.VISIBLE);

        // Both toolbar pages are inflated with no parent. ToolbarPagerAdapter adds them to the
        // ViewPager when it asks for them.
        toolbarView1 = LayoutInflater.from(this).inflate(R.layout.beauty_bottom_toolbar, null);
        praiseLayout = (LinearLayout) toolbarView1.findViewById(R.id.beauty_toolbar_praise);
        praiseText = (TextView) toolbarView1.findViewById(R.id.beauty_toolbar_praise_tv);
        shareLayout = (LinearLayout) toolbarView1.findViewById(R.id.beauty_toolbar_share);
        toolbarImage = (ImageView) toolbarView1.findViewById(R.id.beauty_toolbar_img);

        toolbarView2 = LayoutInflater.from(this).inflate(R.layout.beauty_bottom_toolbar2, null);
        toolbarImage2 = (ImageView) toolbarView2.findViewById(R.id.beauty_toolbar2_img);
        commentButton = (TextView) toolbarView2.findViewById(R.id.beauty_toolbar2_comment);

        praiseLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        toolbarImage.setOnClickListener(this);
        toolbarImage2.setOnClickListener(this);

        List<View> toolbarViews = new ArrayList<>();
        toolbarViews.add(toolbarView1);
        toolbarViews.add(toolbarView2);
        toolbarPagerAdapter = new ToolbarPagerAdapter(toolbarViews);
        viewPager.setAdapter(toolbarPagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new BestAppPageChangeListener(this));

        titleText.setText(appInfo.getTitle());
        descriptionText.setText(appInfo.getDesc());
    }

    private void loadComments() {
        // After a successful article load, articleInfo is set, so a later retry reloads without
        // covering the page.
        if (articleInfo == null) showState(LoadState.LOAD_STATE_LOADING);
        AppArticleRequest.create(appInfo.getAppId()).enqueue(new BestAppArticleCallback(this));
    }

    @Override
    protected void loadData() {
        loadComments();
    }

    /**
     * Requests the comment list for articleInfo's comment id. It is called only from the article
     * callback, after articleInfo has been set.
     */
    final void loadArticle() {
        CommentListRequest.create(1, articleInfo.getCommentId()).enqueue(new BestAppCommentsCallback(this));
    }

    private void showCommentDialog() {
        View commentView = createCommentDialogView();
        commentDialog = new AlertDialog.Builder(this).create();
        // setContentView is called after show because AlertDialog installs its own content while
        // it is first shown, which would replace a view set earlier.
        commentDialog.show();
        WindowManager.LayoutParams params = commentDialog.getWindow().getAttributes();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Allow the soft keyboard to show for the comment input
        commentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        commentDialog.setContentView(commentView, params);
        commentDialog.getWindow().setAttributes(params);
    }

    /**
     * ratingBar and commentEdit are reassigned each time a dialog is built, so submitComment reads
     * the inputs of the latest dialog.
     */
    private View createCommentDialogView() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_commentdialog, null);
        ImageView appImage = (ImageView) view.findViewById(R.id.comments_dialog_thumb);
        TextView appName = (TextView) view.findViewById(R.id.comments_dialog_title);
        ratingBar = (RatingBar) view.findViewById(R.id.comments_dialog_ratingBar);
        commentEdit = (TextView) view.findViewById(R.id.comments_dialog_contenteditx);
        TextView cancelBtn = (TextView) view.findViewById(R.id.comments_dialog_cancelbtn);
        TextView sureBtn = (TextView) view.findViewById(R.id.comments_dialog_comfirbtn);

        // Both dialog buttons route to this activity's onClick, which matches them by id.
        cancelBtn.setOnClickListener(this);
        sureBtn.setOnClickListener(this);

        Glide.with(this).load(appInfo.getThumb()).asBitmap()
                .placeholder(R.mipmap.def_special_icon)
                .centerCrop().into(appImage);
        appName.setText(appInfo.getTitle() + "\n" + appInfo.getVersion());

        return view;
    }

    private void submitComment() {
        String content = commentEdit.getText().toString();
        // The rating is sent as text, for example 3.5 becomes "3.5". createComment parses it back
        // with Float.valueOf.
        String rating = String.valueOf(ratingBar.getRating());
        SubmitCommentRequest.create(1, articleInfo.getCommentId(), null, null, content, rating)
                .enqueue(new BestAppSubmitCommentCallback(this, content, rating));
    }

    /**
     * Builds the local copy of a submitted comment shown in the list. It has the article's comment
     * id, a fixed user name, the current time and 0 support.
     */
    private AppCommentInfo createComment(String content, String rating) {
        Float ratingFloat = Float.valueOf(rating);
        AppCommentInfo commentInfo = new AppCommentInfo();
        commentInfo.setCommentId(articleInfo.getCommentId());
        commentInfo.setContent(content);
        commentInfo.setStarts(ratingFloat);
        commentInfo.setUserName("助手网友");
        commentInfo.setCreateAt(DateUtil.getCurrentTime());
        commentInfo.setSupport(0);
        return commentInfo;
    }

    /**
     * Two comments match when comment id, content and creation time strings are all equal. A
     * resubmission of the same text with the same time string therefore counts as one.
     */
    private boolean isSameComment(AppCommentInfo c1, AppCommentInfo c2) {
        return c1.getCommentId().equals(c2.getCommentId()) &&
                c1.getContent().equals(c2.getContent()) &&
                c1.getCreateAt().equals(c2.getCreateAt());
    }

    public void praise() {
        // Praised article ids are kept on the device. If this article is already among them, a
        // toast appears and no request is sent.
        List<String> pras=LocalStore.getInstance().getPraisedIds();
        // The article id is stored as text, for example 42 becomes "42", which is the form
        // compared against and later saved.
        final String praiseId=String.valueOf(articleInfo.getArticleId());
        if (pras.contains(praiseId)){
            Toast.makeText(BestAppActivity.this,"已点过赞",Toast.LENGTH_SHORT).show();
        }else {
            PraiseRequest.create(articleInfo.getArticleId()).enqueue(new BestAppPraiseCallback(this,praiseId));
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_beauty_download:
            case R.id.btn_beauty_top_download:
                // The stored download record decides the action. No record starts a download.
                // Status 5 only shows a toast, status 3 or 4 starts the download again, and any
                // other status shows a toast that it is in progress.
                AppInfo appInfo1 = AppDownloadDao.getInstance().find(appInfo);
                if (appInfo1 == null) {
                    AppDownloadManager.getInstance().download(this, appInfo, null);
                    Toast.makeText(this, "开始下载", Toast.LENGTH_SHORT).show();
                } else if (appInfo1.getDownloadStatus() == 5) {
                    Toast.makeText(this, "下载已完成", Toast.LENGTH_SHORT).show();
                } else if (appInfo1.getDownloadStatus() == 4
                        || appInfo1.getDownloadStatus() == 3) {
                    AppDownloadManager.getInstance().download(this, appInfo, null);
                    Toast.makeText(this, "开始下载", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "正在下载", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_beauty_coping:
            case R.id.btn_beauty_top_coping:
                // Both back-to-top buttons scroll the page to its very top.
                scrollView.scrollTo(0, 0);
                break;
            case R.id.beauty_show_comment:
                // With comments loaded, this opens the full-comments fragment. With none, it goes
                // straight to the comment dialog.
                if (comments.size() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("EXTRA_KEY_APPINFO", appInfo);
                    bundle.putString("EXTRA_KEY_COMMENTID", articleInfo.getCommentId());
                    // The cast holds because loadAppInfo creates comments as an ArrayList.
                    bundle.putParcelableArrayList("EXTRA_KEY_COMMENTINFOS", (ArrayList) comments);
                    FragmentContainerActivity.start(this, AppDetailCommentsFragment.class.getName(), bundle);
                } else {
                    showCommentDialog();
                }
                break;
            case R.id.btn_beauty_top_back:
                finish();
                break;
            case R.id.beauty_toolbar_praise:
                praise();
                break;
            case R.id.beauty_toolbar_share:
                // Shares the image currently shown in the icon view (loaded as a bitmap, so a
                // BitmapDrawable).
                BitmapDrawable drawable = (BitmapDrawable) iconImage.getDrawable();
                new ShareDialog(this, drawable.getBitmap(), appInfo).show();
                break;
            case R.id.beauty_toolbar_img:
                // The two toolbar images swap between the pager's two pages.
                viewPager.setCurrentItem(1);
                break;
            case R.id.beauty_toolbar2_img:
                viewPager.setCurrentItem(0);
                break;
            case R.id.beauty_toolbar2_comment:
                showCommentDialog();
                break;
            case R.id.comments_dialog_cancelbtn:
                if (commentDialog != null) commentDialog.dismiss();
                break;
            case R.id.comments_dialog_comfirbtn:
                // The dialog closes as soon as the request is enqueued. The outcome is reported
                // later by the callback's toast.
                submitComment();
                if (commentDialog != null) commentDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Fills the comment preview rows, reusing each row's view holder through the view tag.
     */
    class CommentAdapter extends BaseListAdapter<AppCommentInfo> {

        public CommentAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_appdetail_comments_item, null);
                holder = new CommentViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CommentViewHolder) convertView.getTag();
            }

            AppCommentInfo comment = getItem(position);
            holder.contentText.setText(comment.getContent());
            // The empty-string prefix turns the int support count into text. Passing the int to
            // setText directly would be read as a resource id.
            holder.likeText.setText("" + comment.getSupport());
            holder.userNameText.setText(comment.getUserName());
            holder.dateText.setText(comment.getCreateAt());
            holder.ratingBar.setRating(comment.getStarts());
            return convertView;
        }

        class CommentViewHolder {
            TextView likeText, contentText, dateText, userNameText;
            RatingBar ratingBar;

            public CommentViewHolder(View v) {
                likeText = (TextView) v.findViewById(R.id.comments_item_like);
                contentText = (TextView) v.findViewById(R.id.comments_item_content);
                dateText = (TextView) v.findViewById(R.id.comments_item_date);
                userNameText = (TextView) v.findViewById(R.id.comments_item_username);
                ratingBar = (RatingBar) v.findViewById(R.id.comments_item_ratingbar);
            }
        }
    }


    /**
     * Serves the two prebuilt toolbar views. Each view is its own page key, which is why
     * isViewFromObject compares identity.
     */
    class ToolbarPagerAdapter extends PagerAdapter {

        private List<View> views;

        public ToolbarPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added, so a page can be added again later
            // without a parent conflict.
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position), 0);
            return views.get(position);
        }
    }

    /** Shows up to three of the comments in the preview, with the count on the show-all button. */
    static void showCommentPreview(BestAppActivity activity) {
        // Reads the static list, so it works for any instance passed in. For example, 1 comment is
        // shown whole, the no-comment text is hidden and the label shows 1.
        activity.commentAdapter.setData(comments.size() > 2 ? comments.subList(0, 3) : comments);
        activity.noCommentText.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
        activity.showCommentButton.setText(comments.isEmpty() ? "评论" : "查看全部评论(" + comments.size() + ")");
    }

    /**
     * Scrolled past the buttons' row, the top bar shows the favourite, download and back-to-top
     * buttons; past 60% of the page the bottom bar turns to its comment page, and back above it
     * to the praise page.
     */
    static class BestAppScrollListener implements ScrollViewListener {
        private final BestAppActivity activity;
        /**
         * bottomOffset is the bottom edge of the button row, and switchOffset is the scroll
         * position where the toolbar page turns. Both are measured once, on the first scroll.
         */
        private int bottomOffset, switchOffset;

        BestAppScrollListener(BestAppActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onScrollChanged(ObservableScrollView view, int x, int y, int oldX, int oldY) {
            if (activity.isFirst) {
                // measured only once the page is laid out, i.e. at the first scroll
                bottomOffset = activity.bottomLayout.getBottom();
                // For example, content 3000 px tall in a 1000 px scroll view gives (3000 - 1000) *
                // 0.6 = 1200 px.
                switchOffset = (int) ((activity.contentLayout.getMeasuredHeight() - activity.scrollView.getHeight()) * 0.6);
                activity.isFirst = false;
            }
            // The page changes only when the scroll crosses switchOffset, so a page the user
            // picked by hand stays until the next crossing.
            if (y >= switchOffset && oldY < switchOffset) {
                activity.viewPager.setCurrentItem(1);
            } else if (y < switchOffset && oldY >= switchOffset) {
                activity.viewPager.setCurrentItem(0);
            }
            // All three top buttons share one visibility, so they appear and hide together.
            int visibility = y >= bottomOffset ? View.VISIBLE : View.GONE;
            activity.collectionTopButton.setVisibility(visibility);
            activity.downloadTopButton.setVisibility(visibility);
            activity.copingTopButton.setVisibility(visibility);
        }
    }

    /** Remembers which toolbar page is shown. */
    static class BestAppPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        private final BestAppActivity activity;

        BestAppPageChangeListener(BestAppActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPageSelected(int position) {
            activity.pageIndex = position;
        }
    }

    /** The article: its text and praise count are shown, then its comments are asked for. */
    static class BestAppArticleCallback extends BaseDataSourceCallback<Void, AppArticleInfo> {
        private final BestAppActivity activity;

        BestAppArticleCallback(BestAppActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, AppArticleInfo result) {
            // A response that arrives after the screen began finishing does not touch its views.
            if (activity.isFinishing()) return;
            activity.articleInfo = result;
            activity.showState(LoadState.LOAD_STATE_COMPLETE);
            activity.praiseText.setText(String.valueOf(result.getPraise()));
            activity.webView.loadHtml(result.getContent());
            // The comment request is made only here, after articleInfo is set, because it needs
            // the comment id.
            activity.loadArticle();
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            if (activity.isFinishing()) return;
            activity.showState(LoadState.LOAD_STATE_RETRYLOADNING);
        }
    }

    /** The article's comments (newest first) fill the shared list and the preview. */
    static class BestAppCommentsCallback extends BaseDataSourceCallback<Void, List<AppCommentInfo>> {
        private final BestAppActivity activity;

        BestAppCommentsCallback(BestAppActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, List<AppCommentInfo> result) {
            if (activity.isFinishing()) return;
            // The static list is cleared and refilled in place, so it stays the same object that
            // other holders reference. A null result leaves it empty.
            comments.clear();
            if (result != null) comments.addAll(result);
            showCommentPreview(activity);
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            if (activity.isFinishing()) return;
            // On failure the preview is still refreshed from whatever the list holds, so the
            // button label and the no-comment text stay consistent.
            showCommentPreview(activity);
        }
    }

    /** A comment the server took goes first in the list (once), and the preview shows it. */
    static class BestAppSubmitCommentCallback extends BaseDataSourceCallback<Void, AckInfo> {
        private final BestAppActivity activity;
        private final String content, rating;

        BestAppSubmitCommentCallback(BestAppActivity activity, String content, String rating) {
            this.activity = activity;
            this.content = content;
            this.rating = rating;
        }

        @Override
        public void onSuccess(Void param, AckInfo result) {
            // If the list already holds a matching comment, the method returns with no toast and
            // no change.
            AppCommentInfo comment = activity.createComment(content, rating);
            for (AppCommentInfo c : comments) {
                if (activity.isSameComment(c, comment)) return;
            }
            // The new comment goes in at index 0, so it leads the preview.
            comments.add(0, comment);
            showCommentPreview(activity);
            Toast.makeText(activity, "评论成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            Toast.makeText(activity, "评论失败，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    /** An accepted praise is remembered on this device and the new count shown. */
    static class BestAppPraiseCallback extends BaseDataSourceCallback<Void, AckInfo> {
        private final BestAppActivity activity;
        private final String praiseId;

        BestAppPraiseCallback(BestAppActivity activity, String praiseId) {
            this.activity = activity;
            this.praiseId = praiseId;
        }

        @Override
        public void onSuccess(Void param, AckInfo result) {
            // The id is saved before the count is shown, so a second tap is refused locally.
            LocalStore.getInstance().addPraisedId(praiseId);
            // A non-empty code in the reply is shown as the new count. Otherwise the article's
            // count plus one is shown, for example 7 becomes "8".
            String count = result.getCode();
            activity.praiseText.setText(count != null && count.length() > 0 ? count
                    : String.valueOf(activity.articleInfo.getPraise() + 1));
            Toast.makeText(activity, "点赞成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            Toast.makeText(activity, "点赞失败，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }
}
