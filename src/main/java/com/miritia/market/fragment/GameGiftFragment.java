/*
 * Shows the game gift packs: a list of GiftInfo rows from GiftDataSource, under a header that
 * holds a grid and a small list. The list view is found in onCreateView. onActivityCreated then
 * adds the header, sets the adapter and starts the load, whose callback hands the result to the
 * adapter.
 */
package com.miritia.market.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.miritia.market.R;
import com.miritia.market.adapter.GiftListAdapter;
import com.miritia.market.model.BaseListAdapter;
import com.miritia.market.io.api.gift.GiftDataSource;
import com.miritia.market.io.element.UserInfo.GiftInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.util.List;

public class GameGiftFragment extends BaseFragment {

    ListView listView;
    GiftListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_gift, null);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupAdapter();
        loadData();
    }

    private void initViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.game_gift_listView);
    }

    private void setupAdapter() {
        // The header is added before setAdapter, because on older platforms ListView rejects
        // addHeaderView once an adapter is set.
        addHeader(listView);
        adapter = new GiftListAdapter(context);
        listView.setAdapter(adapter);
    }

    /**
     * 添加头view
     */
    private void addHeader(ListView list) {
        View header = inflateView(R.layout.layout_game_gift_header);
        list.addHeaderView(header);
        GridView gridView = (GridView) header.findViewById(R.id.game_gift_header_gridView);
        ListView listView = (ListView) header.findViewById(R.id.game_gift_header_listView);
        // Both header adapters have fixed counts, 4 grid cells and 2 list rows. Their items
        // inflate a layout and bind no data.
        gridView.setAdapter(new HeaderGridAdapter(context));
        listView.setAdapter(new HeaderListAdapter(context));
    }

    private View inflateView(int resId) {
        // Inflated without a parent, so the root's layout_* attributes are not applied.
        return LayoutInflater.from(context).inflate(resId, null);
    }

    private void loadData() {
        GiftDataSource.create(5).load(new GameGiftLoadCallback(this));
    }

    class HeaderListAdapter extends BaseListAdapter<String> {

        public HeaderListAdapter(Context mContext) {
            super(mContext);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused; every call inflates a new row.
            return inflater.inflate(R.layout.layout_game_gift_header_listview_item, null);
        }

        @Override
        public int getCount() {
            // Fixed at two rows, whatever the base adapter holds.
            return 2;
        }
    }

    class HeaderGridAdapter extends BaseListAdapter<String> {

        public HeaderGridAdapter(Context mContext) {
            super(mContext);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Like the list rows, every cell is inflated anew with no data.
            return inflater.inflate(R.layout.layout_game_gift_header_gridview_item, null);
        }

        @Override
        public int getCount() {
            // Fixed at four cells.
            return 4;
        }
    }

    /**
     * The gift packs arrive: they fill the list.
     */
    static class GameGiftLoadCallback extends BaseDataSourceCallback<Void, List<GiftInfo>> {
        private final GameGiftFragment fragment;

        GameGiftLoadCallback(GameGiftFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(Void param, List<GiftInfo> result) {
            // Success replaces the adapter's whole list. A failure leaves the list unchanged and
            // shows nothing to the user.
            fragment.adapter.setList(result);
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
        }
    }
}
