/*
 * Shows the comment list for one item by merging comments fetched from a server with comments
 * saved in the local database through DbFun. refreshData loads page 1 and replaces the list,
 * goNextPage appends later pages when the XListView asks for more, and onLoad ends the list's
 * loading state after each request. The key argument picks the endpoint: 1 sends form posts to
 * UrlGet.URL_DATA_DETAIL_9669 with 10 comments per page, and any other value builds a GET URL with
 * 20 per page. setCommentData must supply the comment id before the view is created, because
 * findView starts the first request.
 */
package com.miritia.market.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.miritia.market.R;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.coustomview.RoundImageView;
import com.miritia.market.coustomview.XListView;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.EmptyViewManager.EmptyStyle;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.CommentInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.sortClass;

import java.util.ArrayList;
import java.util.Collections;

public class CommentFragment extends BaseFragment implements View.OnClickListener,XListView.IXListViewListener{
	CommentAdapter mAdapter;
	/**
	 * Page numbers start at 1. mPageIndex is the last page loaded, and mPageCount is the server's
	 * page total, raised to at least 1 after a successful first load.
	 */
	int mPageIndex = 1;
	int mPageCount = 1;
	EmptyViewManager mEmptyViewManager;
	XListView mListView;
	AppInfo mAppInfo;
	Button mCommentButton;
	SubmitCommentDialogFragment mSubmitCommentDialogFragment;
	private String urlString;
	String mCommentTitleString,mCommentUrlString,mCommentIdString;
	public static final String EXTRA_DATA = "EXTRA_DATA";
	public static CommentFragment newInstance(AppInfo appInfo) {
		CommentFragment fragment = new CommentFragment();
		
		Bundle args = new Bundle();
		// The Bundle is attached before it is filled. This works because the fragment keeps the
		// same Bundle object, so entries added afterwards are still seen in onCreate.
		fragment.setArguments(args);
		args.putParcelable(EXTRA_DATA, appInfo);
		return fragment;
	}
	public static CommentFragment newInstance(AppInfo appInfo,int key) {
		CommentFragment fragment = new CommentFragment();
		
		Bundle args = new Bundle();
		fragment.setArguments(args);
		args.putParcelable(EXTRA_DATA, appInfo);
		args.putInt("key", key);
		return fragment;
	}
	
	DbFun dbFun;
	ArrayList<CommentInfo> commentlist;
	/**
	 * Selects the endpoint and is read from the arguments. The one-argument newInstance never sets
	 * it, so Bundle.getInt returns 0 and the GET branch is used.
	 */
	int key;
	sortClass sort;
	/**
	 * Appends the newest locally stored comment (the last one dbFun.getcomment returns) to the
	 * shown list and re-sorts it, so a comment that was just saved appears without a network round
	 * trip. The stored list must not be empty, or get(size - 1) throws.
	 */
	public void refreshlistview(){
		commentlist = dbFun.getcomment(mCommentIdString);
		ArrayList<CommentInfo> list = (ArrayList<CommentInfo>) mAdapter.getElements();
		list.add(commentlist.get(commentlist.size()-1));
		Collections.sort(list, sort);
		mAdapter.setElements(list);
		mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppInfo = getArguments().getParcelable(EXTRA_DATA);
		key = getArguments().getInt("key");
		dbFun = DbFun.instance(mContext);
		sort = new sortClass();
	}
	
