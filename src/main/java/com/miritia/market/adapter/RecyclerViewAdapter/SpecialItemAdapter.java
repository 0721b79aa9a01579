/*
 * Shows specials as RecyclerView rows, each with a picture and a title. setData takes mixed rows
 * and keeps only the SpecialInfo of the rows of the special type. Each binding loads the picture
 * with Glide and sets the title. A tap launches SpecialActivity with that special's title and id.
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
import com.miritia.market.activity.SpecialActivity;
import com.miritia.market.io.element.AppData.ItemAdapterInfo;
import com.miritia.market.io.element.AppData.SpecialInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The specials (专题) of the special center: each with its picture and title; a tap opens it.
 */
public class SpecialItemAdapter extends RecyclerView.Adapter<SpecialItemAdapter.ViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * setData replaces this list rather than changing it in place. It starts empty, so
     * getItemCount is 0 until data arrives.
     */
    private List<SpecialInfo> specials = new ArrayList<SpecialInfo>();

    public SpecialItemAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /** Shows the specials among these rows. */
    public void setData(List<ItemAdapterInfo> items) {
        // A fresh list on each call drops the specials of the previous call. A null argument
        // leaves the list empty but still refreshes the view.
        specials = new ArrayList<SpecialInfo>();
        if (items != null) {
            for (ItemAdapterInfo item : items) {
                // Rows of other types are skipped, so adapter positions count specials only. For
                // example, rows [app, special A, app, special B] give position 0 = A and position
                // 1 = B.
                if (item.getType() == ItemAdapterInfo.TYPE_SPECIAL) {
                    specials.add(item.getSpecialInfo());
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return specials.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.list_special_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Declared final so the click listener captures this binding's special. When a recycled
        // holder is bound again, a new listener replaces the old one.
        final SpecialInfo special = specials.get(position);
        // The placeholder shows until the picture loads. centerCrop fills the image view and cuts
        // off whatever overflows.
        Glide.with(context).load(special.getPicUrl()).centerCrop()
                .placeholder(R.mipmap.def_special_advertisement).into(holder.picView);
        holder.titleView.setText(special.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The numeric special id is passed on as a string.
                SpecialActivity.launch(context, special.getTitle(), String.valueOf(special.getSpecialId()));
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView picView;
        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            picView = (ImageView) itemView.findViewById(R.id.special_item_pic);
            titleView = (TextView) itemView.findViewById(R.id.special_item_title);
        }
    }
}
