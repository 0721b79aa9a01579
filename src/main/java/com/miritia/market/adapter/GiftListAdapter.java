package com.miritia.market.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miritia.market.R;
import com.miritia.market.io.element.UserInfo.GiftInfo;
import com.miritia.market.model.BaseListAdapter;

/**
 * Gift packs of the games tab: picture, name, what is in it, how many are left, and the state of
 * its button.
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
        ((TextView) convertView.findViewById(R.id.gift_item_note)).setText(gift.getNote());
        ((TextView) convertView.findViewById(R.id.gift_item_left)).setText(
                "剩余 " + Math.max(0, gift.getTotal() - gift.getCount()) + "/" + gift.getTotal());
        ((TextView) convertView.findViewById(R.id.gift_item_button)).setText(
                gift.getBtnTpis() == null ? "领取" : gift.getBtnTpis());
        return convertView;
    }
}
