/*
 * Shows one app's detail screen from an AppInfo passed in the launch intent. onCreate reads it,
 * looks up the views, binds title, size, rating and the download button, then requests the detail.
 * When the detail arrives, AppDetailCallback shows screenshots and description and asks for
 * recommendations and comments, each answered by its own nested callback that writes back into the
 * activity. Comments live in a static list shared by the comment dialog, the submit and list
 * callbacks and the all-comments screen. DividerDecoration is a self-contained RecyclerView
 * decoration for grid layouts.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.adapter.AppCommentAdapter;
import com.miritia.market.fragment.AppDetailCommentsFragment;
import com.miritia.market.fragment.ProgressDialogFragment;
import com.miritia.market.io.api.request.AppDetailRequest;
import com.miritia.market.io.api.request.ArticleRequest;
import com.miritia.market.io.api.request.CommentListRequest;
import com.miritia.market.io.api.request.CommentRequest;
import com.miritia.market.io.element.AppData.AppCommentInfo;
import com.miritia.market.io.element.AppData.AppDetailInfo;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.manager.download.DownloadTask;
import com.miritia.market.util.ConfigUtil;
import com.miritia.market.util.DateUtil;
import com.miritia.market.view.button.AnimDownloadProgressButton;
import com.miritia.market.view.listview.ExpandedListView;
import com.miritia.market.view.toolbar.MarketToolBar;

import java.util.ArrayList;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * 应用详情页
 */

