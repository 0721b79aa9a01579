/*
 * Fills a caller-supplied container with rows of clickable search hot-word tags built from HotInfo
 * titles. creater clears the container, then builds up to five centered horizontal rows with one
 * to three tags each, picked by title length. It removes every tag it places from the caller's
 * list, so keys that don't fit stay in it. getFontSize scales the tag text by screen height and
 * reads the static mContext that creater sets first. The context and the row under construction
 * live in static fields shared by all calls.
 */
package com.miritia.market.util;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.miritia.market.R;
import com.miritia.market.model.member.HotInfo;

import java.util.ArrayList;

public class CreateSearchHotView {
    /**
     * Set on each call with non-empty keys, before any getFontSize call needs the window service.
     */
    static Context mContext;
    private final static int TEXTSIZE = 35;
    /**
     * The row being filled; a new layout replaces it at the start of each row.
     */
    static LinearLayout linearLayout = null;
    /**
     * Seven rounded backgrounds, and each tag gets one at random.
     */
    static int backgrounds[] = { R.drawable.allcorners_green,
            R.drawable.allcorners_grv, R.drawable.allcorners_bluelight,
            R.drawable.allcorners_org, R.drawable.allcorners_redlight,
            R.drawable.allcorners_blue, R.drawable.allcorners_greenlight };

    /**
     * keys must be non-null and is changed in place.
     */
    public static void creater(Context context, LinearLayout mainview,
                               ArrayList<HotInfo> keys, ArrayList<Integer> colos,
                               View.OnClickListener listener) {
        if (keys.size() > 0) {
            // 大块的上下文
            mContext = context;
            // Clears earlier rows so that a repeated call replaces the tag cloud instead of adding
            // to it.
            mainview.removeAllViewsInLayout();
            // At most five rows; a row never starts empty, because the loop breaks as soon as keys
            // runs out.
            for (int i = 0; i < 5; i++) {
                // Room left in the current row: 0 means empty, 1 means after a short first tag, 2
                // means room for one short tag, 3 means full.
                int type = 0;
                linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setGravity(Gravity.CENTER);
                // All placement happens when j is 0. Each removal shifts the next key into index
                // 0, the type blocks run one after another in that same pass, and the pass ends
                // with type 3, so the later passes place nothing.
                for (int j = 0; j < keys.size(); j++) {
                    if (type == 0) {
                        if (keys.size() == 0) {
                            break;
                        }
                        String title = keys.get(j).title ;
                        int length = title.length();
                        TextView tv = new TextView(context);
                        LinearLayout.LayoutParams lp = new LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        lp.setMargins(10, 5, 10, 5);
                        tv.setLayoutParams(lp);
                        tv.setPadding(5, 5, 5, 5);
                        tv.setText(title);

                        tv.setTextColor(Color.WHITE);

                        // Pixel units, so the screen-scaled value is used as-is rather than as sp.
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getFontSize(TEXTSIZE));
                        // Math.random() * 7 truncates to 0 to 6, which covers every index of
                        // backgrounds.
                        tv.setBackgroundResource(backgrounds[(int) (Math.random() * 7)]);

                        linearLayout.addView(tv);

                        tv.setOnClickListener(listener);
                        // The first key is always placed, whatever its length; its length then
                        // decides how much room is left in the row.
                        keys.remove(j);
                        // A title of 10 or more characters fills the row, 6 to 9 characters leaves
                        // room for one short title, and fewer than 6 leaves room for a medium
                        // title or two short ones. For example, titles of lengths 4, 3, 5 and 7
                        // give row one 4, 3 and 5, and row two 7.
                        if (length >= 10) {
                            type = 3;
                        }
                        if (length < 10 && length >= 6) {
                            type = 2;
                        }
                        if (length < 6) {
                            type = 1;
                        }
                    }
                    // After a short first tag, a medium title closes the row and a short one
                    // leaves room for one more; a long title stays in keys for the next row.
                    if (type == 1) {
                        if (keys.size() == 0) {
                            break;
                        }
                        String title = keys.get(j).title;
                        int length = title.length();
                        if (length >= 10) {
                            type = 3;
                        }
                        if (length < 10 && length >= 6) {
                            TextView tv = new TextView(context);
                            LinearLayout.LayoutParams lp = new LayoutParams(
                                    LayoutParams.WRAP_CONTENT,
                                    LayoutParams.WRAP_CONTENT);
                            lp.setMargins(10, 5, 10, 5);
                            tv.setLayoutParams(lp);
                            tv.setPadding(5, 5, 5, 5);
                            tv.setText(title);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                    getFontSize(TEXTSIZE));
                            tv.setTextColor(Color.WHITE);
                            tv.setBackgroundResource(backgrounds[(int) (Math.random() * 7)]);

                            linearLayout.addView(tv);

                            tv.setOnClickListener(listener);
                            keys.remove(j);
                            type = 3;
                        }
                        if (length < 6) {
                            TextView tv = new TextView(context);
                            LinearLayout.LayoutParams lp = new LayoutParams(
                                    LayoutParams.WRAP_CONTENT,
                                    LayoutParams.WRAP_CONTENT);
                            lp.setMargins(10, 5, 10, 5);
                            tv.setLayoutParams(lp);
                            tv.setPadding(5, 5, 5, 5);
                            tv.setText(title);
                            tv.setTextColor(Color.WHITE);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                    getFontSize(TEXTSIZE));
                            tv.setBackgroundResource(backgrounds[(int) (Math.random() * 7)]);

                            linearLayout.addView(tv);

                            tv.setOnClickListener(listener);
                            keys.remove(j);
                            type = 2;
                        }

                    }
                    // Only a title under 6 characters fits here; a longer one marks the row full
                    // and stays in keys.
                    if (type == 2) {
                        if (keys.size() == 0) {
                            break;
                        }
                        String title = keys.get(j).title;
                        int length = title.length();
                        if (length >= 10) {
                            type = 3;
                        }
                        if (length < 10 && length >= 6) {
                            type = 3;
                        }
                        if (length < 6) {
                            TextView tv = new TextView(context);
                            LinearLayout.LayoutParams lp = new LayoutParams(
                                    LayoutParams.WRAP_CONTENT,
                                    LayoutParams.WRAP_CONTENT);
                            lp.setMargins(10, 5, 10, 5);
                            tv.setLayoutParams(lp);
                            tv.setPadding(5, 5, 5, 5);
                            tv.setText(title);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSize(TEXTSIZE));
                            tv.setTextColor(Color.WHITE);
                            tv.setBackgroundResource(backgrounds[(int) (Math.random() * 7)]);

                            linearLayout.addView(tv);

                            tv.setOnClickListener(listener);
                            keys.remove(j);
                            type = 3;
                        }
                    }
                }
                mainview.addView(linearLayout);
                // Stops once every key is placed, instead of adding empty rows up to five.
                if (keys.size() == 0) {
                    break;
                }
            }
        } else {
            // Empty input leaves the existing rows untouched and shows a short load-failure
            // message.
            Toast.makeText(context, "加载数据失败！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses 1280 px as the reference height. For example, 35 on a 1920 px tall screen gives 35 *
     * 1920 / 1280 = 52.5, cut to 52, and on 720 px it gives 19.
     */
    private static int getFontSize(int textsize) {
        /** 按屏幕高度缩放字号 */
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager mMgr = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        mMgr.getDefaultDisplay().getMetrics(dm);
        int resultheight = 1280;
        int dimheight = dm.heightPixels;
        // The float division keeps the fraction until the final cast truncates it.
        return (int) ((textsize * dimheight) / (float) resultheight);
    }
}
