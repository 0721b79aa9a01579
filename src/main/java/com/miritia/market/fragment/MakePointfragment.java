/*
 * Lists apps offered for earning points. When a logged-in user taps an app that is neither
 * downloaded nor downloading, it starts the download and asks the server to credit coins. onCreate
 * collects the server ids of apps already in the local database so that getdata can hide the point
 * badge on those rows. getdata fills the shared appInfos list and the adapter's position-keyed
 * isSelected map, which getView reads when binding rows. The click handler calls addpoint, then
 * hides the tapped row's badge and marks its position selected; onActivityCreated runs bindview
 * before getdata so the adapter and empty view exist first.
 */
package com.miritia.market.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.activity.LoginActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.Md5Factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MakePointfragment extends BaseFragment {

	private ListView Markpoint_ListView;
	/**
	 * Reused across loads: getdata clears and refills this same list before handing it to the
	 * adapter.
	 */
	private ArrayList<AppInfo> appInfos;
	private MyAdapter myAdapter;
	private DbFun dbFun;
	/**
	 * Server ids of every app stored in the database plus those of downloads in progress without
	 * failure; an id in both lists appears twice, which is harmless for the contains check in
	 * getdata.
	 */
	private List<Long> ids;
	private EmptyViewManager mEmptyViewManager;
	public static MakePointfragment newInstance() {
		MakePointfragment f = new MakePointfragment();
		Bundle b = new Bundle();
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		appInfos = new ArrayList<AppInfo>();
		dbFun = DbFun.instance(mContext);

		// Read once here, so apps added to the database later are not in ids until the fragment is
		// recreated; addpoint queries the database again on its own.
		ArrayList<AppInfo> infos1 = dbFun.getAllAppInfos();
		ArrayList<AppInfo> infos2 = dbFun.getDownloadingWithOutFailAppInfos();
		ids = new ArrayList<Long>();
		for (int i = 0; i < infos1.size(); i++) {
			ids.add(infos1.get(i).serverId);
		}
		for (int i = 0; i < infos2.size(); i++) {
			ids.add(infos2.get(i).serverId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.markpointfragment_layout, null);
		findView(view);
		return view;
	}

	private void findView(View view) {
		Markpoint_ListView = (ListView) view
				.findViewById(R.id.markpoint_listView);
		// The manager receives both the root view and the list so it can switch the list area
		// among the EmptyStyle states used in getdata.
		mEmptyViewManager=new EmptyViewManager(view, Markpoint_ListView);
	}

	private void bindview() {
		myAdapter = new MyAdapter(mContext);
		Markpoint_ListView.setAdapter(myAdapter);
		Markpoint_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Users who are not logged in are sent to the login screen instead, because
				// addpoint needs the stored user info for the uid and secret key.
				boolean isloginOK = MyApplication.getInstance().isIsloginOK();
				if (isloginOK) {
					MyAdapter myAdapter = (MyAdapter) parent.getAdapter();
					AppInfo appInfo = myAdapter.getItem(position);
					addpoint(appInfo);
					// getView tags each row's badge with the app's serverId, which is how the
					// badge is found here. It is hidden and the position marked selected whether
					// or not addpoint started a download, so getView keeps it hidden when the row
					// is rebound.
					TextView findViewWithTag = (TextView) Markpoint_ListView
							.findViewWithTag(appInfo.serverId);
					findViewWithTag.setVisibility(View.INVISIBLE);
					MakePointfragment.this.myAdapter.getIsSelected().put(
							position, true);
				} else {
					LoginActivity.launch(mContext);
				}

			}
		});
		
		mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
			
			@Override
			public void doRetry() {
				// Retry repeats the same list request.
				getdata();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// bindview must run first, because getdata reads myAdapter.getCount() and writes into the
		// adapter's isSelected map.
		bindview();
		getdata();
	}

	private void addpoint(AppInfo info) {
		
		// Both checks query the database afresh, so a download started after onCreate is still
		// caught here.
		boolean isdownloading = isdownloading(info);
		boolean isdownloaded = isdownloaded(info);
		if (!isdownloaded && !isdownloading) {
			// The download command is sent before the coin request and stays in effect even if
			// that request fails.
			DownloadService.sendDownloadCommond(mContext, info, true);
			UserBaseInfo userInfo = MyApplication.getInstance().getUserInfo();
			// secret key is the MD5 of the MD5 of account + userid + encrypt
			String inner = Md5Factory.encryption(userInfo.account
					+ userInfo.userid + userInfo.encrypt);
			String encryption = Md5Factory.encryption(inner);
			final UserBaseInfo userBaseInfo = userInfo;
			Ion.with(mContext, "https://api.market.example/api.php?op=az_user")
					.setTimeout(10000)
					.setBodyParameter("act", "downaddcoin")
					.setBodyParameter("uid",
							userInfo.userid + "")
					.setBodyParameter("secretkey", encryption)
					.setBodyParameter("type", "下载")
					.setBodyParameter("leve", info.leve).asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {

						@Override
						public void onCompleted(Exception e, JsonObject json) {
							if (e == null) {
								// The outcome depends on the server's message text: only the exact
								// success string credits coins, and any other message is reported
								// as the daily limit being reached.
								String mesage = json.get("mesage")
										.getAsString();
								if (mesage.equals("添加成功！")) {
									Toast.makeText(mContext, "恭喜，获得金币",
											Toast.LENGTH_SHORT).show();
									// The locally cached balance is raised by 2 to mirror the
									// credit, with an empty value counted as 0: "5" becomes 7 and
									// is stored back as "7".
									userBaseInfo.point = (TextUtils.isEmpty(userBaseInfo.point) ? 0 : Integer
											.valueOf(userBaseInfo.point)) + 2
											+ "";
									// Tells other screens about the change through
									// AccountManaFragment's broadcast helper, using the
									// MODFI_KEY_OTHER key.
									AccountManaFragment
											.sendMoidfBrodCast(
													mContext,
													"MODFI_KEY_OTHER");
									// Marks the AppInfo object itself; notifyDataSetChanged then
									// rebinds the visible rows.
									info.isaddpoint=true;
									MakePointfragment.this.myAdapter.notifyDataSetChanged();
								} else {
									Toast.makeText(mContext, "您今天的金币任务已经达到上限！",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(mContext, "网络异常，获取金币失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		} else {
			Toast.makeText(mContext, "此应用您已经下载过了！", Toast.LENGTH_SHORT)
					.show();
		}

	}

	private void getdata() {
		// The loading state appears only while the list is empty, so a reload keeps existing rows
		// on screen.
		if(myAdapter.getCount() == 0){
			mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}
		Ion.with(mContext, "http://api.market.example/api.php?op=az_user")
				.setTimeout(10000)
				.setBodyParameter("act", "sjpositiondata").asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject json) {
						// The state is reset to normal first; the no-data or retry state is
						// applied again below only when no rows remain.
						mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
						if (e == null) {
							JsonArray array = json.get("data")
									.getAsJsonArray();
							// Clearing happens inside the success branch, so a failed reload
							// leaves the previous rows in place.
							appInfos.clear();
							for (int i = 0; i < array.size(); i++) {
								JsonObject jsonObject = array.get(i)
										.getAsJsonObject();
								AppInfo appInfo = new AppInfo();
								// Numeric fields are read with getAsString and then parsed, so
								// each must hold numeric text; id becomes the serverId used for
								// badge tags and database matching.
								appInfo.serverId = Long.valueOf(jsonObject.get("id")
										.getAsString());
								appInfo.thumbUrlString = jsonObject
										.get("icon").getAsString();
								appInfo.titleString = jsonObject
										.get("title").getAsString();
								// The size is shown with an M suffix appended: "12.5" becomes
								// "12.5M".
								appInfo.sizeString = jsonObject.get(
										"filesize").getAsString()
										+ "M";
								appInfo.description = jsonObject.get(
										"description").getAsString();
								appInfo.apkurlString = jsonObject.get(
										"downfile").getAsString();
								appInfo.leve = jsonObject.get(
										"leve").getAsString();
								appInfo.nRate = Float.valueOf(jsonObject
										.get("stars").getAsString());
								appInfo.hotCount = Integer
										.valueOf(jsonObject
												.get("downnum")
												.getAsString());
								// Each index is written explicitly as true or false, so every
								// position bound by getView has an isSelected entry after a load.
								if (ids.contains(appInfo.serverId)) {
									myAdapter.getIsSelected().put(i, true);
								}else {
									myAdapter.getIsSelected().put(i, false);
								}
								appInfos.add(appInfo);
							}
							myAdapter.setElements(appInfos);
							if(myAdapter.getCount() == 0){
								mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
							}
						}else {
							// On failure the retry state appears only when nothing is listed yet;
							// otherwise the old rows stay.
							if(myAdapter.getCount() == 0){
								mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
							}
						}
					}
				});

	}

	/**
	 * Scans every in-progress, non-failed download for a matching serverId. The loop does not stop
	 * at the first match, so the result only says whether any entry matched.
	 */
	private boolean isdownloading(AppInfo appInfo) {
		long serverId = appInfo.serverId;
		boolean flag = false;

		ArrayList<AppInfo> downloadingWithOutFailAppInfos2 = dbFun
				.getDownloadingWithOutFailAppInfos();
		for (int i = 0; i < downloadingWithOutFailAppInfos2.size(); i++) {
			long codeid = downloadingWithOutFailAppInfos2.get(i).serverId;
			if (serverId == codeid) {
				flag = true;
			}

		}

		return flag;
	}

	/**
	 * Performs the same scan over every app stored in the database.
	 */
	private boolean isdownloaded(AppInfo appInfo) {
		long serverId = appInfo.serverId;
		boolean flag = false;
		ArrayList<AppInfo> allAppInfos = dbFun.getAllAppInfos();

		for (int i = 0; i < allAppInfos.size(); i++) {
			long codeid = allAppInfos.get(i).serverId;
			if (serverId == codeid) {
				flag = true;
			}

		}

		return flag;
	}

	@SuppressLint("NewApi")
	private void animator(View view) {
		AnimatorSet bouncer = new AnimatorSet();
		ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(view, "alpha", 1f,
				0.0f);
		fadeAnim.setDuration(700);
		bouncer.play(fadeAnim);
		bouncer.start();

	}

	/**
	 * getView assigns this on each call, so it holds the holder of the most recently bound row.
	 */
	MyAdapter.ViewHolder viewHolder = null;

	/**
	 * isSelected maps a list index to whether that row's point badge is hidden; getView needs an
	 * entry for each position it binds.
	 */
	class MyAdapter extends TypedListAdapter<AppInfo> {
		private HashMap<Integer, Boolean> isSelected;
		private DisplayImageOptions displayImageOptions = UrlGet
				.getDisplayImageOptions(mContext, true,
						R.drawable.ic_default);

		public MyAdapter(Context context) {
			super(context);
			isSelected = new HashMap<Integer, Boolean>();
		}

		class ViewHolder {
			ImageView icon;
			TextView title_tv;
			TextView size_tv;
			TextView desc_tv;
			TextView point_tv;
			View contern;
		}

		@Override
		@SuppressLint("NewApi")
		public View getView(int position, View convertView, ViewGroup parent) {
			AppInfo appInfo = getItem(position);
			// Child views are looked up only for newly inflated rows; recycled rows reuse the
			// holder stored in the view's tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = cInflater.inflate(
						R.layout.markpointlistview_item, null);
				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.imageView1);
				viewHolder.title_tv = (TextView) convertView
						.findViewById(R.id.title_tv);
				viewHolder.size_tv = (TextView) convertView
						.findViewById(R.id.size_tv);
				viewHolder.desc_tv = (TextView) convertView
						.findViewById(R.id.desc_tv);
				viewHolder.point_tv = (TextView) convertView
						.findViewById(R.id.point_ima);
				viewHolder.contern = convertView
						.findViewById(R.id.contern);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			UrlGet.loadImage(mContext, viewHolder.icon, appInfo.thumbUrlString, displayImageOptions);

			viewHolder.title_tv.setText(appInfo.titleString);
			viewHolder.size_tv.setText(appInfo.sizeString);
			viewHolder.desc_tv.setText(appInfo.description);
			// Tagging the badge with serverId lets onItemClick find it through findViewWithTag.
			viewHolder.point_tv.setTag(appInfo.serverId);

			// Both branches set visibility because a recycled row may still carry the previous
			// row's state.
			if (getIsSelected().get(position)) {
				viewHolder.point_tv.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.point_tv.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		public HashMap<Integer, Boolean> getIsSelected() {
			return isSelected;
		}

		public void setIsSelected(HashMap<Integer, Boolean> isSelected) {
			this.isSelected = isSelected;
		}

	}

}
