package com.miritia.market.model;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * TypedListAdapter under the names the newer screens use: the inflater field, getList/setList and
 * the remove calls. Subclasses only write getView.
 */
public abstract class BaseListAdapter<T> extends TypedListAdapter<T> {

	protected LayoutInflater inflater;

	public BaseListAdapter(Context context) {
		super(context);
		inflater = cInflater;
	}

	/** The live list shown (an ArrayList): changes show after notifyDataSetChanged. */
	public List<T> getList() {
		return getElements();
	}

	/** Shows a copy of list (null clears it). */
	public void setList(List<T> list) {
		setElements(list == null ? null : new ArrayList<T>(list));
	}

	public void setData(List<T> list) {
		setList(list);
	}

	public void remove(T item) {
		removeObject(item);
	}

	public void removeItem(T item) {
		removeObject(item);
	}

	public void removeItem(int position) {
		removeElement(position);
	}

	public void removeAt(int position) {
		removeElement(position);
	}
}
