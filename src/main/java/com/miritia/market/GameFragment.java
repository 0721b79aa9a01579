/*
 * Shows one page of app entries in a list. Once the fragment's activity is created, it builds the
 * adapter and then requests page 1 of the hot list over HTTP with Ion. The reply's "data" array
 * becomes a list of AppInfo objects. Each one is merged with the download state of a matching
 * locally stored AppInfo, and the whole list is handed to the adapter in one batch. The adapter
 * draws each row through a cached view holder, showing badges, rating, size, install count and a
 * thumbnail. The fragment keeps paging fields, but only the first page is fetched here.
 */
package com.miritia.market;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.ctrl.TypedListAdapter;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.ctrl.XListView;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;

import java.util.ArrayList;
import java.util.Locale;

public class GameFragment extends BaseFragment {
    private XListView mListView;
    private HomeListAdapter homeListAdapter;


    /**
     * Page state from the last successful load: mPageIndex is reset to 1 and mPageCount is taken
     * from the reply's "pagecount" field.
     */
    int mPageIndex = 1;
    int mPageCount = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.hotfragment, container, false);
        findview(view);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must be attached before the request starts, because the completion callback
        // writes straight into homeListAdapter.
        bindview();
        getdata();
    }

    private void findview(View view) {
        mListView = (XListView) view.findViewById(R.id.hot_list);
        mListView.setPullEnable(false);
    }

    private void bindview() {
        homeListAdapter = new HomeListAdapter(mContext);
        mListView.setAdapter(homeListAdapter);
    }


    private void getdata() {
        Log.e("getdata_game", "getdata_game");
        // The page number is fixed at 1; it is formatted into the page query template and appended
        // to the base hot-list URL.
        String pageString = String.format(UrlGet.URL_DATA_PAGE, 1);
        String urlString = UrlGet.URL_DATA_HOT_WEB + pageString;
        // Requests bypass the cache and time out after 15 seconds. On any error the callback does
        // nothing, so the list keeps what it showed before, which is empty on the first load.
        Ion.with(mContext)
                .load(urlString)
                .setTimeout(15000)
                .noCache()
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            JsonElement elementDatas = result.get("data");
                            // A missing or JSON-null "data" field is skipped entirely, leaving
                            // both the list and the page counters unchanged.
                            if (elementDatas != null && !elementDatas.isJsonNull()) {
                                JsonArray datas = result.get("data").getAsJsonArray();
                                ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
                                // Replaces the adapter's whole element list with this page rather
                                // than appending to it.
                                homeListAdapter.setElements(arrayList);

                                mPageIndex = 1;
                                mPageCount = result.get("pagecount").getAsInt();
                                result.get("specialdata");
                            }
                        }
                    }
                });
    }

    /**
     * Builds one AppInfo per array element, in array order; an empty array yields an empty list.
     * For each element, the full set of stored AppInfos is read from DbFun and scanned for an
     * entry with the same serverId.
     */
    public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas) {

        int count = datas.size();
        ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
        for (int i = 0; i < count; i++) {
            JsonObject itemJsonObject = datas.get(i).getAsJsonObject();
            AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);
            ArrayList<AppInfo> mDbAppInfos = DbFun.instance(mContext).getAllAppInfos();
            // copy the local download state of the matching stored app
            for (int j = 0; j < mDbAppInfos.size(); j++) {
                AppInfo dbinfo = mDbAppInfos.get(j);
                // Matching is by serverId alone. On the first match, the stored download status,
                // loaded size, total size and package name overwrite the parsed values, and any
                // later entry with the same id is ignored. Items with no stored match keep the
                // values parsed from JSON.
                if (dbinfo.serverId != info.serverId)
                    continue;
                info.nDownloadStatus = dbinfo.nDownloadStatus;
                info.loadedSize = dbinfo.loadedSize;
                info.size = dbinfo.size;
                info.packageString = dbinfo.packageString;
                break;
            }

            arrayList.add(info);
        }
        return arrayList;
    }

    class HomeListAdapter extends TypedListAdapter<AppInfo> {
        /**
         * Built once when the adapter is created, so every row reuses the same options object,
         * which takes the fragment's context and R.drawable.ic_default.
         */
        private DisplayImageOptions displayImageOptions =
                UrlGet.getDisplayImageOptions(GameFragment.this.mContext, true, R.drawable.ic_default);

        public HomeListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Rows are recycled. A new row is inflated and its child views are cached in a
            // ViewHolder stored as the view's tag; a recycled row just returns that holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = cInflater.inflate(R.layout.homelist_item, null);
                viewHolder.thumbImageView = (ImageView) convertView
                        .findViewById(R.id.home_app_icon);
                viewHolder.titleTextView = (TextView) convertView
                        .findViewById(R.id.home_app_name);
                viewHolder.hotfg_item_hot = (ImageView) convertView
                        .findViewById(R.id.home_item_hot);
                viewHolder.hotfg_item_gov = (ImageView) convertView
                        .findViewById(R.id.home_item_gov);
                viewHolder.hotfg_item_fir = (ImageView) convertView
                        .findViewById(R.id.home_item_fir);
                viewHolder.hotfragment_rating = (RatingBar) convertView
                        .findViewById(R.id.home_rating);
                viewHolder.hotfragment_item_progresstxt = (TextView) convertView
                        .findViewById(R.id.home_progresstxt);

                viewHolder.progressView = (ProgressBar) convertView
                        .findViewById(R.id.home_download_progressBar);
                viewHolder.hotTextView = (TextView) convertView
                        .findViewById(R.id.home_hotcount);
                viewHolder.sizeTextView = (TextView) convertView
                        .findViewById(R.id.home_size);
                viewHolder.home_donwload_layout = convertView
                        .findViewById(R.id.home_donwload_layout);
                viewHolder.statusTextView = (TextView) convertView.findViewById(R.id.home_download_state_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            AppInfo info = getItem(position);
            viewHolder.titleTextView.setText(info.titleString);
            viewHolder.sizeTextView.setText(info.sizeString);

            // Each badge is set in both branches because a recycled row may still show the badge
            // of the item it displayed before. Only the value 1 makes a badge visible.
            if (info.first == 1) {
                viewHolder.hotfg_item_fir.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hotfg_item_fir.setVisibility(View.GONE);
            }

            if (info.hot == 1) {
                viewHolder.hotfg_item_hot.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hotfg_item_hot.setVisibility(View.GONE);
            }

            if (info.official == 1) {
                viewHolder.hotfg_item_gov.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hotfg_item_gov.setVisibility(View.GONE);
            }
            viewHolder.hotfragment_rating.setRating(info.nRate);

            int hotCount = info.hotCount;
            // Counts above 9999 are shown in units of ten thousand with two truncated decimals.
            // For 123456: quotient 12, remainder 3456, formatted "3456", first half "34", giving
            // "12.34". For 10050: remainder 50, padded to "0050", giving "1.00". The %04d padding
            // keeps the remainder at four digits, so halving its length always takes two.
            if (hotCount > 9999) {
                int Count1 = hotCount / 10000;
                int Count2 = info.hotCount % 10000;
                String valueOf = String.format(Locale.US, "%04d", Count2);
                String count3 = valueOf.substring(0, valueOf.length() / 2);
                String number = String.valueOf(Count1) + "." + count3 + "万人安装";
                viewHolder.hotTextView.setText(number);
            } else {
                viewHolder.hotTextView.setText(String.valueOf(hotCount) + "人安装");
            }

            // The thumbnail is requested on every bind, so a recycled row loads the image at the
            // new item's URL.
            UrlGet.loadImage(GameFragment.this.mContext, viewHolder.thumbImageView,
                    info.thumbUrlString, displayImageOptions);
            return convertView;
        }

        /**
         * Caches the row's child views so getView avoids repeated findViewById lookups on recycled
         * rows.
         */
        class ViewHolder {
            ImageView thumbImageView;
            TextView titleTextView;
            TextView hotTextView;
            TextView statusTextView;
            ImageView hotfg_item_gov;
            ImageView hotfg_item_hot;
            ImageView hotfg_item_fir;
            View app_hot_layout;
            View home_donwload_layout;
            TextView sizeTextView;
            ProgressBar progressView;
            TextView hotfragment_item_progresstxt;
            View hotfragment_downinglayout;
            RatingBar hotfragment_rating;
        }
    }

}
