/*
 * HashMap of strings that can read a value as an int, falling back to a default when the key is
 * missing or not a decimal integer.
 */
package com.fensabex.util;

import java.util.HashMap;

public class StringMap extends HashMap<String, String> {

	private static final long serialVersionUID = -6952454191655701796L;

	public int getInt(String key) {
		return getInt(key, 0);
	}
	
	public int getInt(String key, int defaultValue) {
		final String item = get(key);
		int ret;
		if (item == null) {
			ret = defaultValue;
		} else {
			try {
				// For example, "42" gives 42, while " 42" or "4.2" throws and gives the default.
				ret = Integer.parseInt(item);
			} catch (NumberFormatException e) {
				ret = defaultValue;
			}
		}
		return ret;
	}

}
