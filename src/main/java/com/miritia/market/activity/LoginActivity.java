/*
 * Shows a login screen that pre-fills the account field from accounts stored in the local
 * database, offers those accounts in a dropdown, shows the matching user photo, and posts the
 * entered credentials to the server. onCreate runs initdata before findview, because findview
 * reads the account list and its watchers use the database helper and cache loaded there. A login
 * click goes through doLogin to LoginTask, whose onPostExecute sends the form request with Ion. On
 * a success message the returned user is added to or updated in the database, stored on
 * MyApplication, announced by broadcast, and the screen closes. In onResume, the static
 * regis_account and regis_psw fields pre-fill both fields when both hold text.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.coustomview.RoundImageView;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.BitmapUtil;
import com.miritia.market.util.MyACache;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText login_account_edit, login_psw_edit;
    private TextView login_logining_tv, login_QQlogin_tv, login_sinalogin_tv, login_regis_tv, login_lossps;
    private ImageView login_back, login_account_show;
    private View login_droplayout;
    /**
     * Endpoint that LoginTask posts the login form to; the body parameter act=login is sent with
     * every request.
     */
    private final String loginurlstring = "https://api.appmarket.example/api.php?op=az_user";
    private PopupWindow account_popupWindow;
    private MyACache aCache;
    /**
     * Account names loaded once in initdata. The dropdown adapter wraps this same list, so a
     * tapped row position indexes straight into it, and entry 0 is the account pre-filled at
     * start.
     */
    private ArrayList<String> mSearchContentList;
    private DbFun mDbFun;
    private ArrayAdapter accountadapter;
    private RoundImageView login_userphoto;
    private DisplayImageOptions displayImageOptions;
    /**
     * Public static, so any code can leave credentials here for the next resume. Nothing in this
     * class resets them, so once set they refill the fields on every later resume.
     */
    public static String regis_account = "";
    public static String regis_psw = "";
    /**
     * Login type codes sent as the logintype body parameter; the login button always sends
     * LOGINTYPE_NORMAL with an empty key.
     */
    private final String LOGINTYPE_NORMAL = "normal", LOGINTYPE_QQ = "qq", LOGINTYPE_SINAL = "sina";
    private InputMethodManager imm;

    /**
     * Starts this screen from any context; start() simply delegates here.
     */
    public static void launch(Context context) {
        Intent intetn = new Intent();
        intetn.setClass(context, LoginActivity.class);
        context.startActivity(intetn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both values must be non-empty. They overwrite whatever findview pre-filled from the
        // saved accounts, and setting the account text also triggers the photo lookup and the
        // account filter.
        if (!TextUtils.isEmpty(regis_account) && !TextUtils.isEmpty(regis_psw)) {
            if (login_account_edit != null && login_psw_edit != null) {
                login_account_edit.setText(regis_account);
                login_psw_edit.setText(regis_psw);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Placeholder options for the user photo, used when the photo has to be fetched from its
        // URL.
        this.displayImageOptions = UrlGet.getDisplayImageOptions(mActivity, false, R.drawable.default_pro_pic);
        setTitleBackgroup(R.color.manage_title);
        // Order matters: findview reads mSearchContentList, and its watchers call mDbFun and
        // aCache, all of which initdata sets.
        initdata();
        findview();
    }

    private void initdata() {
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mDbFun = DbFun.instance(mActivity);
        aCache = MyACache.get(mActivity);
        mSearchContentList = mDbFun.getAllUserAccount();
        // The adapter holds the list loaded on the line above, which is why showpop's click
        // handler can index mSearchContentList by position.
        accountadapter = new ArrayAdapter(mActivity, R.layout.search_dropdown_itemtext, mSearchContentList);
    }

    private void findview() {
        login_regis_tv = (TextView) findViewById(R.id.login_regis_tv);
        login_QQlogin_tv = (TextView) findViewById(R.id.login_QQlogin_tv);
        login_sinalogin_tv = (TextView) findViewById(R.id.login_sinalogin_tv);
        login_lossps = (TextView) findViewById(R.id.login_lossps);
        login_logining_tv = (TextView) findViewById(R.id.login_logining_tv);
        login_psw_edit = (EditText) findViewById(R.id.login_psw_edit);
        login_account_edit = (EditText) findViewById(R.id.login_account_edit);
        login_userphoto = (RoundImageView) findViewById(R.id.login_userphoto);
        login_account_show = (ImageView) findViewById(R.id.login_account_show);
        login_droplayout = findViewById(R.id.login_droplayout);
        login_back = (ImageView) findViewById(R.id.login_back);

        // Added before the pre-fill below, so setting the first saved account already loads that
        // account's photo.
        login_account_edit.addTextChangedListener(new MyTextChangedListener());
        login_lossps.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        login_lossps.setOnClickListener(this);
        login_QQlogin_tv.setOnClickListener(this);
        login_regis_tv.setOnClickListener(this);
        login_sinalogin_tv.setOnClickListener(this);
        login_logining_tv.setOnClickListener(this);
        login_account_show.setOnClickListener(this);
        login_back.setOnClickListener(this);
        // With saved accounts [a, b] the field starts as a and a's photo is shown; with no saved
        // accounts the field stays empty and the default picture remains.
        if (mSearchContentList.size() > 0) {
            login_account_edit.setText(mSearchContentList.get(0));
        }
        // Attached after the pre-fill, so the pre-filled text is not filtered. From then on, any
        // change to either field re-runs the filter on the account text.
        login_account_edit.addTextChangedListener(new MyWatcher());
        login_psw_edit.addTextChangedListener(new MyWatcher());
    }

    /**
     * Builds the dropdown on the first call only, then toggles it open or closed. Its width is the
     * account field's width at that first call.
     */
    public void showpop() {
        if (this.account_popupWindow == null) {
            this.account_popupWindow = new PopupWindow(this.login_account_edit.getWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background drawable plus outside-touchable lets a tap outside the popup dismiss
            // it; focusable lets the popup take touch and back-key input.
            this.account_popupWindow.setBackgroundDrawable(new BitmapDrawable());
            this.account_popupWindow.setOutsideTouchable(true);
            this.account_popupWindow.setFocusable(true);
            ListView account_history_ListView =
                    (ListView) getLayoutInflater().inflate(R.layout.account_history_listview, null);
            account_history_ListView.setAdapter(this.accountadapter);
            account_history_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Fills the field with the chosen account, which also triggers the photo
                    // lookup, then closes the list.
                    LoginActivity.this.login_account_edit.setText(mSearchContentList.get(position));
                    LoginActivity.this.account_popupWindow.dismiss();
                }
            });
            // Restores the collapsed arrow on every dismissal, whether by selection, outside tap
            // or toggle; onClick sets the expanded arrow.
            this.account_popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    LoginActivity.this.login_account_show.setImageResource(R.drawable.ic_more);
                }
            });
            this.account_popupWindow.setContentView(account_history_ListView);
        }
        if (this.account_popupWindow.isShowing()) {
            this.account_popupWindow.dismiss();
        } else {
            // Opens below the account field, shifted down by 20 pixels.
            this.account_popupWindow.showAsDropDown(this.login_account_edit, 0, 20);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_account_show:
                // 隐藏键盘
                imm.hideSoftInputFromWindow(login_account_show.getWindowToken(), 0);
                // showpop opens the list, or closes it if it is already open, and the icon
                // switches to the up arrow afterwards.
                showpop();
                this.login_account_show.setImageResource(R.drawable.ic_moreup);
                break;
            case R.id.login_regis_tv:
                this.doRegist();
                break;
            case R.id.login_logining_tv:
                String account_string = this.login_account_edit.getText().toString();
                String psw_string = this.login_psw_edit.getText().toString();
                // Both fields must be non-empty before a request is made; the duration 0 is
                // Toast.LENGTH_SHORT.
                if (TextUtils.isEmpty(account_string) || TextUtils.isEmpty(psw_string)) {
                    Toast.makeText(mActivity, "请完善登录信息", 0).show();
                } else {
                    // A normal login sends an empty key; the key parameter only carries a value
                    // for the other login types.
                    doLogin(account_string, psw_string, LOGINTYPE_NORMAL, "");
                }
                break;
            case R.id.login_back:
                finish();
                break;
            case R.id.login_lossps:
                // Opens the password recovery page through CenterActivity.
                CenterActivity.launch(mActivity, true, "找回密码", 6);
                break;
        }
    }

    /**
     * 登录信息（密码）
     * 
     * @param account
     * @param psw
     * @param logintype
     * @param key
     *            qq/sinal登录key值
     */
    private void doLogin(String account, String psw, String logintype, String key) {
        // The order must match what LoginTask reads: index 0 account, 1 password, 2 login type, 3
        // key.
        String[] strings = {account, psw, logintype, key};
        // The Ion callback hides this dialog on both the error branch and the response branch.
        showLoadingDialog(true);
        new LoginTask().execute(strings);
    }

    private void doRegist() {
        // The login screen closes once registration is opened.
        RegistActivity.launch(mActivity);
        finish();
    }

    /**
     * Passes the account text through BaseUtil.stringFilter on each change and writes it back only
     * when the filter altered it. The equality check ends the chain: setText fires this watcher
     * again, and the second pass finds the text unchanged. Moving the cursor to the end keeps
     * typing at the end after a rewrite.
     */
    class MyWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String editable = login_account_edit.getText().toString();
            String str = BaseUtil.stringFilter(editable.toString());
            if (!editable.equals(str)) {
                login_account_edit.setText(str);
                // 设置新的光标所在位置
                login_account_edit.setSelection(str.length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * doInBackground only packs the four strings into a map. The network request starts from
     * onPostExecute on the UI thread, and Ion carries it out on its own without blocking.
     */
    class LoginTask extends AsyncTask<String, Void, HashMap<String, String>> {

        @Override
        protected HashMap<String, String> doInBackground(String... params) {
            // Keys must match those read in onPostExecute; a missing key would send a null body
            // value.
            HashMap<String, String> key = new HashMap<>();
            key.put("account", params[0]);
            key.put("psw", params[1]);
            key.put("logintype", params[2]);
            key.put("key", params[3]);
            return key;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            super.onPostExecute(result);
            if (result != null) {
                // Times out after 5000 ms and skips the cache, so each attempt reaches the server.
                // The credentials are sent as form body fields.
                Ion.with(mActivity, loginurlstring).setTimeout(5000).noCache()
                        .setBodyParameter("act", "login").setBodyParameter("username", result.get("account"))
                        .setBodyParameter("password", result.get("psw"))
                        .setBodyParameter("logintype", result.get("logintype"))
                        .setBodyParameter("key", result.get("key")).asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject json) {
                                // A non-null e covers network errors, the timeout and an
                                // unparsable response; that branch only hides the dialog and shows
                                // a network error toast.
                                if (e == null) {
                                    String issuccess = json.get("mesage").getAsString();
                                    // Success is detected by an exact match of the server's
                                    // message text. Any other message is shown to the user
                                    // verbatim.
                                    if (issuccess.equals("用户登陆成功！")) {
                                        JsonObject asJsonObject = json.get("userinfo").getAsJsonObject();
                                        UserBaseInfo user = UserBaseInfo.getUserBaseInfofromJson(asJsonObject);
                                        // The account is looked up in the database: an unknown one
                                        // is added and a known one is updated with the fresh info.
                                        UserBaseInfo existUserAccount = mDbFun.isExistUserAccount(user.account);
                                        if (null == existUserAccount) {
                                            // 缓存到数据库
                                            mDbFun.addUserInfoIntoDB(user);
                                        } else { // 更新
                                            mDbFun.upDataUserbaseinfo(user);
                                        }
                                        // The global user and the logged-in flag are set before
                                        // the broadcast is sent and the screen finishes.
                                        MyApplication.getInstance().setUserInfo(user);
                                        MyApplication.getInstance().setIsloginOK(true);
                                        sendLoginBrodCast(mActivity);
                                        finish();
                                        Toast.makeText(mActivity, "恭喜登录成功!", 0).show();
                                    } else {
                                        Toast.makeText(mActivity, issuccess, 0).show();
                                    }
                                    showLoadingDialog(false);
                                } else {
                                    showLoadingDialog(false);
                                    Toast.makeText(mActivity, "获取数据失败，请检查网络!", 0).show();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Shows the photo of the account typed so far: it looks the text up in the database after each
     * change and falls back to the default picture when no account matches.
     */
    class MyTextChangedListener implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            UserBaseInfo existUserAccount = mDbFun.isExistUserAccount(s.toString());
            if (existUserAccount != null) {
                // The cached bitmap is set even when it is null, which clears the previous photo.
                // Only on a cache miss is the image loaded from the account's userPicUrl.
                Bitmap acacheBitmap = BitmapUtil.getAcacheBitmap(aCache, existUserAccount);
                login_userphoto.setImageBitmap(acacheBitmap);
                if (acacheBitmap == null) {
                    UrlGet.loadImage(mActivity, login_userphoto, existUserAccount.userPicUrl, displayImageOptions);
                }
            } else {
                login_userphoto.setImageResource(R.drawable.default_pro_pic);
            }
        }
    }

    /**
     * 发送登录成功的广播
     * 
     * @param context
     */
    public static void sendLoginBrodCast(Context context) {
        // Broadcasts the ACITON_LOGINOK action with no extras; receivers learn the user from
        // MyApplication.
        Intent intent = new Intent("ACITON_LOGINOK");
        context.sendBroadcast(intent);
    }

    /**
     * Another entry point that behaves exactly like launch.
     */
    public static void start(Context context) {
        launch(context);
    }
}
