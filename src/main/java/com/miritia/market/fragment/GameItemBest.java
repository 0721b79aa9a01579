/*
 * Shows thirty fixed strings from an inline array as single-choice rows under the best-games
 * header layout. The list view is found in onCreateView and filled in onActivityCreated, and no
 * request is made.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miritia.market.R;

public class GameItemBest extends BaseFragment {

    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_item_best, null);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupList();
    }

    private void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.game_item_best_listView);

    }

    private void setupList() {
        // The header goes in before setAdapter, because on older platforms ListView rejects
        // addHeaderView once an adapter is set.
        addHeader(listView);
        String[] items = new String[]{
                "aaaaaaaaaaa",
                "bbbbbbbbb",
                "ccccccccc",
                "ddddd",
                "eeeee",
                "fffffffff",
                "aaaaaaaaaaa",
                "bbbbbbbbb",
                "ccccccccc",
                "ddddd",
                "eeeee",
                "fffffffff",
                "aaaaaaaaaaa",
                "bbbbbbbbb",
                "ccccccccc",
                "ddddd",
                "eeeee",
                "fffffffff",
                "aaaaaaaaaaa",
                "bbbbbbbbb",
                "ccccccccc",
                "ddddd",
                "eeeee",
                "fffffffff",
                "aaaaaaaaaaa",
                "bbbbbbbbb",
                "ccccccccc",
                "ddddd",
                "eeeee",
                "fffffffff"};
        // The raw ArrayAdapter takes the array as it is, one row per string, repeats included,
        // using the platform's single-choice row layout.
        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_single_choice, items);
        listView.setAdapter(adapter);
    }

    private void addHeader(ListView list) {
        // The same layout GameBestFragment uses for its banner header, but no banner is set up on
        // it here.
        View header = inflateView(R.layout.layout_game_best_header);
        list.addHeaderView(header);
    }

    private View inflateView(int resId) {
        // Inflated without a parent, so the root's layout_* attributes are not applied.
        return LayoutInflater.from(context).inflate(resId, null);
    }

}
