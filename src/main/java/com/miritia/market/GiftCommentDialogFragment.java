/*
 * Shows a modal dialog for writing a comment on a gift, with the gift's thumbnail and title above
 * a text field and cancel and submit buttons. The gift and user objects travel in the fragment
 * arguments as parcelables, so they come back after recreation. The submit callback, by contrast,
 * is held only in a field. Submitting non-blank text passes the trimmed text to the callback and
 * closes the dialog; blank text only shows a toast.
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
import com.miritia.market.member.GiftInfo;
import com.miritia.market.member.UserBaseInfo;

public class GiftCommentDialogFragment extends DialogFragment implements View.OnClickListener{

    UserBaseInfo mUserInfo;
    GiftInfo mGiftInfo;
    CommitInterface mCommitInterface;
    ImageView mThumbImageView;
    TextView mTitleTextView;
    TextView mContentTextView;
    TextView mCancelButton;
    TextView mSubmitButton;

    public interface CommitInterface {
        void onCommitClick(String content);
    }

    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_URL = "EXTRA_URL";

    /**
     * The argument keys written here must match the ones read back in onCreate.
     */
    public static GiftCommentDialogFragment newInstance(GiftInfo giftInfo, UserBaseInfo userBaseInfo) {
        GiftCommentDialogFragment fragment = new GiftCommentDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("UserBaseInfo",userBaseInfo);
        args.putParcelable("GiftInfo",giftInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the values are read from the arguments in onCreate, both are restored whenever
        // the fragment is recreated.
        mUserInfo=getArguments().getParcelable("UserBaseInfo");
        mGiftInfo=getArguments().getParcelable("GiftInfo");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.giftcommentdialog, container, false);
        findView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding waits until the activity exists, because the image loader and the display
        // options take getActivity() as their context.
        bindView();
    }

    void findView(View view) {
        mThumbImageView = (ImageView) view.findViewById(R.id.subcomment_icon);
        mTitleTextView = (TextView) view.findViewById(R.id.subcomment_title);
        mContentTextView = (EditText) view.findViewById(R.id.subcomment_content);
        mCancelButton = (TextView) view.findViewById(R.id.subcomment_cancel);
        mSubmitButton = (TextView) view.findViewById(R.id.subcomment_commit);
    }

    void bindView() {
        DisplayImageOptions displayImageOptions =
                UrlGet.getDisplayImageOptions(getActivity(), true, R.drawable.ic_default);
        UrlGet.loadImage(getActivity(), mThumbImageView, mGiftInfo.thumbrul, displayImageOptions);
        mTitleTextView.setText(mGiftInfo.title);
        mCancelButton.setOnClickListener(this);
        mSubmitButton.setOnClickListener(this);

    }

    /**
     * Should be set before the user can press submit. After recreation it is null, and onClick()
     * then only dismisses the dialog.
     */
    public void setCommitInterface(CommitInterface commitInterface) {
        mCommitInterface = commitInterface;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.subcomment_commit:
                // The text is trimmed first, so input of only spaces counts as empty, shows a
                // toast and leaves the dialog open.
                String contentString = mContentTextView.getText().toString().trim();
                if (TextUtils.isEmpty(contentString)) {
                    Toast.makeText(getActivity(), "请输入评论", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mCommitInterface != null) {
                    mCommitInterface.onCommitClick(contentString);
                }
                dismiss();
                //提交评论
                break;
            case R.id.subcomment_cancel:
                //取消提交
                dismiss();
                break;
            default:
                break;
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog uses the MyAlertDialog style. setCancelable(false) turns off dismissal by the
        // back key and by touches outside, so the two buttons are the only way to close it.
        Dialog dialog=new Dialog(getActivity(),R.style.MyAlertDialog);
        setCancelable(false);
        return dialog;
    }
}
