/*
 * Contract for screens that reload their data and report a reload in progress.
 */
package com.fensabex.weidotaclient;

public interface Refreshable {
	/**
	 * 刷新
	 */
	void refresh();
	
	/**
	 * 是否正在刷新数据
	 */
	boolean refreshing();
}
