/*
 * Searches gift packs by a keyword, lists them, and lets a logged-in user claim one for a point
 * price. newInstance stores the keyword in the arguments; onCreate reads it along with the login
 * state and user record. onCreateView builds the two reusable dialogs, creates the empty-view
 * manager and starts the search, whose callback fills the shared list and installs the adapter. A
 * row's claim button checks login at click time and opens either the login prompt or the confirm
 * dialog, which stores the chosen gift in info for Collar to send before dialog shows the server's
 * answer.
 */
package com.miritia.market;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.GiftInfo;
import com.miritia.market.member.UserBaseInfo;
import com.miritia.market.util.Md5Factory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 礼包搜索界面
 */
public class GiftSearchFragment extends BaseFragment {
	/**
	 * Holds the parsed search results; it is created in onCreateView, each search callback appends
	 * to it, and the adapter keeps a reference to this same list.
	 */
	private List<GiftInfo> list;
	private ListView listView;
	/**
	 * View holder of the row most recently bound by the adapter; it is reassigned on every getView
	 * call, so it is only meaningful inside that call.
	 */
	private Giftitem giftitem;
	private String key;  //搜索关键字
	private final String GiftUrl="https://www.market.example/api.php?op=libao";
	 Dialog mdialog;   //点击领号弹出的提示对话框
	 Dialog mlogindialog;   //领号需要登录的时候弹出的提示对话框
	 Dialog condialog;
    /**
     * Login flag read in onCreate and read again each time a claim button is clicked, so a login
     * made after the list opened is seen.
     */
    Boolean isIsloginOK;//登录状态	
    /**
     * User record whose account, userid, encrypt and point feed the claim request; point is
     * lowered locally after a successful claim.
     */
    UserBaseInfo  UserBaseInfo;
	EmptyViewManager mEmptyViewManager;
	/**
	 * Gift picked in confirmdialog; Collar reads its id and price, so confirmdialog must run
	 * first.
	 */
	GiftInfo info;
	/**
	 * 初始化
	 * @param key  搜索关键字
	 * @return 新的礼包搜索界面
	 */
	public static GiftSearchFragment newInstance(String key) {
		// Passing the keyword through the arguments keeps it available when the system recreates
		// the fragment, since onCreate reads it back from there.
		GiftSearchFragment f=new GiftSearchFragment();
		Bundle b = new Bundle();
		b.putString("key", key);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both values are snapshots; the claim click handler fetches them again before use.
		isIsloginOK=MyApplication.getInstance(mContext).isIsloginOK();
		UserBaseInfo=MyApplication.getInstance(mContext).getUserInfo();
		key=getArguments().getString("key");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both dialogs are built once per view here and only shown later; their button listeners
		// are attached again each time they are shown.
		View view=inflater.inflate(R.layout.giftsearch_layout, null);
		list=new ArrayList<GiftInfo>();
		mdialog=new Dialog(mContext,R.style.MyDialog);
	    mdialog.setContentView(R.layout.gift_dialog);
	    condialog=new Dialog(mContext,R.style.MyDialog);
	    condialog.setContentView(R.layout.gift_confirmdialog);
		// findview must run before getSearch, because the search immediately sets the loading
		// state on the empty-view manager that findview creates.
		findview(view);
		getSearch(key);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, so mEmptyViewManager already exists; the retry callback
		// reruns the search with the same keyword.
		bindView();
	}
		private void bindView() {
			mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
				@Override
				public void doRetry() {
					getSearch(key);
				}
			});
		}

		
	
	void findview(View view){
		listView=(ListView)view.findViewById(R.id.search_listview);
		 mEmptyViewManager = new EmptyViewManager(view, listView);
	}
	/**
	 * 按关键字搜索礼包
	 */
	void getSearch(String key){
		 // Posts act=search, the keyword and a page size of 100 as form fields, with a 5000 ms
		 // timeout; the callback runs once with either an exception or the parsed JSON object.
		 mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		   Ion.with(mContext,GiftUrl).setTimeout(5000)
		   .setBodyParameter("act", "search")
		   .setBodyParameter("q", key)
		   .setBodyParameter("pagesize", "100")
		   .asJsonObject()
		   .setCallback(new FutureCallback<JsonObject>() {
		     @Override
		     public void onCompleted(Exception e, JsonObject result) {
		    	 // The loading state is cleared before branching so that each outcome sets its own
		    	 // final state: retry on a network or parse error, and no-data when nothing was
		    	 // listed.
		    	 mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
		    	 if (e==null) {
		    		 result.toString();
		    		    JsonElement dataElement = result.get("data");
		    		  // A response without a data field adds nothing and leaves any earlier
		    		  // adapter in place.
		    		  if (dataElement != null) {
		    			  JsonArray jsonArray = result.get("data").getAsJsonArray();
		    			  for (int i = 0; i < jsonArray.size(); i++) {
		    				  GiftInfo mGiftInfo=new GiftInfo();
		    		
		    				  JsonObject asJsonObject = jsonArray.get(i).getAsJsonObject();
		    		
		    				  // Every field is read as a string, including the counts and the
		    				  // price, which the adapter and Collar parse to numbers later.
		    				  mGiftInfo.title= asJsonObject.get("title").getAsString();
		    				  mGiftInfo.thumbrul=asJsonObject.get("thumb").getAsString();
		    				  mGiftInfo.prename=asJsonObject.get("prename").getAsString();
		    				  mGiftInfo.totalnum=asJsonObject.get("alltotal").getAsString();
		    				  mGiftInfo.surplus=asJsonObject.get("total").getAsString();
		    				  mGiftInfo.endtime=asJsonObject.get("endtime").getAsString();
		    				  mGiftInfo.content=asJsonObject.get("content").getAsString();
		    				  mGiftInfo.id=asJsonObject.get("id").getAsString();
		    				  mGiftInfo.price=asJsonObject.get("price").getAsString();
		    				  list.add(mGiftInfo);
		    			  }
		    			  // A new adapter is installed after each successful search, wrapping the
		    			  // same list object.
		    			  Adapter adapter=new Adapter(list);
		    			  listView.setAdapter(adapter);
		    		  }	
		    		  // ListView reports 0 both when no adapter was set and when the array was
		    		  // empty, so either case shows the no-data message.
		    		  if (listView.getCount()==0) {
		    				mEmptyViewManager.setNoDataDefault("没有相关数据");
							mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
						}
		    	 }else {
		    		 	mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
		    	 }
		     }
		 });
	}
	
	/**
	 * 领取提示对话框
	 */
	void confirmdialog(GiftInfo giftInfo){
		// The chosen gift is kept in a field because the confirm button's listener calls Collar,
		// which takes no argument.
		info=giftInfo;
		condialog.show();
		Window window=condialog.getWindow();
		TextView prename=(TextView) window.findViewById(R.id.confirm_prename);
		TextView deduct=(TextView) window.findViewById(R.id.confirm_deduct);
		TextView determine=(TextView) window.findViewById(R.id.confirm_determine);
		TextView cancel=(TextView) window.findViewById(R.id.confirm_cancel);
		prename.setText(giftInfo.prename);
		deduct.setText("扣除："+giftInfo.price+"统一币");
		// Listeners are set again on every show because condialog is shared by all rows; the
		// newest listener replaces the one set for an earlier gift.
		determine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Collar();
				condialog.dismiss();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				condialog.dismiss();
			}
		});
	}
	
	/**
	 * 领取礼包
	 */
	void Collar(){
		// The secret is the concatenation of account, userid and encrypt, hashed with Md5Factory;
		// that hash is hashed a second time before it is sent.
		String source=UserBaseInfo.account+UserBaseInfo.userid+UserBaseInfo.encrypt;
	   String secretkey=Md5Factory.encryption(source);
	   Ion.with(mContext,GiftUrl).setTimeout(5000)
	   .setBodyParameter("act", "linhao")
	   .setBodyParameter("secretkey", Md5Factory.encryption(secretkey))
	   .setBodyParameter("id", info.id)
	   .setBodyParameter("uid", UserBaseInfo.userid+"")
	   .asJsonObject()
	   .setCallback(new FutureCallback<JsonObject>() {
	     @Override
	     public void onCompleted(Exception e, JsonObject result) {
	    	 if (e==null) {
	    		 String ss;
	    		 // The response counts as a success when its JSON text has no "mesage" key, and
	    		 // the code field becomes the text to show; otherwise the mesage field is shown.
	    		 if (!result.toString().contains("mesage")) {
	    			 ss=result.get("code").getAsString();
					 Log.e("UserBaseInfo.point", UserBaseInfo.point);
					 Log.e("giftInfo.price", info.price);
					 
					 // Points and price are integers in string form, and an empty point counts as
					 // 0. For example, point "50" and price "20" leave "30", which is saved to the
					 // database and announced with the login broadcast.
					 int point=(TextUtils.isEmpty(UserBaseInfo.point) ? 0 : Integer.valueOf(UserBaseInfo.point));
					 int price=(Integer.valueOf(info.price));
					 int remaining=point-price;
					 UserBaseInfo.point=remaining+"";
					 DbFun dbFun = DbFun.instance(mContext);
					 dbFun.upDataUserbaseinfo(UserBaseInfo);
					 LoginActivity.sendLoginBrodCast(mContext);
				}else {
					 ss=result.get("mesage").getAsString();
				}
	    		 // Both the success code and the error message go through dialog, which chooses
	    		 // the title from the text.
	    		 dialog(ss);
	    	 }else {
	    		 // Network or parse failures show a toast instead of the result dialog.
	    		 Toast.makeText(mContext, "领取失败,请检查网络", Toast.LENGTH_SHORT).show();
	    	 }
	     }
	 });
	}
	
	
	/**
	 * 礼包领取结果的提示对话框
	 */
	void dialog(String ss){
		  mdialog.show();
		     Window window=mdialog.getWindow();
		     TextView determine=(TextView) window.findViewById(R.id.Determine);
		     TextView dialog_tv=(TextView) window.findViewById(R.id.dialog_tv);
		     TextView dialog_title=(TextView) window.findViewById(R.id.dialog_title);
		    // The first check needs an exact match with the server text, while the second needs
		    // only a substring; any other text is shown as a success.
		    if (ss.equals("积分不够")) {
		    	dialog_title.setText("领取失败");
		    	dialog_tv.setText("金币不够");
			}else if (ss.contains("您已领取")) {
				dialog_title.setText("您已领取过");
				// Shows the segment after the first full-width colon of the server message.
				dialog_tv.setText(ss.split("：")[1]);
			}else {
				 dialog_title.setText("领取成功");
				 dialog_tv.setText(ss);
			}
		     determine.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					mdialog.dismiss();
				}
			});
	}
	
	/**
	 * 领取礼包需要登录时的提示对话框
	 */
	void logindialog(){
		// Unlike the other two dialogs, this one is created anew on every call.
		mlogindialog=new Dialog(mContext,R.style.MyDialog);
		mlogindialog.setContentView(R.layout.logindialog);
		mlogindialog.show();
		Window window=mlogindialog.getWindow();
		TextView confirm=(TextView) window.findViewById(R.id.dialog_confirm);
		TextView cancel=(TextView) window.findViewById(R.id.dialog_cancel);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the login screen; nothing is refreshed here, but the next claim click
				// reads the login state again.
				LoginActivity.launch(mContext);
				mlogindialog.dismiss();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mlogindialog.dismiss();
			}
		});
	}
	
	/**
	 * Binds GiftInfo rows with the view-holder pattern, storing the holder in each row's tag so
	 * that recycled rows skip findViewById.
	 */
	class Adapter extends BaseAdapter{
		private List<GiftInfo> giftList;	
		/**
		 * Scratch values for the row being bound; each getView call overwrites them.
		 */
		int surplus,totalnum;
		private DisplayImageOptions displayImageOptions;
		public Adapter(List<GiftInfo> Listitems) {
			giftList = Listitems;
			// The image options use ic_default as the thumbnail placeholder.
			displayImageOptions=UrlGet.getDisplayImageOptions(mContext,true,R.drawable.ic_default);
		}
		
		public Adapter() {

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
		public View getView(int position, View convertView,	ViewGroup parent) {
		if (convertView==null) {
			convertView=getActivity().getLayoutInflater().inflate(R.layout.giftcenter_item1, null);
			giftitem=new Giftitem();
			giftitem.imageView=(ImageView) convertView.findViewById(R.id.imageView1);
			giftitem.title_tv=(TextView) convertView.findViewById(R.id.title_tv);
			giftitem.progressBar1 = (ProgressBar) convertView.findViewById(R.id.progressBar1);
			giftitem.size_tv1=(TextView) convertView.findViewById(R.id.size_tv1);
			giftitem.size_tv2=(TextView) convertView.findViewById(R.id.size_tv2);
			giftitem.btn_tv=(TextView) convertView.findViewById(R.id.btn_tv);
			giftitem.type_tv=(TextView) convertView.findViewById(R.id.type_tv);
			giftitem.btn_details=(LinearLayout) convertView.findViewById(R.id.btn_details);
			convertView.setTag(giftitem);
		}else {
			giftitem=(Giftitem) convertView.getTag();
		}
		
		UrlGet.loadImage(mContext, giftitem.imageView,giftList.get(position).thumbrul, displayImageOptions);
		giftitem.title_tv.setText(giftList.get(position).prename);
		// surplus and totalnum must be integer strings; the bar's maximum is the total and its
		// progress is the remaining count, so a fuller bar means more are left.
		surplus=Integer.parseInt(giftList.get(position).surplus);
		totalnum=Integer.parseInt(giftList.get(position).totalnum);
		giftitem.progressBar1.setMax(totalnum);
		giftitem.progressBar1.setProgress(surplus);
		// formatter returns the remaining share as a whole percent, and values under 10 get a
		// leading space; e.g. 1 of 20 gives 5 and shows " 5%".
		int percent=formatter(giftList.get(position).surplus,giftList.get(position).totalnum);
		if (percent<10) {
			giftitem.size_tv1.setText(" "+percent+"%");
		}else {
			giftitem.size_tv1.setText(percent+"%");
		}
		// The claimed count is the total minus the remaining count; e.g. 200 total with 37 left
		// shows 163.
		int claimedCount=totalnum-surplus;
		giftitem.size_tv2.setText("已领取"+claimedCount+"人");
		String s = giftList.get(position).content;//从服务器获取字符串
		// Html.fromHtml strips the markup, then all whitespace is removed so the summary is shown
		// as one run of text.
		s = Html.fromHtml(s).toString();//去掉一些html标签
		s = s.replaceAll("\\s",""); //将空白字符去掉
		giftitem.type_tv.setText(s);
		// A gift with 0 remaining gets a different label and a green background; otherwise the row
		// shows the claim label on orange.
		if (surplus==0) {
			giftitem.btn_tv.setText("淘    号");
			giftitem.btn_tv.setBackgroundColor(0xff0CA001);
		}else {
			giftitem.btn_tv.setText("领    号");
			giftitem.btn_tv.setBackgroundColor(0xffFF7800);
		}
		
		// The position is stored in the tag at bind time because convertView is reused; the
		// listener reads the tag rather than a position captured for an older row.
		giftitem.btn_details.setTag(position);
		giftitem.btn_details.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position=(Integer) v.getTag();
				GiftInfo info=giftList.get(position);
				// Opens the detail screen on its get-gift-pack fragment with the selected
				// GiftInfo.
				GiftPackageDetailActivity.launch(mContext, GiftPackageDetailActivity.FRAGMENT_NUM_GETGIFTPACKER,"领号",info);
			}
		});
		
		giftitem.btn_tv.setTag(position);
		giftitem.btn_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The login state and user record are read again at click time, so that Collar
				// later uses the current account.
				isIsloginOK=MyApplication.getInstance(mContext).isIsloginOK();
				if (isIsloginOK) {
					UserBaseInfo=MyApplication.getInstance(mContext).getUserInfo();
					int position=(Integer) v.getTag();
					GiftInfo info=giftList.get(position);
					confirmdialog(info);
				}else {
					logindialog();
				}
			}
		});
		return convertView;
		}
	}
	/**
	 * Holds one row's views so getView can reach them through the row's tag.
	 */
	class Giftitem{
		ImageView imageView;//图片
		TextView title_tv;  //标题
		ProgressBar progressBar1;//进度条
		TextView size_tv1,size_tv2,btn_tv,type_tv;
		LinearLayout btn_details;//详情按钮
	}
	
	/**
	 * 对数字进行计算并格式化
	 * @param surplus  数据一
	 * @param totalnum  数据二
	 * @return 百分比
	 */
	public int formatter(String surplus,String totalnum){
		 // Formats the ratio to two decimals with US symbols, so the separator is always a dot
		 // that parseDouble can read back, then multiplies by 100 and rounds; e.g. "2" of "3"
		 // gives 0.6667, "0.67" and 67.
		 NumberFormat formatter = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)); 
       double total=Double.parseDouble(totalnum);
       // A zero total returns 0 instead of dividing by zero.
       if (total==0) {
           return 0;
       }
       Double ratio = new Double(Double.parseDouble(surplus)/total);
       String ratioText=formatter.format(ratio);
       return (int)Math.round((Double.parseDouble(ratioText))*100);
	}
}
