/*
 * Shows a non-cancelable comment dialog for one gift. newInstance puts the gift and user into the
 * fragment arguments, and onCreate reads them back. onCreateView inflates the layout and looks up
 * the views, then onActivityCreated loads the gift thumbnail and title and wires both buttons. On
 * submit the typed text is trimmed: empty text only shows a toast and keeps the dialog open, while
 * other text goes to the CommitInterface registered through setCommitInterface, if any, before the
 * dialog closes.
 */
package com.miritia.market.fragment;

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
import com.miritia.market.R;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.model.member.GiftInfo;
import com.miritia.market.model.member.UserBaseInfo;

public class GiftCommentDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_URL = "EXTRA_URL";
    TextView mCancelButton;
    TextView mSubmitButton;
    ImageView mThumbImageView;
    TextView mTitleTextView;
    EditText mContentTextView;
    UserBaseInfo mUserInfo;
    GiftInfo mGiftInfo;
    CommitInterface mCommitInterface;

    /**
     * Receives the trimmed, non-empty comment text; it is called before dismiss(), so the dialog
     * is still attached when the callback runs.
     */
    public interface CommitInterface {
        void onCommitClick(String comment);
    }

    /**
     * Both objects go in as Parcelables under the keys "UserBaseInfo" and "GiftInfo". onCreate
     * reads them back with the same literal keys, so the two places must change together.
     */
    public static GiftCommentDialogFragment newInstance(GiftInfo gitfInfo, UserBaseInfo userInfo) {
        GiftCommentDialogFragment f = new GiftCommentDialogFragment();
        Bundle b = new Bundle();
        b.putParcelable("UserBaseInfo", userInfo);
        b.putParcelable("GiftInfo", gitfInfo);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserInfo = (UserBaseInfo) getArguments().getParcelable("UserBaseInfo");
        mGiftInfo = (GiftInfo) getArguments().getParcelable("GiftInfo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.giftcommentdialog, container, false);
        findView(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so findView has already filled the view fields that bindView
        // uses. mGiftInfo must be non-null here because its thumbnail URL and title are read
        // directly.
        bindView();
    }

    void findView(View v) {
        mThumbImageView = (ImageView) v.findViewById(R.id.subcomment_icon);
        mTitleTextView = (TextView) v.findViewById(R.id.subcomment_title);
        mContentTextView = (EditText) v.findViewById(R.id.subcomment_content);
        mCancelButton = (TextView) v.findViewById(R.id.subcomment_cancel);
        mSubmitButton = (TextView) v.findViewById(R.id.subcomment_commit);
    }

    void bindView() {
        DisplayImageOptions options = UrlGet.getDisplayImageOptions(getActivity(),
                true, R.drawable.ic_default);
        UrlGet.loadImage(getActivity(), mThumbImageView, mGiftInfo.thumbrul, options);
        mTitleTextView.setText(mGiftInfo.title);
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
                // Trimming makes whitespace-only input count as empty; for example "   " becomes
                // "" and takes the toast branch instead of reaching the callback.
                String commentString = mContentTextView.getText().toString().trim();
                if (TextUtils.isEmpty(commentString)) {
                    Toast.makeText(getActivity(), "请输入评论", 0).show();
                    // Breaking here without dismiss() keeps the dialog open so the user can still
                    // type a comment.
                    break;
                }
                // After recreation no callback is set, and submit then only dismisses the dialog.
                if (mCommitInterface != null) {
                    mCommitInterface.onCommitClick(commentString);
                }
                dismiss();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.MyAlertDialog);
        // With cancelable off, the back key and outside touches do not close the dialog, so the
        // cancel and submit handlers in onClick are the only ways it is dismissed here.
        setCancelable(false);
        return dialog;
    }
}
