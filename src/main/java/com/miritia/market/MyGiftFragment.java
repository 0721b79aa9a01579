/*
 * Lists the logged-in user's claimed gift codes and lets them copy codes that have not expired.
 * onCreateView inflates the layout and wraps the list in an EmptyViewManager. onActivityCreated
 * then binds the adapter and calls getdata, which uses Ion to post the user id and a hashed key to
 * the gift API. The asynchronous callback either fills the adapter or switches the empty view to a
 * retry state. It records the case in NOTDATA_TYPE, so the retry button later opens the gift
 * center or repeats the request.
 */
package com.miritia.market;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.ctrl.TypedListAdapter;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.member.GiftInfo;
import com.miritia.market.member.UserBaseInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.Md5Factory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyGiftFragment extends BaseFragment implements View.OnClickListener {


    private ListView mygift_listview;
    private MyAdapter myAdapter;
    private ArrayList<GiftInfo> giftInfos;
    /**
     * Switches the list area between loading, no-data and retry views. It is created in findview,
     * so it exists before bindview and getdata use it.
     */
    private EmptyViewManager mEmptyViewManager;

    public static MyGiftFragment newInstance() {
        MyGiftFragment f = new MyGiftFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mygiftgragment_layout, null);
        findview(view);
        return view;
    }

    private void findview(View view) {
        mygift_listview = (ListView) view.findViewById(R.id.mygift_listview);
        mEmptyViewManager = new EmptyViewManager(view, mygift_listview);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // bindview must run before getdata, because the request callback writes into myAdapter and
        // relies on the retry hook installed there.
        bindview();
        getdata();
    }

    private void bindview() {
        myAdapter = new MyAdapter(mContext);
        mygift_listview.setAdapter(myAdapter);
        mygift_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                GiftInfo itemAtPosition = (GiftInfo) parent.getItemAtPosition(position);

                GiftPackageDetailActivity.launch(mContext, GiftPackageDetailActivity.FRAGMENT_NUM_GETGIFTPACKER, "领号", itemAtPosition);


            }
        });
        mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
            @Override
            public void doRetry() {
                // Only the getdata callback sets NOTDATA_TYPE. While it is still 0, no case
                // matches and the button does nothing.
                switch (NOTDATA_TYPE) {
                    case NOTDATA_TYPE_GIFT: {
                        GiftActivity.launch(mContext, GiftActivity.FRAGMENT_NUM_GIFTCENTER, "礼包中心");
                        // Finishes the host activity so the gift center takes its place instead of
                        // opening on top of it.
                        mContext.finish();
                    }
                    break;
                    case NOTDATA_TYPE_NET: {
                        getdata();
                    }
                    break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    class MyAdapter extends TypedListAdapter<GiftInfo> {
        private SimpleDateFormat formatter;
        private DisplayImageOptions displayImageOptions = UrlGet.getDisplayImageOptions(mContext, true, R.drawable.ic_default);

        public MyAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // Only a freshly inflated row builds a ViewHolder; recycled rows reuse the one stored
            // in their tag. The formatter is also created here, and the first call always has a
            // null convertView, so it exists before any recycled row is formatted.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = cInflater.inflate(R.layout.mygiftlistview_item, null);
                holder.mygift_copybtn = (TextView) convertView.findViewById(R.id.mygift_copybtn);
                holder.mygift_title = (TextView) convertView.findViewById(R.id.mygift_title);
                holder.mygift_code = (TextView) convertView.findViewById(R.id.mygift_code);
                holder.mygift_date = (TextView) convertView.findViewById(R.id.mygift_date);
                holder.mygift_thumb = (ImageView) convertView.findViewById(R.id.mygift_thumb);
                formatter = new SimpleDateFormat("yyyy-MM-dd");
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

            }
            final GiftInfo giftInfo = getItem(position);

            // starttime and endtime are second counts held as strings. Appending "000" turns them
            // into milliseconds, e.g. "123" becomes 123000 ms. A non-numeric value makes
            // Long.valueOf throw NumberFormatException.
            String startdate = formatter.format(new Date(Long.valueOf(giftInfo.starttime + "000")));
            String enddate = formatter.format(new Date(Long.valueOf(giftInfo.endtime + "000")));


            // isTiemout gets the same two dates, and its result chooses between the expired label
            // and a working copy button.
            boolean tiemout = BaseUtil.isTiemout(new Date(Long.valueOf(giftInfo.starttime+"000")),new Date(Long.valueOf(giftInfo.endtime+"000")));

            holder.mygift_title.setText(giftInfo.title);
            holder.mygift_code.setText(giftInfo.code);
            holder.mygift_date.setText(startdate + "至" + enddate);

            UrlGet.loadImage(mContext, holder.mygift_thumb, giftInfo.thumbrul, displayImageOptions);
            if (tiemout) {
                holder.mygift_copybtn.setText("过期");
                // The listener must be cleared because a recycled row may still hold a listener
                // that would copy another gift's code.
                holder.mygift_copybtn.setOnClickListener(null);
            }else{
                holder.mygift_copybtn.setText("复制");
                holder.mygift_copybtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseUtil.copy(giftInfo.code, mContext);
                        // Duration 0 is Toast.LENGTH_SHORT.
                        Toast.makeText(mContext, "成功复制到剪切板", 0).show();
                    }
                });
            }


            return convertView;
        }

        class ViewHolder {
            TextView mygift_copybtn;
            TextView mygift_title;
            TextView mygift_code;
            TextView mygift_date;
            ImageView mygift_thumb;
        }
    }

    /**
     * Tells doRetry what to do: 1 means the server reported no gifts, 2 means the request failed,
     * and 0 means neither has happened yet.
     */
    private final int NOTDATA_TYPE_GIFT = 1;
    private final int NOTDATA_TYPE_NET = 2;
    private int NOTDATA_TYPE = 0;

    private void getdata() {
        // The loading view appears only while the list is empty, so a reload over existing rows
        // keeps them visible.
        if (mygift_listview.getCount() == 0) {
            mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
        }
        // Requires a logged-in user, since userInfo is dereferenced without a null check.
        final UserBaseInfo userInfo = MyApplication.getInstance(mContext).getUserInfo();

        // A new list for each request, so repeated calls do not add to earlier results.
        giftInfos = new ArrayList<GiftInfo>();

        // The key is MD5(account + userid + encrypt), and the value actually sent is the MD5 of
        // that digest, so it is hashed twice.
        String md5Before = userInfo.account + userInfo.userid + userInfo.encrypt;
        String secretkey = Md5Factory.encryption(md5Before);

        // Posts the form with a 3000 ms timeout. The callback runs when either the parsed JSON or
        // an error arrives.
        Ion.with(mContext, "https://www.appmarket.example/api.php?op=libao")
                .setTimeout(3000)
                .setBodyParameter("act", "mylibao")
                .setBodyParameter("secretkey", Md5Factory.encryption(secretkey))
                .setBodyParameter("uid", "" + userInfo.userid)
                .asJsonObject()
                        // run a callback on completion
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The loading state is always cleared first; the branches below may then
                        // set another state.
                        mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
                        if (e == null) {
                            String mesage = result.get("mesage").getAsString();
                            // Only this exact server message means a giftinfo array is present.
                            // Any other message is handled as the user having no gifts.
                            if (mesage.equals("有相关礼包")) {
                                JsonArray giftinfo = result.get("giftinfo").getAsJsonArray();

                                for (int i = 0; i < giftinfo.size(); i++) {
                                    GiftInfo tmpgiftInfo = new GiftInfo();
                                    JsonObject jsonObject = giftinfo.get(i).getAsJsonObject();
                                    tmpgiftInfo.id = jsonObject.get("id").getAsString();
                                    tmpgiftInfo.title = jsonObject.get("prename").getAsString();
                                    tmpgiftInfo.code = jsonObject.get("code").getAsString();
                                    tmpgiftInfo.thumbrul = jsonObject.get("thumb").getAsString();
                                    tmpgiftInfo.starttime = jsonObject.get("starttime").getAsString();
                                    tmpgiftInfo.endtime = jsonObject.get("endtime").getAsString();
                                    giftInfos.add(tmpgiftInfo);
                                }
                                // Replaces the adapter contents. If the array was empty, the list
                                // stays empty and the no-data view is shown next.
                                myAdapter.setElements(giftInfos);

                                if (mygift_listview.getCount() == 0) {
                                    mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
                                }
                            } else {
                                if (mygift_listview.getCount() == 0) {
                                    mEmptyViewManager.setRetryStringDefault("亲，你还没礼包，赶快去领吧！");
                                    mEmptyViewManager.setButtonStringDefault("领礼包去");
                                    mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
                                    NOTDATA_TYPE = NOTDATA_TYPE_GIFT;
                                }
                            }
                        } else {
                            // Transport, timeout and parse errors all come here. With an empty
                            // list, the retry button re-runs getdata through NOTDATA_TYPE_NET. If
                            // rows are already shown, the error leaves them in place without a
                            // message.
                            if (mygift_listview.getCount() == 0) {
                                mEmptyViewManager.setNoDataDefault("无网络");
                                mEmptyViewManager.setButtonStringDefault("点击重试");
                                mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
                                NOTDATA_TYPE = NOTDATA_TYPE_NET;
                            }
                        }
                    }
                });
    }

}
