/*
 * Shows the download manager: recorded downloads split into a downloading list and a finished
 * list. They are shown as up to two RecyclerView rows, each a titled section holding a
 * FixedListView with its own ListItemAdapter. The section layout is recomputed from the two list
 * sizes by getListState whenever the rows are counted or bound. Changes reported by the child
 * adapters come back through onDataChanged, which rebinds the rows when the layout changes. The
 * child adapters' receivers are registered when DownloadAdapter is built and unregistered in
 * onDestroy.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.adapter.RecyclerViewAdapter.ListItemAdapter;
import com.miritia.market.io.db.AppDownloadDao;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.util.ListViewUtils;
import com.miritia.market.view.listview.FixedListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 管理界面
 */

public class ManagerDLActivity extends BaseActivity   {

    private RecyclerView list;
    private TextView emptyView;

    private DownloadAdapter adapter;
    /**
     * Filled by loadApps and handed to finishedAdapter; downloadingApps below is handed to
     * downloadingAdapter the same way.
     */
    private List<AppInfo> finishedApps;

    private List<AppInfo> downloadingApps;

    /**
     * Section layouts, chosen by getListState from which of the two lists are empty.
     */
    private static final int STATE_EMPTY = 0;
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_FINISHED = 2;
    private static final int STATE_BOTH = 3;

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ManagerDLActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_dl);
        initViews();
        initData();
        loadApps();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adapter is created in loadApps, so this relies on onCreate having reached it.
        adapter.refreshAdapters();
    }
    private void initViews() {
        list = (RecyclerView)findViewById(R.id.dl_list);
        emptyView = (TextView)findViewById(R.id.dl_empty);
    }

    private void initData() {

        downloadingApps = new ArrayList<AppInfo>();
        finishedApps = new ArrayList<AppInfo>();
        // The list setup is left to ListViewUtils.
        ListViewUtils.setupList(this,list);
    }

    private void loadApps() {
        downloadingApps.clear();
        finishedApps.clear();

        List<AppInfo> allApps = AppDownloadDao.getInstance().getDownloadApps();
        // The DAO's list is reversed in place before splitting, so both lists keep the reversed
        // order.
        Collections.reverse(allApps);
        for (AppInfo app : allApps) {
            int state = app.getDownloadStatus();
            // Statuses 5 and 9 go to the finished list; every other status counts as downloading.
            if(state == 5 || state == 9){
                finishedApps.add(app);
            } else {
                downloadingApps.add(app);
            }
        }

        // Built after both lists are filled, since its constructor hands these lists to the child
        // adapters.
        adapter = new DownloadAdapter(this);
        list.setAdapter(adapter);

        updateEmptyState();
    }

    private void updateEmptyState() {
        // With no downloads at all, the list is swapped for the empty text.
        if(downloadingApps.size() == 0 && finishedApps.size() == 0) {
            list.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }else {
            emptyView.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }

    private int getListState(){
        int state = STATE_EMPTY;
        // E.g. 2 downloading and 0 finished gives STATE_DOWNLOADING, so the adapter shows one row;
        // 0 and 0 gives STATE_EMPTY and no rows.
        if(downloadingApps.size() == 0 && finishedApps.size() == 0) {
            state = STATE_EMPTY;
        }else if(downloadingApps.size() == 0) {
            state = STATE_FINISHED;
        }else if(finishedApps.size() == 0) {
            state = STATE_DOWNLOADING;
        }else{
            state = STATE_BOTH;
        }
        return state;
    }
    class DownloadAdapter extends RecyclerView.Adapter implements ListItemAdapter.DataChangeListener{

        private Context context;

        private final String[] sectionTitles = {"下载任务", "已完成"};
        private LayoutInflater inflater;
        ListItemAdapter downloadingAdapter;
        private ListItemAdapter finishedAdapter;
        /**
         * The layout at the last bind, compared in onDataChanged to detect a layout change.
         */
        private int currentState;

        public DownloadAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            // One child adapter per section; both report changes to onDataChanged and run in
            // download mode.
            downloadingAdapter = new ListItemAdapter(this.context);
            finishedAdapter = new ListItemAdapter(this.context);
            downloadingAdapter.setAppList(ManagerDLActivity.this.downloadingApps);
            finishedAdapter.setAppList(ManagerDLActivity.this.finishedApps);

            // Unregistered again by refreshAdapters.
            downloadingAdapter.registerReceivers();
            finishedAdapter.registerReceivers();

            downloadingAdapter.setLinkedAdapter(finishedAdapter);
            downloadingAdapter.setDataChangeListener(this);
            finishedAdapter.setDataChangeListener(this);

            downloadingAdapter.setDownloadMode(true);
            finishedAdapter.setDownloadMode(true);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_dl_mag_item, parent, false);

            return new ItemViewHolder(view);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The row position serves as the section index.
            bindSection((ItemViewHolder) holder, position);

        }

        public void bindSection(ItemViewHolder holder, int section) {

            // Recomputed on every bind, so a row always follows the current list sizes.
            currentState = getListState();

            // With both sections, row 0 is the downloading section and row 1 the finished one; in
            // single layouts only row 0 exists.
            if (currentState == STATE_BOTH) {
                if (section == 0) {
                    holder.titleView.setText(sectionTitles[0]);
                    holder.listView.setAdapter(downloadingAdapter);
                    downloadingAdapter.setAppList(ManagerDLActivity.this.downloadingApps);
                    // The divider shows only under the downloading section, when the finished
                    // section follows it.
                    holder.dividerView.setVisibility(View.VISIBLE);
                    // Same toggle as bindChildList gives, bound to downloadingAdapter.
                    holder.editView.setOnClickListener(new DownloadingEditClickListener(this,holder));
                } else if (section == 1) {
                    holder.titleView.setText(sectionTitles[1]);
                    holder.listView.setAdapter(finishedAdapter);
                    finishedAdapter.setAppList(ManagerDLActivity.this.finishedApps);
                    holder.dividerView.setVisibility(View.GONE);

                    bindChildList(holder, finishedAdapter);
                }
            } else if (currentState == STATE_FINISHED) { //只有已完成应用
                holder.titleView.setText(sectionTitles[1]);
                holder.listView.setAdapter(finishedAdapter);
                finishedAdapter.setAppList(ManagerDLActivity.this.finishedApps);
                holder.dividerView.setVisibility(View.GONE);

                bindChildList(holder, finishedAdapter);
            } else if (currentState == STATE_DOWNLOADING) {  //只有下载中的应用
                holder.titleView.setText(sectionTitles[0]);
                holder.listView.setAdapter(downloadingAdapter);
                downloadingAdapter.setAppList(ManagerDLActivity.this.downloadingApps);
                holder.dividerView.setVisibility(View.GONE);

                bindChildList(holder, downloadingAdapter);
            }

        }

        @Override
        public int getItemCount() {
            int count = 0;
            // Two rows for both sections, one for either single section, none when empty.
            switch (getListState()) {
                case STATE_BOTH:
                    count = 2;
                    break;
                case STATE_DOWNLOADING:
                    count = 1;
                    break;
                case STATE_FINISHED:
                    count = 1;
                    break;
                default:
                    count = 0;
                    break;
            }
            return count;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder  {
            private TextView titleView;
            private FixedListView listView;
            private TextView dividerView;
            TextView editView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView)itemView.findViewById(R.id.dl_title);
                listView = (FixedListView) itemView.findViewById(R.id.dl_item);
                dividerView = (TextView)itemView.findViewById(R.id.dl_divider);
                editView = (TextView)itemView.findViewById(R.id.dl_edit);
            }
        }


        @Override
        public void onDataChanged() {
            // A full rebind happens whenever the section layout changes. Going to empty also swaps
            // in the empty view. Other changes are left to the child adapters.
            if(currentState != getListState()){
                notifyDataSetChanged();
            }

            if(getListState() == STATE_EMPTY){
                updateEmptyState();
            }
        }

        /**
         * Unregisters the receivers of both child adapters.
         */
        public void refreshAdapters(){
            downloadingAdapter.unregisterReceivers();
            finishedAdapter.unregisterReceivers();
        }

        private void bindChildList(final ItemViewHolder holder, final ListItemAdapter adapter) {

            // The edit button of this section toggles delete mode on the given adapter.
            holder.editView.setOnClickListener(new SectionEditClickListener(this,adapter,holder));
        }
    }

    /**
     * 编辑/完成: switches the section's list between its normal rows and delete mode, where a
     * tap on a row's button deletes its task.
     */
    static class SectionEditClickListener implements View.OnClickListener {
        final DownloadAdapter owner;
        final ListItemAdapter adapter;
        final DownloadAdapter.ItemViewHolder holder;

        SectionEditClickListener(DownloadAdapter owner, ListItemAdapter adapter, DownloadAdapter.ItemViewHolder holder) {
            this.owner = owner;
            this.adapter = adapter;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Each tap flips the adapter's delete mode.
            boolean delete = !adapter.isDeleteMode();
            adapter.setDeleteMode(delete);
            // The label shows the action of the next tap: 完成 while delete mode is on, 编辑
            // otherwise.
            holder.editView.setText(delete ? "完成" : "编辑");
        }
    }

    /** The edit button of the downloading section when the finished section is shown too. */
    static class DownloadingEditClickListener extends SectionEditClickListener {
        DownloadingEditClickListener(DownloadAdapter owner, DownloadAdapter.ItemViewHolder holder) {
            // Passes the owner's downloadingAdapter as the adapter to toggle.
            super(owner, owner.downloadingAdapter, holder);
        }
    }
}
