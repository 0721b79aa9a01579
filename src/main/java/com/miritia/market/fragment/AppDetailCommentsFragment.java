/*
 * Shows an app's comments with their count, average score and per-star shares, lets the user post
 * a comment through a dialog, and refreshes the list from the market. The app info, the first
 * comments and the comment id come from the arguments set by newInstance and are read in onCreate.
 * initViews finds the views and creates the CommentLoader, then bindData fills the list through
 * showComments. A post goes showCommentDialog, confirm click, submitComment,
 * CommentSubmitCallback, which inserts the comment locally, redraws and reloads;
 * CommentLoaderListener then merges the answer into the comments field that both callbacks share.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.adapter.CommentListAdapter;
import com.miritia.market.io.api.request.CommentRequest;
import com.miritia.market.io.element.AppData.AppCommentInfo;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.util.ConfigUtil;
import com.miritia.market.util.DateUtil;
import com.miritia.market.coustomview.XListView;
import com.miritia.market.view.loader.CommentLoader;
import com.miritia.market.view.toolbar.MarketToolBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 应用评论
 */
public class AppDetailCommentsFragment extends BaseFragment implements View.OnClickListener {

    public static final String EXTRA_APP_INFO_KEY = "EXTRA_KEY_APPINFO";
    public static final String EXTRA_COMMENT_INFOS_KEY = "EXTRA_KEY_COMMENTINFOS";
    public static final String EXTRA_COMMENT_ID_KEY = "EXTRA_KEY_COMMENTID";

