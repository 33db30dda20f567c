/*
 * Joins the app id and the app secret read from GlobalValue into one string.
 */
package com.fensabex.weidotaclient;

import android.content.Context;

class PrivateString{
	static String getPrivateString(Context context){
		return GlobalValue.getYoumiAppId(context)+GlobalValue.getYoumiAppSecret(context);
	}
}
