/*
 * Shows a two-pane category browser: a left ListView of category names beside a right ListView
 * whose rows are titled grids of apps. setElements flattens the nested map into both adapters and
 * builds two lookup tables, one from category index to first right row and one from right row to
 * category index. It then attaches the click and scroll listeners, so nothing syncs until it has
 * been called. A tap on the left jumps the right list through the first table, and a touch scroll
 * of the right list maps its top row back through the second table to move the left highlight.
 * Both listeners share selectedLeftIndex, lastScrollPosition and the syncEnabled flag.
 */
package com.miritia.market.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.adapter.baseAdapter.ItemListAdapter;
import com.miritia.market.utils.DebugLog;
import com.miritia.market.utils.ImageLoader;
import com.miritia.market.io.element.AppData.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeftScrollNavigation extends LinearLayout {

	ListView leftListView, rightListView;

	LeftListAdapter leftAdapter;
	RightListAdapter rightAdapter;

	// 每一个左侧列表分类的右侧开始位置对应
	HashMap<Integer, Integer> sectionStartPositions = new HashMap<Integer, Integer>();
	// 右侧列表位置对应的左侧分类
	HashMap<Integer, Integer> positionSections = new HashMap<Integer, Integer>();

	/**
	 * Created once per view and attached only in setElements, so repeated calls reuse the same
	 * listener instances.
	 */
	AdapterView.OnItemClickListener leftItemClickListener = new LeftItemClickListener(
			this);

	/**
	 * Last first-visible row seen by the scroll listener, used to skip repeated onScroll calls for
	 * the same top row.
	 */
	int lastScrollPosition = 0;

	AbsListView.OnScrollListener rightScrollListener = new RightScrollListener(
			this);

	/**
	 * Index of the highlighted category; it starts at 0, so the first category is highlighted
	 * before any tap or scroll.
	 */
	int selectedLeftIndex = 0;

	/**
	 * Despite its name, a true value suppresses scroll-driven left selection; it turns false on a
	 * touch scroll and back to true on a left tap.
	 */
	boolean syncEnabled = true;

	/**
	 * Forwards a new top row from the static scroll listener to the private sync method.
	 */
	static void dispatchScrollPosition(LeftScrollNavigation navigation, int firstVisiblePosition) {
		navigation.syncLeftSelection(firstVisiblePosition);
	}

	public LeftScrollNavigation(Context context) {
		super(context);
		initViews(context);
	}

	public LeftScrollNavigation(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public LeftScrollNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	/**
	 * The four-argument LinearLayout constructor exists only from API 21, hence the annotation.
	 */
	@TargetApi(21)
	public LeftScrollNavigation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(context);
	}

	private void initViews(Context context) {
		this.setOrientation(HORIZONTAL);
		// Both lists use WRAP_CONTENT width with weights, so leftover width is split 3:1 between
		// the left and right lists.
		LinearLayout.LayoutParams leftListParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 3.0f);
		LinearLayout.LayoutParams rightListParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		leftListView = new ListView(context);
		rightListView = new ListView(context);
		setAdapter(context);
		// Same grey that LeftListAdapter gives unselected rows, so only the selected row, painted
		// white, stands out.
		leftListView.setBackgroundColor(Color.parseColor("#f2f2f2"));
		leftListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		leftListView.setLayoutParams(leftListParams);
		leftListView.setDivider(null);

		rightListView.setBackgroundResource(R.color.white);
		rightListView.setDivider(null);
		rightListView.setLayoutParams(rightListParams);
		addView(leftListView);
		addView(rightListView);
	}

	private void setAdapter(Context context) {
		leftAdapter = new LeftListAdapter(context);
		rightAdapter = new RightListAdapter(context);
		leftListView.setAdapter(leftAdapter);
		rightListView.setAdapter(rightAdapter);
	}

	public void setElements(
			HashMap<String, List<HashMap<String, List<AppInfo>>>> elements) {
		// Clears both tables and adapters first, so a second call replaces rather than appends; an
		// empty map leaves both lists empty with no sections.
		sectionStartPositions.clear();
		positionSections.clear();
		leftAdapter.setItems(new ArrayList<String>());
		rightAdapter.setItems(new ArrayList<HashMap<String, List<AppInfo>>>());
		int startPosition = 0;
		int index = 0;
		// Categories follow HashMap iteration order, which is not insertion order, so the left
		// order and the right grouping come from the map's hashing.
		for (Map.Entry<String, List<HashMap<String, List<AppInfo>>>> entry : elements
				.entrySet()) {
			leftAdapter.addItem(entry.getKey());
			rightAdapter.addItems(entry.getValue());
			// Example: categories with 2 and 3 rows give starts {0:0, 1:2} and row owners {0:0,
			// 1:0, 2:1, 3:1, 4:1}; a category with no rows still gets a start but owns no rows.
			sectionStartPositions.put(index, startPosition);
			int endPosition = entry.getValue().size() + startPosition;
			for (int i = startPosition; i < endPosition; i++) {
				positionSections.put(i, index);
			}
			startPosition = endPosition;
			index++;
		}
		leftListView.setOnItemClickListener(leftItemClickListener);
		rightListView.setOnScrollListener(rightScrollListener);
	}

	/**
	 * Acts only after a touch scroll has cleared syncEnabled; a row missing from positionSections,
	 * such as any row before setElements, changes nothing.
	 */
	private void syncLeftSelection(int firstVisiblePosition) {
		if (!syncEnabled) {
			Integer currentPosition = positionSections.get(firstVisiblePosition);
			DebugLog.log("isLeftListSelected", "firstVisiblePosition = "
					+ firstVisiblePosition);
			DebugLog.log("isLeftListSelected", "currentPosition = " + currentPosition);
			if (currentPosition != null) {
				setLeftListItemSelected(currentPosition);
			}
		}
	}

	/**
	 * The highlight comes from selectedLeftIndex compared in getView, not from the ListView choice
	 * mode, so the whole left list is redrawn to move it.
	 */
	final void setLeftListItemSelected(int position) {
		selectedLeftIndex = position;
		leftAdapter.notifyDataSetChanged();
	}

	class LeftListAdapter extends ItemListAdapter<String> {

		private Context context;

		public LeftListAdapter(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so the colors below are set on a fresh view
			// each time.
			convertView = inflater.inflate(R.layout.layout_topten_leftlis_item, null);
			TextView tv = ((TextView) convertView
					.findViewById(R.id.topten_leftlist_item_title));
			tv.setText((String) getItem(position));

			if (position == selectedLeftIndex) {
				tv.setTextColor(getResources().getColor(R.color.blue));
				tv.setBackgroundColor(getResources().getColor(R.color.white));
			} else {
				tv.setBackgroundColor(Color.parseColor("#f2f2f2"));
				tv.setTextColor(getResources().getColor(R.color.black));
			}
			return convertView;
		}

	}

	class RightListAdapter extends ItemListAdapter<HashMap<String, List<AppInfo>>> {

		private Context context;

		public RightListAdapter(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RightItemHolder rightItemHolder;
			// Holder pattern: the grid, its adapter and the title are looked up once per recycled
			// row and reused through the tag.
			if (convertView == null) {
				rightItemHolder = new RightItemHolder();
				convertView = inflater.inflate(R.layout.layout_topten_rightlist_item, null);
				rightItemHolder.gridView = (GridView) convertView
						.findViewById(R.id.topten_right_item_gridview);
				rightItemHolder.gridAdapter = new AppGridAdapter(context);
				rightItemHolder.gridView.setAdapter(rightItemHolder.gridAdapter);
				rightItemHolder.titleView = (TextView) convertView
						.findViewById(R.id.topten_right_item_typetitle);
				convertView.setTag(rightItemHolder);
			} else {
				rightItemHolder = (RightItemHolder) convertView.getTag();
			}
			@SuppressWarnings("unchecked")
			HashMap<String, List<AppInfo>> items = (HashMap<String, List<AppInfo>>) getItem(position);
			// The title and grid are set once per map entry, so a row with several entries shows
			// whichever entry the map yields last.
			for (Map.Entry<String, List<AppInfo>> entry : items.entrySet()) {
				// The row position is appended, so category "Games" at row 3 reads "Games--3".
				rightItemHolder.titleView.setText(entry.getKey()+"--"+position);
				rightItemHolder.gridAdapter.setItems(entry.getValue());
			}

			return convertView;
		}

		class RightItemHolder {
			TextView titleView;
			GridView gridView;
			AppGridAdapter gridAdapter;
		}
	}

	class AppGridAdapter extends ItemListAdapter<AppInfo> {

		public AppGridAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.layout_topten_gridview_item, null);
			ImageView iconView = (ImageView) convertView
					.findViewById(R.id.topten_icon);
			TextView titleView = (TextView) convertView
					.findViewById(R.id.topten_title);
			AppInfo data = (AppInfo) getItem(position);
			titleView.setText(data.getTitle());
			// ImageLoader loads the image named by the AppInfo thumb value into the icon view.
			ImageLoader.displayImage(data.getThumb(), iconView);
			return convertView;
		}

	}

	/**
	 * A tap on a category selects it and scrolls the right list to that category's first row;
	 * while that scroll runs, the right list does not move the selection (syncEnabled).
	 */
	static class LeftItemClickListener implements AdapterView.OnItemClickListener {
		private final LeftScrollNavigation navigation;

		LeftItemClickListener(LeftScrollNavigation navigation) {
			this.navigation = navigation;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Set before jumping so that the onScroll calls setSelection triggers cannot move the
			// highlight off the tapped category, for example when the right list cannot scroll
			// that category's first row to the top.
			navigation.syncEnabled = true;
			navigation.setLeftListItemSelected(position);
			Integer start = navigation.sectionStartPositions.get(position);
			if (start != null) {
				// Puts the category's first right row at the top; a tapped index without a
				// recorded start only moves the highlight.
				navigation.rightListView.setSelection(start);
			}
		}
	}

	/**
	 * Once the user scrolls the right list, its first visible row selects its category on the
	 * left.
	 */
	static class RightScrollListener implements AbsListView.OnScrollListener {
		private final LeftScrollNavigation navigation;

		RightScrollListener(LeftScrollNavigation navigation) {
			this.navigation = navigation;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only a finger drag enables sync; flings and idle states leave the flag as it is.
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				navigation.syncEnabled = false;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// onScroll fires repeatedly while the same row stays on top; syncing only on a change
			// avoids redundant left redraws.
			if (firstVisibleItem != navigation.lastScrollPosition) {
				navigation.lastScrollPosition = firstVisibleItem;
				dispatchScrollPosition(navigation, firstVisibleItem);
			}
		}
	}

}
