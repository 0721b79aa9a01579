/*
 * Opens one of several list screens inside a single container, chosen by an integer key passed
 * through the launching Intent. launch packs the key and a title into extras, and onCreate reads
 * them back and sets up the title bar with back and search actions. For most keys onCreate then
 * builds a request URL from query fragments in params and hands it to the chosen fragment through
 * loadFragment. An unknown key shows a toast and closes the screen.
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
import com.miritia.market.fragment.section.SectionFragement;
import com.miritia.market.fragment.section.SectionRankingFragement;
import com.miritia.market.fragment.section.SectionTypeFragment;
import com.miritia.market.util.BaseUtil;

import java.util.ArrayList;

/**
 * @Description 按标识加载精选、分类或排行榜的fragment
 * 
 */
public class SectionActivity extends BaseActivity {
	/**
	 * Extra names written by launch and read back in onCreate, so both sides agree only when
	 * callers go through launch.
	 */
	public static final String FRAGMENT_KEY = "FRAGMENT_KEY";
	public static final String TITLE_KEY = "TITLE_KEY";
	// 标识须要展开的fragment的内容(精选,分类,排行榜,专题)
	public static final int FRAGMENT_NUM_SELECTED = 1;
	public static final int FRAGMENT_NUM_CLASSIFY = 2;
	public static final int FRAGMENT_NUM_RANKING = 3;
	public static final int FRAGMENT_NUM_TOPICS = 4;
	public static final String TITLE_SELECTED = "精选";
	public static final String TITLE_CLASSIFY = "分类";
	public static final String TITLE_RANKING = "排行榜";
	public static final String TITLE_TOPICS = "专题";
	
	private String urlString;
	/**
	 * Query fragments for BaseUtil.getURLString; the list is reused by each case, so each branch
	 * clears it before adding its own entries.
	 */
	ArrayList<String> params = new ArrayList<String>();

	/**
	 * 启动本页面
	 * 
	 * @param context
	 * @param fragment_key
	 *            筛选加载的fragment类型
	 * @param title
	 *            标题
	 */
	public static void launch(Context context, int fragment_key, String title) {
		Intent intent = new Intent();
		intent.putExtra(FRAGMENT_KEY, fragment_key);
		intent.putExtra(TITLE_KEY, title);
		intent.setClass(context, SectionActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_section);
		// 1.接收传递过来的条件
		Intent intent = getIntent();
		// 2.获取到数据
		String title = intent.getStringExtra(TITLE_KEY);
		// Defaults to 0 when the extra is absent, which matches no case and so reaches default
		// below.
		int fragment_key = intent.getIntExtra(FRAGMENT_KEY, 0);
		// 3.初始化title
		initTitle(title);
		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
			@Override
			public void onClick() {
				finish();
			}
		});
		setTitleBackgroup(R.color.section_title);
		initRightAction(R.drawable.ic_title_search, new BtnOnClickListen() {
			@Override
			public void onClick() {
				SearchActivity.launch(mActivity);
			}
		});
		// 4.初始化fragment
		switch (fragment_key) {
		case FRAGMENT_NUM_SELECTED:
			// 精选
			params.clear();
			// Asks for the first page of 20 items; page and pagesize are fixed here, not read from
			// the Intent.
			params.add("&a=type_good");
			params.add("&fltype=1"); 
			params.add("&page=1"); 
			params.add("&pagesize=20");
			urlString = BaseUtil.getURLString(params);
			loadFragment(SectionFragement.newInstance(urlString, false, false));
			break;
		case FRAGMENT_NUM_CLASSIFY:
			// 分类
			params.clear();
			// Unlike the selected list, no page or pagesize fragments are added; the 1 passed to
			// SectionTypeFragment is a literal, not the fragment key.
			params.add("&a=classfl"); 
			params.add("&fltype=1");
			urlString = BaseUtil.getURLString(params);
			loadFragment(SectionTypeFragment.newInstance(urlString, 1));
			break;
		case FRAGMENT_NUM_RANKING:
			// 排行榜
			loadFragment(SectionRankingFragement.newInstance());
			break;
		default:
			// 其他标识不加载，提示后关闭页面
			Toast.makeText(mActivity, "加载数据失败，fragment_key==0", Toast.LENGTH_SHORT)
					.show();
			// Nothing was added to the container on this path, so the screen closes instead of
			// showing an empty list.
			finish();
			break;
		}

	}

	/**
	 * Uses add rather than replace, and adds nothing when the container already holds a fragment,
	 * such as one restored after recreation; onCreate calls it once. commitAllowingStateLoss does
	 * not throw after state is saved, but
	 * such a commit can be lost on restore.
	 */
	void loadFragment(BaseFragment fragment) {

		/**
		 * 1. 从Activity中得到FragmentManager，FragmentManager管理各种Fragment的显示。
		 * 2. 通过FragmentManager获取到FragmentTransaction。
		 * 3. 把Fragment添加到布局中的container。
		 */
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.sectionactivity_container) != null) {
			return;
		}
		// 开启一个事务，通过调用beginTransaction()方法开启。
		FragmentTransaction t = fm.beginTransaction();
		// add(), replace()，remove()等方法，完成对fragment的一些逻辑调整
		t.add(R.id.sectionactivity_container, fragment);
		// 提交事务，允许状态丢失
		t.commitAllowingStateLoss();
	}
}
