/*
 * Builds the payment catalogue of five score packs and five gold-coin packs, priced 10, 20, 30, 50
 * and 100, all sharing one image and returned in that order as a list.
 */
package com.fensabex.weidotaclient.payment;

import java.util.ArrayList;

public final class Products {
	/**
	 * Kept per instance and never cleared, so entries accumulate across calls.
	 */
	ArrayList<ProductListAdapter.ProductDetail> mproductlist = new ArrayList<ProductListAdapter.ProductDetail>();
	
	public ArrayList<ProductListAdapter.ProductDetail> retrieveProductInfo()
	{
		// Score packs are added first, so list positions zero to four hold score packs and five to
		// nine hold coin packs.
		mproductlist.add(new ProductListAdapter.ProductDetail("@drawable/score_market","1000积分","充值1000积分","10"));
		mproductlist.add(new ProductListAdapter.ProductDetail("@drawable/score_market","2100积分","充值2100积分","20"));
		mproductlist.add(new ProductListAdapter.ProductDetail("@drawable/score_market","3200积分","充值3200积分","30"));
		mproductlist.add(new ProductListAdapter.ProductDetail("@drawable/score_market","5400积分","充值5400积分","50"));
		mproductlist.add(new ProductListAdapter.ProductDetail("@drawable/score_market","11000积分","充值11000积分","100"));

		mproductlist.add(new ProductListAdapter.ProductDetail("@drawable/score_market","70万金币","购买70万金币","10"));
		mproductlist.add(new ProductListAdapter.ProductDetail("@drawable/score_market","150万金币","购买150万金币","20"));
		mproductlist.add(new ProductListAdapter.ProductDetail("@drawable/score_market","230万金币","购买230万金币","30"));
		mproductlist.add(new ProductListAdapter.ProductDetail("@drawable/score_market","390万金币","购买390万金币","50"));
		mproductlist.add(new ProductListAdapter.ProductDetail("@drawable/score_market","800万金币","购买800万金币","100"));
		
		
		return mproductlist;
	}
}