	/**
	 * Must run before onCreateView, because refreshData sends comment_id as the request key and
	 * reads stored comments by it. The title and URL are only kept in fields here.
	 */
	public void setCommentData(String titlString,String urlString,String comment_id){
		mCommentIdString = comment_id;
		mCommentTitleString = titlString;
		mCommentUrlString = urlString;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.commentfragment, container, false);
		findView(fragmentView);
		return fragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}
	
	void findView(View v) {
		mListView = (XListView) v.findViewById(R.id.comment_list);
		mCommentButton = (Button) v.findViewById(R.id.comment_btn);
		
		// The retry hook reruns refreshData from the empty view. The first refreshData starts
		// here, before bindView creates mAdapter in onActivityCreated, so its callback depends on
		// arriving after that.
		mEmptyViewManager = new EmptyViewManager(v, mListView);

		mEmptyViewManager.setNoDataDefault("暂无评论");
		mEmptyViewManager
		.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
			@Override
			public void doRetry() {
				refreshData();
			}
		});
		
		refreshData();
	}

	void bindView() {
		mAdapter = new CommentAdapter(mContext);
		// Only load-more at the bottom is offered. A reload runs through onRefresh or the empty
		// view's retry.
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
		
	}
	

	@Override
	public void onClick(View v) {
	
	}

	void refreshData() {
		mEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);

		// Stored comments are read before the request so the callback can merge them with the
		// server page.
		commentlist = dbFun.getcomment(mCommentIdString);
		
		if(key==1){
			Ion.with(mContext, UrlGet.URL_DATA_DETAIL_9669)
			.setBodyParameter("act", "commentlist")
			.setBodyParameter("commentid", mCommentIdString)
			.setBodyParameter("page","1")
			.setBodyParameter("pagesize", "10")
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>() {
				
				@Override
				public void onCompleted(Exception e, JsonObject result) {
					mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
					if (e == null) {
						// This endpoint returns the page's comments under "comment".
						JsonArray datas = result.get("comment").getAsJsonArray();
						Gson gson = new Gson();

						mPageIndex = 1;
						mPageCount = result.get("pagecount").getAsInt();
						// A zero pagecount means there are no comments. Raising it to 1 makes page
						// 1 the last page, so load-more turns off. With pagecount 3, load-more
						// stays on and the next pull asks for page 2.
						if (mPageCount == 0) {
							mPageCount = 1;
						}
						ArrayList<CommentInfo> list = new ArrayList<CommentInfo>();
						for (int i = 0; i < datas.size(); i++) {
							JsonElement jsonElement = datas.get(i);
							CommentInfo commentInfo = gson.fromJson(jsonElement,CommentInfo.class);
							list.add(commentInfo);
						}
						
						// drop locally stored comments that the server already returned
						for(int i=0;i<list.size();i++){
							for(int j=0;j<commentlist.size();j++){
								CommentInfo info = list.get(i);
								CommentInfo stored = commentlist.get(j);
								if(info.username.equals(stored.username)&&info.content.equals(stored.content)&&info.creat_at.equals(stored.creat_at)){
									commentlist.remove(j);
									// Stepping j back keeps the scan on the element that shifted
									// into the removed slot. Without it, a stored duplicate right
									// after a match would be skipped.
									j--;
								}
							}
						}
						// Only stored comments the server did not return are appended, and the
						// sortClass comparator then sets the display order.
						list.addAll(commentlist);
						Collections.sort(list, sort);
						mAdapter.setElements(list);
						
						
						if (mAdapter.getCount() == 0) {
							mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
						}
					} else if (mAdapter.getCount() == 0) {
						// On failure the retry view appears only when nothing is shown, so a list
						// that already has rows stays as it is.
						mEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
					}

					// Turns load-more off when page 1 is already the last page, and on again
					// otherwise (a failed first load may have turned it off).
					mListView.setPullLoadEnable(mPageIndex != mPageCount);
					onLoad(mPageIndex == mPageCount ? true : false);
				}

			});
			return ;
		}
		
		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.clear();
		arrayList.add("&a=comment");
		arrayList.add("&commentid="+mCommentIdString);
		arrayList.add("&page=1");
		arrayList.add("&pagesize=20");
		// The GET URL is built from query pieces by BaseUtil.getURLString and kept in urlString,
		// which goNextPage later rewrites to request other pages.
		urlString =BaseUtil.getURLString(arrayList);

		Ion.with(mContext).load(urlString)
		.noCache()
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
			
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
				if (e == null) {
					// The merge is the same as in the POST branch, but this endpoint returns
					// comments under "data".
					JsonArray datas = result.getAsJsonArray("data");
					Gson gson = new Gson();

					mPageIndex = 1;
					mPageCount = result.get("pagecount").getAsInt();
					if (mPageCount == 0) {
						mPageCount = 1;
					}
					ArrayList<CommentInfo> list = new ArrayList<CommentInfo>();
					for (int i = 0; i < datas.size(); i++) {
						JsonElement jsonElement = datas.get(i);
						CommentInfo commentInfo = gson.fromJson(jsonElement,CommentInfo.class);
						list.add(commentInfo);
					}
					
					// drop locally stored comments that the server already returned
					for(int i=0;i<list.size();i++){
						for(int j=0;j<commentlist.size();j++){
							CommentInfo info = list.get(i);
							CommentInfo stored = commentlist.get(j);
							if(info.username.equals(stored.username)&&info.content.equals(stored.content)&&info.creat_at.equals(stored.creat_at)){
								commentlist.remove(j);
								j--;
							}
						}
					}
					list.addAll(commentlist);
					Collections.sort(list, sort);
					mAdapter.setElements(list);
					
					if (mAdapter.getCount() == 0) {
						mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
					}
				} else if (mAdapter.getCount() == 0) {
					mEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
				}

				mListView.setPullLoadEnable(mPageIndex != mPageCount);
				onLoad(mPageIndex == mPageCount ? true : false);
			}

		});

	}

	void goNextPage() {

		// nextpage is stored in mPageIndex only after a successful reply. A failed load leaves the
		// page unchanged, so the next pull retries the same page.
		final int nextpage = mPageIndex + 1;
		
		if(key==1){
			Ion.with(mContext, UrlGet.URL_DATA_DETAIL_9669)
			.setTimeout(15000)
			.noCache()
			.setBodyParameter("act", "commentlist")
			.setBodyParameter("commentid", mCommentIdString)
			.setBodyParameter("page", nextpage+"")
			.setBodyParameter("pagesize", "10")
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>() {
				@Override
				public void onCompleted(Exception e, JsonObject result) {
					if (e == null) {
						Gson gson = new Gson();
						JsonArray datas = result.get("comment").getAsJsonArray();
						final int size = datas.size();
						ArrayList<CommentInfo> list = new ArrayList<CommentInfo>();
						for (int i = 0; i < size; i++) {
							JsonElement jsonElement = datas.get(i);
							CommentInfo commentInfo = gson.fromJson(jsonElement,CommentInfo.class);
							list.add(commentInfo);
						}
						// Later pages are appended as they arrive, without merging stored comments
						// or re-sorting.
						mAdapter.addElements(list);
						mPageIndex = nextpage;
						// Load-more switches off once the last page is in. With pagecount 3, for
						// example, this happens after page 3.
						if (mPageIndex == mPageCount) {
							mListView.setPullLoadEnable(false);
						}
					}
					// onLoad(false) never disables load-more itself, because that was decided just
					// above.
					onLoad(false);
				}

			});
			
		}else{
			// The regex matches "&page=" plus an optional "1", so "&page=1&pagesize=20" becomes
			// "&page=2&pagesize=20" for nextpage 2. "&pagesize" does not match, since "&page"
			// there is followed by "s" rather than "=". urlString is set only by refreshData's GET
			// branch and always holds page 1, so each call rewrites from that.
			String pageUrl = urlString.replaceAll("(&page=1?)", "&page=" + nextpage);

			Ion.with(mContext).load(pageUrl)
			.setTimeout(15000)
			.noCache()
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>() {
				
				@Override
				public void onCompleted(Exception e, JsonObject result) {
					if (e == null) {
						Gson gson = new Gson();
						JsonArray datas = result.get("data").getAsJsonArray();
						final int size = datas.size();
						ArrayList<CommentInfo> list = new ArrayList<CommentInfo>();
						for (int i = 0; i < size; i++) {
							JsonElement jsonElement = datas.get(i);
							CommentInfo commentInfo = gson.fromJson(jsonElement,CommentInfo.class);
							list.add(commentInfo);
						}
						mAdapter.addElements(list);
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
	 * Ends both pull animations, stamps the refresh time through UrlGet.formatTime, and turns
	 * load-more off when bLast says the last page is shown. It never turns load-more on.
	 */
	private void onLoad(boolean bLast) {

		mListView.stopRefresh();
		mListView.stopLoadMore();

		mListView.setRefreshTime(UrlGet.formatTime(System.currentTimeMillis()));
		
		if (bLast) {
			mListView.setPullLoadEnable(false);
		} 
	}

	@Override
	public void onRefresh() {
		refreshData();		
	}

	@Override
	public void onLoadMore() {
		goNextPage();
	}

	@Override
	public void onStartPullDown() {
		mListView.calculateTime();		
	}
	
	
	/**
	 * Renders each CommentInfo as one comment row. Its elements come from the fragment through
	 * setElements and addElements.
	 */
	class CommentAdapter extends TypedListAdapter<CommentInfo> {
		class ViewHolder {
			TextView titleTextView;
			RoundImageView thumbImageView;
			TextView timeTextView;
			TextView contentTextView;
			TextView supporTextView;
			TextView replyTextView;
			
		}
		public CommentAdapter(Context ctx) {
			super(ctx);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Views are looked up once per inflated row, kept in a ViewHolder in the row's tag,
			// and reused when the list recycles the row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = cInflater.inflate(R.layout.comment_item, parent,
						false);
				holder.titleTextView = (TextView) convertView.findViewById(R.id.comment_title);
				holder.thumbImageView = (RoundImageView) convertView.findViewById(R.id.comment_thumb);
				holder.timeTextView = (TextView) convertView.findViewById(R.id.comment_time);
				holder.contentTextView = (TextView) convertView.findViewById(R.id.comment_content);
				holder.supporTextView = (TextView) convertView.findViewById(R.id.comment_support);
				holder.replyTextView = (TextView) convertView.findViewById(R.id.comment_reply);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CommentInfo bean = getItem(position);
			holder.titleTextView.setText(bean.username);
			holder.timeTextView.setText(bean.creat_at);
			holder.contentTextView.setText(bean.content);
			holder.supporTextView.setText(bean.support);
			holder.replyTextView.setText(bean.adminreply);
			
			holder.replyTextView.setText(bean.adminreply);
			// A recycled row may still have the reply shown or hidden from an earlier item, so
			// visibility is set in both cases.
			if(TextUtils.isEmpty(bean.adminreply)){
				holder.replyTextView.setVisibility(View.GONE);
			}else {
				holder.replyTextView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

	}
	
	

}
