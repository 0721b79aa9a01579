/*
 * Shows a list of popularity entries in a fragment. onCreateView inflates the layout, finds the
 * ListView, builds a list of maps and hands it to the inner BaseAdapter. For each position, the
 * adapter inflates a row and copies that map's values into the row's views. The string keys "num",
 * "image", "name", "type" and "fans" link the builder to the adapter, so both sides must use the
 * same keys.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopularityFragment extends BaseFragment {

	private ListView Popularity_listview;
	private List<Map<String, Object>> listItems;
	/**
	 * These row views are fragment fields that getView reassigns on every call, so they only ever
	 * point at the most recently built row.
	 */
	TextView num, name, type_tv1, fans;
	ImageView imageView;

	public static PopularityFragment newInstance() {
		PopularityFragment f = new PopularityFragment();
		Bundle b = new Bundle();
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with a null parent, so the container's layout params are not
		// applied to the root.
		View view = inflater.inflate(R.layout.popularityfragment, null);
		findview(view);
		// findview must run first because it assigns Popularity_listview, which setAdapter then
		// uses.
		listItems = getListitems();
		MyAdapter myAdapter = new MyAdapter(listItems);
		Popularity_listview.setAdapter(myAdapter);
		return view;
	}

	private void findview(View view) {

		Popularity_listview = (ListView) view
				.findViewById(R.id.popularity_listView);

	}

	// Fills the list with 20 identical sample entries
	private List<Map<String, Object>> getListitems() {
		List<Map<String, Object>> Listitems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < 20; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("num", "1");
			// This stores an Integer drawable id, and getView casts it back with (Integer), so the
			// value must stay an int resource id.
			map.put("image", android.R.drawable.sym_def_app_icon);
			map.put("name", "薄荷凉了心");
			map.put("type", "路过的朋友赞一下");
			map.put("fans", "粉丝：" + "111111 ");

			Listitems.add(map);
		}
		return Listitems;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Map<String, Object>> Listitems;

		public MyAdapter(List<Map<String, Object>> Listitems) {
			this.Listitems = Listitems;
		}

		@Override
		public int getCount() {
			// The count comes from the fragment's listItems rather than the constructor's
			// Listitems; onCreateView passes that same list, so both have the same size.
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call because convertView is not reused; mContext
			// comes from BaseFragment.
			inflater = LayoutInflater.from(mContext);
			View view = inflater.inflate(R.layout.popularitylistview_item, null);
			num = (TextView) view.findViewById(R.id.num);
			imageView = (ImageView) view.findViewById(R.id.imageView1);
			name = (TextView) view.findViewById(R.id.name);
			type_tv1 = (TextView) view.findViewById(R.id.type_tv1);
			fans = (TextView) view.findViewById(R.id.fans);

			num.setText((String) listItems.get(position).get("num"));
			imageView.setBackgroundResource((Integer) listItems.get(position)
					.get("image"));
			name.setText((String) listItems.get(position).get("name"));
			type_tv1.setText((String) listItems.get(position).get("type"));
			fans.setText((String) listItems.get(position).get("fans"));
			return view;
		}

	}
}
