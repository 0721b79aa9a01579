/*
 * Shows a two-tab screen of point-exchange offers and the user's past exchange records, and lets
 * the user request an exchange. Lifecycle order matters: onCreate builds the lists, formatter,
 * user snapshot and image options; onCreateView inflates and looks up views; onActivityCreated
 * wires tabs and adapters and only then starts both fetches. Each fetch posts to the api endpoint
 * with Ion, rebuilds its list from the "data" array and drives an EmptyViewManager through
 * loading, normal, no-data or retry states. Tapping an offer's button opens a shared
 * NiftyDialogBuilder to collect contact details, submits them, and then reuses the same builder
 * for a success or insufficient-coins dialog.
 */
package com.miritia.market.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.activity.PointActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.effectDialog.Effectstype;
import com.miritia.market.effectDialog.NiftyDialogBuilder;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.Md5Factory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment that owns both tab panels, their adapters and the dialogs; it depends on BaseFragment
 * for mContext and showLoadingDialog.
 */
public class PointExchangeFragment extends BaseFragment {

    /**
     * Content view of the confirm dialog, inflated once on the first showConfirmDialog call and
     * reused afterwards; onCreateView uses its own local of the same name instead.
     */
    private View view;

    /**
     * Containers for the two tab panels; setSelectSection shows one and hides the other.
     */
    private View exchange_special;
    private View exchange_record;

    private RadioGroup point_exchange_radiogroup;
    private ListView exchange_special_listview;
    private ListView exchange_record_listview;
    private TextView record_count_tv;

    /**
     * Backing lists handed to the adapters; each successful fetch clears and refills them rather
     * than replacing the list objects.
     */
    private ArrayList<ExchangeInfo> exchangeInfos;
    private ArrayList<ExchangeRecordInfo> exchangeRecordInfos;

    private SpecialAdapter specialAdapter;
    private RecordAdapter recordAdapter;
    /**
     * Each manager is paired with one panel and its ListView, and its retry callback re-runs the
     * matching fetch.
     */
    private EmptyViewManager mEmptyViewManager_special;
    private EmptyViewManager mEmptyViewManager_recodr;

    /**
     * Shared by both fetches to render the second-based server timestamps as year-month-day text.
     */
    private SimpleDateFormat formatter;
    private DisplayImageOptions displayImageOptions;

    /**
     * Snapshot of the logged-in user taken in onCreate; its account, userid and encrypt values
     * build the secretkey for the record and exchange requests.
     */
    private UserBaseInfo userInfo;

    /**
     * One builder is created lazily and reused by all three dialogs, so each show call must reset
     * every property it relies on.
     */
    NiftyDialogBuilder dialogBuilder;
    private EditText exchangedialog_qq_edit;
    private EditText exchangedialog_email_edit;
    private EditText exchangedialog_phone_edit;

