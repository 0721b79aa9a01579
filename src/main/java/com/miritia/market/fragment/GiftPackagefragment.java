/*
 * Shows one gift package in three tabs (details, related packages and comments), fills them from a
 * single JSON endpoint, and lets a logged-in user claim the package or post a comment. onCreate
 * reads the gift from the arguments. onCreateView builds the views and empty-state managers, then
 * starts the detail and comment requests; bindview wires the tabs and buttons afterwards. The
 * detail callback replaces giftInfo with the server copy and chains the related-package request,
 * because that request needs the "type" the detail response returns. Claiming goes from a login
 * check to confirmdialog, then Collar, then the result dialog; collarinfo, copystr and
 * UserBaseInfo carry the state between those steps.
 */
package com.miritia.market.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.activity.GiftActivity;
import com.miritia.market.activity.GiftPackageDetailActivity;
import com.miritia.market.activity.LoginActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.fragment.GiftCommentDialogFragment.CommitInterface;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.EmptyViewManager.EmptyInterface;
import com.miritia.market.model.EmptyViewManager.EmptyStyle;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.GiftInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.Md5Factory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GiftPackagefragment extends BaseFragment implements OnClickListener {
    /**
     * Matches any run from a '<' to the next '>', so filterHtml can remove tag-like fragments that
     * survive Html.fromHtml.
     */
    private static final String regxpForHtml = "<([^>]*)>";
    /**
     * Every request in this class posts to this one endpoint and picks its action through the
     * "act" body parameter: libaoinfo, pllist, libao, linhao, post or softinfo.
     */
    private final String todayGiftUrl = "https://www.gift-api.example/api.php?op=libao";
    private RadioGroup radioGroup1;
    private ImageView package_img;
    /**
     * Scratch holder shared by all rows; RelevantAdapter.getView reassigns it on every call, so it
     * only refers to the row currently being bound.
     */
    private Relevantitem relevantitem;
    private ListView Relevant_listview;
    private ListView pakage_listview2;
    private RadioButton detailed_tv_rb;
    private RadioButton Relevant_tv_rb;
    private RadioButton comment_tv_rb;
    private TextView underlined1;
    private TextView underlined2;
    private TextView underlined3;
    private TextView user_comment;
    private TextView package_name;
    private TextView package_data;
    private TextView package_content;
    private TextView package_surplus;
    private TextView receive_tv;
    private TextView download_tv;
    private TextView package_price;
    private RelativeLayout detailed_relative;
    private RelativeLayout comment;
    private RelativeLayout comment_relative;
    private RelativeLayout detailed_layout;
    private LinearLayout relevant_linear;

    private RelevantAdapter relevantAdapter;
    private CommentAdapter commentAdapter;

    /**
     * Filled field by field in the getDetail callback, then assigned to giftInfo. It is also the
     * gift handed to the comment dialog.
     */
    GiftInfo Info;

    /**
     * Backing list of RelevantAdapter; getRelevant appends one entry per related package.
     */
    private List<GiftInfo> listItems1;
    /**
     * Each map holds the keys "image" (an Integer drawable id), "name", "time" and "content",
     * which CommentAdapter casts back when binding rows.
     */
    private List<Map<String, Object>> listItems2;
    /**
     * Created in onCreateView; init and getComment use it to print server timestamps as
     * year-month-day.
     */
    private SimpleDateFormat formatter;
    Dialog mdialog;
    Dialog condialog;
    Dialog mlogindialog;
    /**
     * Gift of the most recently opened confirm dialog. The confirm button reads this field when
     * clicked, so opening the dialog for another gift changes what gets claimed.
     */
    GiftInfo collarinfo;
    /**
     * Re-read from the application each time a login check passes. Collar and sendComment derive
     * the request key from account, userid and encrypt, and Collar also rewrites point.
     */
    public UserBaseInfo UserBaseInfo;
    /**
     * Text shown in the result dialog. The copy button copies it, except for the not-enough-points
     * case, where it opens the earn-coins screen instead.
     */
    String copystr;
    Boolean isIsloginOK;
    /**
     * Created on the first comment click and reused afterwards; only its commit callback is
     * replaced on later clicks.
     */
    GiftCommentDialogFragment mgiftCommentDialogFragment;
    // --------LOADING------------------
    EmptyViewManager commentEmptyViewManager;
    /**
     * These three managers switch the detail, comment and related areas between the loading,
     * normal, no-data and retry states; their retry callbacks are set in findview.
     */
    EmptyViewManager detailedEmptyViewManager;
    EmptyViewManager relevantEmptyViewManager;
    private DisplayImageOptions displayImageOptions;


    /**
     * Gift passed in through the arguments. Its id must be present before getDetail and getComment
     * run; after the detail loads it points to Info, so later reads see server values.
     */
    GiftInfo giftInfo;
    public static final String EXTRA_DATA = "EXTRA_DATA";


    /**
     * Stores the gift as a Parcelable argument so the fragment can be recreated with it; onCreate
     * reads it back under EXTRA_DATA.
     */
    public static GiftPackagefragment newInstance(GiftInfo giftInfo) {
        GiftPackagefragment fragment = new GiftPackagefragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_DATA, giftInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must happen before onCreateView, because getDetail and getComment read giftInfo.id.
        giftInfo = getArguments().getParcelable(EXTRA_DATA);
        // Display options with a default drawable, shared by the cover image and every
        // related-package thumbnail.
        displayImageOptions = UrlGet.getDisplayImageOptions(mContext, true, R.drawable.ic_default);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.package_layout, null);
        // Has to run before getDetail and getComment: it creates the EmptyViewManagers those
        // methods immediately set to loading.
        findview(view);

        Info = new GiftInfo();
        formatter = new SimpleDateFormat("yyyy-MM-dd");
        listItems1 = new ArrayList<GiftInfo>();
        listItems2 = new ArrayList<Map<String, Object>>();
        // Both dialogs are built once and reused. dialog() and confirmdialog() look up their child
        // views each time they are shown, while logindialog builds a fresh dialog on every call.
        mdialog = new Dialog(mContext, R.style.MyDialog);
        mdialog.setContentView(R.layout.gift_dialog);
        condialog = new Dialog(mContext, R.style.MyDialog);
        condialog.setContentView(R.layout.gift_confirmdialog);
        // Both requests start at once. The related list is not requested here, because it needs
        // the type from the detail response.
        getDetail();
        getComment();

        // The adapters wrap the shared lists by reference; they are attached to the list views
        // only inside the request callbacks, once data has arrived.
        relevantAdapter = new RelevantAdapter(listItems1);
        commentAdapter = new CommentAdapter(listItems2);

        return view;
    }

    /**
     * Binds every view field and builds the three empty-state managers together with their retry
     * actions.
     */
    void findview(View view) {
        radioGroup1 = (RadioGroup) view.findViewById(R.id.radioGroup1);
        detailed_tv_rb = (RadioButton) view.findViewById(R.id.detailed_tv_rb);
        Relevant_tv_rb = (RadioButton) view.findViewById(R.id.Relevant_tv_rb);
        comment_tv_rb = (RadioButton) view.findViewById(R.id.comment_tv_rb);
        underlined1 = (TextView) view.findViewById(R.id.underlined1);
        underlined2 = (TextView) view.findViewById(R.id.underlined2);
        underlined3 = (TextView) view.findViewById(R.id.underlined3);
        package_img = (ImageView) view.findViewById(R.id.package_img);
        package_name = (TextView) view.findViewById(R.id.package_name);
        package_data = (TextView) view.findViewById(R.id.package_data);
        package_content = (TextView) view.findViewById(R.id.package_content);

        package_surplus = (TextView) view.findViewById(R.id.package_surplus);
        receive_tv = (TextView) view.findViewById(R.id.receive_tv);
        download_tv = (TextView) view.findViewById(R.id.download_tv);
        user_comment = (TextView) view.findViewById(R.id.btn_comment);
        package_price = (TextView) view.findViewById(R.id.package_price);
        detailed_layout = (RelativeLayout) view.findViewById(R.id.detailed_layout);
        detailed_relative = (RelativeLayout) view.findViewById(R.id.detailed_relative);
        comment = (RelativeLayout) view.findViewById(R.id.comment);
        comment_relative = (RelativeLayout) view.findViewById(R.id.comment_relative);
        relevant_linear = (LinearLayout) view.findViewById(R.id.relevant_linear);
        Relevant_listview = (ListView) view.findViewById(R.id.Relevant_listview);
        pakage_listview2 = (ListView) view.findViewById(R.id.package_listView2);

        detailedEmptyViewManager = new EmptyViewManager(detailed_layout, detailed_relative);
        detailedEmptyViewManager.setEmptyInterface(new EmptyInterface() {
            @Override
            public void doRetry() {
                // A failed detail load is retried by requesting the detail again, and on success
                // that also refetches the related list.
                getDetail();
            }
        });
        commentEmptyViewManager = new EmptyViewManager(comment_relative, pakage_listview2);
        commentEmptyViewManager.setEmptyInterface(new EmptyInterface() {
            @Override
            public void doRetry() {
                // Retrying comments reruns getComment, which appends the newly parsed entries to
                // listItems2.
                getComment();
            }
        });
        relevantEmptyViewManager = new EmptyViewManager(relevant_linear, Relevant_listview);
        relevantEmptyViewManager.setEmptyInterface(new EmptyInterface() {
            @Override
            public void doRetry() {
                // The related list has no request of its own to retry, because its type comes from
                // the detail response, so the whole detail request is repeated.
                getDetail();
                // Hides the detail area again, since this retry is triggered from the related tab,
                // where only that tab's section should be visible.
                detailed_layout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Fills the detail tab from a loaded gift. It expects endtime and surplus to be numeric
     * strings, because they are converted below with Long.valueOf and Integer.parseInt.
     */
    void init(GiftInfo Info) {//填充详情数据
        // endtime is in seconds, so appending "000" as text turns it into milliseconds; for
        // example "1700000000" becomes 1700000000000.
        String endDate = formatter.format(new Date(Long.valueOf(Info.endtime + "000")));//到期时间
        package_name.setText(Info.title);
        UrlGet.loadImage(mContext, package_img, Info.thumbrul, displayImageOptions);// 封面地址
        package_data.setText("有效日期：" + endDate);
        // fromHtml decodes entities and drops real tags. filterHtml then removes any '<...>' text
        // that decoding produced, for example "&lt;b&gt;", which becomes "<b>".
        String plainText = Html.fromHtml(Info.content).toString();
        // Removes full-width double spaces and halves runs of blank lines once: "\n\n\n" becomes
        // "\n\n", because replaceAll does not rescan the text it has replaced.
        String contentText = filterHtml(plainText).replaceAll("　　", "").replaceAll("\n\n", "\n");
        // Keeps only the text before the first ">>": "A>>B" becomes "A", and text that starts with
        // ">>" leaves an empty string.
        if (contentText.contains(">>")) {
            String[] s = contentText.split(">>");
            contentText = s[0];

        }
        // Likewise drops everything from the first "更多礼包" ("more gift packs") onward.
        if (contentText.contains("更多礼包")) {
            String[] s = contentText.split("更多礼包");
            contentText = s[0];
        }

        // If the text has no gift-name label, one is prepended using prename, so the name always
        // leads the content.
        if (!contentText.contains("礼包名称")) {
            contentText = "礼包名称：" + Info.prename + "\n" + contentText;
        }

        package_content.setText(contentText);

        package_surplus.setText("剩余礼包\n" + Info.surplus);
        // A surplus of zero switches the button to its alternate "淘号" label and background; any
        // other count shows the claim label.
        int surplus = Integer.parseInt(Info.surplus);
        if (surplus == 0) {
            receive_tv.setText("淘号");
            receive_tv.setBackgroundResource(R.drawable.package_textview_amoy);

        } else {
            receive_tv.setText("领取礼包");
            receive_tv.setBackgroundResource(R.drawable.package_textview_receive);

        }
        package_price.setText("价值：" + Info.price + "金币");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindview();
    }

    /**
     * Runs from onActivityCreated, so all views found in onCreateView already exist when the
     * listeners are attached.
     */
    void bindview() {
        user_comment.setOnClickListener(this);

        // Opens the app detail screen for the gift's softid, which must parse as a long.
        download_tv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AppInfo appInfo = new AppInfo();
                appInfo.titleString = giftInfo.title;
                appInfo.serverId = Long.parseLong(giftInfo.softid);
                DetailActivity.launch(mContext, appInfo, 1);
            }
        });
        // The login state is checked at click time. Logged-in users get the confirm dialog with a
        // fresh user snapshot, and everyone else gets the login prompt.
        receive_tv.setOnClickListener(new OnClickListener() {//领取礼包

            @Override
            public void onClick(View arg0) {
                isIsloginOK = MyApplication.getInstance().isIsloginOK();
                if (isIsloginOK) {
                    UserBaseInfo = MyApplication.getInstance().getUserInfo();
                    confirmdialog(giftInfo);
                } else {
                    logindialog();
                }
            }
        });

        // The cover image opens the same app detail screen as the download button.
        package_img.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AppInfo appInfo = new AppInfo();
                appInfo.titleString = giftInfo.title;
                appInfo.serverId = Long.parseLong(giftInfo.softid);
                DetailActivity.launch(mContext, appInfo, 1);

            }
        });
        // Highlights the first underline at start, matching the detail tab that is selected by
        // default.
        underlined1.setBackgroundColor(0xff1bbee1);

        radioGroup1.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // All three underlines are cleared first; each case then highlights one underline
                // and shows exactly one of the three sections.
                underlined1.setBackgroundColor(0);
                underlined2.setBackgroundColor(0);
                underlined3.setBackgroundColor(0);

                switch (checkedId) {
                    case R.id.detailed_tv_rb:
                        underlined1.setBackgroundColor(0xff1bbee1);
                        detailed_layout.setVisibility(View.VISIBLE);
                        relevant_linear.setVisibility(View.GONE);
                        comment.setVisibility(View.GONE);

                        break;
                    case R.id.Relevant_tv_rb:
                        underlined2.setBackgroundColor(0xff1bbee1);
                        detailed_layout.setVisibility(View.GONE);
                        relevant_linear.setVisibility(View.VISIBLE);
                        comment.setVisibility(View.GONE);
                        break;
                    case R.id.comment_tv_rb:
                        underlined3.setBackgroundColor(0xff1bbee1);
                        detailed_layout.setVisibility(View.GONE);
                        relevant_linear.setVisibility(View.GONE);
                        comment.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }

            }
        });
    }

    /**
     * Turns the claim response text into the result dialog. The message is matched against fixed
     * server phrases, and each phrase sets its own title, body and button.
     */
    void dialog(String str) {//领取结果提示框
        mdialog.show();
        Window window = mdialog.getWindow();
        TextView determine = (TextView) window.findViewById(R.id.Determine);
        TextView copy = (TextView) window.findViewById(R.id.gift_copy);
        TextView dialog_tv = (TextView) window.findViewById(R.id.dialog_tv);
        TextView dialog_title = (TextView) window.findViewById(R.id.dialog_title);
        copy.setVisibility(View.VISIBLE);
        // "积分不够" (not enough points) must match exactly. The body says coins are short, and the
        // second button becomes an earn-coins link.
        if (str.equals("积分不够")) {
            dialog_title.setText("领取失败");
            dialog_tv.setText("金币不够");
            copy.setText("赚金币");
        } else if (str.contains("您已领取")) {
            dialog_title.setText("您已领取过");
            // For an already-claimed reply, only the text after the first full-width colon is
            // kept. For example, "您已领取：ABC" shows and copies just "ABC".
            str = str.split("：")[1];
            dialog_tv.setText(str);
            copy.setText("复制");
        } else if (str.contains("发号时间")) {
            dialog_title.setText("发号结束");
            dialog_tv.setText(str);
            copy.setVisibility(View.GONE);
        } else {
            dialog_title.setText("领取成功");
            dialog_tv.setText(str);
            copy.setText("复制");
        }
        // Stored after the already-claimed trimming, so the copy button copies just the code; the
        // not-enough-points text stays intact, so the copy handler can recognise it.
        copystr = str;

        // Listeners are set again on every show, replacing the previous ones on the reused dialog.
        determine.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mdialog.dismiss();
            }
        });
        copy.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mdialog.dismiss();
                // Same exact-match test as above: here the button opens the earn-coins screen
                // instead of copying.
                if (copystr.equals("积分不够")) {
                    GiftActivity.launch(mContext,  GiftActivity.FRAGMENT_NUM_MAKEPOINT, "在线赚金币", "GIFT_COLOR");
                } else {
                    BaseUtil.copy(copystr, mContext);
                    Toast.makeText(mContext, "成功复制到剪切板", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    /**
     * Asks the user to confirm a claim for the given gift, which can be the page's own gift or a
     * related one. The gift is kept in collarinfo because the confirm listener reads it from
     * there.
     */
    void confirmdialog(GiftInfo info) {//确定领取弹出框
        collarinfo = info;
        condialog.show();
        Window window = condialog.getWindow();
        TextView confirm_prename = (TextView) window.findViewById(R.id.confirm_prename);
        TextView confirm_deduct = (TextView) window.findViewById(R.id.confirm_deduct);
        TextView confirm_determine = (TextView) window.findViewById(R.id.confirm_determine);
        TextView confirm_cancel = (TextView) window.findViewById(R.id.confirm_cancel);
        confirm_prename.setText(info.prename);
        int surplus = Integer.parseInt(info.surplus);

        // With stock left, the dialog shows the coins that will be deducted. With none left, it
        // says a balance above the price is required but the alternate claim costs nothing.
        if (surplus != 0) {
            confirm_deduct.setText("扣除：" + info.price + "金币");
        } else {
            confirm_deduct.setText("金币大于" + info.price + "个\n淘号不消耗金币");
        }
        confirm_determine.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Starts the claim request and then closes the dialog; the outcome arrives later
                // through dialog() or a toast.
                Collar(collarinfo);
                condialog.dismiss();

            }
        });
        confirm_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                condialog.dismiss();

            }
        });
    }

    /**
     * Builds a new login prompt each time; confirm opens the login screen and both buttons dismiss
     * the prompt.
     */
    void logindialog() {//登录弹出框
        mlogindialog = new Dialog(mContext, R.style.MyDialog);
        mlogindialog.setContentView(R.layout.logindialog);
        mlogindialog.show();
        Window window = mlogindialog.getWindow();
        TextView confirm = (TextView) window.findViewById(R.id.dialog_confirm);
        TextView cancel = (TextView) window.findViewById(R.id.dialog_cancel);
        confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                LoginActivity.launch(mContext);
                mlogindialog.dismiss();
            }
        });
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mlogindialog.dismiss();
            }
        });
    }

    /**
     * Loads the gift detail by id with a 5-second timeout. A reply of "礼包信息" (gift info) fills
     * Info and the views and requests the related list; any other reply or a request error puts
     * both the detail and related areas into retry.
     */
    void getDetail() {//获取详情页

        detailedEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
        Ion.with(mContext,
                todayGiftUrl).setTimeout(5000)
                .setBodyParameter("act", "libaoinfo").setBodyParameter("id", giftInfo.id).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception arg0, JsonObject result) {
                        if (arg0 == null) {
                            String mesage = result.get("mesage").getAsString();
                            if (mesage.equals("礼包信息")) {

                                JsonObject jsonObject = result.get("giftinfo").getAsJsonObject();
                                Info.title = jsonObject.get("title").getAsString();
                                Info.thumbrul = jsonObject.get("thumb").getAsString();
                                Info.endtime = jsonObject.get("endtime").getAsString();
                                Info.content = jsonObject.get("content").getAsString();
                                // The server's "total" field holds the remaining count and is
                                // stored as surplus; "type" is not stored, only passed on to
                                // getRelevant.
                                Info.surplus = jsonObject.get("total").getAsString();
                                String type = jsonObject.get("type").getAsString();
                                Info.prename = jsonObject.get("prename").getAsString();
                                Info.price = jsonObject.get("price").getAsString();
                                Info.id = jsonObject.get("id").getAsString();
                                Info.softid = jsonObject.get("softid").getAsString();
                                // From here on giftInfo and Info are the same object, so the
                                // download, cover and claim handlers use the server's id and
                                // softid.
                                giftInfo = Info;
                                // init runs before the related request, so the detail tab is
                                // filled even if the related list fails.
                                init(Info);
                                getRelevant(type);//获取相关礼包


                                detailedEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);

                            } else {
                                detailedEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
                                relevantEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
                            }
                        } else {
                            detailedEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
                            relevantEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);


                        }
                    }
                });
    }

    /**
     * Loads the comments for this gift. Only a reply of "相关评论信息" (related comment info) adds rows;
     * a successful reply with no rows ends in the no-data state.
     */
    void getComment() {//获取评论列表
        commentEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
        Ion.with(mContext,
                todayGiftUrl).setTimeout(5000)
                .setBodyParameter("act", "pllist").setBodyParameter("libaoid", giftInfo.id).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception arg0, JsonObject result) {
                // Switched to normal first, then overridden below by no-data or retry when needed.
                commentEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
                if (arg0 == null) {
                    String mesage = result.get("mesage").getAsString();
                    if (mesage.equals("相关评论信息")) {
                        JsonArray jsonArray = result.get("info").getAsJsonArray();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            JsonObject jsonObject3 = jsonArray.get(i).getAsJsonObject();
                            String commentTime = jsonObject3.get("creat_at").getAsString();
                            // creat_at is in seconds, so "000" is appended to get milliseconds
                            // before formatting as year-month-day.
                            commentTime = formatter.format(new Date(Long.valueOf(commentTime + "000")));//评论时间
                            map.put("image", R.drawable.default_pro_pic);
                            map.put("name", jsonObject3.get("username").getAsString());
                            map.put("time", commentTime);
                            map.put("content", jsonObject3
                                    .get("content").getAsString());
                            listItems2.add(map);
                        }
                        pakage_listview2.setAdapter(commentAdapter);
                    }

                    // Also covers a reply with a different message, because the adapter is then
                    // never attached and the list reports no items.
                    if (pakage_listview2.getCount() == 0) {
                        commentEmptyViewManager.setNoDataDefault("没有相关评论");
                        commentEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
                    }
                    // Posting a comment is offered after any successful response and hidden when
                    // the request fails.
                    user_comment.setVisibility(View.VISIBLE);

                } else {
                    commentEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
                    user_comment.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Loads other packages of the same type. Each JSON entry becomes a GiftInfo in listItems1,
     * with "libaototal" stored as totalnum and "total" stored as surplus.
     */
    void getRelevant(String type) {//获取相关礼包
        relevantEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
        Ion.with(mContext,
                todayGiftUrl).setTimeout(5000)
                .setBodyParameter("act", "libao").setBodyParameter("type", type).asJsonObject().setCallback
                (new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception arg0, JsonObject result) {
                        if (arg0 == null) {
                            String mesage = result.get("mesage").getAsString();
                            if (mesage.equals("相关礼包列表")) {
                                JsonArray jsonArray = result.get("giftinfo").getAsJsonArray();
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    GiftInfo mGiftInfo = new GiftInfo();
                                    JsonObject jsonObject3 = jsonArray.get(i).getAsJsonObject();
                                    mGiftInfo.thumbrul = jsonObject3.get("thumb").getAsString();
                                    mGiftInfo.prename = jsonObject3.get("prename").getAsString();
                                    mGiftInfo.totalnum = jsonObject3.get("libaototal").getAsString();
                                    mGiftInfo.surplus = jsonObject3.get("total").getAsString();
                                    mGiftInfo.endtime = jsonObject3.get("endtime").getAsString();
                                    mGiftInfo.content = jsonObject3.get("content").getAsString();
                                    mGiftInfo.id = jsonObject3.get("id").getAsString();
                                    mGiftInfo.price = jsonObject3.get("price").getAsString();
                                    listItems1.add(mGiftInfo);

                                }

                                Relevant_listview.setAdapter(relevantAdapter);
                                relevantEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);

                            } else {
                                relevantEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
                            }
                        } else {
                            relevantEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);

                        }
                    }
                });
    }

    /**
     * Claims a gift. The key is the MD5 of account, user id and encrypt joined together, and it is
     * hashed once more when sent.
     */
    void Collar(GiftInfo mcollarinfo) {//领取礼包
        String account = UserBaseInfo.account;
        String secretkey = Md5Factory.encryption(account + UserBaseInfo.userid + UserBaseInfo.encrypt);
        Ion.with(mContext,
                todayGiftUrl).setTimeout(5000)
                .setBodyParameter("act", "linhao").setBodyParameter("secretkey", Md5Factory.encryption(secretkey)).setBodyParameter("id", mcollarinfo.id).setBodyParameter("uid", UserBaseInfo.userid + "").asJsonObject().setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception arg0, JsonObject result) {
                String str = null;
                if (null == arg0) {
                    // Checks the whole JSON text for "mesage", so a matching key or value routes
                    // the reply to the message branch; otherwise "code" is taken as the claimed
                    // code.
                    if (result.toString().contains("mesage")) {
                        str = result.get("mesage").getAsString();
                    } else {
                        str = result.get("code").getAsString();
                        int surplus = Integer.parseInt(mcollarinfo.surplus);
                        // Only a claim with stock left costs coins. For example, point "50" and
                        // price "10" become "40", and an empty balance counts as 0. The new
                        // balance is saved to the database and announced by broadcast.
                        if (surplus != 0) {
                            UserBaseInfo.point = ((TextUtils.isEmpty(UserBaseInfo.point) ? 0 : Integer.valueOf(UserBaseInfo.point)) - Integer.valueOf(mcollarinfo.price)) + "";
                            DbFun db = DbFun.instance(mContext);
                            db.upDataUserbaseinfo(UserBaseInfo);
                            LoginActivity.sendLoginBrodCast(mContext);

                            // The remaining count on screen is lowered only when the claimed gift
                            // is the page's own gift; for example, a surplus of 5 then shows 4.
                            if (mcollarinfo.id.equals(giftInfo.id)) {
                                package_surplus.setText("剩余礼包\n" + (surplus - 1));
                            }
                        }

                    }

                    dialog(str);

                } else {
                    Toast.makeText(mContext, "领取失败,请检查网络", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Posts a comment using the same double-hashed key as Collar, with no timeout set. A status of
     * 0 means success, and any other value shows a failure toast.
     */
    void sendComment(String msg) {//发表评论


        final String secrets = Md5Factory.encryption(UserBaseInfo.account + UserBaseInfo.userid + UserBaseInfo.encrypt);

        Ion.with(getActivity(),
                todayGiftUrl).setBodyParameter("act", "post").setBodyParameter("uid", UserBaseInfo.userid + "").
                setBodyParameter("secretkey", Md5Factory.encryption(secrets))
                .setBodyParameter("libaoid", giftInfo.id).setBodyParameter("content", msg)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {


            @Override
            public void onCompleted(Exception arg0, JsonObject result) {
                if (null == arg0) {
                    int status = result.get("status").getAsInt();
                    if (status == 0) {
                        Toast.makeText(mContext, "评论成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "评论失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, "网络异常", Toast.LENGTH_LONG).show();
                }

            }

        });


    }


    @Override
    public void onClick(View view) {
        // Only the comment button is routed here; every other button has its own listener.
        switch (view.getId()) {
            case R.id.btn_comment:
                //发表评论
                isIsloginOK = MyApplication.getInstance().isIsloginOK();
                if (isIsloginOK) {
                    UserBaseInfo = MyApplication.getInstance().getUserInfo();
                    if (null == mgiftCommentDialogFragment) {
                        // Created once with Info and the user snapshot at that moment; later
                        // clicks reuse that instance.
                        mgiftCommentDialogFragment = GiftCommentDialogFragment.newInstance(Info, UserBaseInfo);
                    }
                    mgiftCommentDialogFragment.setCommitInterface(new CommitInterface() {
                        @Override
                        public void onCommitClick(String msg) {
                            sendComment(msg);
                        }
                    });
                    mgiftCommentDialogFragment.show(getChildFragmentManager(), "dialog");

                } else {
                    logindialog();
                }
                break;
        }
    }

    /**
     * Views of one related-package row, stored as the row's tag so recycled rows skip
     * findViewById.
     */
    public class Relevantitem {//相关礼包ViewHolder
        ImageView imageView;
        TextView title_tv;
        ProgressBar progressBar1;
        TextView size_tv1;
        TextView size_tv2;
        TextView btn_tv;
        TextView type_tv;
        LinearLayout btn_details;
    }

    /**
     * Views of one comment row, stored as the row's tag for reuse.
     */
    public class commentitem {//评论ViewHolder
        ImageView portrait;
        TextView name;
        TextView time;
        TextView content;
        TextView textView;
    }

    /**
     * Lists the comment maps; getItem returns null and getItemId returns 0, so rows are identified
     * only by position.
     */
    class CommentAdapter extends BaseAdapter {//评论适配器

        private List<Map<String, Object>> Listitems;

        private LayoutInflater inflater;
        private commentitem commentitem = null;

        public CommentAdapter(List<Map<String, Object>> Listitems) {
            this.Listitems = Listitems;
        }

        @Override
        public int getCount() {
            return Listitems.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled row reuses the holder saved in its tag, and a new row is inflated and
            // gets a new holder.
            if (convertView == null) {
                inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.package_listview2_item, null);
                commentitem = new commentitem();
                commentitem.portrait = (ImageView) convertView.findViewById(R.id.portrait);
                commentitem.name = (TextView) convertView.findViewById(R.id.name);
                commentitem.time = (TextView) convertView.findViewById(R.id.time);
                commentitem.content = (TextView) convertView.findViewById(R.id.content);
                commentitem.textView = (TextView) convertView.findViewById(R.id.textView1);

                convertView.setTag(commentitem);

            } else {
                commentitem = (commentitem) convertView.getTag();
            }


            commentitem.portrait.setImageResource((Integer) Listitems.get(position).get("image"));
            commentitem.name.setText((String) Listitems.get(position).get("name"));
            commentitem.time.setText((String) Listitems.get(position).get("time"));
            commentitem.content.setText((String) Listitems.get(position).get("content"));
            // The row's extra text view is hidden only on the last row and shown on every other
            // row, so recycled rows are reset as well.
            if (position == Listitems.size() - 1) {
                commentitem.textView.setVisibility(View.GONE);
            } else {
                commentitem.textView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Lists related packages. getView reads the outer listItems1, which is the same list passed to
     * the constructor; surplus and totalnum are per-call scratch values.
     */
    class RelevantAdapter extends BaseAdapter { //相关礼包适配器
        private List<GiftInfo> Listitems;
        private LayoutInflater inflater;
        int surplus;
        int totalnum;
        String id;

        public RelevantAdapter(List<GiftInfo> Listitems) {
            this.Listitems = Listitems;
        }

        @Override
        public int getCount() {
            return Listitems.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.package_listview1_item, null);
                relevantitem = new Relevantitem();
                relevantitem.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
                relevantitem.title_tv = (TextView) convertView.findViewById(R.id.title_tv);
                relevantitem.progressBar1 = (ProgressBar) convertView.findViewById(R.id.progressBar1);
                relevantitem.size_tv1 = (TextView) convertView.findViewById(R.id.size_tv1);
                relevantitem.size_tv2 = (TextView) convertView.findViewById(R.id.size_tv2);
                relevantitem.btn_tv = (TextView) convertView.findViewById(R.id.btn_tv);
                relevantitem.type_tv = (TextView) convertView.findViewById(R.id.type_tv);//相关礼包标签
                relevantitem.btn_details = (LinearLayout) convertView.findViewById(R.id.btn_details);
                // btn_details is stretched to match its parent in both directions, so the whole
                // area takes the click.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                relevantitem.btn_details.setLayoutParams(params);
                convertView.setTag(relevantitem);

            } else {
                relevantitem = (Relevantitem) convertView.getTag();
            }
            surplus = Integer.parseInt(listItems1.get(position).surplus);
            totalnum = Integer.parseInt(listItems1.get(position).totalnum);

            UrlGet.loadImage(mContext, relevantitem.imageView, listItems1.get(position).thumbrul, displayImageOptions);

            relevantitem.title_tv.setText(listItems1.get(position).prename);
            // The bar shows remaining stock out of the total, so it shrinks as packages are
            // claimed.
            relevantitem.progressBar1.setMax(totalnum);
            relevantitem.progressBar1.setProgress(surplus);
            int i = formatter(listItems1.get(position).surplus, listItems1.get(position).totalnum);//剩余百分比
            // Single-digit percentages get a leading space to keep the same width: 5 is shown as "
            // 5%".
            if (i < 10) {
                relevantitem.size_tv1.setText(" " + i + "%");
            } else {
                relevantitem.size_tv1.setText(i + "%");
            }


            // Claimed count is total minus remaining; for example, 100 total and 37 left shows 63.
            int num = totalnum - surplus;

            relevantitem.size_tv2.setText("已领取" + num + "人");
            String contentText = listItems1.get(position).content;
            // All whitespace is removed, so the label shows the content text as one unbroken run.
            contentText = Html.fromHtml(contentText).toString().replaceAll("\\s", "");
            relevantitem.type_tv.setText(contentText);
            if (surplus == 0) {
                relevantitem.btn_tv.setText("淘    号");
                relevantitem.btn_tv.setBackgroundColor(0xff0ca001);
            } else {
                relevantitem.btn_tv.setText("领    号");
                relevantitem.btn_tv.setBackgroundColor(0xffff7800);
            }

            // The position is stored on the view so the click handler reads the row's current
            // binding.
            relevantitem.btn_details.setTag(position);
            relevantitem.btn_details.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();
                    GiftInfo info = listItems1.get(position);
                    // Closes the current screen and opens the detail screen for the chosen
                    // package.
                    mContext.finish();
                    GiftPackageDetailActivity.launch(mContext, GiftPackageDetailActivity.FRAGMENT_NUM_GETGIFTPACKER, "领号", info);

                }

            });
            relevantitem.btn_tv.setTag(position);
            relevantitem.btn_tv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Same login check as the main claim button, but it confirms the gift of this
                    // row.
                    isIsloginOK = MyApplication.getInstance().isIsloginOK();
                    if (isIsloginOK) {
                        UserBaseInfo = MyApplication.getInstance().getUserInfo();
                        int position = (Integer) view.getTag();
                        GiftInfo info = listItems1.get(position);
                        confirmdialog(info);
                    } else {
                        logindialog();
                    }

                }
            });

            return convertView;
        }

    }

    /**
     * 将网络得到的String，筛选出html符号
     *
     * @param str
     * @return 返回过滤后的字符串
     */
    public static String filterHtml(String str) {
        // Replaces every '<...>' match with nothing and appends the rest, so "a<b>c" becomes "ac".
        Pattern pattern = Pattern.compile(regxpForHtml);
        Matcher matcher = pattern.matcher(str);
        StringBuffer sb = new StringBuffer();
        boolean result1 = matcher.find();
        while (result1) {
            matcher.appendReplacement(sb, "");
            result1 = matcher.find();
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    // 用来计算剩余百分比
    public int formatter(String surplus, String totalnum) {
        // A zero total returns 0 instead of dividing by zero.
        if (Double.parseDouble(totalnum) == 0) {
            return 0;
        }
        // Locale.US fixes '.' as the decimal separator, so the formatted text parses back with
        // Double.parseDouble.
        DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        Double x = new Double(Double.parseDouble(surplus)
                / Double.parseDouble(totalnum));
        String ratioText = decimalFormat.format(x);
        // The ratio is rounded to two places, then turned into a percent: 1/3 gives "0.33" and 33,
        // and 2/3 gives "0.67" and 67.
        return (int) Math.round(Double.parseDouble(ratioText) * 100);

    }

    ProgressDialogFragment mDialogFragment = null;

    /**
     * Dismisses any dialog already showing, ignoring errors from that, then shows a new "努力加载中"
     * (loading) dialog when bShow is true.
     */
    public void showLoadingDialog(boolean bShow) {
        if (mDialogFragment != null) {
            try {
                mDialogFragment.dismiss();
            } catch (Exception e) {
            }
        }

        if (bShow) {
            mDialogFragment = ProgressDialogFragment.newInstance("努力加载中");
            mDialogFragment.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Posts a softinfo request for the gift's softid with a 5-second timeout; the completion
     * callback takes no action.
     */
    private void download() {


        Ion.with(mContext,
                todayGiftUrl).setTimeout(5000)
                .setBodyParameter("act", "softinfo").setBodyParameter("softid", giftInfo.softid).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception arg0, JsonObject result) {
            }
        });
    }


}
