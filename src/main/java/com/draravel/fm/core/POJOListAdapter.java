/*
 * Base ListView adapter over a plain List of objects. Subclasses supply bindView, while this class
 * handles counting, item lookup, inflating one layout and reusing recycled rows. setInput replaces
 * the backing list without notifying observers, so callers must call notifyDataSetChanged
 * afterwards.
 */
package com.draravel.fm.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

public abstract class POJOListAdapter<T> extends BaseAdapter
{
	protected List<T> items;

	protected Context mContext;
	protected LayoutInflater mInflater;
	protected int mLayout;

	public POJOListAdapter(Context context, int layout)
	{
		// Starts with an immutable empty list so that getCount works before setInput is called.
		this(context, layout, Collections.<T> emptyList());
	}

	public POJOListAdapter(Context context, int layout, List<T> items)
	{
		this.mContext = context;
		this.items = items;
		this.mLayout = layout;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	public void setInput(List<T> items)
	{
		this.items = items;
	}

	@Override
	public T getItem(int position)
	{
		// A position past the end yields null instead of throwing, and getView then returns the
		// row without binding it.
		return position < getCount() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View contentView = convertView;
		if (contentView == null)
		{
			// A recycled convertView is reused as it is; only a missing one is inflated, through
			// the overridable newView.
			contentView = newView(parent, position);
		}

		final T item = getItem(position);

		if (item != null)
		{
			bindView(contentView, mContext, item);
		}

		return contentView;
	}
	
	protected View newView(ViewGroup parent, int position) {
		return mInflater.inflate(mLayout, parent, false);
	}

	public List<T> getItems()
	{
		return items;
	}

	protected abstract void bindView(View view, Context context, T item);

}
