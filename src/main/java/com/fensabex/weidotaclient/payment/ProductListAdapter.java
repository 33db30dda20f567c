/*
 * Feeds a list of product packs to the ItemAdapter base by overriding getItems and drawItem, with
 * each row built from R.layout.product_item. drawItem fills a row's icon view and three text views
 * from one ProductDetail, which holds a pack's four strings as final fields.
 */
package com.fensabex.weidotaclient.payment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensabex.util.ItemAdapter;
import com.fensabex.weidotaclient.IconView;
import com.fensabex.weidotaclient.R;

import java.util.List;

/**
 * Rows of product packs (R.layout.product_item): icon, name, what it grants and price.
 */
public class ProductListAdapter extends ItemAdapter<ProductListAdapter.ProductDetail> {
	/**
	 * Kept as the caller passed it, so the rows follow that list's order and contents.
	 */
	private final List<ProductDetail> products;

	public ProductListAdapter(Context context, List<ProductDetail> products) {
		super(context, R.layout.product_item);
		this.products = products;
	}

	@Override
	public List<ProductDetail> getItems() {
		return products;
	}

	/**
	 * The price string is shown as it is with 元 after it, so "6" becomes "6元"; it is not parsed or
	 * formatted.
	 */
	@Override
	public void drawItem(ProductDetail item, View itemView, ViewGroup parent) {
		((IconView) itemView.findViewById(R.id.icon)).setIcon(item.icon);
		((TextView) itemView.findViewById(R.id.subject)).setText(item.subject);
		((TextView) itemView.findViewById(R.id.body)).setText(item.body);
		((TextView) itemView.findViewById(R.id.price)).setText(item.price + "元");
	}

	/**
	 * One pack: its icon ("@drawable/..."), its name, what it grants and its price.
	 */
	public static class ProductDetail {
		public final String icon;
		public final String subject;
		public final String body;
		public final String price;

		public ProductDetail(String icon, String subject, String body, String price) {
			this.icon = icon;
			this.subject = subject;
			this.body = body;
			this.price = price;
		}
	}
}
