/*
 * Hosts one of four content fragments under a title bar with a back button, chosen by an integer
 * passed in the launch intent. Callers start it through launch(), which packs the fragment number
 * and the title text into extras. onCreate reads them back and adds the matching fragment; for an
 * unknown number it shows a toast and closes.
 */
package com.miritia.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

public class GiftActivity extends BaseActivity {
    public static final String TITLE_KEY="TITLE_KEY";
    public static final String TITLE_GIFTCENTER="礼包中心";
    public static final String TITLE_SPECIALCENTER="专题中心";
    public static final String TITLE_MAKEPOINT="在线赚金币";
    public static final String TITLE_HOTTOP="人气排行榜";

    public static final String FRAGMENT_KEY="FRAGMENT_KEY";
    public static final int FRAGMENT_NUM_GIFTCENTER=1;
    public static final int FRAGMENT_NUM_SPECIALCENTER=2;
    public static final int FRAGMENT_NUM_MAKEPOINT=3;
    public static final int FRAGMENT_NUM_HOTTOP=4;


    /**
     * fragment_key should be one of the FRAGMENT_NUM_ constants. Any other value, including 0,
     * makes onCreate finish at once.
     */
    public static void launch(Context context,int fragment_key,String title)
    {
        Intent intent=new Intent();
        intent.putExtra(FRAGMENT_KEY,fragment_key);
        intent.putExtra(TITLE_KEY,title);
        intent.setClass(context,GiftActivity.class);
        context.startActivity(intent);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift);
        Intent intent=getIntent();
        String title=intent.getStringExtra(TITLE_KEY);
        // 0 is the default when the extra is absent, and it matches no case, so it falls through
        // to the default branch.
        int fragment_key=intent.getIntExtra(FRAGMENT_KEY,0);
        initTitle(title);
        initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
            @Override
            public void onClick() {
                finish();
            }
        });
        switch(fragment_key)
        {
            case FRAGMENT_NUM_GIFTCENTER:
                loadFragment(GiftCenterFragment.newInstance());
                break;
            case FRAGMENT_NUM_SPECIALCENTER:
                loadFragment(SpecialCenterFragment.newInstance());
                break;
            case FRAGMENT_NUM_MAKEPOINT:
                loadFragment(MakePointfragment.newInstance());
                break;
            case FRAGMENT_NUM_HOTTOP:
                loadFragment(PopularityFragment.newInstance());
                break;
            default:
                Toast.makeText(mActivity,"加载数据失败，fragment_key==0",Toast.LENGTH_SHORT).show();
                finish();
                break;

        }
    }

    void loadFragment(BaseFragment baseFragment)
    {
        FragmentManager fragmentManager=getSupportFragmentManager();
        // After recreation, the fragment manager has already restored the earlier fragment into
        // the container, so no second one is added and the new instance is simply dropped.
        if(fragmentManager.findFragmentById(R.id.giftactivity_container)!=null) return;
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.giftactivity_container,baseFragment);
        // Commits even if the activity state has already been saved, at the cost that this
        // addition may not be restored later.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
