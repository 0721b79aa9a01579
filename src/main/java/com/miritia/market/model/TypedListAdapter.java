package com.miritia.market.model;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter over a list of T. Subclasses only write getView; the element list, count and
 * typed getItem live here. Every change of the list notifies the attached views.
 */
public abstract class TypedListAdapter<T> extends TypedBaseAdapter<T> {

	/*
	 * No mContext here: subclasses are inner classes of fragments and use the fragment's
	 * mContext (an Activity).
	 */
	protected LayoutInflater cInflater;
	private List<T> mElements = new ArrayList<T>();

	public TypedListAdapter(Context context) {
		cInflater = LayoutInflater.from(context);
	}

	/**
	 * Shows the given list itself, so the adapter's changes (removeElement...) reach its other
	 * holders; null clears the list.
	 */
	public void setElements(List<T> elements) {
		mElements = elements != null ? elements : new ArrayList<T>();
		notifyDataSetChanged();
	}

	/** Appends the given elements, e.g. the next page. */
	public void addElements(List<T> elements) {
		if (elements != null) {
			mElements.addAll(elements);
		}
		notifyDataSetChanged();
	}

	/** Inserts one element at index (clamped to the list bounds). */
	public void addElement(T element, int index) {
		if (index < 0) {
			index = 0;
		}
		if (index > mElements.size()) {
			index = mElements.size();
		}
		mElements.add(index, element);
		notifyDataSetChanged();
	}

	/** The live element list: the one given to setElements. */
	public List<T> getElements() {
		return mElements;
	}

	public void removeElement(int position) {
		if (position >= 0 && position < mElements.size()) {
			mElements.remove(position);
			notifyDataSetChanged();
		}
	}

	public void removeObject(T object) {
		if (mElements.remove(object)) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mElements.size();
	}

	@Override
	public T getItem(int position) {
		if (position < 0 || position >= mElements.size()) {
			return null;
		}
		return mElements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
