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
import com.miritia.market.fragment.GiftCenterFragment;
import com.miritia.market.fragment.TypeFragment;
import com.miritia.market.fragment.game.GameFragement;
import com.miritia.market.fragment.game.RankingFragement;
import com.miritia.market.util.BaseUtil;

import java.util.ArrayList;

/**
 * @Description 游戏栏目的二级页面：按标识加载精选、排行榜、单机新品、礼包、网游或分类的fragment
 * (the six shortcuts of the games tab header)
 */
public class GameActivity extends BaseActivity {
	public static final String FRAGMENT_KEY = "FRAGMENT_KEY";
	public static final String TITLE_KEY = "TITLE_KEY";
	// 标识须要展开的fragment的内容
	public static final int FRAGMENT_NUM_SELECTED = 1;
	public static final int FRAGMENT_NUM_RANKING = 2;
	public static final int FRAGMENT_NUM_NEW = 3;
	public static final int FRAGMENT_NUM_GIFTS = 4;
	public static final int FRAGMENT_NUM_ONLINE = 5;
	public static final int FRAGMENT_NUM_CLASSIFY = 6;
	/** fltype / type id of games in the catalogue requests (software is 1) */
	static final int GAME_TYPE = 2;
	/** game categories of the single-player and the online games lists (a=index_game) */
	static final int CATID_OFFLINE = 11;
	static final int CATID_ONLINE = 45;

	private String urlString;
	ArrayList<String> params = new ArrayList<String>();

	/**
	 * 启动本页面
	 * 
	 * @param context
	 * @param fragment_key
	 *            筛选加载的fragment类型 (1 to 6)
	 * @param title
	 *            标题
	 */
	public static void launch(Context context, int fragment_key, String title) {
		Intent intent = new Intent();
		intent.putExtra(FRAGMENT_KEY, fragment_key);
		intent.putExtra(TITLE_KEY, title);
		intent.setClass(context, GameActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		Intent intent = getIntent();
		String title = intent.getStringExtra(TITLE_KEY);
		int fragment_key = intent.getIntExtra(FRAGMENT_KEY, 0);
		initTitle(title);
		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
			@Override
			public void onClick() {
				finish();
			}
		});
		setTitleBackgroup(R.color.game_title);
		initRightAction(R.drawable.ic_title_search, new BtnOnClickListen() {
			@Override
			public void onClick() {
				SearchActivity.launch(mActivity);
			}
		});
		if (savedInstanceState != null) {
			// the fragment manager puts the page's fragment back itself
			return;
		}
		switch (fragment_key) {
		case FRAGMENT_NUM_SELECTED:
			// 精选
			params.clear();
			params.add("&a=type_good");
			params.add("&fltype=" + GAME_TYPE);
			params.add("&page=1");
			params.add("&pagesize=20");
			urlString = BaseUtil.getURLString(params);
			loadFragment(GameFragement.newInstance(urlString, false, false));
			break;
		case FRAGMENT_NUM_RANKING:
			// 排行榜 (week / month / total, a=type_hot&type=2)
			loadFragment(RankingFragement.newInstance());
			break;
		case FRAGMENT_NUM_NEW:
			// 单机新品: the single-player games category, in the server's default (newest) order
			params.clear();
			params.add("&a=index_game");
			params.add("&catid=" + CATID_OFFLINE);
			params.add("&page=1");
			params.add("&pagesize=20");
			urlString = BaseUtil.getURLString(params);
			loadFragment(GameFragement.newInstance(urlString, false, false));
			break;
		case FRAGMENT_NUM_GIFTS:
			// 礼包: the gift centre
			loadFragment(GiftCenterFragment.newInstance());
			break;
		case FRAGMENT_NUM_ONLINE:
			// 网游: the online games category, hottest first (order=2)
			params.clear();
			params.add("&a=index_game");
			params.add("&catid=" + CATID_ONLINE);
			params.add("&page=1");
			params.add("&pagesize=20");
			params.add("&order=2");
			urlString = BaseUtil.getURLString(params);
			loadFragment(GameFragement.newInstance(urlString, false, false));
			break;
		case FRAGMENT_NUM_CLASSIFY:
			// 分类: a category opens TypeDetailActivity (a=liststop / a=lists &fltype=2)
			params.clear();
			params.add("&a=classfl");
			params.add("&fltype=" + GAME_TYPE);
			urlString = BaseUtil.getURLString(params);
			loadFragment(TypeFragment.newInstance(urlString, GAME_TYPE));
			break;
		default:
			// 其他标识不加载，提示后关闭页面
			Toast.makeText(mActivity, "加载数据失败，fragment_key==" + fragment_key,
					Toast.LENGTH_SHORT).show();
			finish();
			break;
		}
	}

	void loadFragment(BaseFragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction t = fm.beginTransaction();
		t.add(R.id.gameactivity_container, fragment);
		t.commitAllowingStateLoss();
	}
}
