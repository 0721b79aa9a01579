/*
 * Shows a page-by-page list of comments for one app and lets the user post a new comment. The host
 * creates it through newInstance, which stores the AppInfo and an optional key in the arguments.
 * The host must also call setCommentData to supply the comment id, title and url that every
 * request uses. A key of 1 sends form POSTs to URL_DATA_DETAIL_9669 with an act parameter, and any
 * other key builds a GET url from URL_DATA_COMMENT. refreshData loads page 1 and replaces the
 * list, goNextPage appends the next page, and both share mPageIndex and mPageCount to decide when
 * pull-to-load stops.
 */
package com.miritia.market;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.TypedListAdapter;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.ctrl.XListView;
import com.miritia.market.member.AppInfo;
import com.miritia.market.member.CommentInfo;

import java.util.ArrayList;

/**
 * Implements the XListView listener so that the list's load-more gesture reaches goNextPage, and
 * the click listener so that the comment button reaches onClick.
 */
public class CommentFragment extends BaseFragment                           // 评论列表
        implements View.OnClickListener, XListView.IXListViewListener {
    public static final String EXTRA_DATA = "EXTRA_DATA";
    /**
     * This factory stores no key, so onCreate reads the Bundle default of 0 and every request
     * takes the branch for keys other than 1.
     */
    public static CommentFragment newInstance(AppInfo aI) {
        CommentFragment mCommentFragment = new CommentFragment();
        Bundle bundle = new Bundle();
        mCommentFragment.setArguments(bundle);
        bundle.putParcelable(EXTRA_DATA, aI);
        return mCommentFragment;
    }
    /**
     * The key is stored under "key"; passing 1 switches list loading and posting to the
     * URL_DATA_DETAIL_9669 form endpoint.
     */
    public static CommentFragment newInstance(AppInfo aI, int key) {
        CommentFragment mCommentFragment = new CommentFragment();
        Bundle bundle = new Bundle();
        mCommentFragment.setArguments(bundle);
        bundle.putParcelable(EXTRA_DATA, aI);
        bundle.putInt("key", key);
        return mCommentFragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment is built through one of the newInstance
        // factories; a plain constructor would leave getArguments null here.
        mAppInfo = getArguments().getParcelable(EXTRA_DATA);
        key = getArguments().getInt("key");
    }

    /**
     * The three strings are kept in plain fields, not in the arguments Bundle, so they are not
     * restored if the system recreates the fragment. They must be set before onCreateView, because
     * findView starts refreshData, which sends mCommentIdString at once. Note the parameter order:
     * title, then url, then id.
     */
    public void setCommentData(String titlString, String urlString, String commentIdString) {
        mCommentIdString = commentIdString;
        mCommentTitleString = titlString;
        mCommentUrlString = urlString;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.commentfragment, container, false);
        findView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // bindView runs here, after findView has already sent the first request; the adapter it
        // builds must exist before that request's callback uses mAdapter.
        bindView();
    }

    /*
     * (非 Javadoc) <p>Title: findView</p> <p>Description: 实例化变量</p> <p>void</p>
     */
    void findView(View view) {
        mListView = (XListView) view.findViewById(R.id.comment_list);
        mCommentButton = (Button) view.findViewById(R.id.comment_btn);
        // The EmptyViewManager switches this view between loading, no-data and retry styles for
        // the list; its doRetry reloads page 1.
        mEmptyViewManager = new EmptyViewManager(view, mListView);
        mEmptyViewManager.setNoDataDefault("暂无评论");
        mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
            @Override
            public void doRetry() {
                refreshData();
            }
        });
        // Loading starts while the view is still being created, before bindView sets mAdapter. The
        // callback reads mAdapter, so it depends on the response arriving after onActivityCreated.
        refreshData();
    }

    /*
     * (非 Javadoc) <p>Title: bindView</p> <p>Description: 给View对象绑定相应的数据</p> <p>void</p>
     */
    void bindView() {
        mAdapter = new CommentAdapter(mContext);
        // Pull-down refresh is off and only pull-up load-more is offered; refreshData and
        // goNextPage turn load-more off again once the last page is shown.
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this);
        mCommentButton.setOnClickListener(this);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Posts msg as a new comment. Both branches send commentid, title, url and msg. Key 1 also
     * sends the app's id_9669 and dosumbit "1"; the other branch sends a fixed nick and dosumbit
     * "submit", and bypasses the cache. Only a toast reports the outcome, and the list is not
     * reloaded.
     */
    void sendCommentRequest(String msg) {
        if (key == 1) {

            Ion.with(mContext, UrlGet.URL_DATA_DETAIL_9669).setBodyParameter("act", "comment")
                    .setBodyParameter("id", mAppInfo.id_9669).setBodyParameter("commentid", mCommentIdString)
                    .setBodyParameter("title", mCommentTitleString).setBodyParameter("msg", msg)
                    .setBodyParameter("url", mCommentUrlString).setBodyParameter("dosumbit", "1").asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // On a network or parse error, no toast is shown.
                            if (e == null) {
                                int status = result.get("status").getAsInt();
                                // A status of 0 means success; any other value is reported as a
                                // failure.
                                if (status == 0) {
                                    Toast.makeText(mContext, "评论成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mContext, "评论失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        } else {
            Ion.with(mContext, UrlGet.URL_SEND_COMMENT).noCache().setBodyParameter("nick", "助手网友")
                    .setBodyParameter("commentid", mCommentIdString).setBodyParameter("title", mCommentTitleString)
                    .setBodyParameter("url", mCommentUrlString).setBodyParameter("msg", msg)
                    .setBodyParameter("dosumbit", "submit").asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e == null) {
                                int status = result.get("status").getAsInt();
                                if (status == 0) {
                                    Toast.makeText(mContext, "评论成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mContext, "评论失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        Debugs.e("star", mCommentIdString + " " + mCommentTitleString);
        // The dialog is built once, from the AppInfo current at the first click, and is reused on
        // later clicks.
        if (mSubmitCommentDialogFragment == null) {
            mSubmitCommentDialogFragment = SubmitCommentDialogFragment.newInstance(mAppInfo.titleString,
                    mAppInfo.versionString, mAppInfo.thumbUrlString);
        }
        // The commit callback is set again on every click, so the dialog's submit always reaches
        // sendCommentRequest with the typed message.
        mSubmitCommentDialogFragment.setCommitInterface(new SubmitCommentDialogFragment.CommitInterface() {
            @Override
            public void onCommitClick(String msg) {
                sendCommentRequest(msg);
            }
        });
        // The dialog is shown through the child fragment manager, which ties it to this fragment
        // rather than to the activity.
        mSubmitCommentDialogFragment.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Loads page 1 and replaces all rows. The loading style is shown first. The callback resets it
     * to normal, then switches to no-data if the page is empty, or to retry on error when no rows
     * are listed.
     */
    void refreshData() {
        mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
        if (key == 1) {
            // For key 1, this is a form POST for page 1 with 10 items per page.
            Ion.with(mContext, UrlGet.URL_DATA_DETAIL_9669).setBodyParameter("act", "commentlist")
                    .setBodyParameter("commentid", mCommentIdString).setBodyParameter("page", "1")
                    .setBodyParameter("pagesize", "10").asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
                            if (e == null) {
                                JsonArray jsonArray = result.get("comment").getAsJsonArray();
                                Gson gson = new Gson();
                                // A successful refresh always restarts paging at page 1.
                                mPageIndex = 1;
                                mPageCount = result.get("pagecount").getAsInt();
                                // A pagecount of 0 is raised to 1 so that mPageIndex equals
                                // mPageCount and load-more is disabled. With pagecount 3, the test
                                // 1 != 3 leaves load-more on. With pagecount 0, the count becomes
                                // 1, load-more goes off and onLoad gets true.
                                if (mPageCount == 0) {
                                    mPageCount = 1;
                                }
                                ArrayList<CommentInfo> commentInfos = new ArrayList<CommentInfo>();
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    JsonElement jsonObject = jsonArray.get(i);
                                    CommentInfo aInfo = gson.fromJson(jsonObject, CommentInfo.class);
                                    commentInfos.add(aInfo);
                                }
                                // setElements replaces the rows, whereas goNextPage uses
                                // addElements to append them.
                                mAdapter.setElements(commentInfos);
                                if (mAdapter.getCount() == 0) {
                                    mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
                                }
                            } else {
                                // On error, rows already shown stay visible and the retry view
                                // appears only when the list is empty; the paging counters keep
                                // their old values.
                                if (mAdapter.getCount() == 0) {
                                    mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
                                }
                            }
                            // Load-more stays on only while pages remain; onLoad receives true
                            // when this was the last page and turns it off as well.
                            mListView.setPullLoadEnable(mPageIndex != mPageCount);
                            onLoad(mPageIndex != mPageCount ? false : true);
                        }
                    });
        } else {
            // For other keys, the url is URL_DATA_COMMENT, then the comment id, then URL_DATA_PAGE
            // formatted with page number 1.
            String pageString = String.format(UrlGet.URL_DATA_PAGE, 1);
            String urlString = UrlGet.URL_DATA_COMMENT + mCommentIdString + pageString;
            // noCache makes Ion fetch the list again rather than answer from its cache.
            Ion.with(mContext).load(urlString).noCache().asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // Same handling as the key 1 branch above: reset paging, replace the rows,
                    // then choose the empty style and the load-more state.
                    mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
                    if (e == null) {
                        JsonArray jsonArray = result.get("comment").getAsJsonArray();
                        Gson gson = new Gson();
                        mPageIndex = 1;
                        mPageCount = result.get("pagecount").getAsInt();
                        if (mPageCount == 0) {
                            mPageCount = 1;
                        }
                        ArrayList<CommentInfo> commentInfos = new ArrayList<CommentInfo>();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonElement jsonObject = jsonArray.get(i);
                            CommentInfo aInfo = gson.fromJson(jsonObject, CommentInfo.class);
                            commentInfos.add(aInfo);
                        }
                        mAdapter.setElements(commentInfos);
                        if (mAdapter.getCount() == 0) {
                            mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
                        }
                    } else {
                        if (mAdapter.getCount() == 0) {
                            mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
                        }
                    }
                    mListView.setPullLoadEnable(mPageIndex != mPageCount);
                    onLoad(mPageIndex != mPageCount ? false : true);
                }
            });
        }
    }

    /**
     * Fetches page mPageIndex + 1 and appends it. With mPageIndex 2 and mPageCount 4, page 3 is
     * requested; on success mPageIndex becomes 3 and load-more stays on. The next success takes it
     * to 4 and turns load-more off.
     */
    void goNextPage() {
        final int nextpage = mPageIndex + 1;
        String pageString = String.format(UrlGet.URL_DATA_PAGE, nextpage);
        String urlString = UrlGet.URL_DATA_COMMENT + mCommentIdString + pageString;
        if (key == 1) {
            // For key 1, the request uses a 15-second timeout, no cache and the same page size of
            // 10 as refreshData.
            Ion.with(mContext, UrlGet.URL_DATA_DETAIL_9669).setTimeout(15 * 1000).noCache()
                    .setBodyParameter("act", "commentlist").setBodyParameter("commentid", mCommentIdString)
                    .setBodyParameter("page", nextpage + "").setBodyParameter("pagesize", "10").asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e == null) {
                                Gson gson = new Gson();
                                JsonArray jsonArray = result.get("comment").getAsJsonArray();
                                int count = jsonArray.size();
                                ArrayList<CommentInfo> arrayList = new ArrayList<CommentInfo>();
                                for (int i = 0; i < count; i++) {
                                    JsonElement jsonObject = jsonArray.get(i);
                                    CommentInfo aInfo = gson.fromJson(jsonObject, CommentInfo.class);
                                    arrayList.add(aInfo);
                                }
                                mAdapter.addElements(arrayList);
                                // The page index advances only after a successful response, so a
                                // failed load leaves it unchanged and the next pull asks for the
                                // same page again.
                                mPageIndex = nextpage;
                                if (mPageIndex == mPageCount) {
                                    mListView.setPullLoadEnable(false);
                                }
                            }
                            // onLoad is called whether or not the request succeeded, so the
                            // load-more footer always stops.
                            onLoad(false);
                        }
                    });

        } else {
            // For other keys, the page url built above is fetched with the same timeout and no
            // cache.
            Ion.with(mContext).load(urlString).setTimeout(15 * 1000).noCache().asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e == null) {
                                Gson gson = new Gson();
                                JsonArray jsonArray = result.get("comment").getAsJsonArray();
                                int count = jsonArray.size();
                                ArrayList<CommentInfo> arrayList = new ArrayList<CommentInfo>();
                                for (int i = 0; i < count; i++) {
                                    JsonElement jsonObject = jsonArray.get(i);
                                    CommentInfo aInfo = gson.fromJson(jsonObject, CommentInfo.class);
                                    arrayList.add(aInfo);
                                }
                                mAdapter.addElements(arrayList);
                                mPageIndex = nextpage;
                                if (mPageIndex == mPageCount) {
                                    mListView.setPullLoadEnable(false);
                                }
                            }
                            onLoad(false);
                        }
                    });
        }

    }

    /**
     * Stops the XListView's refresh and load-more animations and stamps the header with the
     * current time formatted by UrlGet.formatTime. When bLast is true, it also turns off
     * load-more.
     */
    private void onLoad(boolean bLast) {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        // 设置最后刷新时间
        String currentString = UrlGet.formatTime(System.currentTimeMillis());
        mListView.setRefreshTime(currentString);
        if (bLast) {
            mListView.setPullLoadEnable(false);
        }
    }

    @Override
    public void onRefresh() {
        // The refresh gesture and the retry action both reload page 1.
        refreshData();
    }

    @Override
    public void onLoadMore() {
        // The pull-up gesture requests the next page.
        goNextPage();
    }

    @Override
    public void onStartPullDown() {
        mListView.calculateTime();
    }

    /**
     * Read from the arguments in onCreate. It supplies the dialog's title, version and thumbnail
     * and, with key 1, the id_9669 posted with each comment.
     */
    AppInfo mAppInfo = null;

    SubmitCommentDialogFragment mSubmitCommentDialogFragment;

    String mCommentIdString;
    String mCommentTitleString;
    String mCommentUrlString;

    EmptyViewManager mEmptyViewManager;
    /**
     * The last page loaded; it is reset to 1 by each successful refresh.
     */
    int mPageIndex = 1;
    /**
     * The total page count from the server's pagecount, raised to at least 1 by each successful
     * refresh.
     */
    int mPageCount = 1;
    /**
     * 1 selects the URL_DATA_DETAIL_9669 endpoints; it is 0 when newInstance was called without a
     * key.
     */
    int key;

    XListView mListView;
    CommentAdapter mAdapter;
    Button mCommentButton;

    /**
     * Binds each CommentInfo to a comment_item row.
     */
    class CommentAdapter extends TypedListAdapter<CommentInfo> {

        public CommentAdapter(Context context) {
            super(context);
        }

        /**
         * Field initialisers run after super(context), at which point the outer fragment's
         * mContext is read; ic_default is the placeholder passed for the avatar.
         */
        private DisplayImageOptions displayImageOptions = UrlGet.getDisplayImageOptions(CommentFragment.this.mContext,
                true, R.drawable.ic_default);

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Child views are looked up only when a row is first inflated and are kept in its tag
            // for reuse.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = cInflater.inflate(R.layout.comment_item, parent, false);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.comment_title);
                viewHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.comment_thumb);
                viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.comment_time);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.comment_content);
                viewHolder.supporTextView = (TextView) convertView.findViewById(R.id.comment_support);
                viewHolder.replyTextView = (TextView) convertView.findViewById(R.id.comment_reply);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            CommentInfo info = getItem(position);
            viewHolder.titleTextView.setText(info.username);
            viewHolder.timeTextView.setText(info.creat_at);
            viewHolder.contentTextView.setText(info.content);
            viewHolder.supporTextView.setText(info.support);
            viewHolder.replyTextView.setText(info.adminreply);

            // The avatar at info.userimg is loaded through UrlGet with the options shared by all
            // rows.
            UrlGet.loadImage(CommentFragment.this.mContext, viewHolder.thumbImageView, info.userimg,
                    displayImageOptions);
            viewHolder.replyTextView.setText(info.adminreply);

            // Visibility is set both ways because rows are recycled: a row that hid an empty reply
            // must show it again when reused for a comment that has one.
            if (TextUtils.isEmpty(info.adminreply)) {
                viewHolder.replyTextView.setVisibility(View.GONE);
            }else{
            	viewHolder.replyTextView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Caches one row's child views so getView looks them up once per inflated row.
         */
        class ViewHolder {
            TextView titleTextView;
            ImageView thumbImageView;
            TextView timeTextView;
            TextView contentTextView;
            TextView supporTextView;
            TextView replyTextView;
        }
    }

}
