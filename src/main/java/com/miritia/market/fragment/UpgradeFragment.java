/*
 * Hosts a HotFragment, built from the hot-app URL, as a child and shows a bottom bar for upgrading
 * every app it reports. HotFragment passes its list to the UpgradeInterface callback. The callback
 * stores the list, hides the bar when the list is null or empty, and otherwise shows the count and
 * summed size on the button. A click on the button sends one DownloadService download command for
 * each stored app.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.miritia.market.R;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.model.member.AppInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 应用升级Fragment
 * 
 */
public class UpgradeFragment extends BaseFragment implements View.OnClickListener{

	HotFragment mFragment;

	View mBottomContainView;

	Button mUpdateAllButton;
	
	ArrayList<AppInfo> mAppInfos; 

	public static UpgradeFragment newInstance() {
		return new UpgradeFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.upgradefragment, container,
				false);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mFragment = HotFragment.newInstance(
				UrlGet.URL_BASE + UrlGet.URL_HOT_APP, false, false, true, false, false);
		mFragment.setUpgradeInterface(new HotFragment.UpgradeInterface() {
			
			@Override
			public void onReceiverData(ArrayList<AppInfo> appInfos) {
				// Stored before the emptiness check, so the upgrade-all click always uses the
				// latest list, even an empty one.
				mAppInfos = appInfos;
				if (appInfos==null||appInfos.size()==0) {
					mBottomContainView.setVisibility(View.GONE);
					return;
				}
				int count = appInfos.size();
				
				float appTotalSize = 0l;
				for (int i = 0; i < count; i++) {
					AppInfo info = appInfos.get(i);	
					try {
						// Sizes are parsed after stripping "M", so "12.5M" gives 12.5; a size that
						// fails to parse is skipped and the app still counts.
						float appsize = Float.valueOf(info.sizeString.replace("M", ""));
						appTotalSize = appTotalSize + appsize;
					} catch (Exception e) {
					}		
				}
				// Gives at most one decimal with a literal M suffix: 12.5 plus 3 gives "15.5M",
				// and 15.0 gives "15M".
				DecimalFormat df2 = new DecimalFormat("###.#M");
				String sizString = df2.format(appTotalSize);
				mUpdateAllButton.setText("全部升级"+count+"个应用共："+sizString);
				mBottomContainView.setVisibility(View.VISIBLE);
			}
		});
		openFragment(mFragment);
		bindView();
	}

	void findView(View view) {
		mBottomContainView = view.findViewById(R.id.upgradecontain);
		mUpdateAllButton = (Button) view.findViewById(R.id.upgrade_all);
	}

	private void bindView() {
		mUpdateAllButton.setOnClickListener(this);
	}

	private void openFragment(BaseFragment baseFragment) {
		if (baseFragment != null) {
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.upgrade_content, baseFragment);
			// Uses the child fragment manager, and commitAllowingStateLoss does not throw if the
			// parent's state is already saved.
			fragmentTransaction.commitAllowingStateLoss();
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upgrade_all:
			if (mAppInfos!=null) {
				for (int i = 0; i < mAppInfos.size(); i++) {
					DownloadService.sendDownloadCommond(mContext, mAppInfos.get(i), true);
				}
			}
			break;
		}
	}
}
