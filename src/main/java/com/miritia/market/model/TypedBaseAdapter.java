/*
 * Makes getItem abstract and typed, so subclasses return T instead of Object.
 */
package com.miritia.market.model;

import android.widget.BaseAdapter;

public abstract class TypedBaseAdapter<T> extends BaseAdapter{

	@Override
	public abstract T getItem(int position);

}
