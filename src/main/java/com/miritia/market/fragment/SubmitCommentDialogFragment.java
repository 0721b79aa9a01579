/*
 * Shows a dialog that cannot be cancelled, where the user types a comment about an item whose
 * title, version and thumbnail URL arrive as fragment arguments from newInstance. onCreate reads
 * the arguments. onCreateView inflates the layout, looks up the views and opens the soft keyboard
 * on the text field. onActivityCreated then fills in the thumbnail, title and version and wires
 * both buttons to onClick. Submitting trimmed, non-empty text passes it to the CommitInterface
 * registered beforehand, then closes the dialog.
 */
package com.miritia.market.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.ctrl.UrlGet;

/**
 * 提交评论
 */
public class SubmitCommentDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_VERSION = "EXTRA_VERSION";
    public static final String EXTRA_URL = "EXTRA_URL";

    TextView mCancelButton;
    TextView mSubmitButton;
    ImageView mThumbImageView;
    TextView mTitleTextView;
    TextView mVersionTextView;
    TextView mContentTextView;

    String mTitleString;
    String mVersionString;
    String mUrlString;

    CommitInterface mCommitInterface;

    public static SubmitCommentDialogFragment newInstance(String titleString, String versionString, String urlString) {
        SubmitCommentDialogFragment fragment = new SubmitCommentDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, titleString);
        args.putString(EXTRA_VERSION, versionString);
        args.putString(EXTRA_URL, urlString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleString = getArguments().getString(EXTRA_TITLE);
        // The prefix is added before any null check, so "1.2" becomes "v1.2" but an absent version
        // becomes the text "vnull", which bindView later clears.
        mVersionString = "v" + getArguments().getString(EXTRA_VERSION);
        mUrlString = getArguments().getString(EXTRA_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.submitcommentdialog, container, false);
        findView(view);
        // Focus is requested first so the keyboard forced open on the next line lands on the
        // comment field; getDialog() is usable here because DialogFragment builds its dialog
        // through onCreateDialog before inflating the content view.
        mContentTextView.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); //弹出软键盘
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
        DisplayImageOptions displayImageOptionsForNearby = UrlGet.getDisplayImageOptions(getActivity(), true,
                R.drawable.ic_default);
        UrlGet.loadImage(getActivity(), mThumbImageView, mUrlString, displayImageOptionsForNearby);
        mTitleTextView.setText(mTitleString);
        // Catches the "vnull" produced in onCreate so an absent version shows as an empty label;
        // any version text containing "null" is blanked the same way.
        if (mVersionString.contains("null")) {
            mVersionString = "";
        }
        mVersionTextView.setText(mVersionString);

        mCancelButton.setOnClickListener(this);
        mSubmitButton.setOnClickListener(this);
    }

    public void setCommitInterface(CommitInterface commitInterface) {
        this.mCommitInterface = commitInterface;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.subcomment_cancel:
                dismiss();
                break;
            case R.id.subcomment_commit:
                // Trimming means input of only spaces counts as empty and shows the toast, and the
                // listener receives text without leading or trailing whitespace.
                String contentString = mContentTextView.getText().toString().trim();
                if (TextUtils.isEmpty(contentString)) {
                    Toast.makeText(getActivity(), "请输入评论", Toast.LENGTH_SHORT).show();
                } else {
                    // The listener is called directly, so setCommitInterface or
                    // setOnSubmitListener is expected to have been called before submit can be
                    // pressed; the dialog closes only after the listener returns.
                    mCommitInterface.onCommitClick(contentString);
                    dismiss();
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.MyAlertDialog);
        // With cancelling off, back presses and outside touches leave the dialog open, so the
        // cancel and submit buttons are the only ways this class dismisses it.
        setCancelable(false);
        return dialog;
    }

    public interface CommitInterface {
        void onCommitClick(String content);
    }

    /**
     * Same effect as setCommitInterface; both store one listener, so a later call replaces an
     * earlier one.
     */
    public void setOnSubmitListener(CommitInterface commitInterface) {
        setCommitInterface(commitInterface);
    }
}
