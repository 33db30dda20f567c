// Stand-in for the Alipay secure payer (the payment plug-in behind Constant.server_url): no payment service can be reached here, so every order is answered unpaid.
package com.fensabex.weidotaclient.payment;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {
	public static final String PAID = "paid";
	public static final String UNPAID = "unpaid";

	/** What the payer answers to every order. Only a test sets it to PAID, from its own code. */
	static String answer = UNPAID;

	/**
	 * Sends the order to the payer. Its answer (PAID or UNPAID) comes back to callback as a message
	 * whose what is the given what and whose obj is the answer. Returns whether the order was sent.
	 */
	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		if (orderInfo == null || orderInfo.length() == 0)
			return false;
		callback.sendMessage(callback.obtainMessage(what, answer));
		return true;
	}
}
