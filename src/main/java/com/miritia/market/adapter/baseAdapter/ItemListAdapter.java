package com.miritia.market.adapter.baseAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items: add, replace and read them; subclasses write getView with
 * the inflater.
 */
public abstract class ItemListAdapter<T> extends BaseAdapter {

	protected LayoutInflater inflater;
	protected List<T> items = new ArrayList<T>();

	public ItemListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addItem(T item) {
		items.add(item);
		notifyDataSetChanged();
	}

	public void addItems(List<T> list) {
		if (list != null) {
			items.addAll(list);
		}
		notifyDataSetChanged();
	}

	/** Shows a copy of list (null clears it). */
	public void setItems(List<T> list) {
		items = new ArrayList<T>();
		if (list != null) {
			items.addAll(list);
		}
		notifyDataSetChanged();
	}

	public List<T> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
