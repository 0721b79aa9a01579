package com.miritia.market.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miritia.market.R;
import com.miritia.market.io.element.UserInfo.GiftInfo;
import com.miritia.market.model.BaseListAdapter;

/**
 * Gift packs of the games tab: picture, name, what is in it, how many are left of how many, and the
 * state of its button.
 */
public class GiftListAdapter extends BaseListAdapter<GiftInfo> {

    private final Context context;

    public GiftListAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_gift_item, parent, false);
        }
        GiftInfo gift = getItem(position);
        Glide.with(context).load(gift.getThumb()).placeholder(R.mipmap.def_special_icon)
                .into((ImageView) convertView.findViewById(R.id.gift_item_icon));
        ((TextView) convertView.findViewById(R.id.gift_item_title)).setText(gift.getPrename());
        // the note is the server's HTML (lines split by <br/>)
        ((TextView) convertView.findViewById(R.id.gift_item_note)).setText(
                Html.fromHtml(gift.getNote() == null ? "" : gift.getNote()));
        ((TextView) convertView.findViewById(R.id.gift_item_left)).setText(
                "剩余 " + gift.getTotal() + "/" + gift.getLibaoTotal());
        ((TextView) convertView.findViewById(R.id.gift_item_button)).setText(
                gift.getBtnTpis() == null ? "领取" : gift.getBtnTpis());
        return convertView;
    }
}
