package com.fensabex.weidotaclient.payment;

/**
 * 合作者身份及安全校验码常量定义
 * 
 */
public class PartnerConfig {
	/**
	 * 合作者身份 - 【必填】
	 */
	public static final String PARTNER = "YOUR_PARTNER_ID";

	/**
	 * 支付帐号 - 【必填】
	 */
	public static final String SELLER = "YOUR_SELLER_ID";

	/**
	 * RSA 签名私钥 - 【必填】
	 */
	public static final String RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";

	/**
	 * 支付宝安全支付服务apk的名称
	 */
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin223_0309.apk";

	/**
	 * 支付宝公钥
	 */
	public static final String RSA_ALIPAY_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCWZYLp8JcCExNmpfVSRVK1UWlhZYMPzmmmPiwj "
			+ "HiDhkJhqnOgU8BaDq5UhF/JOdCmVIILCl6D+Fs5X5nBfXx5IV+zyNryJOB+ZUTz/4luXau/+wPDF "
			+ "oH9o2iDQPu9f2hiLHCc3AHxb1PGI1B6ktXsq+CmDsv9RE1tZWCDqlFiUhwIDAQAB";
}
