package com.miritia.market.view;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.activity.SearchActivity;

/**
 * The search box of a screen's title bar (a view holding a TextView R.id.search_hint_text, as
 * layout_search_hint gives it): shows a suggested word as its hint, and a tap on the bar opens the
 * search screen.
 */
public class SearchHintView {

    private Activity activity;
    private View titleBar;
    private TextView hintText;

    public SearchHintView(Activity activity, View titleBar) {
        this.activity = activity;
        this.titleBar = titleBar;
        this.hintText = (TextView) titleBar.findViewById(R.id.search_hint_text);
        View.OnClickListener openSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SearchHintView.this.activity != null) {
                    SearchActivity.launch(SearchHintView.this.activity);
                }
            }
        };
        titleBar.setOnClickListener(openSearch);
        if (hintText != null) {
            hintText.setOnClickListener(openSearch);
        }
    }

    /** Shows word as the hint at once. */
    public void setHintText(String word) {
        if (hintText != null && word != null) {
            hintText.setHint(word);
        }
    }

    /** Shows word as the hint, fading it in. */
    public void showWord(String word) {
        if (hintText == null || word == null) {
            return;
        }
        hintText.setHint(word);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);
        hintText.startAnimation(fadeIn);
    }

    public String getHintText() {
        return hintText == null || hintText.getHint() == null ? null : hintText.getHint().toString();
    }

    /** Stops the running fade; the bar stays usable. */
    public void release() {
        if (hintText != null) {
            hintText.clearAnimation();
        }
    }

    /** Lets go of the screen: the bar no longer opens the search. */
    public void destroy() {
        release();
        titleBar.setOnClickListener(null);
        if (hintText != null) {
            hintText.setOnClickListener(null);
        }
        activity = null;
    }
}
