/*
 * Shows a bottom popup that lists groups of four apps, each row titled from a parallel list of
 * strings, with a checkbox for every app. Ticked apps gather in downloadinfo, keyed by title, and
 * the download button sends each one to DownloadService. The adapter tracks ticks per row in four
 * position-keyed maps so recycled rows show them again, and it ticks the first two apps of a row
 * when that row is first bound. Showing the popup shrinks the view given at construction and
 * reveals MainActivity's transparent overlay. Dismissing hides the overlay and scales the view
 * back, so the static MainActivity.main_transparent and that view must exist throughout.
 */
package com.miritia.market.coustomview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.activity.MainActivity;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.model.member.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class NecessaryPopuwind extends PopupWindow {

    private View conentView;
    private ListView necessarypop_listview;
    private MyAdapter adapter;
    /**
     * state1 to state4 record, per row position, whether the first to fourth checkbox is ticked; a
     * present key means ticked, and unticking removes the key.
     */
    HashMap<Integer, Boolean> state1 = new HashMap<Integer, Boolean>();
    HashMap<Integer, Boolean> state2 = new HashMap<Integer, Boolean>();
    HashMap<Integer, Boolean> state3 = new HashMap<Integer, Boolean>();
    HashMap<Integer, Boolean> state4 = new HashMap<Integer, Boolean>();
    /**
     * Positions whose first two apps have already been given their default checked state.
     */
    HashSet<Integer> defaulted = new HashSet<Integer>();
    /**
     * Apps queued for download, keyed by titleString, so two apps with the same title share one
     * entry; only rows bound at least once can add to it, and it is not cleared between shows.
     */
    HashMap<String, AppInfo> downloadinfo = new HashMap<>();
    private LayoutInflater inflater;
    Activity context;
    /**
     * View scaled down while the popup shows and restored on dismiss; this one is animated, not
     * the parent passed to showAtLocation.
     */
    View partenview;

    @SuppressWarnings("deprecation")
    public NecessaryPopuwind(final Activity context, View partenview) {
        super();
        this.context = context;
        this.partenview = partenview;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a root; the window's size comes from the setters below instead.
        conentView = inflater.inflate(R.layout.necessarypop_view, null);
        // The window is full screen width and two thirds of the height, e.g. a 1920 px tall screen
        // gives 1280.
        int h = context.getWindowManager().getDefaultDisplay().getHeight();
        int w = context.getWindowManager().getDefaultDisplay().getWidth();
        // 设置弹出窗体的View
        this.setContentView(conentView);
        // 设置弹出窗体的宽
        this.setWidth(w);
        // 设置弹出窗体的高
        this.setHeight((int) (h / 1.5));
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // Together with the background set below, this lets a tap outside close the window through
        // the overridden dismiss.
        this.setOutsideTouchable(true);
        // 刷新状态
        this.update();
        // 设置透明背景
        ColorDrawable dw = new ColorDrawable(0x0000000);
        this.setBackgroundDrawable(dw);
        this.setAnimationStyle(R.style.AnimationPopu);
        findView();

    }

    private void findView() {
        necessarypop_listview = (ListView) conentView
                .findViewById(R.id.necessarypop_listview);
        View necess_popu_dismiss = conentView.findViewById(R.id.necess_popu_dismiss);
        View downloadbutton = conentView.findViewById(R.id.necess_popu_downloadbutton);
        downloadbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each selected app gets its own download command, and the popup stays open
                // afterwards.
                if (downloadinfo.size() > 0) {
                    Iterator<Map.Entry<String, AppInfo>> it = downloadinfo.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, AppInfo> entry = it.next();
                        AppInfo value = entry.getValue();
                        DownloadService.sendDownloadCommond(context, value, true);
                    }
                }else {
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(context, "未选中任何选项", 0).show();
                }
            }
        });
        necess_popu_dismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Goes through the overridden dismiss, which hides the overlay and restores the
                // view's scale.
                dismiss();
            }
        });
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        rotateyAnimRun1(partenview);
    }


    /**
     * The adapter is built on the first call only; later calls reuse it and ignore new lists and
     * strings. Calling while visible closes the popup instead, so the method acts as a toggle.
     */
    public void showPopupWindow(View parent, ArrayList<ArrayList<AppInfo>> lists, ArrayList<String> strings) {
        if (adapter == null) {
            adapter = new MyAdapter(lists, strings);
            necessarypop_listview.setAdapter(adapter);
        }
        if (!this.isShowing()) {
            this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        } else {
            this.dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs on dismissal by the close button and by outside taps alike, so the overlay and
        // scale are restored either way.
        MainActivity.main_transparent.setVisibility(View.GONE);
        rotateyAnimRun2(partenview);
    }


    /**
     * alllist holds one group of apps per row, and strings holds the matching row titles, so
     * strings needs at least as many entries as alllist.
     */
    class MyAdapter extends BaseAdapter {
        ArrayList<ArrayList<AppInfo>> alllist;
        ArrayList<String> strings;
        private DisplayImageOptions displayImageOptions;

        public MyAdapter(ArrayList<ArrayList<AppInfo>> list, ArrayList<String> strings) {
            alllist = list;
            this.strings = strings;
            displayImageOptions = UrlGet.getDisplayImageOptions(context, true,
                    R.drawable.ic_default);
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return alllist.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Shared holder field, set again at the top of each getView call before use.
         */
        ViewHolder holder = null;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without a parent, so layout params on the item layout's root are not
                // applied.
                convertView = inflater.inflate(R.layout.necessarylistview_item,
                        null);
                holder.necessaryls_item_layout1 = convertView
                        .findViewById(R.id.necessaryls_item_layout1);
                holder.necessaryls_item_layout2 = convertView
                        .findViewById(R.id.necessaryls_item_layout2);
                holder.necessaryls_item_layout3 = convertView
                        .findViewById(R.id.necessaryls_item_layout3);
                holder.necessaryls_item_layout4 = convertView
                        .findViewById(R.id.necessaryls_item_layout4);
                holder.checkBox1 = (CheckBox) convertView
                        .findViewById(R.id.necess_listitem_checkBox1);
                holder.checkBox2 = (CheckBox) convertView
                        .findViewById(R.id.necess_listitem_checkBox2);
                holder.checkBox3 = (CheckBox) convertView
                        .findViewById(R.id.necess_listitem_checkBox3);
                holder.checkBox4 = (CheckBox) convertView
                        .findViewById(R.id.necess_listitem_checkBox4);
                holder.imageView1 = (ImageView) convertView
                        .findViewById(R.id.imageView1);
                holder.imageView2 = (ImageView) convertView
                        .findViewById(R.id.imageView2);
                holder.imageView3 = (ImageView) convertView
                        .findViewById(R.id.imageView3);
                holder.imageView4 = (ImageView) convertView
                        .findViewById(R.id.imageView4);
                holder.title_tv1 = (TextView) convertView
                        .findViewById(R.id.title_tv1);
                holder.title_tv2 = (TextView) convertView
                        .findViewById(R.id.title_tv2);
                holder.title_tv3 = (TextView) convertView
                        .findViewById(R.id.title_tv3);
                holder.title_tv4 = (TextView) convertView
                        .findViewById(R.id.title_tv4);
                holder.type_tv1 = (TextView) convertView
                        .findViewById(R.id.type_tv1);
                holder.type_tv2 = (TextView) convertView
                        .findViewById(R.id.type_tv2);
                holder.type_tv3 = (TextView) convertView
                        .findViewById(R.id.type_tv3);
                holder.type_tv4 = (TextView) convertView
                        .findViewById(R.id.type_tv4);
                holder.size_tv1 = (TextView) convertView
                        .findViewById(R.id.size_tv1);
                holder.size_tv2 = (TextView) convertView
                        .findViewById(R.id.size_tv2);
                holder.size_tv3 = (TextView) convertView
                        .findViewById(R.id.size_tv3);
                holder.size_tv4 = (TextView) convertView
                        .findViewById(R.id.size_tv4);
                holder.title = (TextView) convertView
                        .findViewById(R.id.necessarypop_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each group must hold at least four entries; shorter lists throw here.
            ArrayList<AppInfo> arrayList2 = alllist.get(position);
            final AppInfo appInfo0 = arrayList2.get(0);
            final AppInfo appInfo1 = arrayList2.get(1);
            final AppInfo appInfo2 = arrayList2.get(2);
            final AppInfo appInfo3 = arrayList2.get(3);
            holder.title_tv1.setText(appInfo0.titleString);
            holder.title_tv2.setText(appInfo1.titleString);
            holder.title_tv3.setText(appInfo2.titleString);
            holder.title_tv4.setText(appInfo3.titleString);
            holder.type_tv1.setText(appInfo0.typeString);
            holder.type_tv2.setText(appInfo1.typeString);
            holder.type_tv3.setText(appInfo2.typeString);
            holder.type_tv4.setText(appInfo3.typeString);
            holder.size_tv1.setText(appInfo0.sizeString);
            holder.size_tv2.setText(appInfo1.sizeString);
            holder.size_tv3.setText(appInfo2.sizeString);
            holder.size_tv4.setText(appInfo3.sizeString);
            UrlGet.loadImage(context, holder.imageView1, appInfo0.thumbUrlString,
                    displayImageOptions);
            UrlGet.loadImage(context, holder.imageView2, appInfo1.thumbUrlString,
                    displayImageOptions);
            UrlGet.loadImage(context, holder.imageView3, appInfo2.thumbUrlString,
                    displayImageOptions);
            UrlGet.loadImage(context, holder.imageView4, appInfo3.thumbUrlString,
                    displayImageOptions);
            holder.title.setText(strings.get(position));
            // 复用的item上还挂着上一个位置的监听，先移除，避免setChecked误改别的位置的状态
            holder.checkBox1.setOnCheckedChangeListener(null);
            holder.checkBox2.setOnCheckedChangeListener(null);
            holder.checkBox3.setOnCheckedChangeListener(null);
            holder.checkBox4.setOnCheckedChangeListener(null);
            // Restore the ticks saved for this position; the listeners are detached, so these
            // calls do not touch the maps.
            holder.checkBox1.setChecked(state1.get(position) != null);
            holder.checkBox2.setChecked(state2.get(position) != null);

            // add returns true only the first time a position is bound, so the two default ticks
            // are applied once per row and a later untick survives scrolling; the maps are filled
            // by hand because no listener is attached yet. Example: binding row 0 first ticks apps
            // 0 and 1; unticking app 0 removes it from state1 and downloadinfo, and binding row 0
            // again leaves it unticked.
            if (defaulted.add(position)) {
            holder.checkBox1.setChecked(true);
            downloadinfo.put(appInfo0.titleString, appInfo0);
            state1.put(position, true);
            
            holder.checkBox2.setChecked(true);
            downloadinfo.put(appInfo1.titleString, appInfo1);
           
            state2.put(position, true);
            }

            holder.checkBox3.setChecked(state3.get(position) != null);

            holder.checkBox4.setChecked(state4.get(position) != null);

            // Listeners are attached only after every setChecked call, so they react to user taps
            // alone; each captures this bind's position and apps and is replaced when the row is
            // recycled.
            holder.checkBox1
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton arg0,
                                                     boolean arg1) {
                            if (arg1) {
                                downloadinfo.put(appInfo0.titleString, appInfo0);
                                state1.put(position, arg1);
                            } else {
                                // Removal is by title, so unticking drops whatever entry shares
                                // that title from the queue.
                                downloadinfo.remove(appInfo0.titleString);
                                state1.remove(position);
                            }
                        }
                    });

            holder.checkBox2
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton arg0,
                                                     boolean arg1) {
							if (arg1) {
								downloadinfo.put(appInfo1.titleString, appInfo1);
								state2.put(position, arg1);
							} else {
								state2.remove(position);
								downloadinfo.remove(appInfo1.titleString);
                            }
                        }
                    });

            holder.checkBox3
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton arg0,
                                                     boolean arg1) {
							if (arg1) {
								downloadinfo.put(appInfo2.titleString, appInfo2);
								state3.put(position, arg1);
							} else {
								state3.remove(position);
								downloadinfo.remove(appInfo2.titleString);
                            }
                        }
                    });

            holder.checkBox4
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton arg0,
                                                     boolean arg1) {
							if (arg1) {
								downloadinfo.put(appInfo3.titleString, appInfo3);
								state4.put(position, arg1);
							} else {
								downloadinfo.remove(appInfo3.titleString);
								state4.remove(position);
                            }
                        }
                    });
            return convertView;
        }

        /**
         * Caches a row's child views so that recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            View necessaryls_item_layout1;
            View necessaryls_item_layout2;
            View necessaryls_item_layout3;
            View necessaryls_item_layout4;
            CheckBox checkBox1;
            CheckBox checkBox2;
            CheckBox checkBox3;
            CheckBox checkBox4;
            ImageView imageView1;
            ImageView imageView2;
            ImageView imageView3;
            ImageView imageView4;
            TextView title_tv1;
            TextView title_tv2;
            TextView title_tv3;
            TextView title_tv4;
            TextView type_tv1;
            TextView type_tv2;
            TextView type_tv3;
            TextView type_tv4;
            TextView size_tv1;
            TextView size_tv2;
            TextView size_tv3;
            TextView size_tv4;
            TextView title;
        }

    }


    /**
     * Scales the view to 90 % on both axes over 500 ms, starting from its current scale, then
     * shows the overlay.
     */
    public void rotateyAnimRun1(View view) {
        ObjectAnimator animX = ObjectAnimator.ofFloat(view, "scaleX", 0.9f).setDuration(500);
        ObjectAnimator animY = ObjectAnimator.ofFloat(view, "scaleY", 0.9f).setDuration(500);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(animX, animY);
        animSetXY.start();
        MainActivity.main_transparent.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the view to full scale over 500 ms; dismiss hides the overlay itself before calling
     * this.
     */
    public void rotateyAnimRun2(View view) {
        ObjectAnimator animX = ObjectAnimator.ofFloat(view, "scaleX", 1f).setDuration(500);
        ObjectAnimator animY = ObjectAnimator.ofFloat(view, "scaleY", 1f).setDuration(500);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(animX, animY);
        animSetXY.start();
    }
}
