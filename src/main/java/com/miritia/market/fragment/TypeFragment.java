/*
 * Shows a category screen. One network request to the URL from the arguments returns a JSON object
 * whose "data" array is parsed into TypeInfo entries. The first eight entries fill fixed header
 * slots and the rest go to a two-column grid. bindView creates the adapter, which also builds the
 * image options used by both grid and header, then starts the load. EmptyViewManager switches
 * between loading, normal, no-data and retry states, and its retry action reruns refreshData.
 * Tapping a header slot or grid cell opens TypeDetailActivity with that entry's server id and
 * title plus the type id from the arguments.
 */
package com.miritia.market.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.activity.TypeDetailActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.member.TypeInfo;

import java.util.ArrayList;
import java.util.List;

public class TypeFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Set only in the TypeAdapter constructor, so it stays null until bindView has created the
	 * adapter; both inithead and getView read it.
	 */
	private DisplayImageOptions displayImageOptions;
    public static String EXTRA_URL = "EXTRA_URL";
    public static String EXTRA_TYPEID = "EXTRA_TYPEID";
    GridView mGridView;
    TypeAdapter mTypeAdapter;
    String mUrlString;
    int mTypeId;
    /**
     * Every parsed entry in server order, replaced on each successful load; it stays null until
     * the first response arrives, which onClick checks for.
     */
    ArrayList<TypeInfo> arrayList;
    LinearLayout typehead_linear1;
    LinearLayout typehead_linear2;
    LinearLayout typehead_linear3;
    LinearLayout typehead_linear4;
    LinearLayout typehead_linear5;
    LinearLayout typehead_linear6;
    LinearLayout typehead_linear7;
    LinearLayout typehead_linear8;
    ImageView typehead_thumb1;
    ImageView typehead_thumb2;
    ImageView typehead_thumb3;
    ImageView typehead_thumb4;
    ImageView typehead_thumb5;
    ImageView typehead_thumb6;
    ImageView typehead_thumb7;
    ImageView typehead_thumb8;
    TextView typehead_title1;
    TextView typehead_title2;
    TextView typehead_title3;
    TextView typehead_title4;
    TextView typehead_title5;
    TextView typehead_title6;
    TextView typehead_title7;
    TextView typehead_title8;
    RelativeLayout emptyRelative;
    EmptyViewManager mEmptyViewManager;

    public static TypeFragment newInstance(String urlString, int typeId) {
        TypeFragment fragment = new TypeFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_URL, urlString);
        args.putInt(EXTRA_TYPEID, typeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUrlString = getArguments().getString(EXTRA_URL);
        mTypeId = getArguments().getInt(EXTRA_TYPEID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.typefragment, container, false);
        findView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindView();
    }

    void findView(View view) {
        mGridView = (GridView) view.findViewById(R.id.type_grid);
        typehead_linear1 = (LinearLayout) view.findViewById(R.id.typehead_linear1);
        typehead_linear2 = (LinearLayout) view.findViewById(R.id.typehead_linear2);
        typehead_linear3 = (LinearLayout) view.findViewById(R.id.typehead_linear3);
        typehead_linear4 = (LinearLayout) view.findViewById(R.id.typehead_linear4);
        typehead_linear5 = (LinearLayout) view.findViewById(R.id.typehead_linear5);
        typehead_linear6 = (LinearLayout) view.findViewById(R.id.typehead_linear6);
        typehead_linear7 = (LinearLayout) view.findViewById(R.id.typehead_linear7);
        typehead_linear8 = (LinearLayout) view.findViewById(R.id.typehead_linear8);
        typehead_thumb1 = (ImageView) view.findViewById(R.id.typehead_thumb1);
        typehead_thumb2 = (ImageView) view.findViewById(R.id.typehead_thumb2);
        typehead_thumb3 = (ImageView) view.findViewById(R.id.typehead_thumb3);
        typehead_thumb4 = (ImageView) view.findViewById(R.id.typehead_thumb4);
        typehead_thumb5 = (ImageView) view.findViewById(R.id.typehead_thumb5);
        typehead_thumb6 = (ImageView) view.findViewById(R.id.typehead_thumb6);
        typehead_thumb7 = (ImageView) view.findViewById(R.id.typehead_thumb7);
        typehead_thumb8 = (ImageView) view.findViewById(R.id.typehead_thumb8);
        typehead_title1 = (TextView) view.findViewById(R.id.typehead_title1);
        typehead_title2 = (TextView) view.findViewById(R.id.typehead_title2);
        typehead_title3 = (TextView) view.findViewById(R.id.typehead_title3);
        typehead_title4 = (TextView) view.findViewById(R.id.typehead_title4);
        typehead_title5 = (TextView) view.findViewById(R.id.typehead_title5);
        typehead_title6 = (TextView) view.findViewById(R.id.typehead_title6);
        typehead_title7 = (TextView) view.findViewById(R.id.typehead_title7);
        typehead_title8 = (TextView) view.findViewById(R.id.typehead_title8);
        emptyRelative = (RelativeLayout) view.findViewById(R.id.emptyRelative);
        // Empty-state handling is attached to the grid, and its retry callback reuses refreshData,
        // so a failed load can be repeated without recreating the fragment.
        mEmptyViewManager = new EmptyViewManager(view, mGridView);
        mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
            @Override
            public void doRetry() {
                refreshData();
            }
        });
    }

    void bindView() {
        // Creating the adapter here also fills displayImageOptions, which has to happen before any
        // response can reach inithead.
        mTypeAdapter = new TypeAdapter(mContext);
        mGridView.setAdapter(mTypeAdapter);
        typehead_linear1.setOnClickListener(this);
        typehead_linear2.setOnClickListener(this);
        typehead_linear3.setOnClickListener(this);
        typehead_linear4.setOnClickListener(this);
        typehead_linear5.setOnClickListener(this);
        typehead_linear6.setOnClickListener(this);
        typehead_linear7.setOnClickListener(this);
        typehead_linear8.setOnClickListener(this);
        refreshData();
    }

    void refreshData() {
        // A first load with nothing shown uses the loading state, while a reload over existing
        // cells keeps them visible in the normal state until the response arrives.
        if (mTypeAdapter.getCount() == 0) {
            mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
        } else {
            mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
        }

        // Caching is turned off, so each refresh or retry goes to the network; a request still
        // pending after 15 seconds fails and lands in the retry branch.
        Ion.with(mContext) // Context
                .load(mUrlString) // URI
                .setTimeout(15000)
                .noCache()
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            // Entries are read from the "data" member of the response; each
                            // element is expected to be an object that TypeInfo.getTypeInfoByJson
                            // converts.
                            JsonArray jsonArray = result.getAsJsonArray("data");
                            mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);

                            // A fresh list per response means the header and grid show only the
                            // latest load, with no entries carried over from earlier ones.
                            arrayList = new ArrayList<TypeInfo>();
                            ArrayList<TypeInfo> newarrayList = new ArrayList<TypeInfo>();
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                                TypeInfo typeInfo = TypeInfo.getTypeInfoByJson(jsonObject);
                                arrayList.add(typeInfo);
                            }

                            // the first 8 types are shown in the header, the rest in the grid
                            for (int i = 8; i < arrayList.size(); i++) {
                                newarrayList.add(arrayList.get(i));
                            }

                            // For example, 11 entries put indices 0 to 7 in the header and 8, 9
                            // and 10 in the grid; with 8 or fewer entries the grid receives an
                            // empty list.
                            mTypeAdapter.setElements(newarrayList);
                            // Has to follow setElements because the height is computed from the
                            // adapter's new count.
                            setListViewHeight();
                            // With fewer than eight entries the header slots are left untouched,
                            // since inithead reads indices 0 to 7 unconditionally; onClick ignores
                            // taps in that case too.
                            if (arrayList.size() >= 8) {
                                inithead(arrayList);
                            }
                            // Only an entirely empty "data" array gives the no-data state; for 1
                            // to 8 entries the state stays normal even though the grid has no
                            // cells.
                            if (arrayList.size() == 0) {
                                mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
                            }
                            // Any type id other than 1 hides emptyRelative after every successful
                            // load; with type id 1 it keeps whatever visibility the layout gave
                            // it.
                            if (mTypeId != 1) {
                            	emptyRelative.setVisibility(View.GONE);
							}

                        } else {
                            // Any failure reported by the request, such as the timeout, shows the
                            // retry state, whose action calls refreshData again.
                            mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
                        }
                    }
                });
    }

    // sizes the grid (two columns) to show all rows without scrolling
    private void setListViewHeight(){
        ListAdapter listAdapter = mGridView.getAdapter();
        // With no cells there is nothing to measure, so it returns early and the height set by an
        // earlier load stays as it was.
        if (listAdapter == null || listAdapter.getCount() <= 0) {
            return;
        }
        // Only the first cell is inflated and measured, so every row is taken to be as tall as it;
        // measure(0, 0) passes unspecified specs, letting the cell take its natural height.
        View listItem = listAdapter.getView(0, null, mGridView);
        listItem.measure(0, 0);
        int itemHeight=listItem.getMeasuredHeight();
        ViewGroup.LayoutParams params = mGridView.getLayoutParams();
        // The row count is the cell count halved and rounded up: 5 cells at 100 px give 3 rows and
        // 300 px, while 4 cells give 200 px.
        params.height = (listAdapter.getCount()%2==0?listAdapter.getCount()/2:listAdapter.getCount()/2+1) * itemHeight;
        mGridView.setLayoutParams(params);
    }

    /**
     * Fills header slots 1 to 8 from list indices 0 to 7; the caller only invokes it when at least
     * eight entries exist.
     */
    private void inithead(List<TypeInfo> typeInfos) {
        UrlGet.loadImage(mContext, typehead_thumb1, typeInfos.get(0).thumbString, displayImageOptions);
        UrlGet.loadImage(mContext, typehead_thumb2, typeInfos.get(1).thumbString, displayImageOptions);
        UrlGet.loadImage(mContext, typehead_thumb3, typeInfos.get(2).thumbString, displayImageOptions);
        UrlGet.loadImage(mContext, typehead_thumb4, typeInfos.get(3).thumbString, displayImageOptions);
        UrlGet.loadImage(mContext, typehead_thumb5, typeInfos.get(4).thumbString, displayImageOptions);
        UrlGet.loadImage(mContext, typehead_thumb6, typeInfos.get(5).thumbString, displayImageOptions);
        UrlGet.loadImage(mContext, typehead_thumb7, typeInfos.get(6).thumbString, displayImageOptions);
        UrlGet.loadImage(mContext, typehead_thumb8, typeInfos.get(7).thumbString, displayImageOptions);
        typehead_title1.setText(typeInfos.get(0).titleString);
        typehead_title2.setText(typeInfos.get(1).titleString);
        typehead_title3.setText(typeInfos.get(2).titleString);
        typehead_title4.setText(typeInfos.get(3).titleString);
        typehead_title5.setText(typeInfos.get(4).titleString);
        typehead_title6.setText(typeInfos.get(5).titleString);
        typehead_title7.setText(typeInfos.get(6).titleString);
        typehead_title8.setText(typeInfos.get(7).titleString);
    }

    /**
     * Grid adapter over the entries after the first eight, fed by setElements in refreshData.
     */
    class TypeAdapter extends TypedListAdapter<TypeInfo> {
        public TypeAdapter(Context context) {
            super(context);
            displayImageOptions = UrlGet.getDisplayImageOptions(mContext, true,
                    R.drawable.ic_default);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TypeAdapter.ViewHolder viewHolder = null;
            // Recycled cells carry their ViewHolder as a tag, so view lookups run only when a cell
            // is first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = cInflater.inflate(R.layout.typefragment_item, parent, false);
                viewHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.typefragment_thumb);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.typefragment_title);
                viewHolder.lineImageView = (ImageView) convertView.findViewById(R.id.typefragment_vline);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Odd positions sit in the right column of the two-column grid, so only left-column
            // cells show the vertical divider; both branches are needed because a recycled cell
            // keeps its previous visibility.
            if (position % 2 == 1) {
                viewHolder.lineImageView.setVisibility(View.GONE);
            } else {
                viewHolder.lineImageView.setVisibility(View.VISIBLE);
            }
            final TypeInfo info = getItem(position);

            viewHolder.titleTextView.setText(info.titleString);
            UrlGet.loadImage(mContext, viewHolder.thumbImageView, info.thumbString, displayImageOptions);
            // The listener is replaced on every bind so a recycled cell opens the entry now at its
            // position rather than the one it was first created for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TypeDetailActivity.launch(mContext, info.serverId, mTypeId, info.titleString);
                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView thumbImageView;
            TextView titleTextView;
            ImageView lineImageView;
        }
    }

	@Override
	public void onClick(View v) {
		// Before the first response, or when fewer than eight entries came back, the header slots
		// hold no data and taps are ignored.
		if (arrayList == null || arrayList.size() < 8) {
			return;
		}
		// Slot n maps to list index n minus 1, matching the order inithead filled them in.
		switch (v.getId()) {
		case R.id.typehead_linear1:
			TypeDetailActivity.launch(mContext, arrayList.get(0).serverId, mTypeId, arrayList.get(0).titleString);
			break;
		case R.id.typehead_linear2:
			TypeDetailActivity.launch(mContext, arrayList.get(1).serverId, mTypeId, arrayList.get(1).titleString);
			break;
		case R.id.typehead_linear3:
			TypeDetailActivity.launch(mContext, arrayList.get(2).serverId, mTypeId, arrayList.get(2).titleString);
			break;
		case R.id.typehead_linear4:
			TypeDetailActivity.launch(mContext, arrayList.get(3).serverId, mTypeId, arrayList.get(3).titleString);
			break;
		case R.id.typehead_linear5:
			TypeDetailActivity.launch(mContext, arrayList.get(4).serverId, mTypeId, arrayList.get(4).titleString);
			break;
		case R.id.typehead_linear6:
			TypeDetailActivity.launch(mContext, arrayList.get(5).serverId, mTypeId, arrayList.get(5).titleString);
			break;
		case R.id.typehead_linear7:
			TypeDetailActivity.launch(mContext, arrayList.get(6).serverId, mTypeId, arrayList.get(6).titleString);
			break;
		case R.id.typehead_linear8:
			TypeDetailActivity.launch(mContext, arrayList.get(7).serverId, mTypeId, arrayList.get(7).titleString);
			break;
		default:
			break;
		}

	}
}