public class AppDetailTestActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key under which launch() stores the AppInfo and under which onClick passes it on to the
     * all-comments screen.
     */
    private static final String appInfoExtraKey = "EXTRA_KEY_APPINFO";

    /**
     * Static, so it outlives this instance. initData() replaces it per launch, and onResume()
     * points it back at this screen's list and redisplays it on each return to this screen.
     */
    public static List<AppCommentInfo> comments;

    /**
     * Each call starts a new activity, so tapping a recommended app stacks another detail screen
     * whose initData replaces the static comments list until this one resumes.
     */
    public static void launch(Context context, AppInfo appInfo) {
        Intent intent = new Intent(context, AppDetailTestActivity.class);
        intent.putExtra(appInfoExtraKey, appInfo);

        context.startActivity(intent);
    }

    private AppInfo appInfo;
    /**
     * This instance's own comment list, always an ArrayList, which the cast in onClick relies on.
     */
    private List<AppCommentInfo> ownComments;
    /**
     * Null until AppDetailCallback succeeds; loadComments, the all-comments extras, submitComment
     * and buildComment all read it.
     */
    AppDetailInfo detailInfo;

    DownloadTask downloadTask;
    /**
     * Created on the first submission and reused afterwards; CommentSubmitCallback dismisses it.
     */
    ProgressDialogFragment progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail_test);
        // initData may call finish() and leave appInfo null, yet initViews still runs; the early
        // return then skips binding and the request, so the comment adapter and download task stay
        // unset.
        initData();
        initViews();
        if (appInfo == null) return;
        bindData();

        requestDetail();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another detail screen may have replaced the static list while this one was hidden, and
        // pointing it back keeps the comment views and callbacks on this app's comments.
        // ownComments is null only when initData found no AppInfo.
        if (ownComments != null) comments = ownComments;

        //如果有评论数据，则直接显示
        if (comments != null && commentAdapter != null) {
            // More than two comments shows the first three. With five, three rows appear and the
            // button reads 查看全部评论(5); with none, the button text is left as it was.
            if (comments.size() > 2) {
                commentAdapter.setData(comments.subList(0, 3));
            } else {
                commentAdapter.setData(comments);
            }

            if (comments.size() > 0)
                allCommentButton.setText("查看全部评论(" + comments.size() + ")");
        }
    }

    @Override
    protected void onDestroy() {
        // Closes any open comment dialog, then frees the download task and toolbar before the base
        // class tears down.
        if (commentDialog != null) commentDialog.dismiss();
        release();
        super.onDestroy();
    }

    private void initData() {
        appInfo = getIntent().getParcelableExtra(appInfoExtraKey);

        // A missing AppInfo shows an error toast and finishes, but onCreate still continues into
        // initViews before returning.
        if (appInfo == null) {
            com.commonlib.utils.ToastUtils.show(this, "数据获取错误，请重试！");
            finish();
        } else {
            // The ad id is recorded only when the app id is nonzero.
            if (appInfo.getAppId() != 0) {
                com.miritia.market.io.DAO.AdDao.record(appInfo.getAdId());
            }

            // A fresh list per launch; both fields share it so onResume can restore it after
            // another detail screen has replaced the static one.
            comments = ownComments = new ArrayList<>();
        }
    }

    //*********************  Views ********************

    View rootView;
    NestedScrollView scrollView;

    private AnimDownloadProgressButton downloadButton;
    MarketToolBar toolBar;
    View imageContainerLayout;
    LinearLayout imageContainer;
    TextView titleView, hotCountView, sizeView;
    RatingBar ratingBar;
    ImageView thumbView;

    View abstractLayout;
    HtmlTextView descriptionView;
    TextView expandButton;


    View commentLayout;
    TextView writeCommentButton;
    ExpandedListView commentListView;
    AppCommentAdapter commentAdapter;
    TextView allCommentButton;
    ImageView noCommentView;


    View recommendLayout;
    LinearLayout recommendContainer;

    /**
     * Only looks up views; nothing is bound until bindData, which needs appInfo.
     */
    private void initViews() {
        scrollView = (NestedScrollView) findViewById(R.id.appdetail_nestedScrollView);

        rootView = findViewById(R.id.appdetail_root);

        downloadButton = (AnimDownloadProgressButton) findViewById(R.id.appdetail_download_button);

        toolBar = (MarketToolBar) findViewById(R.id.appdetail_toolbar);

        imageContainerLayout = findViewById(R.id.appdetail_imgcontainer_layout);
        imageContainer = (LinearLayout) findViewById(R.id.appdetail_imgcontainer);

        titleView = (TextView) findViewById(R.id.appdetail_title);
        hotCountView = (TextView) findViewById(R.id.appdetail_hotcount);
        sizeView = (TextView) findViewById(R.id.appdetail_size);
        ratingBar = (RatingBar) findViewById(R.id.appdetail_ratingbar);
        thumbView = (ImageView) findViewById(R.id.appdetail_thumb);

        //简介
        descriptionView = (HtmlTextView) findViewById(R.id.appdetail_desccontent);
        expandButton = (TextView) findViewById(R.id.appdetail_iscollapsing);



        //推荐
        recommendContainer = (LinearLayout) findViewById(R.id.appdetail_recommendcontainer);

        //评论
        commentListView = (ExpandedListView) findViewById(R.id.appdetail_commentlistview);
        writeCommentButton = (TextView) findViewById(R.id.appdetail_docomment);
        allCommentButton = (TextView) findViewById(R.id.appdetail_allcomment);
        noCommentView = (ImageView) findViewById(R.id.appdetail_notcomment);

        abstractLayout = findViewById(R.id.appdetail_abstract_layout);

        commentLayout = findViewById(R.id.appdetail_comment_layout);
        recommendLayout = findViewById(R.id.appdetail_recommend_layout);

    }


    /**
     * Requires initViews to have run and appInfo to be non-null. The state container is registered
     * here, before requestDetail makes its first showState call.
     */
    private void bindData() {

        setStateContainer((ViewGroup) rootView, scrollView);

        //工具栏
        setSupportActionBar(toolBar);
        // The download task created here is what release() frees in onDestroy.
        initDownloadButton(appInfo);

        titleView.setText(appInfo.getTitle());
        hotCountView.setText(com.commonlib.utils.FormatUtils.formatCount(appInfo.getHotcount()) + "人下载");
        sizeView.setText(appInfo.getApkSize());
        ratingBar.setRating(appInfo.getRate());
        // Glide loads the icon without the memory cache and shows the default icon until it
        // arrives.
        com.bumptech.glide.Glide.with(this).load(appInfo.getThumb())
                .centerCrop()
                .placeholder(R.mipmap.def_special_icon)
                .skipMemoryCache(true)
                .crossFade()
                .into(thumbView);

        // The adapter must exist before onResume or showComments hand it comments.
        initCommentAdapter();


        writeWithListener();

        //工具栏点击事件
        toolBar.setItemClickListener(1, new ToolBarItemClickListener(this));

    }

    /**
     * Both comment buttons report to this activity's onClick, which dispatches by view id.
     */
    private void writeWithListener() {
        writeCommentButton.setOnClickListener(this);
        allCommentButton.setOnClickListener(this);
    }

    private void initDownloadButton(AppInfo appInfo) {
        downloadButton.setButtonRadius(5);
        downloadButton.setTextColor(getResources().getColor(R.color.white));
        downloadButton.setTextCoverColor(getResources().getColor(R.color.white));
        downloadButton.setTextSize(getResources().getDimension(R.dimen.dp15));

        // DownloadTask drives the button's state; clicks reach it through DownloadClickListener.
        downloadTask = new DownloadTask(this, downloadButton, appInfo);

        //下载按钮事件
        downloadButton.setOnClickListener(new DownloadClickListener(this));
    }

    @Override
    public void onClick(View view) {
        // Handles the two comment buttons on the page and the two buttons of the comment dialog,
        // which createCommentDialogView also points at this listener.
        switch (view.getId()) {
            case R.id.appdetail_docomment:
                showCommentDialog();
                break;

            case R.id.appdetail_allcomment:

                //查看全部评论
                if (comments.size() > 0) {

                    // A nonempty list here came from loadComments or from a submitted comment, and
                    // both run only once detailInfo is set, so the comment id below is available.
                    // The cast holds because comments always points at an ArrayList made in
                    // initData.
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(appInfoExtraKey, appInfo);
                    bundle.putString("EXTRA_KEY_COMMENTID", detailInfo.getCommentId());
                    bundle.putParcelableArrayList("EXTRA_KEY_COMMENTINFOS", (ArrayList) comments);
                    FragmentContainerActivity.start(this, AppDetailCommentsFragment.class.getName(), bundle);


                } else {
                    //写评论
                    showCommentDialog();
                }
                break;


            case R.id.comments_dialog_cancelbtn:
                if (commentDialog != null)
                    commentDialog.dismiss();
                break;

            case R.id.comments_dialog_comfirbtn:
                // submitComment reads the dialog's text and rating before the dismiss, and the
                // dialog is closed even when submitComment rejects empty text.
                submitComment();
                if (commentDialog != null)
                    commentDialog.dismiss();
                break;
        }

    }


    private void initCommentAdapter() {
        commentAdapter = new AppCommentAdapter(this);
        commentListView.setAdapter(commentAdapter);
    }


    //释放资源
    public void release() {
        // downloadTask is null when bindData never ran, while toolBar is always looked up by
        // initViews.
        if (downloadTask != null) downloadTask.release();
        toolBar.release();
    }

    /**
     * Needs detailInfo for the category and server id, so it is called only from AppDetailCallback
     * after that field is set.
     */
    final void loadComments() {
        CommentListRequest
                .create(detailInfo.getCatid(), detailInfo.getServerId())
                .execute(new CommentListCallback(this));
    }

    private void showRecommendations(List<AppInfo> appInfos) {
        // At most four apps: seven results show the first four, three results show all three.
        List<AppInfo> infos = appInfos.size() > 4 ? appInfos.subList(0, 4) : appInfos;

        // Clearing first keeps a later call from adding a second set of items.
        recommendContainer.removeAllViews();
        // One params object with weight 1 is shared by every item.
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        for (AppInfo info : infos) {
            View view = LayoutInflater.from(this).inflate(
                    R.layout.layout_appdetail_abstract_recommendapp, null);
            TextView titleText = (TextView) view.findViewById(R.id.title);
            TextView hotCountText = (TextView) view.findViewById(R.id.hotcount);
            ImageView thumb = (ImageView) view.findViewById(R.id.thumb);

            titleText.setText(info.getTitle());
            hotCountText.setText(com.commonlib.utils.FormatUtils.formatCount(info.getHotcount()) + "人下载");

            // Glide is not started for a finishing activity.
            if (!isFinishing())
                com.bumptech.glide.Glide.with(this).load(info.getThumb())
                        .centerCrop()
                        .placeholder(R.mipmap.def_special_icon)
                        .skipMemoryCache(true)
                        .crossFade()
                        .into(thumb);

            view.setLayoutParams(layoutParams);
            view.setOnClickListener(new RecommendAppClickListener(this, info));

            recommendContainer.addView(view);
        }

        // The section is made visible only here, so with no recommendations it stays as the layout
        // left it.
        recommendLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 获取应用详情
     */
    private void requestDetail() {
        // Shows the loading state first; AppDetailCallback then switches to the complete or retry
        // state. loadData calls this again for a retry.
        showState(com.miritia.market.fragment.LoadState.LOAD_STATE_LOADING);

        AppDetailRequest
                .create(appInfo)
                .execute(new AppDetailCallback(this));
    }

    /**
     * 获取推荐
     */
    public void requestRecommendations(AppDetailInfo detailInfo) {
        // Recommendations are keyed by the detail's comment id; the callback ignores a null or
        // empty list.
        ArticleRequest
                .create(2, detailInfo.getCommentId())
                .execute(new RecommendListCallback(this, detailInfo));
    }

    //简介部分的展示
    final void showDetail() {
        // Html.fromHtml(...).toString() reduces the description to plain text before it is handed
        // to the HtmlTextView.
        String description = detailInfo.getExtraInfo();

        showImages(detailInfo.getImages());

        descriptionView.setHtmlFromString(Html.fromHtml(description).toString(),
                new HtmlTextView.RemoteImageGetter());

        // The expand button and the description text both toggle the height.
        expandButton.setOnClickListener(new ExpandToggleClickListener(this));
        descriptionView.setOnClickListener(new DescriptionClickListener(this));

        //默认为收缩状态
        toggleDescription();

        // Because the flag starts false, the toggleDescription call above has just fixed the text
        // at five lines before the section is revealed.
        abstractLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Records what the next toggle does rather than the current look. False means the next call
     * collapses the text to five lines; true means it is held at five lines and the next call lets
     * it grow to its content.
     */
    boolean descriptionExpanded = false;

    final void toggleDescription() {
        // Both branches apply the same 12dp side margins.
        int padding = (int) getResources().getDimension(R.dimen.dp12);
        if (descriptionExpanded) {
            //展开时，高度自适应内容
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) params).setMargins(padding, 0, padding, 0);
            descriptionView.setLayoutParams(params);
            descriptionExpanded = false;
            expandButton.setText("收起");
        } else {

            //收缩时，高度固定为5行
            Paint.FontMetrics fontMetrics = descriptionView.getPaint().getFontMetrics();
            // Five line heights from one rounded-up line height: descent 8.4 and ascent -31.2 give
            // ceil(39.6) = 40, so 200 px.
            float size = (float) Math.ceil(fontMetrics.descent - fontMetrics.ascent) * 5;
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) size);
            ((LinearLayout.LayoutParams) params).setMargins(padding, 0, padding, 0);
            descriptionView.setLayoutParams(params);
            descriptionExpanded = true;
            expandButton.setText("展开");
        }


        // requestLayout applies the new height, and the button's selected state mirrors the flag,
        // so it is selected while collapsed.
        descriptionView.requestLayout();
        expandButton.setSelected(descriptionExpanded);
    }

    //显示应用截图
    void showImages(List<String> images) {
        // A null list hides the screenshot strip, while an empty list only clears it.
        if (images == null) {
            imageContainerLayout.setVisibility(View.GONE);
        } else {
            //复用，清除之前的图片
            imageContainer.removeAllViews();

            getResources().getDimensionPixelSize(R.dimen.dp150);
            int margin = getResources().getDimensionPixelSize(R.dimen.dp4);
            getResources().getDimensionPixelSize(R.dimen.dp6);

            // One params object is reused and its left margin changed per image. addView receives
            // a copy each time, so the change for the next image leaves earlier ones as they were.
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.MarginLayoutParams.MATCH_PARENT,
                    ViewGroup.MarginLayoutParams.MATCH_PARENT);

            for (int i = 0; i < images.size(); i++) {
                ImageView imageView = new ImageView(this);

                // Each listener keeps its own index, so tapping the third image opens the viewer
                // at index 2.
                imageView.setOnClickListener(new ScreenshotClickListener(this, images, i));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                //第一张图片不设置左边距
                if (i == 0) {
                    ((LinearLayout.LayoutParams) params).leftMargin = 0;
                } else {
                    ((LinearLayout.LayoutParams) params).leftMargin = margin;
                }
                if (!isFinishing())
                    com.bumptech.glide.Glide.with(this).load(images.get(i))
                            .centerCrop().placeholder(R.mipmap.def_detail)
                            .skipMemoryCache(true)
                            .crossFade()
                            .into(imageView);

                imageContainer.addView(imageView, new LinearLayout.LayoutParams(params));

            }
        }
    }

    /**
     * Two comments count as the same when their info ids match; content and author are not
     * compared.
     */
    private boolean isSameComment(AppCommentInfo comment, AppCommentInfo other) {
        return comment.getInfoId() == other.getInfoId();
    }

    private void showCommentDialog() {
        // A new dialog is built on every call, and an open one is dismissed first so only one
        // shows.
        ConfigUtil.init();
        View view = createCommentDialogView();

        if (commentDialog != null && commentDialog.isShowing())
            commentDialog.dismiss();

        commentDialog = new android.support.v7.app.AlertDialog.Builder(this).create();

        // show() comes before setContentView because an AlertDialog installs its own layout while
        // first being shown, which would replace content set earlier.
        commentDialog.show();

        // The window attributes are read after show(), changed in place, then applied through both
        // setContentView and setAttributes.
        final WindowManager.LayoutParams params = commentDialog.getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;


        //清除不可获取焦点的标记，使dialog能弹出输入法
        commentDialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        //dialog自动弹出键盘
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;

        commentDialog.setContentView(view, params);
        commentDialog.getWindow().setAttributes(params);
    }

    //写评论的dialog
    TextView commentContent;
    RatingBar commentRatingBar;
    android.support.v7.app.AlertDialog commentDialog;

    private View createCommentDialogView() {
        // The rating bar and text fields are reassigned for each new dialog, so submitComment
        // always reads the latest one.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_commentdialog, null);
        ImageView dialogThumb = (ImageView) view.findViewById(R.id.comments_dialog_thumb);
        TextView dialogTitle = (TextView) view.findViewById(R.id.comments_dialog_title);

        commentRatingBar = (RatingBar) view.findViewById(R.id.comments_dialog_ratingBar);
        commentContent = (TextView) view.findViewById(R.id.comments_dialog_contenteditx);
        TextView cancelButton = (TextView) view.findViewById(R.id.comments_dialog_cancelbtn);
        TextView confirmButton = (TextView) view.findViewById(R.id.comments_dialog_comfirbtn);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        com.bumptech.glide.Glide.with(this).load(appInfo.getThumb())
                .centerCrop()
                .placeholder(R.mipmap.def_special_icon)
                .skipMemoryCache(true)
                .crossFade()
                .into(dialogThumb);

        // Title and version appear on two lines.
        dialogTitle.setText(appInfo.getTitle() + "\n" + appInfo.getVersion());



        return view;
    }

    //提交评论
    private void submitComment() {
        final String content = commentContent.getText().toString();
        // The rating is sent as text: 3.5 stars becomes "3.5", which buildComment parses back.
        final String ratingBarValue = String.valueOf(commentRatingBar.getRating());

        // Empty text shows a toast and sends nothing, and onClick still closes the dialog
        // afterwards.
        if (TextUtils.isEmpty(content)) {
            com.commonlib.utils.ToastUtils.show(this, "评论内容不能为空！");
        } else {


            // One progress dialog is created lazily and reused; CommentSubmitCallback dismisses it
            // on either outcome.
            if (progressDialog == null)
                progressDialog = ProgressDialogFragment.newInstance("评论提交中...");

            progressDialog.show(getSupportFragmentManager(), "dialog");

            // The callback keeps the text and rating so it can list the comment locally once the
            // server acknowledges it.
            CommentRequest
                    .create(2, detailInfo.getCommentId(), null, null, content, ratingBarValue)
                    .execute(new CommentSubmitCallback(this, content, ratingBarValue));

        }
    }




    @Override
    protected void loadData() {
        super.loadData();
        // Retry path: fetches the detail again, which in turn reloads recommendations and
        // comments.
        requestDetail();
    }

    /**
     * Builds the local copy of a just-posted comment with the server's id, the detail's comment
     * id, a fixed user name, the current time and zero support. The server's id lets
     * CommentListCallback later match it against the loaded list.
     */
    final AppCommentInfo buildComment(String content, String rating, int commentId) {
        Float ratingF = Float.valueOf(rating);

        AppCommentInfo commentInfo = new AppCommentInfo();
        commentInfo.setInfoId(commentId);
        commentInfo.setCommentId(detailInfo.getCommentId());
        commentInfo.setContent(content);
        commentInfo.setStarts(ratingF);
        commentInfo.setUserName("助手网友");
        commentInfo.setCreateAt(DateUtil.getCurrentTime());
        commentInfo.setSupport(0);

        return commentInfo;
    }

    /** Toolbar back item: leaves the detail. */
    static class ToolBarItemClickListener implements View.OnClickListener {
        private final AppDetailTestActivity activity;

        ToolBarItemClickListener(AppDetailTestActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.onBackPressed();
        }
    }

    /** The download button: the download task does what the button shows (download, pause, continue, install, open). */
    static class DownloadClickListener implements View.OnClickListener {
        private final AppDetailTestActivity activity;

        DownloadClickListener(AppDetailTestActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (activity.downloadTask != null) activity.downloadTask.handleClick();
        }
    }

    /** The detail arrived: show it, then ask for the recommended apps and the comments. */
    static class AppDetailCallback extends com.miritia.market.io.remote.source.BaseDataSourceCallback<Void, AppDetailInfo> {
        private final AppDetailTestActivity activity;

        AppDetailCallback(AppDetailTestActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, AppDetailInfo result) {
            // Answers reaching a finishing activity are dropped. The detail is stored before
            // showDetail and loadComments because both read it.
            if (activity.isFinishing()) return;
            activity.detailInfo = result;
            activity.showState(com.miritia.market.fragment.LoadState.LOAD_STATE_COMPLETE);
            activity.showDetail();
            activity.requestRecommendations(result);
            activity.loadComments();
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            if (activity.isFinishing()) return;
            // The retry state; this activity's loadData override re-runs requestDetail.
            activity.showState(com.miritia.market.fragment.LoadState.LOAD_STATE_RETRYLOADNING);
        }
    }

    /** The apps recommended beside this one. */
    static class RecommendListCallback extends com.miritia.market.io.remote.source.BaseDataSourceCallback<Void, List<AppInfo>> {
        private final AppDetailTestActivity activity;
        private final AppDetailInfo detailInfo;

        RecommendListCallback(AppDetailTestActivity activity, AppDetailInfo detailInfo) {
            this.activity = activity;
            this.detailInfo = detailInfo;
        }

        @Override
        public void onSuccess(Void param, List<AppInfo> result) {
            // A null or empty result leaves the recommendation section untouched, as does a
            // failure below.
            if (activity.isFinishing() || result == null || result.isEmpty()) return;
            activity.showRecommendations(result);
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
        }
    }

    /** A recommended app: opens its detail. */
    static class RecommendAppClickListener implements View.OnClickListener {
        private final AppDetailTestActivity activity;
        private final AppInfo info;

        RecommendAppClickListener(AppDetailTestActivity activity, AppInfo info) {
            this.activity = activity;
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            // Opens a new detail screen for the tapped app.
            launch(activity, info);
        }
    }

    /** The first comments of the app: the newest three on the detail, the count on the all-comments button. */
    static class CommentListCallback extends com.miritia.market.io.remote.source.BaseDataSourceCallback<Void, List<AppCommentInfo>> {
        private final AppDetailTestActivity activity;

        CommentListCallback(AppDetailTestActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, List<AppCommentInfo> result) {
            // Works on the static comments field, the list it points at when the answer arrives.
            if (activity.isFinishing() || result == null) return;
            // Comments posted here before the list arrived stay on top unless the list has them.
            List<AppCommentInfo> merged = new ArrayList<>();
            // Local [posted id 10] with loaded [9, 7] gives [10, 9, 7]. Local [10] with loaded
            // [10, 9] drops the local copy and gives [10, 9], keeping the server's version.
            for (AppCommentInfo local : comments) {
                boolean listed = false;
                for (AppCommentInfo loaded : result) {
                    if (activity.isSameComment(local, loaded)) listed = true;
                }
                if (!listed) merged.add(local);
            }
            merged.addAll(result);
            // Clearing and refilling keeps the same list object, so onResume's restore and the
            // all-comments extras still see it.
            comments.clear();
            comments.addAll(merged);
            activity.showComments();
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            if (activity.isFinishing()) return;
            // On failure the section still appears, with any locally posted comments or the
            // no-comment picture.
            activity.showComments();
        }
    }

    /** Shows the comments as onResume does, with the no-comment picture when there are none. */
    final void showComments() {
        onResumeComments();
        // An empty list shows the picture and hides the list; any comment does the reverse.
        noCommentView.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
        commentListView.setVisibility(comments.isEmpty() ? View.GONE : View.VISIBLE);
        // The whole comment section stays hidden until the first call here.
        commentLayout.setVisibility(View.VISIBLE);
    }

    private void onResumeComments() {
        // Same three-item cap and count text as onResume.
        if (comments.size() > 2) {
            commentAdapter.setData(comments.subList(0, 3));
        } else {
            commentAdapter.setData(comments);
        }
        if (comments.size() > 0)
            allCommentButton.setText("查看全部评论(" + comments.size() + ")");
    }

    /** The answer to a posted comment: on success the comment is listed first. */
    static class CommentSubmitCallback extends com.miritia.market.io.remote.source.BaseDataSourceCallback<Void, com.miritia.market.io.element.AckInfo> {
        private final AppDetailTestActivity activity;
        private final String content;
        private final String rating;

        CommentSubmitCallback(AppDetailTestActivity activity, String content, String rating) {
            this.activity = activity;
            this.content = content;
            this.rating = rating;
        }

        @Override
        public void onSuccess(Void param, com.miritia.market.io.element.AckInfo result) {
            // The progress dialog is closed first on both outcomes.
            dismissProgress();
            // The comment is inserted even when the activity is finishing, but views are touched
            // only when it is not. The acknowledgement's id becomes the comment's info id.
            comments.add(0, activity.buildComment(content, rating, result.getInid()));
            if (!activity.isFinishing()) activity.showComments();
            com.commonlib.utils.ToastUtils.show(activity, "评论成功");
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            dismissProgress();
            // The error's message is shown when present, otherwise a fixed failure text.
            String msg = throwable == null ? null : throwable.getMessage();
            com.commonlib.utils.ToastUtils.show(activity, TextUtils.isEmpty(msg) ? "评论提交失败" : msg);
        }

        private void dismissProgress() {
            // isAdded skips a dialog that is not showing, and dismissAllowingStateLoss still works
            // after the activity state has been saved.
            if (activity.progressDialog != null && activity.progressDialog.isAdded())
                activity.progressDialog.dismissAllowingStateLoss();
        }
    }

    /** The 展开/收起 button below the description. */
    static class ExpandToggleClickListener implements View.OnClickListener {
        private final AppDetailTestActivity activity;

        ExpandToggleClickListener(AppDetailTestActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.toggleDescription();
        }
    }

    /** A tap on the description itself expands or collapses it too. */
    static class DescriptionClickListener extends ExpandToggleClickListener {
        DescriptionClickListener(AppDetailTestActivity activity) {
            super(activity);
        }
    }

    /** A screenshot: opens the screenshots full screen at this one. */
    static class ScreenshotClickListener implements View.OnClickListener {
        private final AppDetailTestActivity activity;
        private final List<String> images;
        private final int index;

        ScreenshotClickListener(AppDetailTestActivity activity, List<String> images, int index) {
            this.activity = activity;
            this.images = images;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // A copy of the list goes to ImageDetailActivity together with the tapped index.
            ImageDetailActivity.launch(activity, new ArrayList<>(images), index);
        }
    }

    /**
     * Draws the theme's list divider below and to the right of every child, and sizes item offsets
     * so grid items leave room for it, leaving out the right gap in the last column and the bottom
     * gap in the last row. It also adds topSpacing above every item except position 0.
     */
    class DividerDecoration extends RecyclerView.ItemDecoration {


        private final int[] DIVIDER_ATTRS = {
                android.R.attr.listDivider
        };

        private Drawable divider;

        int topSpacing;


        public DividerDecoration(Context context) {
            final TypedArray array = context.obtainStyledAttributes(DIVIDER_ATTRS);
            // The drawable comes from the context theme's android:listDivider, and the TypedArray
            // is recycled at once.
            divider = array.getDrawable(0);
            array.recycle();
        }


        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {


            drawHorizontalDividers(c, parent);
            drawVerticalDividers(c, parent);
        }

        /**
         * Span count for grid and staggered managers, -1 for any other manager, for which both
         * last-row and last-column checks return false.
         */
        private int getSpanCount(RecyclerView parent) {
            // 列数
            int spanCount = -1;
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
            }
            return spanCount;
        }

        public void drawHorizontalDividers(Canvas c, RecyclerView parent) {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();

                final int left = child.getLeft() - params.leftMargin;
                // The line is extended by the divider width so it also covers the corner where a
                // vertical divider crosses.
                final int right = child.getRight() + params.rightMargin
                        + divider.getIntrinsicWidth();
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

        public void drawVerticalDividers(Canvas c, RecyclerView parent) {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();

                final int top = child.getTop() - params.topMargin;
                final int bottom = child.getBottom() + params.bottomMargin;
                // Starts at the child's right margin edge and spans its full height, margins
                // included.
                final int left = child.getRight() + params.rightMargin;
                final int right = left + divider.getIntrinsicWidth();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

        private boolean isLastColumn(RecyclerView parent, int pos, int spanCount,
                                     int childCount) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {

                // With 3 spans, positions 2, 5 and 8 end a row and so sit in the last column.
                if ((pos + 1) % spanCount == 0) {// 如果是最后一列，则不需要绘制右边
                    return true;
                }

            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                int orientation = ((StaggeredGridLayoutManager) layoutManager)
                        .getOrientation();
                if (orientation == StaggeredGridLayoutManager.VERTICAL) {

                    if ((pos + 1) % spanCount == 0) {// 如果是最后一列，则不需要绘制右边
                        return true;
                    }
                } else {
                    // The last column begins at the item count rounded down to a multiple of the
                    // span: 10 items and 3 spans give 9, so only position 9 qualifies.
                    childCount = childCount - childCount % spanCount;
                    if (pos >= childCount)// 如果是最后一列，则不需要绘制右边
                        return true;
                }
            }
            return false;
        }

        private boolean isLastRow(RecyclerView parent, int pos, int spanCount,
                                  int childCount) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                // 10 items and 3 spans give 9, so positions 9 onward count as the last row.
                childCount = childCount - childCount % spanCount;
                if (pos >= childCount)// 如果是最后一行，则不需要绘制底部
                    return true;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                int orientation = ((StaggeredGridLayoutManager) layoutManager)
                        .getOrientation();
                // StaggeredGridLayoutManager 且纵向滚动
                if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                    childCount = childCount - childCount % spanCount;
                    // 如果是最后一行，则不需要绘制底部
                    if (pos >= childCount)
                        return true;
                } else {// StaggeredGridLayoutManager 且横向滚动
                    // 如果是最后一行，则不需要绘制底部
                    if ((pos + 1) % spanCount == 0) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void getItemOffsets(Rect outRect, int itemPosition,
                                   RecyclerView parent) {
            // The adapter must be set, because its item count is read.
            int spanCount = getSpanCount(parent);
            int childCount = parent.getAdapter().getItemCount();
            if (isLastRow(parent, itemPosition, spanCount, childCount))// 如果是最后一行，则不需要绘制底部
            {
                // An item that is in both the last row and the last column takes this branch,
                // since the row test comes first.
                outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
            } else if (isLastColumn(parent, itemPosition, spanCount, childCount))// 如果是最后一列，则不需要绘制右边
            {
                outRect.set(0, 0, 0, divider.getIntrinsicHeight());
            } else {
                outRect.set(0, 0, divider.getIntrinsicWidth(),
                        divider.getIntrinsicHeight());
            }

        }


        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // The support library's default forwards to the int-position overload above, so those
            // offsets are computed first and topSpacing then replaces the top of every item except
            // position 0.
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildAdapterPosition(view); // item position
            if (position != 0) {
                outRect.top = topSpacing; // item top
            }
        }

        /**
         * Pixels; the default 0 adds no gap.
         */
        public void setTopSpacing(int topDivider) {
            this.topSpacing = topDivider;
        }


    }
}
