/*
 * Base for the app's support fragments: it records the host activity in context at onAttach and in
 * mContext at onCreate. It also shows or hides one progress dialog at a time, using the title both
 * as the dialog's text and as its fragment tag.
 */
package com.miritia.market.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.miritia.market.fragment.ProgressDialogFragment;
import com.miritia.market.model.member.UiSataeInfo;

public class BaseFragment extends Fragment {
	public Activity mContext;
	public UiSataeInfo mUiSataeInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	};

	// 加载等待转子
		ProgressDialogFragment mDialogFragment = null;

		public void showLoadingDialog(boolean bShow, String title) {
			if (mDialogFragment != null) {
				try {
					mDialogFragment.dismiss();
				} catch (Exception e) {
				}
			}
			if (bShow) {
				mDialogFragment = ProgressDialogFragment.newInstance(title);
				mDialogFragment.show(getFragmentManager(), title);
			}
		}

		/** The host activity, under the name the newer fragments use (set once attached). */
		public Activity context;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			context = activity;
		}
}
