/*
 * Draws one item slot as an icon filling the frame, with a small label in the bottom-right corner.
 * The label shows the level, the experience tier, or a badge drawable for consumable and unique
 * items. `setItem` can be called again on the same view, so it first resets everything an earlier
 * item changed. Colour filters on the icon darken disabled items or highlight a selected slot.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ItemView extends FrameLayout {

	private IconView icon; // 物品图标
	private TextView label; // 物品等级或是标志（A字）
	private WeiDota.Item item; // 该物品的数据槽口

	// 某些用在特殊的地方才有的额外的物品样式
	private static ColorFilter itemHighlightingColorFilter = new LightingColorFilter(0xFF808080, 0xFFA0A0A0);
	/**
	 * `LightingColorFilter` scales each channel by the multiplier over 255 and then adds the
	 * offset. The highlight roughly halves the colours and adds a light grey; the disabled filter
	 * cuts them to about a sixteenth and adds a dark grey, leaving the icon near black.
	 */
	private static ColorFilter itemDisabledColorFilter = new LightingColorFilter(0xFF101010, 0xFF202020);
	
	/**
	 * The layout-inflated view starts with no item, so it shows the empty-slot drawable.
	 */
	public ItemView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		instantiate(null);
	}

	public ItemView(Context context, WeiDota.Item item) {
		super(context);
		instantiate(item);
	}

	/**
	 * The icon is added first, so the label is drawn over it.
	 */
	private void instantiate(WeiDota.Item item) {

	    icon = new IconView(getContext(), (String)null);
	    this.addView(icon, new FrameLayout.LayoutParams(
	    	FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

	    label = new TextView(getContext());
	    label.setText("");
	    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
	    label.setTextColor(Color.LTGRAY);
	    label.setTypeface(null, Typeface.BOLD);

	    LayoutParams labelParams =
	        new FrameLayout.LayoutParams(
	            FrameLayout.LayoutParams.WRAP_CONTENT,
	            FrameLayout.LayoutParams.WRAP_CONTENT);
	    labelParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
	    labelParams.rightMargin = 3;
	    labelParams.bottomMargin = 2;
	    this.addView(label, labelParams);

	    setItem(item);
	}

	/**
	 * Returns `this` so that creation and filling can be chained.
	 */
	public ItemView setItem(WeiDota.Item _item) {
		item = _item;
		// The last branch sets the label to `GONE`, so a view reused for a labelled item must be
		// made visible again here.
		showLabel(true);
		// The same for the colour, the text and the badge that an earlier item left, and for the
		// badge's size (setWidth and setHeight take pixels, so WRAP_CONTENT there sizes the label
		// by its badge alone).
		label.setTextColor(Color.LTGRAY);
		label.setText("");
		label.setBackgroundResource(0);
		label.setMinWidth(0);
		label.setMaxWidth(Integer.MAX_VALUE);
		label.setMinHeight(0);
		label.setMaxHeight(Integer.MAX_VALUE);

		// A null item shows the placeholder drawable.
		icon.setIcon(_item != null ? _item.icon() : "@drawable/no_item");

		if (_item == null) {
			label.setText("");
		} else if (_item.maxlv > 1) {
			// Only levels above 5 turn gold; level 6 does, level 5 stays light grey.
			if (_item.lv > 5) {
				label.setTextColor(Color.parseColor("#FFDE00"));
			}
			label.setText("" + _item.lv);
		} else if (_item.quality != -1) {
			if (_item.quality_lv() > 5) {
				label.setTextColor(Color.parseColor("#FFDE00"));
			}
			label.setText("" + _item.quality_lv());
		} else if (_item.is_using_item()) {
			label.setWidth(LayoutParams.WRAP_CONTENT);
			label.setHeight(LayoutParams.WRAP_CONTENT);
			label.setBackgroundResource(R.drawable.worldmap_lankstar);
		} else if (_item.unique()) {
			label.setWidth(LayoutParams.WRAP_CONTENT);
			label.setHeight(LayoutParams.WRAP_CONTENT);
			label.setBackgroundResource(R.drawable.big_a);
		} else {
			label.setVisibility(View.GONE);
		}

		// The filter is reapplied on every call, so setting an item also clears any highlight.
		icon.setColorFilter(getColorFilter());
		
		return this;
	}

	private ColorFilter getColorFilter() {
		if (item != null && item.disabled()) {
			return itemDisabledColorFilter;
		}
		else {
			return null;
		}
	}
	
	public WeiDota.Item getItem() {
		return item;
	}
	
	public void setHightlight(boolean hightlight) {
		// Turning the highlight off restores the disabled darkening when the item is disabled.
		icon.setColorFilter(hightlight ? itemHighlightingColorFilter : getColorFilter());
	}
	
	public void setShowMark(boolean show) {
		// `INVISIBLE` keeps the label's space, unlike the `GONE` used for items without a label.
		label.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	public void setDisabled(boolean disabled) {
	}
	
	public void showLabel(boolean show) {
		label.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
}
