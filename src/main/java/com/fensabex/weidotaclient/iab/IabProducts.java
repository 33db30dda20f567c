/*
 * Builds the in-app purchase catalogue of five score packs sharing one image, each with a title, a
 * description and a price string, returned as a list.
 */
package com.fensabex.weidotaclient.iab;

import com.fensabex.weidotaclient.payment.ProductListAdapter;

import java.util.ArrayList;

public final class IabProducts {
	ArrayList<ProductListAdapter.ProductDetail> mproductlist = new ArrayList<ProductListAdapter.ProductDetail>();
	
	/**
	 * Each call appends five more entries to the same field list, so a second call on one instance
	 * returns ten.
	 */
	public ArrayList<ProductListAdapter.ProductDetail> retrieveProductInfo()
	{
		mproductlist.add(new ProductListAdapter.ProductDetail("@drawable/score_market","5点积分","充值5点积分","0.01"));
		mproductlist.add(new ProductListAdapter.ProductDetail("@drawable/score_market","500积分","充值550积分","0.99"));
		mproductlist.add(new ProductListAdapter.ProductDetail("@drawable/score_market","2500积分","充值2600积分","4.99"));
		mproductlist.add(new ProductListAdapter.ProductDetail("@drawable/score_market","5000积分","充值6000积分","9.99"));
		mproductlist.add(new ProductListAdapter.ProductDetail("@drawable/score_market","10000积分","充值13000积分","19.99"));
		
		
		
		return mproductlist;
	}
}
