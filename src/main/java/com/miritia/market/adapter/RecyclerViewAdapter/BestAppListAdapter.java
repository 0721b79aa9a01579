/*
 * RecyclerView adapter for a paged list of apps: setData replaces the rows with a copy of the
 * first page, and addData appends later pages with a range insert so existing rows are not
 * rebound. onBindViewHolder draws each row and sets its tap to open BestAppActivity for that app.
 */
package com.miritia.market.adapter.RecyclerViewAdapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miritia.market.R;
import com.miritia.market.activity.BestAppActivity;
import com.miritia.market.io.element.AppData.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The best apps (最美应用): each with its big picture, icon, name and description; a tap opens the
 * app's article.
 */
public class BestAppListAdapter extends RecyclerView.Adapter<BestAppListAdapter.ViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    private List<AppInfo> apps = new ArrayList<AppInfo>();

    public BestAppListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /** Shows the first page. */
    public void setData(List<AppInfo> list) {
        // A fresh list, so later changes to the caller's list do not reach the adapter; null shows
        // an empty list.
        apps = new ArrayList<AppInfo>();
        if (list != null) {
            apps.addAll(list);
        }
        notifyDataSetChanged();
    }

    /** Appends the next page. */
    public void addData(List<AppInfo> list) {
        // A null or empty page is ignored. Example: with 20 rows shown, a 20 item page is inserted
        // at position 20 as 20 new items, rows 20 to 39.
        if (list != null && !list.isEmpty()) {
            int start = apps.size();
            apps.addAll(list);
            notifyItemRangeInserted(start, list.size());
        }
    }

    public int getDataSize() {
        return apps.size();
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.list_best_app_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AppInfo app = apps.get(position);
        // Falls back to the regular picture when the big one is null or empty.
        String pic = app.getBigPic() != null && app.getBigPic().length() > 0 ? app.getBigPic() : app.getPic();
        Glide.with(context).load(pic).centerCrop().placeholder(R.mipmap.def_boutique_advertisement).into(holder.picView);
        Glide.with(context).load(app.getThumb()).placeholder(R.mipmap.def_special_icon).into(holder.iconView);
        holder.titleView.setText(app.getTitle());
        holder.descView.setText(app.getDesc());
        // Set on every bind because a recycled holder is bound to a different app each time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BestAppActivity.start(context, app);
            }
        });
    }

    /**
     * Finds the four views once per inflated row, so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView picView;
        final ImageView iconView;
        final TextView titleView;
        final TextView descView;

        ViewHolder(View itemView) {
            super(itemView);
            picView = (ImageView) itemView.findViewById(R.id.best_app_pic);
            iconView = (ImageView) itemView.findViewById(R.id.best_app_icon);
            titleView = (TextView) itemView.findViewById(R.id.best_app_title);
            descView = (TextView) itemView.findViewById(R.id.best_app_desc);
        }
    }
}
