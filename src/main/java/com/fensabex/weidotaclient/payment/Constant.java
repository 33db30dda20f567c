/*
 * Holds the HTTPS address of the Alipay secure payment service.
 */
package com.fensabex.weidotaclient.payment;

/**
 * 安全支付服务地址常量
 * 
 */
public class Constant {
	public static final String server_url = "https://msp.alipay.com/x.htm";
}