    /**
     * Factory that attaches an empty arguments Bundle, so getArguments() is non-null later when
     * showConfirmDialog passes it to getLayoutInflater.
     */
    public static PointExchangeFragment newInstance() {
        PointExchangeFragment f = new PointExchangeFragment();

        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and looks up views; listeners and adapters are attached later in
        // onActivityCreated via bindView.
        View view = inflater.inflate(R.layout.point_exchange_layout, null);
        findview(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // bindView must run before the fetches because their callbacks call setElements on
        // adapters that bindView creates.
        bindView();
        getdata();
        getRecordData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, before any view exists, so the fetch callbacks always have lists to
        // fill.
        exchangeInfos = new ArrayList<ExchangeInfo>();
        exchangeRecordInfos = new ArrayList<ExchangeRecordInfo>();
        formatter = new SimpleDateFormat("yyyy年MM月dd日");
        userInfo = MyApplication.getInstance().getUserInfo();
        displayImageOptions = UrlGet.getDisplayImageOptions(mContext, true, R.drawable.ic_default);
    }

    /**
     * Caches every view this fragment touches and pairs each panel with its list in an
     * EmptyViewManager, which bindView later gives a retry action.
     */
    private void findview(View view) {
        exchange_special = view.findViewById(R.id.exchange_special);
        exchange_record = view.findViewById(R.id.exchange_record);

        record_count_tv = (TextView) view.findViewById(R.id.record_count_tv);

        point_exchange_radiogroup = (RadioGroup) view.findViewById(R.id.point_exchange_radiogroup);
        exchange_special_listview = (ListView) view.findViewById(R.id.exchange_special_listview);
        exchange_record_listview = (ListView) view.findViewById(R.id.exchange_record_listview);

        mEmptyViewManager_special = new EmptyViewManager(exchange_special, exchange_special_listview);
        mEmptyViewManager_recodr = new EmptyViewManager(exchange_record, exchange_record_listview);
    }

    /**
     * Wires tab switching, starts on the offers panel, attaches the adapters and sets retry
     * actions that re-run the corresponding fetch.
     */
    void bindView() {
        point_exchange_radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the radio button ids to panel indexes; any other checked id leaves the
                // panels unchanged.
                if (checkedId == R.id.tab_special) {
                    setSelectSection(0);
                } else if (checkedId == R.id.tab_record) {
                    setSelectSection(1);
                }
            }
        });
        // Forces the offers panel visible at start, independently of which radio button the layout
        // marks as checked.
        setSelectSection(0);
        specialAdapter = new SpecialAdapter(mContext);
        recordAdapter = new RecordAdapter(mContext);
        exchange_special_listview.setAdapter(specialAdapter);
        exchange_record_listview.setAdapter(recordAdapter);

        mEmptyViewManager_special.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
            @Override
            public void doRetry() {
                getdata();
            }
        });

        mEmptyViewManager_recodr.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
            @Override
            public void doRetry() {
                getRecordData();
            }
        });
    }

    /**
     * Position 0 shows the offers panel and 1 the records panel; any other value changes nothing.
     */
    void setSelectSection(int position) {
        if (position == 0) {
            exchange_special.setVisibility(View.VISIBLE);
            exchange_record.setVisibility(View.GONE);
        } else if (position == 1) {
            exchange_special.setVisibility(View.GONE);
            exchange_record.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取特价兑换商品数据
     */
    private void getdata() {
        // The loading state is shown only when the list is empty, so a refresh over existing rows
        // keeps them visible.
        if (exchange_special_listview.getCount() == 0)
            mEmptyViewManager_special.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
        Ion.with(mContext, "http://www.market.example/api.php?op=az_user")
                .setTimeout(10000)
                .setBodyParameter("act", "qqcoinchange")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The loading state is cleared first on both success and failure; the
                        // branches below then set no-data or retry only if the list is still
                        // empty.
                        mEmptyViewManager_special.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
                        if (e == null) {
                            // Expects the response to carry a "data" array of offer objects; every
                            // field below is read as a string.
                            JsonArray array = result.get("data").getAsJsonArray();
                            exchangeInfos.clear();
                            for (int i = 0; i < array.size(); i++) {
                                JsonObject obj = array.get(i).getAsJsonObject();
                                ExchangeInfo exchangeInfo = new ExchangeInfo();
                                exchangeInfo.title = obj.get("title").getAsString();
                                // The server time is in seconds, so appending "000" turns it into
                                // milliseconds: "1500000000" becomes 1500000000000 before
                                // formatting.
                                exchangeInfo.endtime = formatter.format(new Date(Long.valueOf(obj.get("endtime").getAsString() + "000")));
                                exchangeInfo.coinnum = obj.get("coinnum").getAsString();
                                exchangeInfo.daytotal = obj.get("daytotal").getAsString();
                                exchangeInfo.last = obj.get("last").getAsString();
                                exchangeInfo.thumb = obj.get("thumb").getAsString();
                                exchangeInfo.type = obj.get("type").getAsString();
                                exchangeInfos.add(exchangeInfo);
                            }
                            // Hands the refilled list to the adapter; the list count checked next
                            // reflects the new items.
                            specialAdapter.setElements(exchangeInfos);
                            if (exchange_special_listview.getCount() == 0)
                                mEmptyViewManager_special.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
                        } else {
                            // On a network or parse error, existing rows are kept and the retry
                            // state appears only if nothing has loaded yet.
                            if (exchange_special_listview.getCount() == 0)
                                mEmptyViewManager_special.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
                        }
                    }
                });
    }

    /**
     * 获取兑换记录数据
     */
    private void getRecordData() {
        if (exchange_record_listview.getCount() == 0)
            mEmptyViewManager_recodr.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
        // Builds the request signature by passing account, userid and encrypt, concatenated in
        // that order, through Md5Factory.encryption twice; exchangeTask builds it the same way.
        String secretkey = Md5Factory.encryption(Md5Factory.encryption(userInfo.account + userInfo.userid + userInfo.encrypt));
        Ion.with(mContext, "https://www.market.example/api.php?op=az_user")
                .setTimeout(10000)
                .setBodyParameter("act", "giftlist")
                .setBodyParameter("uid", "" + userInfo.userid)
                .setBodyParameter("secretkey", secretkey)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        mEmptyViewManager_recodr.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
                        if (e == null) {
                            // Same parsing pattern as the offers fetch: clear the list, map each
                            // object of the "data" array to a record, then hand the list to the
                            // adapter.
                            JsonArray array = result.get("data").getAsJsonArray();
                            exchangeRecordInfos.clear();
                            for (int i = 0; i < array.size(); i++) {
                                ExchangeRecordInfo exchangeRecordInfo = new ExchangeRecordInfo();
                                JsonObject obj = array.get(i).getAsJsonObject();
                                exchangeRecordInfo.id = obj.get("id").getAsString();
                                exchangeRecordInfo.uid = obj.get("uid").getAsString();
                                exchangeRecordInfo.coin = obj.get("coin").getAsString();
                                exchangeRecordInfo.gift = obj.get("gift").getAsString();
                                exchangeRecordInfo.replay = obj.get("replay").getAsString();
                                exchangeRecordInfo.thumb = obj.get("thumb").getAsString();
                                // Converts the seconds timestamp to milliseconds by appending
                                // "000" before formatting, as the offers fetch does for endtime.
                                exchangeRecordInfo.time = formatter.format(new Date(Long.valueOf(obj.get("time").getAsString() + "000")));
                                exchangeRecordInfos.add(exchangeRecordInfo);
                            }
                            recordAdapter.setElements(exchangeRecordInfos);
                            // With no records, the default no-data text is set before switching
                            // state and the count label is hidden; otherwise the label shows the
                            // adapter's item count, e.g. 3 records gives a count of 3.
                            if (exchange_record_listview.getCount() == 0) {
                                mEmptyViewManager_recodr.setNoDataDefault("您目前没有兑换记录！");
                                mEmptyViewManager_recodr.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
                                record_count_tv.setVisibility(View.GONE);
                            } else {
                                record_count_tv.setVisibility(View.VISIBLE);
                                record_count_tv.setText("截止到目前，您一共兑换过" + recordAdapter.getCount() + "次");
                            }
                        } else {
                            if (exchange_record_listview.getCount() == 0)
                                mEmptyViewManager_recodr.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
                        }
                    }
                });

    }

    /**
     * 确认提交对话框
     */
    private void showConfirmDialog(int position, final ExchangeInfo exchangeInfo) {
        // The dialog builder and its form view are created only once; later calls reuse the same
        // EditTexts, which were cleared after the last successful submit.
        if (dialogBuilder == null) {
            dialogBuilder = NiftyDialogBuilder.getInstance(mContext);
            view = getLayoutInflater(getArguments()).inflate(R.layout.pointexchange_dialog_layout, null);
            exchangedialog_qq_edit = (EditText) view.findViewById(R.id.exchangedialog_qq_edit);
            exchangedialog_email_edit = (EditText) view.findViewById(R.id.exchangedialog_email_edit);
            exchangedialog_phone_edit = (EditText) view.findViewById(R.id.exchangedialog_phone_edit);
        }
        // The builder is shared with the notify and no-coin dialogs, which remove the custom view,
        // so the form view is set again on every call.
        dialogBuilder
                .withTitle("请填写以下信息，以便为您充值Q币")
                .withDuration(400)
                .setCustomView(view, mContext)
                .withTitleSize(15)
                .withDividerColor("#ffffff")
                .withMessage(null)
                .withTitleColor("#0994ff")
                .withEffect(Effectstype.SlideBottom)
                .withDialogColor("#00ffffff")
                .withButton1Text("确定")
                .withButton2Text("取消")
                .withButton1Drawable(R.drawable.login_bg)
                .isCancelableOnTouchOutside(true)
                .setButton1Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Values are read before the fields are cleared below, so exchangeTask
                        // receives the entered text.
                        String qq = exchangedialog_qq_edit.getText().toString();
                        String email = exchangedialog_email_edit.getText().toString();
                        String phone = exchangedialog_phone_edit.getText().toString();
                        // All three fields must be non-empty; content is not otherwise validated,
                        // and a failed check keeps the dialog open with a toast.
                        if (!TextUtils.isEmpty(qq)
                                && !TextUtils.isEmpty(email)
                                && !TextUtils.isEmpty(phone)) {
                            // The loading dialog opened here is closed in exchangeTask's callback
                            // on every outcome.
                            showLoadingDialog(true, "兑换申请提交中...");
                            exchangeTask(exchangeInfo, qq, email, phone);
                            exchangedialog_qq_edit.setText("");
                            exchangedialog_email_edit.setText("");
                            exchangedialog_phone_edit.setText("");
                            dialogBuilder.dismiss();
                        } else {
                            Toast.makeText(mContext, "请正确填写以上信息", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setButton2Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogBuilder.dismiss();
                    }
                })
                .show();
    }

    /**
     * 兑换申请提交
     */
    private void exchangeTask(final ExchangeInfo exchangeInfo, String qq, String email, String phone) {
        String secretkey = Md5Factory.encryption(Md5Factory.encryption(userInfo.account + userInfo.userid + userInfo.encrypt));
        Ion.with(mContext, "https://www.market.example/api.php?op=az_user")
                .setTimeout(10000)
                .setBodyParameter("act", "getgift")
                .setBodyParameter("uid", "" + userInfo.userid)
                .setBodyParameter("secretkey", secretkey)
                .setBodyParameter("coin", exchangeInfo.coinnum)
                .setBodyParameter("thumb", exchangeInfo.thumb)
                .setBodyParameter("gift", exchangeInfo.title)
                .setBodyParameter("qq", qq)
                .setBodyParameter("email", email)
                .setBodyParameter("mobile", phone)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            // Reads the server reply text from the "mesage" key; success is
                            // decided by exact equality with one fixed reply, so any other text,
                            // including other errors, leads to the no-coin dialog.
                            String message = result.get("mesage").getAsString();
                            if ("申请兑换成功，等待审核!".equals(message)) {
                                showNotifyDialog();
                                // After a successful request the records are fetched again so the
                                // new request shows in the records tab.
                                getRecordData();
                            } else {
                                showNoPointDialog();
                            }
                        } else {
                            Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                        }
                        // Runs after every branch so the loading dialog opened on submit is always
                        // closed.
                        showLoadingDialog(false, "兑换申请提交中...");
                    }
                });
    }

    /**
     * 客户审核提示对话框
     */
    private void showNotifyDialog() {
        // Reached after the confirm dialog was dismissed, so the shared builder normally already
        // exists; the null check covers the case where it does not.
        if (dialogBuilder == null) {
            dialogBuilder = NiftyDialogBuilder.getInstance(mContext);
        }
        // removeCustomView drops the form view set by showConfirmDialog so only the title and
        // message are shown.
        dialogBuilder
                .withTitle("您的兑换请求已提交审核，感谢您的支持，工作人员会在3个工作日内处理。")
                .removeCustomView()
                .withMessage("如有问题请联系客户MM\n客户QQ：12345678")
                .withMessageColor("#300e0e0e")
                .withTitleSize(16)
                .withDividerColor("#ffffff")
                .withTitleColor("#000000")
                .withEffect(Effectstype.SlideBottom)
                .withDialogColor("#00ffffff")
                .withButton1Text("关闭")
                .withButton1Drawable(R.drawable.login_bg)
                .isCancelableOnTouchOutside(true)
                .setButton1Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogBuilder.dismiss();
                    }
                })
                .show();
    }

    /**
     * 金币不足提示对话框
     */
    private void showNoPointDialog() {
        // Shown for every non-success reply from exchangeTask; the button opens PointActivity on
        // its coin-earning fragment and closes the dialog.
        if (dialogBuilder == null) {
            dialogBuilder = NiftyDialogBuilder.getInstance(mContext);
        }
        // Like showNotifyDialog, this resets title, message, colours and button so nothing carries
        // over from the previous use of the shared builder.
        dialogBuilder
                .withTitle("金币不足")
                .removeCustomView()
                .withMessage("亲，您的金币还不足以兑换奖品，赶快去赚取金币吧")
                .withMessageColor("#fe0000")
                .withTitleSize(13)
                .withDividerColor("#ffffff")
                .withTitleColor("#000000")
                .withEffect(Effectstype.SlideBottom)
                .withDialogColor("#00ffffff")
                .withButton1Text("赚金币")
                .withButton1Drawable(R.drawable.login_bg)
                .isCancelableOnTouchOutside(true)
                .setButton1Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PointActivity.launch(mContext, "在线赚金币", PointActivity.FRAGMENT_MAKEPOINT);
                        dialogBuilder.dismiss();
                    }
                })
                .show();
    }

    /**
     * 特价兑换 列表项的Adapter
     */
    class SpecialAdapter extends TypedListAdapter<ExchangeInfo> {

        public SpecialAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Standard holder pattern: views are looked up once per inflated row and stored in its
            // tag, so recycled rows skip findViewById.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = cInflater.inflate(R.layout.exchange_special_lvitem, null);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.coinnum = (TextView) convertView.findViewById(R.id.coinnum);
                viewHolder.daytotal = (TextView) convertView.findViewById(R.id.daytotal);
                viewHolder.endtime = (TextView) convertView.findViewById(R.id.endtime);
                viewHolder.exchange_btn = (Button) convertView.findViewById(R.id.exchange_btn);
                viewHolder.last = (TextView) convertView.findViewById(R.id.last);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Rows are rebound on every getView, so text, image and listener always reflect the
            // item at this position even for a recycled view.
            final ExchangeInfo info = getItem(position);
            viewHolder.title.setText(info.title);
            viewHolder.coinnum.setText(info.coinnum);
            viewHolder.daytotal.setText("每日限兑：" + info.daytotal + "份");
            viewHolder.last.setText("剩余" + info.last + "份");
            viewHolder.endtime.setText("截止：" + info.endtime);
            UrlGet.loadImage(mContext, viewHolder.icon, info.thumb, displayImageOptions);

            // The listener is replaced on each bind so a recycled row's button never submits a
            // previously shown offer.
            viewHolder.exchange_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog(position, info);
                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView title;
            TextView coinnum;
            TextView endtime;
            TextView daytotal;
            TextView last;
            Button exchange_btn;
        }
    }

    /**
     * 兑换记录 列表项的Adapter
     */
    class RecordAdapter extends TypedListAdapter<ExchangeRecordInfo> {

        public RecordAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Reuses the offer row layout; the three views hidden here stay hidden for the
                // life of the recycled row because only new rows reach this branch.
                convertView = cInflater.inflate(R.layout.exchange_special_lvitem, null);
                convertView.findViewById(R.id.values_layout).setVisibility(View.GONE);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.findViewById(R.id.daytotal).setVisibility(View.GONE);
                viewHolder.endtime = (TextView) convertView.findViewById(R.id.endtime);
                viewHolder.exchange_btn = (Button) convertView.findViewById(R.id.exchange_btn);
                convertView.findViewById(R.id.last).setVisibility(View.GONE);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final ExchangeRecordInfo info = getItem(position);
            viewHolder.title.setText(info.gift);
            viewHolder.endtime.setText("兑换时间：" + info.time);
            // The button from the offer layout serves as a label showing the record's replay text;
            // no click listener is attached.
            viewHolder.exchange_btn.setText(info.replay);
            UrlGet.loadImage(mContext, viewHolder.icon, info.thumb, displayImageOptions);
            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView title;
            TextView coinnum;
            TextView endtime;
            TextView daytotal;
            TextView last;
            Button exchange_btn;
        }
    }

    /**
     * 特价兑换数据类
     */
    class ExchangeInfo {
        String title;
        String coinnum;
        String endtime;
        String daytotal;
        String last;
        String thumb;
        String type;
    }

    /**
     * 兑换记录数据类
     */
    class ExchangeRecordInfo {
        String id;
        String uid;
        String coin;
        String gift;
        String replay;
        String thumb;
        String time;
    }
}
