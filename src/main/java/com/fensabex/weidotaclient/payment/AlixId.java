/*
 * Defines the integer codes that tell AlixPay pay requests apart from plugin-install checks.
 */
package com.fensabex.weidotaclient.payment;

/**
 * 产生AlixPay请求 ID
 * 
 */
public final class AlixId {
	public final static int BASE_ID = 0;

	/* 安装安全支付插件请求 */
	public final static int RQF_INSTALL_CHECK = 2 ;
	/* 支付请求 */
	public final static int RQF_PAY = 1 ;

}
