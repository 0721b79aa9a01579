/*
 * Builds the gift-center screen: three tabbed lists of gift packs, each loaded by its own POST
 * request, plus a four-slot "hot" strip drawn from all three lists together. onCreateView creates
 * the lists, dialogs and adapters and starts the three requests; onActivityCreated then attaches
 * click and tab listeners through bindView. Each request's callback parses the returned "giftinfo"
 * array into GiftInfo objects, hands the list to its adapter and calls init to reshuffle the hot
 * strip. Claiming a pack in a row runs a login check, then confirmdialog, then Collar, and
 * Collar's reply goes to dialog; info and copystr carry state between these steps.
 */
package com.miritia.market.fragment;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.miritia.market.activity.LoginActivity;
import com.miritia.market.activity.SearchDetailActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.EmptyViewManager.EmptyStyle;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.member.GiftInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.Md5Factory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GiftCenterFragment extends BaseFragment implements
		OnClickListener {

	private View mView;
	/**
	 * Tab buttons; the RadioGroup listener set in bindView decides which list container is shown.
	 */
	private RadioButton mBtn_gift_Privilege, mBtn_gift_Guild,
			mBtn_gift_Activity;
	private TextView tv_gift_1, tv_gift_2, tv_gift_3, tv_gift_4, determine;
	private ImageView img_gift_1, img_gift_2, img_gift_3, img_gift_4;
	private RadioGroup mRadioGroup;
	Dialog condialog, mdialog, mlogindialog;
	private ListView privilege_listview, sociaty_listview, activitys_listview;
	LinearLayout privilege_linear, sociaty_linear, activitys_linear;
	private EditText et_gift_sou;
	private Button btn_gift_sou;
	/**
	 * Backing lists, one per tab; hotlist is rebuilt from the other three each time init runs.
	 */
	private List<GiftInfo> Privilegelist, sociatylist, activityslist, hotlist;
	private List<ImageView> imglist;
	private List<TextView> tvlist;
	GiftInfo info;
	int privilepage = 1;
	/**
	 * Text held by the result dialog so its second button can act on it after dialog returns.
	 */
	String copystr;
	/**
	 * Refreshed from MyApplication before each claim; Collar reads account, userid and encrypt
	 * from it and writes back point.
	 */
	public UserBaseInfo UserBaseInfo;
	Boolean isIsloginOK;
	private DisplayImageOptions displayImageOptions;
	/**
	 * Endpoint shared by the three list requests and by the claim request; the "act" body
	 * parameter selects the operation.
	 */
	private final String GiftUrl = "https://www.giftstore.example/api.php?op=libao";
	/**
	 * Each manager switches a tab between loading, normal, no-data and retry states, and its retry
	 * hook re-runs that tab's request.
	 */
	EmptyViewManager privilegeEmptyViewManager,sociatyEmptyViewManager,activitysEmptyViewManager;
	ItemAdapter01 privilege_adapter, sociaty_adapter, activitys_adapter;
	/**
	 * Row holder of whichever row getView bound last; each row keeps its own holder as its view
	 * tag.
	 */
	Giftitem giftitem;
	private TextView dialog_tv;

	/**
	 * Gives the fragment an empty argument bundle; no arguments are read.
	 */
	public static GiftCenterFragment newInstance() {

		GiftCenterFragment f = new GiftCenterFragment();
		Bundle b = new Bundle();
		f.setArguments(b);
		return f;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Snapshot of the logged-in user; a row's claim button refreshes it before use.
		UserBaseInfo = MyApplication.getInstance().getUserInfo();
		displayImageOptions = UrlGet.getDisplayImageOptions(mContext, true,
				R.drawable.ic_default);

	}

	/**
	 * Listeners are attached here, after onCreateView has found every view that bindView touches.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The lists and adapters must exist before the requests start, since each get*Gift method
		// checks its adapter's count before showing the loading state.
		Privilegelist = new ArrayList<GiftInfo>();
		sociatylist = new ArrayList<GiftInfo>();
		activityslist = new ArrayList<GiftInfo>();
		hotlist = new ArrayList<GiftInfo>();
		imglist = new ArrayList<ImageView>();
		tvlist = new ArrayList<TextView>();
		mView = inflater.inflate(R.layout.giftcenter_layout, null);
		// Result and confirm dialogs are built once and reused; their buttons are rebound each
		// time they are shown.
		mdialog = new Dialog(mContext, R.style.MyDialog);
		mdialog.setContentView(R.layout.gift_dialog);

		condialog = new Dialog(mContext, R.style.MyDialog);
		condialog.setContentView(R.layout.gift_confirmdialog);
		privilege_adapter = new ItemAdapter01(mContext);
		sociaty_adapter = new ItemAdapter01(mContext);
		activitys_adapter = new ItemAdapter01(mContext);
		// findView creates the empty-view managers that the three requests below need, so it has
		// to run first.
		findView(mView);
		// The three requests run asynchronously and may finish in any order; each calls init, so
		// the hot strip ends up built from whatever lists have arrived so far.
		getprivilegeGift();
		getsociatyGift();
		getactivitysGift();
		privilege_listview.setAdapter(privilege_adapter);
		sociaty_listview.setAdapter(sociaty_adapter);
		activitys_listview.setAdapter(activitys_adapter);
		return mView;
	}

	/**
	 * Reads widgets from mView, not from the view argument, for the header part; both are the same
	 * inflated layout here.
	 */
	private void findView(View view) {

		et_gift_sou = (EditText) mView.findViewById(R.id.et_gift_sou);
		btn_gift_sou = (Button) mView.findViewById(R.id.btn_gift_sou);
		img_gift_1 = (ImageView) mView.findViewById(R.id.img_gift_1);
		img_gift_2 = (ImageView) mView.findViewById(R.id.img_gift_2);
		img_gift_3 = (ImageView) mView.findViewById(R.id.img_gift_3);
		img_gift_4 = (ImageView) mView.findViewById(R.id.img_gift_4);
		tv_gift_1 = (TextView) mView.findViewById(R.id.tv_gift_1);
		tv_gift_2 = (TextView) mView.findViewById(R.id.tv_gift_2);
		tv_gift_3 = (TextView) mView.findViewById(R.id.tv_gift_3);
		tv_gift_4 = (TextView) mView.findViewById(R.id.tv_gift_4);
		mBtn_gift_Activity = (RadioButton) mView
				.findViewById(R.id.btn_gift_Activity);
		mBtn_gift_Guild = (RadioButton) mView.findViewById(R.id.btn_gift_Guild);
		mBtn_gift_Privilege = (RadioButton) mView
				.findViewById(R.id.btn_gift_Privilege);

		mRadioGroup = (RadioGroup) view.findViewById(R.id.gifts_radiogroup);

		// Privilege tab starts checked; its container is expected to be the visible one in the
		// layout, because the change listener only runs on later changes.
		mBtn_gift_Privilege.setChecked(true);
		privilege_listview = (ListView) view
				.findViewById(R.id.privilege_listview);
		sociaty_listview = (ListView) view.findViewById(R.id.sociaty_listview);
		activitys_listview = (ListView) view
				.findViewById(R.id.activitys_listview);
		privilege_linear = (LinearLayout) view
				.findViewById(R.id.privilege_linear);
		sociaty_linear = (LinearLayout) view.findViewById(R.id.sociaty_linear);
		activitys_linear = (LinearLayout) view
				.findViewById(R.id.activitys_linear);

		privilegeEmptyViewManager = new EmptyViewManager(privilege_linear,
				privilege_listview);
		sociatyEmptyViewManager = new EmptyViewManager(sociaty_linear,
				sociaty_listview);
		activitysEmptyViewManager = new EmptyViewManager(activitys_linear,
				activitys_listview);
		// Retry hooks call the same loader again; new items are appended to the tab's existing
		// list.
		privilegeEmptyViewManager
				.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
					@Override
					public void doRetry() {
						getprivilegeGift();
					}
				});
		sociatyEmptyViewManager
				.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
					@Override
					public void doRetry() {
						getsociatyGift();
					}
				});
		activitysEmptyViewManager
				.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
					@Override
					public void doRetry() {
						getactivitysGift();
					}
				});
	}

	/**
	 * 填充热礼包数据
	 */
	void init() {
		// Merges all three tabs and shuffles them, so slots 1 to 4 show random packs and change
		// whenever any list finishes loading. With 2 privilege, 1 guild and 0 activity packs the
		// size is 3, so the strip keeps its previous contents.
		hotlist.clear();
		hotlist.addAll(Privilegelist);
		hotlist.addAll(activityslist);
		hotlist.addAll(sociatylist);
		Collections.shuffle(hotlist);
		// 不足四个礼包时无法填充热礼包
		if (hotlist.size() < 4) {
			return;
		}
		// Slot n shows hotlist item n-1; onClick relies on this same index mapping.
		UrlGet.loadImage(mContext, img_gift_1, hotlist.get(0).thumbrul,
				displayImageOptions);
		UrlGet.loadImage(mContext, img_gift_2, hotlist.get(1).thumbrul,
				displayImageOptions);
		UrlGet.loadImage(mContext, img_gift_3, hotlist.get(2).thumbrul,
				displayImageOptions);
		UrlGet.loadImage(mContext, img_gift_4, hotlist.get(3).thumbrul,
				displayImageOptions);
		tv_gift_1.setText(hotlist.get(0).title);
		tv_gift_2.setText(hotlist.get(1).title);
		tv_gift_3.setText(hotlist.get(2).title);
		tv_gift_4.setText(hotlist.get(3).title);

	}

	@Override
	public void onClick(View v) {
		// Hot-image taps are ignored until init has had at least four packs to show; the search
		// button is exempt. Tab buttons also reach this method but fall through to default.
		if (v.getId() != R.id.btn_gift_sou && hotlist.size() < 4) {
			return;
		}
		switch (v.getId()) {
		case R.id.btn_gift_sou:
			// Blank input shows a toast and stops; any non-empty text, even spaces, is passed to
			// the search screen.
			String str = et_gift_sou.getText().toString();
			if (str.equals("")) {
				Toast.makeText(mContext, "关键字不能为空", 0).show();
				return;
			}
			SearchDetailActivity.launch(mContext, 1, str);  
			break;
		case R.id.img_gift_1:
			// Opens the detail screen for the pack currently shown in slot 1; the shuffle in init
			// decides which one that is.
			GiftPackageDetailActivity.launch(mContext, GiftPackageDetailActivity.FRAGMENT_NUM_GETGIFTPACKER, "领号",
					hotlist.get(0));
			break;
		case R.id.img_gift_2:
			GiftPackageDetailActivity.launch(mContext, GiftPackageDetailActivity.FRAGMENT_NUM_GETGIFTPACKER, "领号",
					hotlist.get(1));
			break;
		case R.id.img_gift_3:
			GiftPackageDetailActivity.launch(mContext, GiftPackageDetailActivity.FRAGMENT_NUM_GETGIFTPACKER, "领号",
					hotlist.get(2));
			break;
		case R.id.img_gift_4:
			GiftPackageDetailActivity.launch(mContext, GiftPackageDetailActivity.FRAGMENT_NUM_GETGIFTPACKER, "领号",
					hotlist.get(3));
			break;
		default:
			break;
		}

	}

	private void bindView() {
		mBtn_gift_Privilege.setOnClickListener(this);
		mBtn_gift_Guild.setOnClickListener(this);
		mBtn_gift_Activity.setOnClickListener(this);
		img_gift_1.setOnClickListener(this);
		img_gift_2.setOnClickListener(this);
		img_gift_3.setOnClickListener(this);
		img_gift_4.setOnClickListener(this);

		// Exactly one of the three containers is left visible for each checked id; any other id
		// changes nothing.
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.btn_gift_Privilege) {
							privilege_linear.setVisibility(View.VISIBLE);
							sociaty_linear.setVisibility(View.GONE);
							activitys_linear.setVisibility(View.GONE);
						} else if (checkedId == R.id.btn_gift_Guild) {
							privilege_linear.setVisibility(View.GONE);
							sociaty_linear.setVisibility(View.VISIBLE);
							activitys_linear.setVisibility(View.GONE);

						} else if (checkedId == R.id.btn_gift_Activity) {
							privilege_linear.setVisibility(View.GONE);
							sociaty_linear.setVisibility(View.GONE);
							activitys_linear.setVisibility(View.VISIBLE);
						}
					}

				});
		btn_gift_sou.setOnClickListener(this);

	}

	/**
	 * 获取特权礼包
	 */

	private void getprivilegeGift() {
		// The loading state appears only while the tab is empty, so a retry over existing rows
		// leaves them visible. This tab sends type "5" and asks for up to 100 entries.
		if (privilege_adapter.getCount() == 0) {
			privilegeEmptyViewManager
					.setType(EmptyStyle.EmptyStyle_LOADING);
		}
		Ion
				.with(mContext, GiftUrl)
				.setTimeout(15 * 1000)
				.setBodyParameter("act", "libao")
				.setBodyParameter("type", "5")
				.setBodyParameter("pagesize", "100")
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception arg0, JsonObject arg1) {
						// A null exception means Ion returned a parsed object; the reply must then
						// hold a "giftinfo" array whose entries carry every key read below, or
						// parsing throws inside the callback.
						if (arg0 == null) {
							privilegeEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
							JsonArray jsonArray = arg1.get("giftinfo")
									.getAsJsonArray();
							JsonObject jsonObject;
							GiftInfo mGiftInfo;
							for (int i = 0; i < jsonArray.size(); i++) {

								mGiftInfo = new GiftInfo();
								jsonObject = jsonArray.get(i).getAsJsonObject();
								// Server keys map to fields under different names: "thumb" to
								// thumbrul, "libaototal" to totalnum and "total" to surplus
								// (remaining count).
								mGiftInfo.title = jsonObject.get("title").getAsString();
								mGiftInfo.thumbrul = jsonObject.get("thumb").getAsString();
								mGiftInfo.prename = jsonObject.get("prename").getAsString();
								mGiftInfo.totalnum = jsonObject.get("libaototal").getAsString();
								mGiftInfo.surplus = jsonObject.get("total").getAsString();
								mGiftInfo.endtime = jsonObject.get("endtime").getAsString();
								mGiftInfo.content = jsonObject.get("content").getAsString();
								mGiftInfo.id = jsonObject.get("id").getAsString();
								mGiftInfo.price = jsonObject.get("price").getAsString();
								// The value of "type" is read and discarded, so an entry without
								// an integer "type" still stops parsing.
								jsonObject.get("type").getAsInt();
								Privilegelist.add(mGiftInfo);
								privilegeEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
							}
							privilepage = 1;
							// The adapter is given the whole list each time, then the hot strip is
							// rebuilt from all tabs.
							privilege_adapter.setElements(Privilegelist);
							init();
							// No-data is shown only when the reply parsed but produced no rows.
							if(privilege_adapter.getCount()==0)
							privilegeEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
						} else {
							// On a network or parse failure, the retry state replaces the list
							// only if the tab has nothing to show.
							if(privilege_adapter.getCount()==0)
							privilegeEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
						}

					}
				});

	}
	/*
	 * 获取公会福利:
	 */

	private void getsociatyGift() {
		// Same flow as getprivilegeGift, with type "7"; the items go into sociatylist.
		if (sociaty_adapter.getCount() == 0) {
			sociatyEmptyViewManager
					.setType(EmptyStyle.EmptyStyle_LOADING);
		}
		Ion.with(mContext, GiftUrl).setTimeout(15 * 1000)
				.setBodyParameter("act", "libao")
				.setBodyParameter("type", "7")
				.setBodyParameter("pagesize", "100").asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception arg0, JsonObject arg1) {
						// The normal state is set once before parsing, not per item as in the
						// privilege loader; the result is the same once parsing finishes.
						if (arg0 == null) {
							sociatyEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
							{
								JsonArray jsonArray = arg1.get("giftinfo")
										.getAsJsonArray();
								JsonObject jsonObject;
								GiftInfo mGiftInfo;
								for (int i = 0; i < jsonArray.size(); i++) {

									mGiftInfo = new GiftInfo();
									jsonObject = jsonArray.get(i)
											.getAsJsonObject();
									mGiftInfo.title = jsonObject.get("title").getAsString();
									mGiftInfo.thumbrul = jsonObject.get("thumb").getAsString();
									mGiftInfo.prename = jsonObject.get("prename").getAsString();
									mGiftInfo.totalnum = jsonObject.get("libaototal").getAsString();
									mGiftInfo.surplus = jsonObject.get("total").getAsString();
									mGiftInfo.endtime = jsonObject.get("endtime").getAsString();
									mGiftInfo.content = jsonObject.get("content").getAsString();
									mGiftInfo.id = jsonObject.get("id").getAsString();
									mGiftInfo.price = jsonObject.get("price").getAsString();
									jsonObject.get("type").getAsInt();
									sociatylist.add(mGiftInfo);
								}
								sociaty_adapter.setElements(sociatylist);
								init();
								if(sociaty_adapter.getCount()==0)
									sociatyEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
							}
						} else {
							if(sociaty_adapter.getCount()==0)
							sociatyEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
							
						}

					}
				});

	}

	/**
	 * 获取活动礼包:
	 */

	private void getactivitysGift() {
		// Same flow again, with type "3"; the items go into activityslist.
		if (activitys_adapter.getCount() == 0) {
			activitysEmptyViewManager
					.setType(EmptyStyle.EmptyStyle_LOADING);
		}
		Ion.with(mContext, GiftUrl).setTimeout(15 * 1000)
				.setBodyParameter("act", "libao")
				.setBodyParameter("type", "3")
				.setBodyParameter("pagesize", "100").asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception arg0, JsonObject arg1) {
						if (arg0 == null) {
							activitysEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
							{

								JsonArray jsonArray = arg1.get("giftinfo")
										.getAsJsonArray();
								JsonObject jsonObject;
								GiftInfo mGiftInfo;

								for (int i = 0; i < jsonArray.size(); i++) {
									mGiftInfo = new GiftInfo();
									jsonObject = jsonArray.get(i)
											.getAsJsonObject();
									mGiftInfo.title = jsonObject.get("title").getAsString();
									mGiftInfo.thumbrul = jsonObject.get("thumb").getAsString();
									mGiftInfo.prename = jsonObject.get("prename").getAsString();
									mGiftInfo.totalnum = jsonObject.get("libaototal").getAsString();
									mGiftInfo.surplus = jsonObject.get("total").getAsString();
									mGiftInfo.endtime = jsonObject.get("endtime").getAsString();
									mGiftInfo.content = jsonObject.get("content").getAsString();
									mGiftInfo.id = jsonObject.get("id").getAsString();
									mGiftInfo.price = jsonObject.get("price").getAsString();
									jsonObject.get("type").getAsInt();
									activityslist.add(mGiftInfo);
								}
								activitys_adapter.setElements(activityslist);
								init();
								if (activitys_adapter.getCount() == 0) {
									activitysEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
								}
							}
						} else {
							if (activitys_adapter.getCount() == 0) {
								activitysEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
							}
						}
					}
				});

	}

	class ItemAdapter01 extends TypedListAdapter<GiftInfo> {
		/**
		 * Scratch values for the row being bound, reused on every getView call.
		 */
		int surplus, totalnum;
		public ItemAdapter01(Context context) {
			super(context);
		}
		
		/**
		 * Null observers are dropped here instead of being passed to the base adapter.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null) {

				super.unregisterDataSetObserver(observer);
			}
		}
		@Override
		public void addElements(List<GiftInfo> elements){
		super.addElements(elements);
		}
		
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {

			// A new row is inflated only when no recycled view is given; otherwise the holder is
			// taken back from the view's tag.
			if (arg1 == null) {
				arg1 = getActivity().getLayoutInflater().inflate(
						R.layout.giftcenter_item1, null);
				giftitem = new Giftitem();
				giftitem.imageView = (ImageView) arg1
						.findViewById(R.id.imageView1);
				giftitem.title_tv = (TextView) arg1.findViewById(R.id.title_tv);
				giftitem.progressBar1 = (ProgressBar) arg1
						.findViewById(R.id.progressBar1);
				giftitem.size_tv1 = (TextView) arg1.findViewById(R.id.size_tv1);
				giftitem.size_tv2 = (TextView) arg1.findViewById(R.id.size_tv2);
				giftitem.btn_tv = (TextView) arg1.findViewById(R.id.btn_tv);
				giftitem.type_tv = (TextView) arg1.findViewById(R.id.type_tv);
				giftitem.btn_details = (LinearLayout) arg1
						.findViewById(R.id.btn_details);
				// Makes the details area fill its parent in both directions.
				giftitem.btn_details.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				arg1.setTag(giftitem);
			} else {
				giftitem = (Giftitem) arg1.getTag();
			}
			final GiftInfo item = getItem(arg0);
			UrlGet.loadImage(mContext, giftitem.imageView, item.thumbrul,
					displayImageOptions);
			giftitem.title_tv.setText(item.prename);
			// surplus and totalnum must be integer strings, because Integer.parseInt throws on
			// anything else, including an empty string.
			surplus = Integer.parseInt(item.surplus);
			totalnum = Integer.parseInt(item.totalnum);
			// The bar's maximum is the total and its progress is the remaining count, so a fuller
			// bar means more packs left.
			giftitem.progressBar1.setMax(totalnum);
			giftitem.progressBar1.setProgress(surplus);
			// Whole-number percentage left. Values under 10 get a leading space so one-digit and
			// two-digit figures line up: 1 of 20 gives " 5%", 1 of 3 gives "33%".
			int i = formatter(item.surplus, item.totalnum);
			if (i < 10) {
				giftitem.size_tv1.setText(" " + i + "%");
			} else {
				giftitem.size_tv1.setText(i + "%");
			}
			// Claimed count is total minus remaining: 200 total with 37 left shows 163 claimed.
			int num = totalnum - surplus;
			giftitem.size_tv2.setText("已领取" + num + "人");
			String contentText = item.content;
			// HTML markup is rendered to plain text and then every whitespace character is
			// removed, newlines included, so the description sits on one line.
			contentText = Html.fromHtml(contentText).toString()
					.replaceAll("\\s", "");
			giftitem.type_tv.setText(contentText);
			// An exhausted pack (0 left) gets the "淘    号" label on green; otherwise "领    号" on
			// orange. Colours are ARGB with full alpha.
			if (surplus == 0) {
				giftitem.btn_tv.setText("淘    号");
				giftitem.btn_tv.setBackgroundColor(0xFF0CA001);
			} else {

				giftitem.btn_tv.setText("领    号");
				giftitem.btn_tv.setBackgroundColor(0xFFFF7800);
			}
			giftitem.btn_details.setTag(arg0);
			// Listeners are replaced on every bind, and they capture the final item, so a recycled
			// row always acts on the pack it currently shows.
			giftitem.btn_details.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					GiftPackageDetailActivity.launch(mContext, GiftPackageDetailActivity.FRAGMENT_NUM_GETGIFTPACKER, "领号", item); 
				}
			});
			giftitem.btn_tv.setTag(arg0);
			giftitem.btn_tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Login state is checked on every tap rather than cached, so logging in
					// elsewhere takes effect without reloading the list.
					isIsloginOK = MyApplication.getInstance().isIsloginOK();
					if (isIsloginOK) {
						UserBaseInfo = MyApplication.getInstance()
								.getUserInfo();
						confirmdialog(item);
					} else {
						logindialog();
					}
				}
			});

			return arg1;
		}

	}

	class Giftitem {
		LinearLayout btn_details;
		ImageView imageView;
		TextView title_tv, size_tv1, size_tv2, btn_tv, type_tv;
		ProgressBar progressBar1;
	}

	/**
	 * 剩余礼包的百分比
	 */
	public int formatter(String surplus, String totalnum) {
		// A zero total returns 0 before dividing. totalnum must still parse as a double.
		if (Double.parseDouble(totalnum) == 0) {
			return 0;
		}
		// Locale.US fixes '.' as the decimal mark, so parseDouble can read the formatted text back
		// in any device locale.
		NumberFormat formatter = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		Double x = new Double(Double.parseDouble(surplus)
				/ Double.parseDouble(totalnum));
		// Rounds the ratio to two places, then turns it into a percentage: 1/3 = 0.333… becomes
		// "0.33", which gives 33.
		String ratioText = formatter.format(x);
		return (int) Math.round(Double.parseDouble(ratioText) * 100);
	}

	/*
	 * 提示对话框:
	 */
	void dialog(String str) {
		// The dialog is shown first and its views are looked up afterwards; title, body and button
		// text are all chosen from the server message.
		mdialog.show();
		Window window = mdialog.getWindow();
		TextView determine = (TextView) window.findViewById(R.id.Determine);
		TextView copy = (TextView) window.findViewById(R.id.gift_copy);
		TextView dialog_tv = (TextView) window.findViewById(R.id.dialog_tv);
		TextView dialog_title = (TextView) window
				.findViewById(R.id.dialog_title);
		// Exact match on the not-enough-points message turns the second button into a route to the
		// earn-coins screen.
		if (str.equals("积分不够")) {
			dialog_title.setText("领取失败");
			dialog_tv.setText("金币不够");
			copy.setText("赚金币");

		} else if (str.contains("您已领取")) {
			dialog_title.setText("您已领取过");
			// The message needs a full-width colon; only the text between the first and second
			// colons is shown and later copied, so "您已领取：ABC" shows "ABC".
			str = str.split("：")[1];
			dialog_tv.setText(str);
			copy.setText("复制");

		} else {
			dialog_title.setText("领取成功");
			dialog_tv.setText(str);
			copy.setText("复制");
		}
		// Stored after any split, so the copy button copies exactly what the dialog shows.
		copystr = str;
		determine.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mdialog.dismiss();
			}
		});

		copy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mdialog.dismiss();
				// Compares against the not-enough-points message again to choose between opening
				// the earn-coins screen and copying to the clipboard.
				if (copystr.equals("积分不够")) {
					GiftActivity.launch(mContext, GiftActivity.FRAGMENT_NUM_MAKEPOINT, "在线赚金币", "GIFT_COLOR");
				} else {
					BaseUtil.copy(copystr, mContext);
					Toast.makeText(mContext, "成功复制到剪切板", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

	}

	/*
	 * 领取游戏礼包确认对话框:
	 */

	void confirmdialog(GiftInfo giftInfo) {
		// Stores the pack for Collar, which reads info.id and info.price when the user confirms.
		info = giftInfo;
		condialog.show();
		Window window = condialog.getWindow();
		TextView confirm_prename = (TextView) window
				.findViewById(R.id.confirm_prename);
		TextView confirm_deduct = (TextView) window
				.findViewById(R.id.confirm_deduct);
		TextView confirm_determine = (TextView) window
				.findViewById(R.id.confirm_determine);
		TextView confirm_cancel = (TextView) window
				.findViewById(R.id.confirm_cancel);
		confirm_prename.setText(giftInfo.prename);

		int surplus = Integer.parseInt(giftInfo.surplus);
		// The deduction line gives the price when packs remain; for an exhausted pack it states
		// the coin minimum and that this claim costs no coins.
		if (surplus != 0) {
			confirm_deduct.setText("扣除：" + giftInfo.price + "金币");
		} else {
			confirm_deduct.setText("金币大于" + giftInfo.price + "个\n" + "淘号不消耗金币");
		}
		confirm_determine.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the claim before dismissing; the reply arrives later and opens the result
				// dialog.
				Collar();
				condialog.dismiss();
			}
		});
		confirm_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				condialog.dismiss();
			}
		});

	}

	/**
	 * 请求领取礼包
	 */
	void Collar() {
		// The secret key is MD5 applied twice, over account, userid and encrypt joined with no
		// separator.
		String makeMD5 = Md5Factory.encryption(String.valueOf(UserBaseInfo.account)
				+ UserBaseInfo.userid + UserBaseInfo.encrypt);
		// Uses a 5-second timeout, shorter than the 15 seconds the list loads use.
		Ion.with(mContext, GiftUrl).setTimeout(5 * 1000)
				.setBodyParameter("act", "linhao")
				.setBodyParameter("secretkey", Md5Factory.encryption(makeMD5))
				.setBodyParameter("id", info.id)
				.setBodyParameter("uid", "" + UserBaseInfo.userid).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception arg0, JsonObject arg1) {
						if (arg0 == null) {
							String code;
							// Searches the whole JSON text for "mesage", so the key, or that text
							// inside any value, makes the reply count as a message; that text is
							// shown and points are left unchanged.
							if (arg1.toString().contains("mesage")) {
								code = arg1.get("mesage").getAsString();
							} else {
								// Any other reply must hold "code"; its text becomes the dialog
								// message, and the local balance is updated when the pack had
								// stock.
								code = arg1.get("code").getAsString();
								int surplus = Integer
										.parseInt(GiftCenterFragment.this.info.surplus);
								if (surplus != 0) {
									// New balance is the old balance minus the price, with an
									// empty balance read as 0: "100" less price "30" gives "70",
									// and empty less "30" gives "-30". Both values must be integer
									// strings.
									GiftCenterFragment.this.UserBaseInfo.point = new StringBuilder(
											String.valueOf((TextUtils.isEmpty(UserBaseInfo.point) ? 0 : Integer
													.valueOf(UserBaseInfo.point))
													- Integer
															.valueOf(GiftCenterFragment.this.info.price)))
											.toString();
									// The new balance is written to the database, then a login
									// broadcast is sent.
									DbFun dbFun = DbFun.instance(mContext);
									dbFun.upDataUserbaseinfo(UserBaseInfo);
									LoginActivity.sendLoginBrodCast(mContext);// 通知登陆广播
								}

							}
							// Both branches end here, so every reply that parses opens the result
							// dialog with the chosen text.
							dialog(code);
						} else {
							// Only a request failure, network or parse, lands here; server-side
							// refusals come back as messages above.
							Toast.makeText(mContext, "领取失败,请检查网络", 1).show();
						}
					}
				});

	}

	// 提示登陆对话框
	void logindialog() {
		// A new dialog is built on each call, unlike the result and confirm dialogs that are built
		// once.
		mlogindialog = new Dialog(mContext, R.style.MyDialog);
		mlogindialog.setContentView(R.layout.logindialog);
		mlogindialog.show();
		Window window = mlogindialog.getWindow();
		TextView confirm = (TextView) window.findViewById(R.id.dialog_confirm);
		TextView cancel = (TextView) window.findViewById(R.id.dialog_cancel);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the login screen and dismisses the dialog.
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
}
