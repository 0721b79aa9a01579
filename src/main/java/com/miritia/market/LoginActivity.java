/*
 * Login screen that takes an account and password, remembers earlier accounts and shows their
 * photo, and sends the login request to the server. onCreate sets up the image options and title
 * bar. initdata loads saved accounts from the local database into the dropdown adapter, and
 * findview then binds the views and listeners. A login click goes through doLogin and LoginTask;
 * on success the Ion request stores the user in the database and the application, broadcasts
 * ACITON_LOGINOK and closes the screen. The static regis_account and regis_psw fields let another
 * screen pre-fill the form when this one resumes.
 */
package com.miritia.market;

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
import android.view.ViewGroup.LayoutParams;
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
import com.koushikdutta.ion.builder.Builders;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.UserBaseInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.BitmapUtil;
import com.miritia.market.util.MyACache;

import coustomview.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用户登录页
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        context.startActivity(intent);
    }
    
    private InputMethodManager imm;
    private RoundImageView     login_userphoto;
    private TextView           login_regis_tv;
    private TextView           login_lossps;
    private TextView           login_QQlogin_tv;
    private TextView           login_sinalogin_tv;
    private TextView           login_logining_tv;
    private EditText      login_psw_edit;
    private EditText      login_account_edit;
    private ImageView           login_account_show;
    private View                login_droplayout;
    private PopupWindow      account_popupWindow;
    private DisplayImageOptions     displayImageOptions;
    
    /**
     * Sent to the server as the logintype body parameter; the login button passes only
     * LOGINTYPE_NORMAL, with an empty key.
     */
    private final String LOGINTYPE_NORMAL = "normal";
    private final String LOGINTYPE_QQ     = "qq";
    private final String LOGINTYPE_SINAL  = "sina";
    
    private MyACache             aCache;
    private DbFun mDbFun;
    
    /**
     * 顺利注册成功的账号
     */
    public static String regis_account = "";
    /**
     * Static, so the pair outlives this instance; onResume copies both into the fields only when
     * both are non-empty and the views exist.
     */
    public static String regis_psw     = "";
    
    /**
     * Endpoint for the login POST; the act body parameter selects the login operation.
     */
    private final String loginurlstring = "https://www.market.example/api.php?op=az_user";
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back here puts the stored pair into the fields again and
        // replaces whatever was typed.
        if (!TextUtils.isEmpty(regis_account) && !TextUtils.isEmpty(regis_psw)
                && login_account_edit != null && login_psw_edit != null) {
            login_account_edit.setText(regis_account);
            login_psw_edit.setText(regis_psw);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        displayImageOptions = UrlGet.getDisplayImageOptions(mActivity, false,R.drawable.default_pro_pic);
        initTitle("用户登录");
        initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
            @Override
            public void onClick() {
                finish();
            }
        });
        // initdata must run before findview: findview reads mSearchContentList to pick the default
        // account, and the account watcher queries mDbFun.
        initdata();
        findview();

    }
    
    /**
     * 初始化一些变量
     * 
     */
    private void initdata() {
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mDbFun = DbFun.instance(mActivity);
        aCache  = MyACache.get(mActivity);
        
        // Saved accounts from the database. The adapter is built over this same list, so the
        // dropdown rows and the item click both index it by the same position.
        mSearchContentList = mDbFun.getAllUserAccount();
        accountadapter = new ArrayAdapter<String>(mActivity, R.layout.search_dropdown_itemtext,
                mSearchContentList);
    }


    private ArrayAdapter      accountadapter;
    private ArrayList<String> mSearchContentList;
    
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
        // Added before the default account is filled in, so setting the first saved account below
        // already triggers the photo lookup.
        login_account_edit.addTextChangedListener(new MyTextChangedListener());
        /** 给找回密码设置下划线 */
        login_lossps.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        login_lossps.setOnClickListener(this);
        login_QQlogin_tv.setOnClickListener(this);
        login_regis_tv.setOnClickListener(this);
        login_sinalogin_tv.setOnClickListener(this);
        login_logining_tv.setOnClickListener(this);
        login_account_show.setOnClickListener(this);
        //默认加载账号列表中的第一个
        if(mSearchContentList.size()>0){
            login_account_edit.setText(mSearchContentList.get(0));
        }
        // Both watchers check the account field, so a change to the password field also re-filters
        // the account text.
        login_account_edit.addTextChangedListener(new MyWatcher());
        login_psw_edit.addTextChangedListener(new MyWatcher());
        
    }
    
    
    /**
     * 过滤账号输入框中的字符
     *
     */
    class MyWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable arg0) {
        }
        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }
        
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            String string = login_account_edit.getText().toString();
            String string2 = BaseUtil.stringFilter(string.toString());
            // Replacing only when filtering changed something stops the loop: setText fires this
            // watcher again, and on that second pass the text is already filtered, so it stops
            // there. The cursor is then put at the end of the text.
            if (!string.equals(string2)) {
                login_account_edit.setText(string2);
                login_account_edit.setSelection(string2.length());
            }
        }
    }
    
    

    
    /**
     * 弹出账号历史框
     * 
     */
    public void showpop() {
        // Built once, on first use, with the account field's width at that moment, then reused;
        // later calls only show or hide it.
        if (account_popupWindow == null) {
            /**
             * 两个参数:一个是宽 ;一个是高
             *  
             */
            account_popupWindow = new PopupWindow(login_account_edit.getWidth(),LayoutParams.WRAP_CONTENT);
            
            // With a background set and outside touches enabled, touching outside the window or
            // pressing back dismisses it.
            account_popupWindow.setBackgroundDrawable(new BitmapDrawable());

            account_popupWindow.setOutsideTouchable(true);
            account_popupWindow.setFocusable(true);
            
            ListView account_history_ListView = (ListView) getLayoutInflater().inflate(R.layout.account_history_listview, null);
            account_history_ListView.setAdapter(accountadapter);
            account_history_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picks the account at the same position in mSearchContentList that the
                    // adapter shows.
                    login_account_edit.setText(mSearchContentList.get(position));
                    account_popupWindow.dismiss();
                }
            });
            account_popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                
                @Override
                public void onDismiss() {
                    // However the window closes, the arrow returns to its collapsed image, undoing
                    // the expanded icon that onClick sets.
                    login_account_show.setImageResource(R.drawable.ic_more);
                }
            });
            account_popupWindow.setContentView(account_history_ListView);

        }
        if(account_popupWindow.isShowing()){
            account_popupWindow.dismiss();
        }else{
            // Drops down 20 pixels below the account field.
            account_popupWindow.showAsDropDown(login_account_edit,0, 20);
        }
      
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /** 注册 */
            case R.id.login_regis_tv:
                doRegist();
                break;
            /** 找回密码 */
            case R.id.login_lossps:
                CenterActivity.launch(mActivity, true, "找回密码", 6);
                break;
            /** 登陆 */
            case R.id.login_logining_tv: {
                String account_string = login_account_edit.getText().toString();
                String psw_string = login_psw_edit.getText().toString();
                
                // Both fields must be non-empty; otherwise only a prompt is shown and no request
                // is sent.
                if (!TextUtils.isEmpty(account_string) && !TextUtils.isEmpty(psw_string)) {
                    doLogin(account_string, psw_string,LOGINTYPE_NORMAL,"");
                }else{
                    Toast.makeText(mActivity, "请完善登录信息", Toast.LENGTH_SHORT).show();
                }
            }
                break;
            case R.id.login_account_show:{
                // Hides the keyboard first so it does not cover the dropdown, then switches the
                // arrow to its expanded image.
                imm.hideSoftInputFromWindow(login_account_show.getWindowToken(), 0);
                showpop();
                login_account_show.setImageResource(R.drawable.ic_moreup);
            }
                break;
                
            default:
                break;
        }
        
    }

    
    /**
     * 
     * @param account
     * @param psw
     * @param logintype normal:使用账号密码登录
     * @param key
     */
    private void doLogin(String account,String psw,String logintype, String key){
        // The order matters: LoginTask reads account, password, type and key by index 0 to 3.
        String values[] = {account,psw,logintype,key};
        // The loading dialog stays up until the server callback hides it, after a success, an
        // error reply or a failed request.
        showLoadingDialog(true);
        new LoginTask().execute(values);
    }
    
    /**
     * doInBackground only packs the four strings into a map. The network call itself is started
     * from onPostExecute.
     */
    class LoginTask extends AsyncTask<String, Void, HashMap<String,String>> {
        @Override
        protected HashMap<String,String> doInBackground(String... params) {
            HashMap<String,String> loginParams = new HashMap<String, String>();
            loginParams.put("account", params[0]);
            loginParams.put("psw", params[1]);
            loginParams.put("logintype", params[2]);
            loginParams.put("key", params[3]);
            return loginParams;
        }
        
        @Override
        protected void onPostExecute(HashMap<String,String> result) {
            super.onPostExecute(result);
            if(result != null){
               // POSTs the values as form body parameters, with a 5000 ms timeout and caching
               // turned off.
               Builders.Any.U loadData =  Ion.with(mActivity,loginurlstring)
                    .setTimeout(5000).noCache()
                    .setBodyParameter("act", "login")
                    .setBodyParameter("username", result.get("account"))
                    .setBodyParameter("password", result.get("psw"))
                    .setBodyParameter("logintype", result.get("logintype"))
                    .setBodyParameter("key", result.get("key"));
               
            loadData.asJsonObject()
               .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                                if (e == null) {
                                    // The reply text decides the outcome. Only the exact success
                                    // message counts as a login; any other message is shown to the
                                    // user as it is.
                                    String message = result.get("mesage").getAsString();
                                    if (message.equals("用户登陆成功！")) {
                                        JsonObject get = result.get("userinfo")
                                                .getAsJsonObject();
                                        UserBaseInfo baseInfo = UserBaseInfo
                                                .getUserBaseInfofromJson(get);
                                        // 将信息写入数据库
                                        if (mDbFun
                                                .isExistUserAccount(baseInfo.account) == null) {
                                            mDbFun.addUserInfoIntoDB(baseInfo);
                                        } else {
                                            mDbFun.upDataUserbaseinfo(baseInfo);
                                        }
                                               
                                        // The user and the logged-in flag are set before the
                                        // broadcast, so receivers that read the application state
                                        // see the new user.
                                        MyApplication.getInstance(mActivity)
                                                .setUserInfo(baseInfo);
                                        MyApplication.getInstance(mActivity).setIsloginOK(
                                                true);

                                        sendLoginBrodCast(mActivity);
                                        finish();
                                        Toast.makeText(mActivity, "恭喜登录成功!", Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        Toast.makeText(mActivity, message,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    showLoadingDialog(false);
                                } else {
                                    // On a request error the dialog is hidden, a network message
                                    // is shown and nothing is written.
                                    showLoadingDialog(false);
                                    Toast.makeText(mActivity,
                                            "获取数据失败，请检查网络!", Toast.LENGTH_SHORT)
                                            .show();

                                }
                        }
                    });    
            }
        }
    }
    
    /**
     * 注册页面
     * 
     */
    private void doRegist(){
        // This screen is finished right after registration starts, so it does not stay behind the
        // registration screen in the back stack.
        RegistActivity.launch(mActivity);
        finish();
    }
    

    /**
     * 用户账号的更新 Action
     */
    public static final String ACITON_LOGINOK = "ACITON_LOGINOK";
    public static final String ACITON_UNLOGIN = "ACITON_UNLOGIN";
    /**
     * The broadcast carries only the action and no extras; listeners get the user details
     * elsewhere.
     */
    public static void sendLoginBrodCast(Context context) {
        Intent intent = new Intent(ACITON_LOGINOK);
        context.sendBroadcast(intent);
    }
    
    /**
     * On each change to the account text, looks the account up in the database. A known account
     * shows its cached photo, or loads it from its URL when none is cached; an unknown account
     * shows the default picture.
     */
    class MyTextChangedListener implements TextWatcher {
        @Override
        public void afterTextChanged(Editable arg0) {
           UserBaseInfo userAccount = null;
           if ((userAccount = mDbFun.isExistUserAccount(arg0.toString())) != null) {
                    Bitmap asBitmap = BitmapUtil.getAcacheBitmap(aCache, userAccount);
                    // The bitmap is set even when it is null, which clears the previous photo
                    // until the URL load finishes.
                    login_userphoto.setImageBitmap(asBitmap);
                    if(asBitmap == null){
                        UrlGet.loadImage(mActivity, login_userphoto,userAccount.userPicUrl,displayImageOptions);
                    }
            } else {
                login_userphoto.setImageResource(R.drawable.default_pro_pic);
            }
        }
        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
        
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
    }
    
}
