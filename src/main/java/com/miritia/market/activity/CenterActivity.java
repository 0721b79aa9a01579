/*
 * Shows one personal-centre page: launch checks the login flag and either opens this activity with
 * a title string and an integer fragment code as intent extras, or sends the user to
 * LoginActivity. onCreate reads both extras, sets the title and a back button that finishes the
 * activity, then maps the code to a fragment and adds it to the container through loadFragment.
 * The fragment is added only on first creation, and an unknown code closes the activity.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.fragment.AccountManaFragment;
import com.miritia.market.fragment.CollectionFragment;
import com.miritia.market.fragment.FindPasswordFragment;
import com.miritia.market.fragment.MyGiftFragment;
import com.miritia.market.fragment.MyPointFragment;

/**
 * 个人中心Activity
 */
public class CenterActivity extends BaseActivity {
    /**
     * Names of the two intent extras that launch writes and onCreate reads; the FRAGMENT_NUM codes
     * that follow are the values of the fragment extra.
     */
    public static final String TITLE_KEY = "TITLE_KEY";
    public static final String FRAGMENT_KEY = "FRAGMENT_KEY";
    public static final int FRAGMENT_NUM_SIGN = 1;
    public static final int FRAGMENT_NUM_MYGIFT = 2;
    public static final int FRAGMENT_NUM_MYHOME = 3;
    public static final int FRAGMENT_NUM_MYPOINT = 4;
    public static final int FRAGMENT_NUM_ACCOUNTMANA = 5;
    public static final int FRAGMENT_NUM_FINDPSW = 6;
    public static final int FRAGMENT_NUM_COLLECTION = 7;

    /**
     * Title strings for callers to pass as titleFlag; onCreate passes whatever title arrives to
     * initTitle without checking it against these.
     */
    public static final String TITLE_SIGN = "今日签到";
    public static final String TITLE_MYGIFT = "我的礼包";
    public static final String TITLE_MYHOME = "个人主页";
    public static final String TITLE_MYPOINT = "我的金币";
    public static final String TITLE_ACCOUNTMANA = "账号管理";
    public static final String TITLE_FINDPSW = "找回密码";
    public static final String TITLE_COLLECTION = "我的收藏";

    /**
     * Only a true isloginOK opens this activity; otherwise a toast is shown and LoginActivity
     * starts with no extras, so the requested title and fragment code are not carried along.
     */
    public static void launch(Context from, boolean isloginOK,String titleFlag,
                              int fragmentKey){

        Intent intent = new Intent();
        if(isloginOK){
            intent.setClass(from,CenterActivity.class);
            intent.putExtra(TITLE_KEY,titleFlag);//标题
            intent.putExtra(FRAGMENT_KEY,fragmentKey);//fragment
            from.startActivity(intent);
        }else{
            Toast.makeText(from,"您还没有登录，请登录",Toast.LENGTH_SHORT).show();
            intent.setClass(from,LoginActivity.class);
            from.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_center);
        Intent intent = getIntent();
        String titleFlag = intent.getStringExtra(TITLE_KEY);
        // A missing extra gives 0, which matches no case and reaches the default branch.
        int fragmentKey = intent.getIntExtra(FRAGMENT_KEY,0);

        initTitle(titleFlag);
        initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
            @Override
            public void onClick() {
                finish();
            }
        });

        // Skipped on recreation because the FragmentManager restores the fragment already added,
        // and adding another would stack a second copy in the container.
        if (savedInstanceState == null)
        switch(fragmentKey){

            // Codes 1, 2 and 3 fall through to one branch, so each shows MyGiftFragment.
            case FRAGMENT_NUM_SIGN:
            case FRAGMENT_NUM_MYGIFT:
            case FRAGMENT_NUM_MYHOME:
                loadFragment(MyGiftFragment.newInstance());break;
            case FRAGMENT_NUM_MYPOINT:
                loadFragment(MyPointFragment.newInstance());break;
            case FRAGMENT_NUM_ACCOUNTMANA:
                loadFragment(AccountManaFragment.newInstance());break;
            case FRAGMENT_NUM_FINDPSW:
                loadFragment(FindPasswordFragment.newInstance());break;
            case FRAGMENT_NUM_COLLECTION:
                loadFragment(CollectionFragment.newInstance());break;
            // For example, code 0 or 8 shows this toast and closes the activity.
            default:
                Toast.makeText(mActivity,"加载数据失败，fragment_key==0",Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }

    void loadFragment(BaseFragment baseFragment){
        // Fragment用FragmentManager进行管理
        FragmentManager manager = getSupportFragmentManager();
        //启动一个事物
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.centeractivity_fragment_container, baseFragment);
        // Commits even after state has been saved instead of throwing IllegalStateException; in
        // that case the add may be lost when the activity is restored.
        transaction.commitAllowingStateLoss();
    }


}
