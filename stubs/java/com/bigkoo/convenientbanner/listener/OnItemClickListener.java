// Stand-in for ConvenientBanner's OnItemClickListener (com.bigkoo.convenientbanner), written from
// this project's callers: told the position of a tapped banner page.
package com.bigkoo.convenientbanner.listener;

public interface OnItemClickListener {
    void onItemClick(int position);
}
