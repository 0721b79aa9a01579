/*
 * Builds the dialog of a DialogFragment from a plain Dialog in the MyDialog style, holding the
 * progress layout and an optional title read from the arguments. Because the title lives in the
 * arguments, it survives the fragment being recreated.
 */
package com.miritia.market.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.miritia.market.R;

/**
 * Small waiting dialog: a spinner and the title given to newInstance. The back key closes it,
 * a touch outside does not.
 */
public class ProgressDialogFragment extends DialogFragment {

	private static final String ARG_TITLE = "title";

	public static ProgressDialogFragment newInstance(String title) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A missing arguments bundle is treated like a missing title.
		String title = getArguments() != null ? getArguments().getString(ARG_TITLE) : null;
		Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
		// Has to come before setContentView, which fixes the window features.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_dialog_fragment,
				null);
		TextView titleView = (TextView) view.findViewById(R.id.progress_dialog_title);
		// A null or empty title hides the label, so only the spinner shows.
		if (TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
		}
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
