/*
 * Opens with a search string and a mode number taken from the intent; the title shows the string
 * and the left action finishes the screen. Mode FRAGMENT_NUM_SEARCH opens a GiftSearchFragment in
 * the container. FRAGMENT_NUM_DETAIL only stores a URL-encoded copy in mSearchString and opens no
 * fragment. A missing mode extra reads as 0, the detail mode.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.fragment.GiftSearchFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchDetailActivity extends BaseActivity {
    /**
     * Private, so launch is the only way shown to put the search string into the intent.
     */
    private final static String EXTRA_KEY = "DETAILSEARCHKEY";
    public final static String FRAGMENT_KEY = "FRAGMENT_KEY";
    public final static int FRAGMENT_NUM_DETAIL = 0;
    public final static int FRAGMENT_NUM_SEARCH = 1;
    String mSearchString;

    public static void launch(Context context, int fragment_key, String searchString) {
        Intent intent = new Intent();
        intent.setClass(context, SearchDetailActivity.class);
        intent.putExtra(FRAGMENT_KEY, fragment_key);
        intent.putExtra(EXTRA_KEY, searchString);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_detail);
        Intent intent = getIntent();
        String searchString = intent.getStringExtra(EXTRA_KEY);
        int fragment = intent.getIntExtra(FRAGMENT_KEY, 0);

        initTitle(searchString);
        initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
            @Override
            public void onClick() {
                finish();
            }
        });

        switch (fragment) {
            case FRAGMENT_NUM_DETAIL:
                requestSearch(searchString);
                break;
            case FRAGMENT_NUM_SEARCH:
                GiftSearchFragment fragmentGiftSearch = GiftSearchFragment.newInstance(searchString);
                openFragment(fragmentGiftSearch);
                break;
        }
    }

    /**
     * searchString must be non-null because trim is called on it. A blank string only shows a
     * toast; otherwise "a b" is stored as "a+b". If encoding fails, the trimmed text is kept
     * unencoded.
     */
    void requestSearch(String searchString) {
        String s = searchString.trim();
        if (TextUtils.isEmpty(s)) {
            Toast.makeText(getApplicationContext(), "请输入搜索关键字", Toast.LENGTH_SHORT).show();
        } else {
            try {
                s = URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mSearchString = s;
        }
    }

    private void openFragment(BaseFragment fragment) {
        if (null != fragment) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Swaps the fragment into the searchDetailActivity_fragment_game container without
            // adding to the back stack.
            transaction.replace(R.id.searchDetailActivity_fragment_game, fragment);
            transaction.commit();
        }

    }
}