    /**
     * The cast hands the list to the Bundle as an ArrayList, so commentInfos must be an ArrayList
     * or null, or the cast throws ClassCastException.
     */
    public static AppDetailCommentsFragment newInstance(List<AppCommentInfo> commentInfos, AppInfo appInfo, String commentId) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_APP_INFO_KEY, appInfo);
        args.putString(EXTRA_COMMENT_ID_KEY, commentId);
        args.putParcelableArrayList(EXTRA_COMMENT_INFOS_KEY, (ArrayList) commentInfos);
        AppDetailCommentsFragment fragment = new AppDetailCommentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 应用信息
     */
    AppInfo appInfo;
    /**
     * The comments shown on screen. Set from the arguments, replaced by the loader's merged list,
     * and prepended to by a successful post. It may be null until showComments turns it into an
     * empty list.
     */
    List<AppCommentInfo> comments;
    CommentListAdapter commentAdapter;
    TextView writeCommentButton, commentCountText, scoreText, commentEdit;
    ProgressBar percentBar1, percentBar2, percentBar3, percentBar4, percentBar5;
    TextView percentText1, percentText2, percentText3, percentText4, percentText5;
    RatingBar starBar1, starBar2, starBar3, starBar4, starBar5, dialogRating;
    XListView commentList;
    MarketToolBar toolBar;
    View commentsContainer;
    private CommentLoader loader;
    public ScrollView scrollView;
    android.support.v7.app.AlertDialog commentDialog;
    private String commentId;
    /**
     * showComments raises maxCommentCount whenever the current count exceeds it, so it holds the
     * highest count shown so far.
     */
    public int maxCommentCount, currentCommentCount;
    /**
     * Created on the first submit and reused afterwards. It is a separate field from
     * BaseFragment's progressDialog, so showLoading never dismisses it.
     */
    ProgressDialogFragment progressDialog2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() is used without a null check, so the fragment must be built through
        // newInstance or given the same keys.
        this.appInfo = args.getParcelable(EXTRA_APP_INFO_KEY);
        this.comments = args.getParcelableArrayList(EXTRA_COMMENT_INFOS_KEY);
        this.commentId = args.getString(EXTRA_COMMENT_ID_KEY);
    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout_* attributes on the layout's root are not
        // applied.
        View view = inflater.inflate(R.layout.fragment_appdetail_comments, null);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // bindData needs appInfo and comments from onCreate and the views found in initViews, so
        // it runs after both.
        bindData();
    }

    @Override
    public void onDestroy() {
        // toolBar and loader are only set in initViews, so this assumes onCreateView has run.
        toolBar.release();
        loader.release();
        super.onDestroy();
    }


    private void initViews(View view) {
        commentsContainer = view.findViewById(R.id.comments_container);
        commentList = (XListView) view.findViewById(R.id.appdetail_comments_commentlistview);
        writeCommentButton = (TextView) view.findViewById(R.id.appdetail_comments_docomment);
        commentCountText = (TextView) view.findViewById(R.id.appdetail_comments_commentcount);
        scoreText = (TextView) view.findViewById(R.id.appdetail_comments_score);
        toolBar = (MarketToolBar) view.findViewById(R.id.comments_toolsbar);
        percentText1 = (TextView) view.findViewById(R.id.percent1);
        percentText2 = (TextView) view.findViewById(R.id.percent2);
        percentText3 = (TextView) view.findViewById(R.id.percent3);
        percentText4 = (TextView) view.findViewById(R.id.percent4);
        percentText5 = (TextView) view.findViewById(R.id.percent5);
        percentBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
        percentBar2 = (ProgressBar) view.findViewById(R.id.progressBar2);
        percentBar3 = (ProgressBar) view.findViewById(R.id.progressBar3);
        percentBar4 = (ProgressBar) view.findViewById(R.id.progressBar4);
        percentBar5 = (ProgressBar) view.findViewById(R.id.progressBar5);
        starBar1 = (RatingBar) view.findViewById(R.id.ratingBar1);
        starBar2 = (RatingBar) view.findViewById(R.id.ratingBar2);
        starBar3 = (RatingBar) view.findViewById(R.id.ratingBar3);
        starBar4 = (RatingBar) view.findViewById(R.id.ratingBar4);
        starBar5 = (RatingBar) view.findViewById(R.id.ratingBar5);
        // The shared state layout is added inside commentsContainer, and commentList is passed as
        // the view whose state it tracks.
        attachStateLayout((ViewGroup) commentsContainer, commentList);
        // The loader lives as long as the fragment and is released in onDestroy. Its answers go to
        // commentsListener, which is initialised with the fragment's fields, so it is set by now.
        loader = CommentLoader.create(context);
        loader.setListener(commentsListener);
        writeCommentButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCommentDialog();
                    }
                }
        );

    }

    private void bindData() {
        commentAdapter = new CommentListAdapter(context);
        commentList.setAdapter(commentAdapter);
        // comments may still be null here. showComments, called next, replaces null with an empty
        // list and sets the items again.
        commentAdapter.setItems(comments);
        // Paging is turned off, so the list shows exactly what comments holds.
        commentList.setPullLoadEnable(false);
        toolBar.setTitle(appInfo.getTitle());
        showComments();
    }


    @Override
    public void reload() {
        super.reload();
    }

    /**
     * 显示提交评论的弹出框
     */
    final void showCommentDialog() {
        ConfigUtil.init();
        View commentDialogView = createCommentDialogView();
        commentDialog = new android.support.v7.app.AlertDialog.Builder(context).create();
        // show() runs first, so the AlertDialog builds its own content before the custom view set
        // below replaces it.
        commentDialog.show();
        WindowManager.LayoutParams params = commentDialog.getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Clearing these flags lets the dialog window take focus and input-method focus, so the
        // keyboard requested by SOFT_INPUT_STATE_VISIBLE can appear for the comment field.
        commentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        commentDialog.setContentView(commentDialogView, params);
        commentDialog.getWindow().setAttributes(params);
    }

    private View createCommentDialogView() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_commentdialog, null);
        ImageView appThumb = (ImageView) view.findViewById(R.id.comments_dialog_thumb);
        TextView comments_dialog_title = (TextView) view.findViewById(R.id.comments_dialog_title);
        // dialogRating and commentEdit are kept in fields because submitComment reads them after
        // confirm. Each new dialog replaces them.
        dialogRating = (RatingBar) view.findViewById(R.id.comments_dialog_ratingBar);
        commentEdit = (TextView) view.findViewById(R.id.comments_dialog_contenteditx);
        TextView cancleBtn = (TextView) view.findViewById(R.id.comments_dialog_cancelbtn);
        TextView confirmBtn = (TextView) view.findViewById(R.id.comments_dialog_comfirbtn);
        // Both buttons route to this fragment's onClick, which tells them apart by id.
        cancleBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        com.bumptech.glide.Glide.with(context)
                .load(appInfo.getThumb()).centerCrop()
                .placeholder(R.mipmap.def_special_icon)
                .crossFade().into(appThumb);
        // The title shows the app's title and its version on two lines.
        comments_dialog_title.setText(appInfo.getTitle() + "\n" + appInfo.getVersion());
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comments_dialog_cancelbtn:
                if (commentDialog != null) {
                    commentDialog.dismiss();
                }
                break;
            case R.id.comments_dialog_comfirbtn:
                // The dialog closes right after the request is sent, without waiting for the
                // answer; the progress dialog covers the wait.
                submitComment();
                if(commentDialog != null){
                    commentDialog.dismiss();
                }
                break;
        }
    }

    CommentLoader.Listener commentsListener = new CommentLoaderListener(this);

    private void submitComment() {
        // The content is sent as typed, even when empty. The rating is sent as the float's text,
        // so a rating of 4 stars becomes "4.0".
        String content = commentEdit.getText().toString();
        String startsText = String.valueOf(dialogRating.getRating());
        if(progressDialog2 == null){
            progressDialog2 = ProgressDialogFragment.newInstance("评论提交中...");
        }
        // Shown under the tag "dialog" on every submit. CommentSubmitCallback dismisses it when
        // the answer arrives.
        progressDialog2.show(getFragmentManager(), "dialog");
        // The callback keeps content and starsText, so the posted comment can be rebuilt locally
        // without rereading the dialog's views.
        CommentRequest
                .create(2, commentId, null, null, content, startsText)
                .load(new CommentSubmitCallback(this, content, startsText));
    }

    /**
     * Builds the local copy of a comment that was just posted. It takes newCommentId as its info
     * id, this screen's commentId, the current time and zero support. The stars are truncated, not
     * rounded: "3.5" becomes 3.
     */
    private AppCommentInfo buildComment(final String content, String starsText, int newCommentId) {

        Float stars = Float.valueOf(starsText);
        AppCommentInfo comment = new AppCommentInfo();
        comment.setInfoId(newCommentId);
        comment.setCommentId(commentId);
        comment.setContent(content);
        comment.setStarts(stars.intValue());
        comment.setUserName("助手网友");
        comment.setCreateAt(DateUtil.getCurrentTime());
        comment.setSupport(0);
        return comment;
    }


    /**
     * Two comments count as the same when commentId, content and createAt all match. The merge in
     * CommentLoaderListener uses this to drop a local copy whose info id differs from the
     * server's. A null in any of comment1's three fields throws NullPointerException.
     */
    private boolean isSameComment(final AppCommentInfo comment1, final AppCommentInfo comment2) {
        return comment1.getCommentId().equals(comment2.getCommentId()) &&
                comment1.getContent().equals(comment2.getContent()) &&
                comment1.getCreateAt().equals(comment2.getCreateAt());
    }

    /**
     * Formats the current time to the minute, using the default time zone and locale.
     */
    public static String currentTimeText() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date now = new Date(System.currentTimeMillis());
        return format.format(now);
    }

    /**
     * Shows the comments: the list, their count, the average score and for each number of stars
     * the share of comments giving it.
     */
    final void showComments() {
        // Null becomes an empty list here, so the later steps and both callbacks can use comments
        // directly.
        if (comments == null) comments = new ArrayList<>();
        commentAdapter.setItems(comments);
        currentCommentCount = comments.size();
        if (maxCommentCount < currentCommentCount) maxCommentCount = currentCommentCount;
        commentCountText.setText(currentCommentCount + "条评论");
        int[] starCounts = new int[5];
        float total = 0;
        for (AppCommentInfo comment : comments) {
            // The average uses the raw star values, while the histogram uses rounded ones. A value
            // outside 1..5 still counts toward the average but falls in no row.
            total += comment.getStarts();
            int stars = Math.round(comment.getStarts());
            if (stars >= 1 && stars <= 5) starCounts[stars - 1]++;
        }
        // Example: stars 5, 4 and 4 give total 13, and 13 / 3 = 4.33 is shown as "4.3". With no
        // comments the score is 0 instead of a division by zero. Locale.US keeps the decimal point
        // a dot.
        float score = currentCommentCount == 0 ? 0 : total / currentCommentCount;
        scoreText.setText(String.format(java.util.Locale.US, "%.1f", score));
        TextView[] percentTexts = {percentText1, percentText2, percentText3, percentText4, percentText5};
        ProgressBar[] percentBars = {percentBar1, percentBar2, percentBar3, percentBar4, percentBar5};
        RatingBar[] starBars = {starBar1, starBar2, starBar3, starBar4, starBar5};
        // row 1 is five stars, row 5 one star
        for (int row = 0; row < 5; row++) {
            int stars = 5 - row;
            // Each row is rounded on its own. For example, 2 four-star comments out of 3 give 200
            // / 3 = 66.67, shown as 67%. Three rows of one comment each show 33% apiece, 99% in
            // all.
            int percent = currentCommentCount == 0 ? 0 : Math.round(starCounts[stars - 1] * 100f / currentCommentCount);
            percentTexts[row].setText(percent + "%");
            percentBars[row].setMax(100);
            percentBars[row].setProgress(percent);
            starBars[row].setRating(stars);
        }
    }

    /**
     * The comments reloaded from the market (its first page); the comments shown before that the
     * answer lacks (older ones beyond its page) stay below them.
     */
    static class CommentLoaderListener implements CommentLoader.Listener {
        private final AppDetailCommentsFragment fragment;

        CommentLoaderListener(AppDetailCommentsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onCommentsLoaded(List<AppCommentInfo> loaded) {
            // An answer that arrives after the view is gone is dropped, and so is a null list; in
            // both cases the current comments stay.
            if (fragment.getView() == null || loaded == null) return;
            // The loaded comments come first, in their own order. Each local comment that matches
            // none of them by info id or by isSameComment is appended after, keeping its order.
            // Example: loaded [A, B], local [C, A2] where A2 has A's info id, gives [A, B, C].
            List<AppCommentInfo> merged = new ArrayList<>(loaded);
            if (fragment.comments != null) {
                for (AppCommentInfo local : fragment.comments) {
                    boolean listed = false;
                    for (AppCommentInfo other : loaded) {
                        if (local.getInfoId() == other.getInfoId() || fragment.isSameComment(local, other)) listed = true;
                    }
                    if (!listed) merged.add(local);
                }
            }
            fragment.comments = merged;
            fragment.setState(LoadState.LOAD_STATE_COMPLETE);
            fragment.showComments();
        }

        @Override
        public void onLoadFailed() {
            if (fragment.getView() == null) return;
            // A failure shows the retry state only when nothing is listed yet. Otherwise the
            // current list stays, with no notice.
            if (fragment.comments == null || fragment.comments.isEmpty()) {
                fragment.setState(LoadState.LOAD_STATE_RETRYLOADNING);
            }
        }
    }

    /**
     * The answer to a posted comment: on success it is listed first here and on the detail screen
     * (whose comments are shown again when it resumes), then the list is reloaded from the market.
     */
    static class CommentSubmitCallback extends com.miritia.market.io.remote.source.BaseDataSourceCallback<Void, com.miritia.market.io.element.AckInfo> {
        private final AppDetailCommentsFragment fragment;
        private final String content;
        private final String starsText;

        CommentSubmitCallback(AppDetailCommentsFragment fragment, String content, String starsText) {
            this.fragment = fragment;
            this.content = content;
            this.starsText = starsText;
        }

        @Override
        public void onSuccess(Void param, com.miritia.market.io.element.AckInfo result) {
            // The progress dialog is dismissed first, whatever the outcome of the rest.
            dismissProgress();
            AppCommentInfo comment = fragment.buildComment(content, starsText, result.getInid());
            if (fragment.comments == null) fragment.comments = new ArrayList<>();
            // The new comment goes to index 0, ahead of every comment already listed.
            fragment.comments.add(0, comment);
            List<AppCommentInfo> detailComments = com.miritia.market.activity.AppDetailTestActivity.comments;
            // The detail activity's static list gets the same comment too, unless it is this very
            // list, where the comment would then appear twice.
            if (detailComments != null && detailComments != fragment.comments) detailComments.add(0, comment);
            if (fragment.context != null) com.commonlib.utils.ToastUtils.show(fragment.context, "评论成功");
            // When the view is gone, the comment stays in both lists but nothing is redrawn or
            // reloaded.
            if (fragment.getView() == null) return;
            fragment.showComments();
            // The reload answers through commentsListener. Its merge keeps this local copy only
            // until the server lists a comment with the same info id, or with the same commentId,
            // content and createAt.
            fragment.loader.load(fragment.commentId);
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            dismissProgress();
            // The throwable's message is shown when it is non-empty; otherwise a fixed failure
            // text is shown.
            String msg = throwable == null ? null : throwable.getMessage();
            if (fragment.context != null)
                com.commonlib.utils.ToastUtils.show(fragment.context, android.text.TextUtils.isEmpty(msg) ? "评论提交失败" : msg);
        }

        private void dismissProgress() {
            // isAdded skips a dialog that is not attached to a fragment manager.
            // dismissAllowingStateLoss still works after the activity has saved its state, where
            // dismiss would throw.
            if (fragment.progressDialog2 != null && fragment.progressDialog2.isAdded())
                fragment.progressDialog2.dismissAllowingStateLoss();
        }
    }

}
