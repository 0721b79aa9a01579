/*
 * Shows the logged-in user's name, id, coin balance and avatar, with buttons that open the point
 * exchange, the point rules and the earn-coins screen. onCreate captures the user record, cache
 * and image options, and onCreateView looks up the views. onActivityCreated fills the views and
 * routes the three clickable views to onClick. onResume reads the user again from the application,
 * so the balance reflects changes made while this screen was hidden.
 */
package com.miritia.market;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.member.UserBaseInfo;
import com.miritia.market.util.BitmapUtil;
import com.miritia.market.util.MyACache;

public class MyPointFragment extends BaseFragment implements View.OnClickListener {

    private TextView rule_text;
    private TextView mypoint_username;
    private TextView mypoint_userUID;
    private TextView mypoint_userpoint;
    private MyACache aCache;
    private ImageView mypoint_userphoto;
    private DisplayImageOptions specialOptions;
    private Button exchange_btn,rule_btn;
    /**
     * A copy taken in onCreate. For the balance, onResume uses the application's current user
     * instead.
     */
    private UserBaseInfo userInfo;
    private View makepoint;

    public static MyPointFragment newInstance() {
        MyPointFragment f = new MyPointFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo = MyApplication.getInstance(mContext).getUserInfo();
        aCache = MyACache.get(mContext);
        specialOptions = UrlGet.getDisplayImageOptions(mContext,false,R.drawable.default_pro_pic);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mypointfragment_layout, null);
        findview(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindview();
    }

    private void findview(View view) {
        rule_text = (TextView) view.findViewById(R.id.rule_text);
        mypoint_username = (TextView) view.findViewById(R.id.mypoint_username);
        mypoint_userUID = (TextView) view.findViewById(R.id.mypoint_userUID);
        mypoint_userpoint = (TextView) view.findViewById(R.id.mypoint_userpoint);
        mypoint_userphoto = (ImageView) view.findViewById(R.id.mypoint_userphoto);
        exchange_btn = (Button) view.findViewById(R.id.exchange_btn);
        rule_btn = (Button) view.findViewById(R.id.rule_btn);
        makepoint = view.findViewById(R.id.makepoint);
    }

    private void bindview() {


        String allrule = getResources().getString(R.string.point_exchange);
        SpannableStringBuilder spannable = new SpannableStringBuilder(allrule);
        ColorStateList red = ColorStateList.valueOf(0xFFFF0000);
        // Colours the fixed character ranges [10,12), [26,28), [42,44) and [58,61) of
        // point_exchange red, so these offsets must match that text. A string shorter than 61
        // characters makes setSpan throw. SPAN_EXCLUSIVE_INCLUSIVE widens a span over text
        // inserted at its end.
        spannable.setSpan(new TextAppearanceSpan(null, 0, 0, red, null), 10, 12, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new TextAppearanceSpan(null, 0, 0, red, null), 26, 28, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new TextAppearanceSpan(null, 0, 0, red, null), 42, 44, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new TextAppearanceSpan(null, 0, 0, red, null), 58, 61, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        rule_text.setText(spannable);

        mypoint_username.setText(userInfo.userName);
        mypoint_userUID.setText(userInfo.userid+"");
        mypoint_userpoint.setText(userInfo.point);


        // Uses the avatar bitmap stored in MyACache and downloads userPicUrl only when no cached
        // bitmap is found.
        Bitmap acacheBitmap = BitmapUtil.getAcacheBitmap(aCache, userInfo);

        if (acacheBitmap!=null){
            mypoint_userphoto.setImageBitmap(acacheBitmap);
        }else{
            UrlGet.loadImage(mContext,mypoint_userphoto,userInfo.userPicUrl,specialOptions);
        }

        exchange_btn.setOnClickListener(this);
        makepoint.setOnClickListener(this);
        rule_btn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.exchange_btn:{
                PointActivity.launch(mContext, userInfo.userName, PointActivity.FRAGMENT_POINT_EXCHANGE);
            }
            break;
           case R.id.rule_btn:{
               PointActivity.launch(mContext, "金币规则", PointActivity.FRAGMENT_POINTRULE);
            }
            break;
            case R.id.makepoint:{
                GiftActivity.launch(mContext, GiftActivity.FRAGMENT_NUM_MAKEPOINT, "在线赚金币");
            }
            break;
        }
    }

    @Override
    public void onResume() {
        // onResume also runs on first display, after onActivityCreated, so the view fields are
        // already looked up by this point.
        super.onResume();
        UserBaseInfo currentUser = MyApplication.getInstance(mContext).getUserInfo();
        mypoint_userpoint.setText(currentUser.point);
    }
}
