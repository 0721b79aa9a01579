/*
 * A dialog that shows an app's icon, title and version and collects a comment. newInstance stores
 * the title, version and icon URL as arguments, and onCreate reads them. onCreateView looks up the
 * views, and onActivityCreated fills them and wires the two buttons. Submit passes the trimmed
 * text to the CommitInterface set by the caller and closes the dialog; empty text shows a toast
 * and leaves it open.
 */
package com.miritia.market;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.ctrl.UrlGet;

public class SubmitCommentDialogFragment extends DialogFragment implements View.OnClickListener {

	public static final String EXTRA_TITLE = "EXTRA_TITLE";
	public static final String EXTRA_VERSION = "EXTRA_VERSION";
	public static final String EXTRA_URL = "EXTRA_URL";

	ImageView mThumbImageView;
	TextView mTitleTextView, mVersionTextView, mContentTextView, mCancelButton, mSubmitButton;

	String mTitleString, mVersionString, mUrlString;

	public static SubmitCommentDialogFragment newInstance(String title, String version, String urlString) {
		SubmitCommentDialogFragment fragment = new SubmitCommentDialogFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_TITLE, title);
		args.putString(EXTRA_VERSION, version);
		args.putString(EXTRA_URL, urlString);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitleString = getArguments().getString(EXTRA_TITLE);
		// Adds the prefix here, e.g. "2.1" becomes "v2.1".
		mVersionString = "v" + getArguments().getString(EXTRA_VERSION);
		mUrlString = getArguments().getString(EXTRA_URL);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.submitcommentdialog, container, false);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}

	void findView(View view) {
		mThumbImageView = (ImageView) view.findViewById(R.id.subcomment_icon);
		mTitleTextView = (TextView) view.findViewById(R.id.subcomment_title);
		mVersionTextView = (TextView) view.findViewById(R.id.subcomment_version);
		mContentTextView = (EditText) view.findViewById(R.id.subcomment_content);
		mCancelButton = (TextView) view.findViewById(R.id.subcomment_cancel);
		mSubmitButton = (TextView) view.findViewById(R.id.subcomment_commit);
	}

	void bindView() {

		DisplayImageOptions options = UrlGet.getDisplayImageOptions(getActivity(), true, R.drawable.ic_default);
		// The icon loads from mUrlString, with ic_default as the placeholder.
		UrlGet.loadImage(getActivity(), mThumbImageView, mUrlString, options);

		mTitleTextView.setText(mTitleString);
		
		// no version was passed in, so "v" + null gave "vnull"
		if(mVersionString.contains("null")){
			mVersionString="";
		}
		
		mVersionTextView.setText(mVersionString);

		mCancelButton.setOnClickListener(this);
		mSubmitButton.setOnClickListener(this);
	}
	
	CommitInterface mCommitInterface;
	
	/**
	 * Must be set before the submit button is pressed, because onClick calls mCommitInterface
	 * directly on a non-empty comment.
	 */
	public void setCommitInterface(CommitInterface commitInterface){
		mCommitInterface=commitInterface;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.subcomment_commit:
			// Trimmed first, so text made only of spaces counts as empty and gets the toast
			// instead of being submitted.
			String contentString=mContentTextView.getText().toString().trim();
			if(TextUtils.isEmpty(contentString)){
				Toast.makeText(getActivity(), "请输入评论", 0).show();
			}else{
				mCommitInterface.onCommitClick(contentString);
				dismiss();				
			}
			
			break;

		case R.id.subcomment_cancel:
			dismiss();
			break;
		default:
			break;
		}
	}
	
	public interface CommitInterface{
		public void onCommitClick(String content);
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(),R.style.MyAlertDialog);
        // Not cancelable, so back presses and taps outside do not close it; only the cancel and
        // submit buttons do.
        this.setCancelable(false);
        return dialog;
    }
}
