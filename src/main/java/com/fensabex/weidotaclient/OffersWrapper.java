/*
 * Abstract contract for an offer wall: setup with a player id, opening a wall, and checking
 * status.
 */
package com.fensabex.weidotaclient;

import android.app.Activity;
import android.content.Context;

abstract class OffersWrapper extends Activity{
	public abstract void init(Context context, String playerId);
	public abstract void openOffers(Context context, int wall);
	public abstract void checkStatus(Context context);
}
