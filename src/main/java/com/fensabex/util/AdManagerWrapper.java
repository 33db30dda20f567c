/*
 * Package-private contract for components that need a Context to initialize.
 */
package com.fensabex.util;

import android.content.Context;

abstract class AdManagerWrapper {

	public abstract void init(Context context);
}
