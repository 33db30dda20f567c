/*
 * Generic list adapter in which subclasses supply the backing list through getItems and bind each
 * row in drawItem. This class handles counting, position lookup and reuse of row views inflated
 * from one layout resource.
 */
package com.fensabex.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class ItemAdapter<ItemType> extends BaseAdapter {

	private final Context context;
	private final int itemResourceId;

	public ItemAdapter(Context context, int itemResourceId) {
		this.context = context;
		this.itemResourceId = itemResourceId;
	}
	
	public Context getContext() {
		return context;
	}
	
	public int getItemResourceId() {
		return itemResourceId;
	}


	public int getCount() {
		List<ItemType> items = getItems();
		// A null list counts as empty, so the list shows no rows instead of failing.
		return (items != null) ? items.size() : 0;
	}

	public ItemType getItem(int position) {
		List<ItemType> items = getItems();
		// Positions at or past the end yield null, which drawItem must then accept.
		return (items != null && position < items.size()) ? items.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public abstract List<ItemType> getItems();

	public View getView(int position, View convertView, ViewGroup parent) {
		final View itemView;
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(context);
			itemView = mInflater.inflate(itemResourceId, null);
		} else {
			// Recycled rows keep whatever drawItem set before, so drawItem must reset every field
			// it touches rather than assume a fresh view.
			itemView = convertView;
		}
		
		final ItemType item = getItem(position);
		drawItem(item, itemView, parent);
		return itemView;
	}
		
	public abstract void drawItem(ItemType item, View itemView, ViewGroup parent);

	
}
