/*
 * Searches a gift-package service for a keyword, lists the matches and lets a logged-in user spend
 * coins to claim one. getSearch posts the keyword and turns each element of the JSON "data" array
 * into a GiftInfo. It hands the list to the inner Adapter, while EmptyViewManager switches between
 * loading, retry and no-data states. A row's claim button checks login, then confirmdialog stores
 * the chosen gift in info and Collar posts the claim. When the reply has no "mesage" field, Collar
 * also deducts the price from the cached UserBaseInfo, and dialog shows the reply with a copy or
 * earn-coins action.
 */
package com.miritia.market.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.activity.GiftActivity;
import com.miritia.market.activity.GiftPackageDetailActivity;
import com.miritia.market.activity.LoginActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.EmptyViewManager.EmptyStyle;
import com.miritia.market.model.member.GiftInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.Md5Factory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GiftSearchFragment extends BaseFragment {
	/**
	 * Endpoint shared by the search request and the claim request; the "act" body parameter picks
	 * the operation.
	 */
	private final String GiftUrl="https://www.gifts.example/api.php?op=libao";
	private String key;
	private ListView listView;
	private List<GiftInfo> list;
	/**
	 * Gift chosen in confirmdialog; Collar reads its id and price, so confirmdialog must run
	 * before Collar.
	 */
	GiftInfo info;
	EmptyViewManager mEmptyViewManager;
	/**
	 * Row holder shared by the fragment, reassigned on every getView call, so it only refers to
	 * the row bound most recently.
	 */
	Giftitem giftitem;
	Dialog mdialog;
	/**
	 * Text last shown by dialog, kept so the copy button's listener can act on it after the dialog
	 * is shown.
	 */
	String copystr;
	Dialog mlogindialog;
	Dialog condialog;
	/**
	 * Snapshot of the login state taken in onCreate; the claim button reads it again on each tap.
	 */
	Boolean isIsloginOK;
	UserBaseInfo UserBaseInfo;
	/**
	 * The search keyword travels in the arguments bundle under "key" so onCreate can read it back.
	 */
	public static GiftSearchFragment newInstance(String str) {
		GiftSearchFragment f = new GiftSearchFragment();
		Bundle args = new Bundle();
		args.putString("key", str);
		f.setArguments(args);
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Login state and user info are only a starting snapshot; the claim button reloads both
		// before opening the confirm dialog.
		isIsloginOK=MyApplication.getInstance().isIsloginOK();
		UserBaseInfo=MyApplication.getInstance().getUserInfo();
		key = getArguments().getString("key");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.giftsearch_layout, null);
		list = new ArrayList<GiftInfo>();
		// Both dialogs are built once per view and reused; confirmdialog and dialog only reset
		// their texts and listeners on each show.
		mdialog=new Dialog(mContext,R.style.MyDialog);
		mdialog.setContentView(R.layout.gift_dialog);
		condialog=new Dialog(mContext,R.style.MyDialog);
		condialog.setContentView(R.layout.gift_confirmdialog);
		findview(view);
		// The request is asynchronous, so the retry hook that bindView installs in
		// onActivityCreated is in place before any callback can need it.
		getSearch(key);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}
	private void bindView() {
		mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {

			@Override
			public void doRetry() {
				// Retry repeats the same search; it is reached only from the retry state, which is
				// set when the request fails.
				getSearch(key);
			}
		});

	}
	void findview(View view) {
		listView = (ListView) view.findViewById(R.id.search_listview);
		mEmptyViewManager = new EmptyViewManager(view, listView);
	}
	void getSearch(String key) {
		// Loading state covers the list until the callback switches it back to normal, retry or
		// no-data.
		mEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
		// POST with act=search, the keyword as q and a page size of 100, so at most one page is
		// asked for and there is no paging.
		Ion.with(mContext, GiftUrl)
	    .setTimeout(5000)
	    .setBodyParameter("act", "search")
		.setBodyParameter("q", key)
		.setBodyParameter("pagesize", "100")
	    .asJsonObject()
	    .setCallback(new FutureCallback<JsonObject>() {
	        @Override
	        public void onCompleted(Exception e, JsonObject result) {
	        	mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
	        	// A null exception means a JSON object arrived; any exception, including the 5
	        	// second timeout, shows the retry state instead.
	        	if (e==null) {
	        		String data = result.toString();
	        		JsonElement element=result.get("data");
	        		if (element!=null) {

	        			JsonArray arr = result.get("data").getAsJsonArray();
	        			// Each element must carry every field read below; getAsString is called on
	        			// each without a null check.
	        			for (int i = 0; i < arr.size(); i++) {
	        				GiftInfo mGiftInfo= new GiftInfo();
	        				JsonObject asJsonObject = arr.get(i)
	        						.getAsJsonObject();
	        				String title = asJsonObject.get("title").getAsString();
	        				String thumb = asJsonObject.get("thumb").getAsString();
	        				String prename = asJsonObject.get("prename").getAsString();
	        				String alltotal = asJsonObject.get("alltotal").getAsString();
	        				String total=asJsonObject.get("total").getAsString();
	        				String endtime=asJsonObject.get("endtime").getAsString();
	        				String content=asJsonObject.get("content").getAsString();
	        				String id=asJsonObject.get("id").getAsString();
	        				String price=asJsonObject.get("price").getAsString();
	        				mGiftInfo.title=title;
	        				mGiftInfo.thumbrul=thumb;
	        				mGiftInfo.prename=prename;
	        				mGiftInfo.totalnum=alltotal;
	        				mGiftInfo.surplus=total;
	        				mGiftInfo.endtime=endtime;
	        				mGiftInfo.content=content;
	        				mGiftInfo.id=id;
	        				mGiftInfo.price=price;
	        				// Items are appended to the existing list rather than replacing it.
	        				list.add(mGiftInfo);

	        			}
	        			Adapter adapter = new Adapter(list);
	        			listView.setAdapter(adapter);
	        		}
	        		// With no "data" field no adapter is set, so the count is 0 and the no-data
	        		// state shows, the same as for an empty array.
	        		if (listView.getCount()==0) {
	        			mEmptyViewManager.setNoDataDefault("没有相关数据");
	        			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
	        		}
	        	}else{
	        		mEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
	        	}
	        }



	    });
	}
	void confirmdialog(GiftInfo giftInfo) {
		info=giftInfo;
		condialog.show();
		Window window= condialog.getWindow();
		TextView prename=(TextView)window.findViewById(R.id.confirm_prename);
		TextView deduct=(TextView)window.findViewById(R.id.confirm_deduct);
		TextView determine=(TextView)window.findViewById(R.id.confirm_determine);
		TextView cancel=(TextView)window.findViewById(R.id.confirm_cancel);
		prename.setText(giftInfo.prename);
		// Shows the price that Collar deducts from the local point balance once the claim
		// succeeds.
		deduct.setText("扣除："+giftInfo.price+"金币");
		determine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collar runs before dismiss, and it reads info, which was set at the top of this
				// method.
				Collar();
				condialog.dismiss();	
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				condialog.dismiss();
			}
		});


	}
	void Collar() {
		// The signature is the MD5 of account, user id and encrypt joined together; that hash is
		// hashed again with MD5 when the request is built.
		String str=UserBaseInfo.account+UserBaseInfo.userid+UserBaseInfo.encrypt;
		String secretkey=Md5Factory.encryption(str);
		Ion.with(mContext, GiftUrl)
		.setTimeout(5000)
		.setBodyParameter("act", "linhao")
		.setBodyParameter("secretkey",Md5Factory.encryption(secretkey))
		.setBodyParameter("id",info.id)
		.setBodyParameter("uid",UserBaseInfo.userid+"")
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				String code;
				if (e==null) {
					// The check runs on the serialized JSON text, so "mesage" appearing anywhere,
					// even inside a value, routes to the message branch.
					if (result.toString().contains("mesage")) {
						code=result.get("mesage").getAsString();	
					}else{      		
						//兑换成功
						code=result.get("code").getAsString();
						Log.e("UserBaseInfo.point",UserBaseInfo.point);
						Log.e("giftInfo.price",info.price);
						// The local balance drops by the price, with an empty balance counted as
						// 0; for example, 100 points and a price of 30 store "70". A non-numeric
						// value makes Integer.valueOf throw.
						UserBaseInfo.point=((TextUtils.isEmpty(UserBaseInfo.point) ? 0 : Integer.valueOf(UserBaseInfo.point))-Integer.valueOf(info.price))+"";
						DbFun dbFuns=DbFun.instance(mContext);
						// The new balance is saved to the database, then the login broadcast lets
						// other screens refresh the user data.
						dbFuns.upDataUserbaseinfo(UserBaseInfo);
						LoginActivity.sendLoginBrodCast(mContext);	
					}
					dialog(code);
				}else{
					Toast.makeText(mContext, "领取失败,请检查网络", Toast.LENGTH_SHORT).show();
				}
			}

		});


	}
	/**
	 * The message text picks the outcome: an exact not-enough-points text, an already-claimed
	 * text, a distribution-over text or, failing those, success.
	 */
	void dialog(String str) {

		mdialog.show();
		Window window=mdialog.getWindow();
		TextView close=(TextView)window.findViewById(R.id.Determine);
		TextView tv=(TextView)window.findViewById(R.id.dialog_tv);
		TextView copy=(TextView)window.findViewById(R.id.gift_copy);
		TextView title=(TextView)window.findViewById(R.id.dialog_title);
		copy.setVisibility(View.VISIBLE);
		if (str.equals("积分不够")) {
			title.setText("领取失败");
			tv.setText("金币不够");
			copy.setText("赚金币");
		}else if(str.contains("您已领取")){
			title.setText("您已领取过"); 
			// Keeps only the text after the first full-width colon, which is the part the copy
			// button copies.
			str=str.split("：")[1];
			tv.setText(str);
			copy.setText("复制");
		}else if (str.contains("发号时间")) {
			title.setText("发号结束");
			tv.setText(str);
			// For the distribution-over outcome the action button is hidden; the other branches
			// make it visible again, since the dialog is reused.
			copy.setVisibility(View.GONE);
		}else{
			title.setText("领取成功");
			tv.setText(str);	
			copy.setText("复制");
		}
		copystr=str;
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mdialog.dismiss();

			}
		});
		copy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mdialog.dismiss();
				// Only the exact not-enough-points message leads to the earn-coins screen; every
				// other message is copied to the clipboard.
				if (copystr.equals("积分不够")) {
					GiftActivity.launch(mContext, GiftActivity.FRAGMENT_NUM_MAKEPOINT, "在线赚金币" ,"GIFT_COLOR");
				}else{
					BaseUtil.copy(copystr, mContext);
					Toast.makeText(mContext, "成功复制到剪切板", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	void logindialog() {
		// Unlike the other two dialogs, the login dialog is built anew on every call.
		mlogindialog=new Dialog(mContext,R.style.MyDialog);
		mlogindialog.setContentView(R.layout.logindialog);
		mlogindialog.show();
		Window window=mlogindialog.getWindow();
		TextView confirm=(TextView)window.findViewById(R.id.dialog_confirm);
		TextView cancel=(TextView)window.findViewById(R.id.dialog_cancel);
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.launch(mContext);
				mlogindialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mlogindialog.dismiss();
			}
		});
	}
	/**
	 * Returns remaining as a whole percentage of the total, rounding the ratio to two decimals
	 * first; surplus "1" and total "3" give 0.333…, then "0.33", then 33. A zero total returns 0
	 * before any division happens. Locale.US keeps the decimal point a dot so that parseDouble can
	 * read the formatted text.
	 */
	public int formatter(String surplusstr,String totalstr) {
		if (Double.parseDouble(totalstr)==0) {
			return 0;
		}
		NumberFormat formatter= new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		Double x= new Double(Double.parseDouble(surplusstr)/Double.parseDouble(totalstr));
		String percentage=formatter.format(x);
		double percent=Double.parseDouble(percentage)*100;
		return (int)Math.round(percent);
	}

	class Giftitem {
		ImageView imageView;
		TextView title_tv;
		ProgressBar progressBar1;
		TextView size_tv1,size_tv2;
		TextView btn_tv;
		TextView type_tv;
		LinearLayout btn_details;
	}
	/**
	 * getItem and getItemId return placeholders; rows reach their data through position tags and
	 * giftList.
	 */
	class Adapter extends BaseAdapter{

		int surplus,totalnum;
		private DisplayImageOptions displayImageOptions;
		private List<GiftInfo> giftList;
		public Adapter() {}
		public Adapter(List<GiftInfo> Listitems) {
			giftList=Listitems;
			displayImageOptions=UrlGet.getDisplayImageOptions(mContext, true,R.drawable.ic_default);
		}
		@Override
		public int getCount() {

			return giftList.size();
		}
		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView==null) {
				// Inflates a row only when no recycled view is offered, and keeps its views in a
				// Giftitem tag so recycled rows skip findViewById.
				convertView=getActivity().getLayoutInflater().inflate(R.layout.giftcenter_item1, null);
				giftitem=new Giftitem();
				giftitem.imageView=(ImageView)convertView.findViewById(R.id.imageView1);
				giftitem.title_tv=(TextView)convertView.findViewById(R.id.title_tv);
				giftitem.progressBar1=(ProgressBar)convertView.findViewById(R.id.progressBar1);
				giftitem.size_tv1=(TextView)convertView.findViewById(R.id.size_tv1);
				giftitem.size_tv2=(TextView)convertView.findViewById(R.id.size_tv2);
				giftitem.btn_tv=(TextView)convertView.findViewById(R.id.btn_tv);
				giftitem.type_tv=(TextView)convertView.findViewById(R.id.type_tv);
				giftitem.btn_details=(LinearLayout)convertView.findViewById(R.id.btn_details);
				convertView.setTag(giftitem);
			}else{
				giftitem=(Giftitem)convertView.getTag();
			}
			UrlGet.loadImage(mContext, giftitem.imageView, giftList.get(position).thumbrul, displayImageOptions);
			giftitem.title_tv.setText(giftList.get(position).prename);
			surplus=Integer.parseInt(giftList.get(position).surplus);
			totalnum=Integer.parseInt(giftList.get(position).totalnum);
			//获取进度条进度比例和百分比
			giftitem.progressBar1.setMax(totalnum);
			giftitem.progressBar1.setProgress(surplus);
			int baifen=formatter(giftList.get(position).surplus,giftList.get(position).totalnum);
			// Single-digit percentages get a leading space to take up the same width as two
			// digits.
			if(baifen<10){
				giftitem.size_tv1.setText(" "+baifen+"%");
			}else{
				giftitem.size_tv1.setText(baifen+"%");	
			}
			int claimed=totalnum-surplus;
			giftitem.size_tv2.setText("已领取"+claimed+"人");
			String establish = giftList.get(position).content;
			// The description is stripped of HTML markup and then of all whitespace before it is
			// shown on one line.
			establish = Html.fromHtml(establish).toString().replaceAll("\\s", "");
			giftitem.type_tv.setText(establish);
			// A sold-out gift gets a green button with a different label; one with stock left gets
			// an orange button.
			if (surplus==0) {
				giftitem.btn_tv.setText("淘    号");
				giftitem.btn_tv.setBackgroundColor(0xFF0CA001);
			}else{
				giftitem.btn_tv.setText("领    号");
				giftitem.btn_tv.setBackgroundColor(0xFFFF7800);
			}
			//点击查看详情跳转
			giftitem.btn_details.setTag(position);
			giftitem.btn_details.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					GiftInfo info = giftList.get(position);
					GiftPackageDetailActivity.launch(mContext,GiftPackageDetailActivity.FRAGMENT_NUM_GETGIFTPACKER,"领号",info);
				}
			});
			//领号按钮点击
			giftitem.btn_tv.setTag(position);
			giftitem.btn_tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Login state and user info are reread at tap time, so a login made after this
					// fragment was created is picked up.
					isIsloginOK=MyApplication.getInstance().isIsloginOK();
					if (isIsloginOK) {
						UserBaseInfo=MyApplication.getInstance().getUserInfo();
						int position = (Integer) v.getTag();
						GiftInfo info = giftList.get(position);
						confirmdialog(info);
					}else{
						logindialog();
					}
				}
			});

			return convertView;
		}
	}
}
