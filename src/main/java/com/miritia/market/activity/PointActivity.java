/*
 * Hosts one of three points screens in a single container, chosen by an integer passed in the
 * launch intent together with the title text. launch packs both extras. onCreate reads them, sets
 * up the title bar and adds the matching fragment, and closes the screen when the key matches
 * none.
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
import com.miritia.market.fragment.MakePointfragment;
import com.miritia.market.fragment.PointExchangeFragment;
import com.miritia.market.fragment.PointRuleFragment;

public class PointActivity extends BaseActivity{
	
	private static final String TITLE_KEY="TITLE_KEY";
	private static final String FRAGMENT_KEY="FRAGMENT_KEY";
	
	/**
	 * The value 0 is not among these, so a missing extra, read with default 0, lands in the error
	 * branch that shows a toast and finishes.
	 */
	public static final int FRAGMENT_POINT_EXCHANGE=1;//积分兑换
	public static final int FRAGMENT_MAKEPOINT=2;//赚积分
	public static final int FRAGMENT_POINTRULE=3;//积分规则
	
	public static void launch(Context context,String title,int fragment_key){
		
		Intent intent=new Intent();
		intent.setClass(context, PointActivity.class);
		intent.putExtra(TITLE_KEY, title);
		intent.putExtra(FRAGMENT_KEY, fragment_key);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point);
		Intent intent=this.getIntent();
		String title=intent.getStringExtra(TITLE_KEY);
		int fragment_key=intent.getIntExtra(FRAGMENT_KEY, 0);
		this.initTitle(title);
		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
			
			@Override
			public void onClick() {
				finish();
				
			}
		});
		// This only runs on a fresh start; after recreation the fragment manager restores the
		// fragment that was already added, so adding it again would put a second copy in the
		// container.
		if (savedInstanceState == null)
		switch (fragment_key) {
		case FRAGMENT_POINT_EXCHANGE:
			this.loadFragment(PointExchangeFragment.newInstance());
			break;
		case FRAGMENT_MAKEPOINT:
			this.loadFragment(MakePointfragment.newInstance());
			break;
		case FRAGMENT_POINTRULE:
			this.loadFragment(PointRuleFragment.newInstance());
			break;
		default:
			Toast.makeText(mActivity, "加载数据失败，fragment_key==0",Toast.LENGTH_SHORT).show();
			this.finish();
			break;
		}
	}
	/**
	 * It adds rather than replaces, so each call stacks another fragment in the container.
	 * commitAllowingStateLoss does not throw if state was already saved, but the add can then be
	 * lost on restore.
	 */
	void loadFragment(BaseFragment baseFragment){
		FragmentManager fragmentManager=this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.point_container, baseFragment);
		fragmentTransaction.commitAllowingStateLoss();
		
	}
}
