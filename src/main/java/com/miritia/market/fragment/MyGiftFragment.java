/*
 * Shows the logged-in user's claimed gift packs, fetched from the server with a key derived from
 * the user's account data. Each row offers its code for copying unless the pack's dates mark it
 * expired. onActivityCreated binds the adapter and empty view before getdata sends the request.
 * The callback either fills the adapter or picks an empty state, and records which one in
 * NOTDATA_TYPE, so the shared retry button either opens the gift center or repeats the request.
 * Tapping a row opens that pack's detail screen.
 */
package com.miritia.market.fragment;

import android.content.Context;
import android.os.Bundle;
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
import com.miritia.market.activity.GiftActivity;
import com.miritia.market.activity.GiftPackageDetailActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.member.GiftInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.Md5Factory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyGiftFragment extends BaseFragment implements View.OnClickListener {

	private ListView mygift_listview;
	private MyAdapter myAdapter;
	private ArrayList<GiftInfo> giftInfos;
	private EmptyViewManager mEmptyViewManager;

	/**
	 * These are the empty-state modes read by doRetry: 1 means the user has no packs and 2 means
	 * the request failed. The initial 0 matches neither case, so retry does nothing until getdata
	 * sets a mode.
	 */
	private final int NOTDATA_TYPE_GIFT = 1;
	private final int NOTDATA_TYPE_NET = NOTDATA_TYPE_GIFT + 1;
	private int NOTDATA_TYPE = 0;

	public static MyGiftFragment newInstance() {
		MyGiftFragment f = new MyGiftFragment();
		Bundle b = new Bundle();

		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mygiftgragment_layout, null);
		findview(view);
		return view;
	}

	private void findview(View view) {
		mygift_listview = (ListView) view.findViewById(R.id.mygift_listview);
		mEmptyViewManager = new EmptyViewManager(view, mygift_listview);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindview();
		getdata();
	}

	private void bindview() {
		myAdapter = new MyAdapter(mContext);
		mygift_listview.setAdapter(myAdapter);
		mygift_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition reads from the adapter, so this is the GiftInfo bound at the
				// tapped row.
				GiftInfo item = (GiftInfo) parent.getItemAtPosition(position);
				GiftPackageDetailActivity.launch(mContext, GiftPackageDetailActivity.FRAGMENT_NUM_GETGIFTPACKER, "领号", item);
			}
		});
		

		mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {

			@Override
			public void doRetry() {
				switch (NOTDATA_TYPE) {
				case NOTDATA_TYPE_GIFT:
					GiftActivity.launch(mContext, GiftActivity.FRAGMENT_NUM_GIFTCENTER, "礼包中心", "GIFT_COLOR");
					// After the gift center is launched, the current screen is finished so the
					// gift center takes its place; mContext is used as an Activity here.
					mContext.finish();
					break;
                  case NOTDATA_TYPE_NET:
                	  getdata();
                	  break;
                  default:
                	  break;
				}

			}
		});

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		default:
			break;
		}

	}

	private void getdata() {
		// Loading is shown only while the list is empty; getCount reflects the rows the adapter
		// holds.
		if(mygift_listview.getCount() == 0){
			mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}
		UserBaseInfo userInfo = MyApplication.getInstance().getUserInfo();
		// Each request builds a new list, so setElements receives a fresh list rather than the one
		// currently shown.
		giftInfos = new ArrayList<GiftInfo>();
		// secret key is the MD5 of the MD5 of account + userid + encrypt
		String inner = Md5Factory.encryption(userInfo.account+userInfo.userid+userInfo.encrypt);
		String encryption = Md5Factory.encryption(inner);
		// The request times out after 3000 ms, and a timeout reaches the callback as a non-null
		// exception.
		Ion.with(mContext,"https://api.market.example/api.php?op=libao")
		.setTimeout(3000)
		.setBodyParameter("act", "mylibao")
		.setBodyParameter("secretkey", encryption)
		.setBodyParameter("uid", userInfo.userid+"")
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {

			@Override
			public void onCompleted(Exception e, JsonObject json) {
				// The state is reset to normal first; each branch below applies an empty state
				// again only when the list has no rows.
				mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
				if (e==null) {
					String asString = json.get("mesage").getAsString();
					// Rows are parsed only when the message equals the has-packs text; any other
					// message is treated as the user having no packs.
					if (asString.equals("有相关礼包")) {
						JsonArray asJsonArray = json.get("giftinfo").getAsJsonArray();
						for (int i = 0; i < asJsonArray.size(); i++) {
							GiftInfo giftInfo =new GiftInfo();
							JsonObject asJsonObject = asJsonArray.get(i).getAsJsonObject();
							// All fields are stored as strings; the adapter later turns starttime
							// and endtime into dates.
							giftInfo.id=asJsonObject.get("id").getAsString();
							giftInfo.title=asJsonObject.get("prename").getAsString();
							giftInfo.code=asJsonObject.get("code").getAsString();
							giftInfo.thumbrul=asJsonObject.get("thumb").getAsString();
							giftInfo.starttime=asJsonObject.get("starttime").getAsString();
							giftInfo.endtime=asJsonObject.get("endtime").getAsString();
							giftInfos.add(giftInfo);
						}
						myAdapter.setElements(giftInfos);
						if (mygift_listview.getCount() == 0) {
							mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
						}
					}else {
						// The retry screen doubles as a prompt here: its text and button are
						// relabelled, and NOTDATA_TYPE_GIFT makes the button open the gift center.
						if (mygift_listview.getCount() == 0) {
							mEmptyViewManager.setRetryStringDefault("亲，你还没礼包，赶快去领吧！");
							mEmptyViewManager.setButtonStringDefault("领礼包去");
							mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
							NOTDATA_TYPE=NOTDATA_TYPE_GIFT;
						}
					}
					
				}else {
					if (mygift_listview.getCount() == 0) {
						// A network failure relabels the same retry screen, and NOTDATA_TYPE_NET
						// makes its button send the request again.
						mEmptyViewManager.setNoDataDefault("无网络");
						mEmptyViewManager.setButtonStringDefault("点击重试");
						mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
						NOTDATA_TYPE=NOTDATA_TYPE_NET;
					}
				}
				
				
			}
		});

	}


	/**
	 * Binds each GiftInfo to a row showing its title, code, date range and thumbnail, plus a
	 * button that copies the code or marks the pack as expired.
	 */
	class MyAdapter extends TypedListAdapter<GiftInfo> {
		private DisplayImageOptions displayImageOptions = UrlGet
				.getDisplayImageOptions(mContext, true,
						R.drawable.ic_default);
		/**
		 * The formatter is created when the first row is inflated and is shared by every row after
		 * that; the first getView call always inflates, so it exists before any format call.
		 */
		private SimpleDateFormat formatter;

		public MyAdapter(Context context) {
			super(context);
		}

		class ViewHolder {
			TextView mygift_title;
			TextView mygift_code;
			TextView mygift_copybtn;
			TextView mygift_date;
			ImageView mygift_thumb;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder =new ViewHolder();
				convertView=cInflater.inflate(R.layout.mygiftlistview_item, null);
				viewHolder.mygift_copybtn=(TextView) convertView.findViewById(R.id.mygift_copybtn);
				viewHolder.mygift_title=(TextView) convertView.findViewById(R.id.mygift_title);
				viewHolder.mygift_code=(TextView) convertView.findViewById(R.id.mygift_code);
				viewHolder.mygift_date=(TextView) convertView.findViewById(R.id.mygift_date);
				viewHolder.mygift_thumb=(ImageView) convertView.findViewById(R.id.mygift_thumb);
				formatter=new SimpleDateFormat("yyyy-MM-dd");
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final GiftInfo giftInfo = this.getItem(position);
			// Times are counts of seconds held as strings; appending "000" turns them into
			// milliseconds for Date, so "60" becomes 60000.
			String startime = formatter.format(new Date(Long.valueOf(giftInfo.starttime+"000")));
			String endtime = formatter.format(new Date(Long.valueOf(giftInfo.endtime+"000")));
			// BaseUtil.isTiemout receives the start and end dates, and its result chooses the
			// button state below.
			boolean tiemout = BaseUtil.isTiemout(new Date(Long.valueOf(giftInfo.starttime+"000")), new Date(Long.valueOf(giftInfo.endtime+"000")));
			viewHolder.mygift_title.setText(giftInfo.title);
			viewHolder.mygift_code.setText(giftInfo.code);
			viewHolder.mygift_date.setText(startime+"至"+endtime);
			UrlGet.loadImage(mContext, viewHolder.mygift_thumb, giftInfo.thumbrul, displayImageOptions);
			// Expired rows get a non-copy label and have their listener cleared, because a
			// recycled row would otherwise keep an earlier row's copy action.
			if (tiemout) {
				
				viewHolder.mygift_copybtn.setText("过期");
				viewHolder.mygift_copybtn.setOnClickListener(null);
			}else {
				viewHolder.mygift_copybtn.setText("复制");
				// The listener captures this row's final giftInfo, so each click copies the code
				// of the row it was bound to.
				viewHolder.mygift_copybtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The code is copied through BaseUtil, and a toast confirms it.
						BaseUtil.copy(giftInfo.code, mContext);
						Toast.makeText(mContext, "成功复制到剪切板", Toast.LENGTH_SHORT).show();
						
					}
				});
			}
			
			return convertView;
		}

		
	}

}
