/*
 * ListView that owns its own adapter, built from an item layout id given either by the XML
 * attribute "src" or by a constructor. The adapter keeps rows in a Vector. For each row, it wraps
 * the row view in an ItemViewOperator and, if a callback is set, hands that operator and the row
 * data to an OnSetupItem callback.
 */
package com.fensabex.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Vector;

public abstract class MyListView extends ListView {

	/**
	 * Handed to the setup callback for each row; its constructor stores nothing from itemView.
	 */
	public class ItemViewOperator {
		public ItemViewOperator(View itemView) {
		}
	}

	private class MyListViewAdapter extends BaseAdapter {
		/**
		 * Backing rows; getItem and getView index into this directly, so positions must lie within
		 * its size.
		 */
		private Vector<Object> items = new Vector<Object>(10);
		private int itemLayout;
		
		MyListViewAdapter(int item_layout) {
			itemLayout = item_layout;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object data = items.get(position);
			
			final ViewGroup holderView;
			if (convertView == null) {
	            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
	            // The row is cast to ViewGroup, so the item layout's root must be a ViewGroup or a
	            // ClassCastException follows.
	            holderView = (ViewGroup) mInflater.inflate(itemLayout, null);
			} else {
				holderView = (ViewGroup) convertView;
			}
			
			// A new operator is made on every call, including for recycled views.
			ItemViewOperator itemViewOperator = new ItemViewOperator(holderView);
			if (onSetupItem != null) {
				onSetupItem.onSetupItem(itemViewOperator, data);
			}
			
			return holderView;
		}

		private OnSetupItem onSetupItem = null;

		public void setOnSetupItem(OnSetupItem onSetupItem) {
			this.onSetupItem = onSetupItem;			
		}
		
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads "src" with no namespace; if the attribute is absent, -1 is passed on as the layout
		// id.
		int item_layout = attrs.getAttributeResourceValue(null, "src", -1);
		setItemLayout(item_layout);
	}
	
	public MyListView(Context context, int item_layout) {
		super(context);
		setItemLayout(item_layout);
	}

	private void setItemLayout(int item_layout) {
		// Each call replaces the adapter, dropping any rows and callback held by the previous one.
		setAdapter(new MyListViewAdapter(item_layout));
	}

	public interface OnSetupItem {
		public void onSetupItem(ItemViewOperator itemViewOperator, Object data);
	}
	
	
	protected abstract void setupItem(ItemViewOperator itemViewOperator, Object data);

}
