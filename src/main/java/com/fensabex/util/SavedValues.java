/*
 * Process-wide key/value store that persists Java-serialized objects as Base64 strings in the
 * default shared preferences, under an "@SV_" key prefix, with a static map cache in front.
 * instance(Context) must run once before instance() or any read or write, because it sets up the
 * preferences. Writes update both the cache and the preferences. Reads check the cache first, then
 * fall back to decoding from preferences, filtered by an expected class. Typed setters box
 * primitives, and typed getters return a default when nothing of the right type is stored.
 */
package com.fensabex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fensabex.weidotaclient.iab.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores serialized values in the default shared preferences, with an in-memory cache.
 *
 */
public class SavedValues {
	
	private static final String TAG = "SavedValues";
	/**
	 * Set only on the first instance(Context) call; contexts passed in later calls are ignored.
	 */
	private static SharedPreferences prefs = null;
	private static SavedValues instance;
	private static Context appContext = null;

	/**
	 * Plain HashMap holding the last value set or loaded per key, including null load results.
	 */
	private static Map<String ,Object> memCache = new HashMap<String, Object>();

	public static SavedValues instance(Context context) {
		if (instance == null) {
			// The application context is kept rather than the caller's, so an Activity passed here
			// is not retained.
			appContext = context.getApplicationContext();
			prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			instance = new SavedValues();
		}
		
		return instance;
	}
	
	public static SavedValues instance() {
		// Checked only when assertions are enabled; otherwise this returns null before
		// initialization.
		assert instance != null;
		
		return instance;
	}
	
	private static String _fullkey (String key) {
		return "@SV_" + key;
	}

	public void set (String key, Object value) {
		assert key != null;

		// The cache is updated before serializing, so if writing fails, reads still return the
		// value for the rest of the process's life.
		memCache.put(key, value);
		final String fullKey = _fullkey(key);
		if (value != null) {
			
			if (!(Serializable.class.isInstance(value))) {
				// Only logged; writeObject then throws NotSerializableException, an IOException
				// caught below, so the value exists only in the cache.
				Log.e(TAG, "Class is not serializable: " + value.getClass().getName(), new Exception(value.getClass().getName()));
			}
			
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream objectOut = new ObjectOutputStream(bytes);
				// TODO: consider using DeflateOutputStream as a wrapper of ObjectOutputStream
				objectOut.writeObject(value);
				objectOut.close();
				bytes.close();
				// Base64 lets the binary serialized stream fit into a string preference.
				final String encoded = Base64.encode(bytes.toByteArray());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(fullKey, encoded);
				// commit writes synchronously, blocking the caller until the write finishes.
				editor.commit();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			// Putting null removes the key from the preferences.
			editor.putString(fullKey, null);
			editor.commit();
		}
	}

	public Object get (String key, Class<?> expectedClass) {
		assert key != null;
		
		Object obj = memCache.get(key);
		if (obj != null) {
			// A cached value of another type yields null without consulting preferences; for
			// example, after set("k", 5), getString("k") returns the default "".
			return expectedClass.isInstance(obj) ? obj : null;
		}
		
		// A cached null looks the same as a missing key, so keys with no stored value reach
		// preferences on every call.
		obj = this._get(key, expectedClass);
		memCache.put(key, obj);
		return obj;
		
	}
	
	private Object _get(String key, Class<?> expectedClass) {
		final String fullKey = _fullkey(key);
		final String value = prefs.getString(fullKey, null);
		if (value != null) {
			ByteArrayInputStream bytes = null;
			ObjectInputStream objectIn = null;
			Object ret;
			try {
				bytes = new ByteArrayInputStream(Base64.decode(value));
				// TODO: consider using DeflateInputStream as a wrapper of ObjectInputStream
				objectIn = new ObjectInputStream(bytes);
				ret = objectIn.readObject();
				// A value of the wrong type is treated as absent.
				if (!expectedClass.isInstance(ret)) {
					ret = null;
				}
			} catch (Exception e) {
				// Corrupt Base64 data or classes that cannot be deserialized end up here and read
				// as absent.
				e.printStackTrace();
				ret = null;
			} finally {
				if (objectIn != null) {
					try {
						objectIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bytes != null) {
					try {
						bytes.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
					
			return ret;
		}
		
		return null;
	}
	
	public void set(String key, int value) {
		set(key, new Integer(value));
	}
	
	public void set(String key, double value) {
		set(key, new Double(value));
	}

	public void set(String key, String value) {
		set(key, (Object) value);
	}
	
	public void set(String key, boolean value) {
		set(key, new Boolean(value));
	}

	public String getString(String key, String defaultValue) {
		Object saved = get(key, String.class);
		if (saved != null) {
			try {
				defaultValue = String.class.cast(saved);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}

		return defaultValue;
	}
	
	public int getInt(String key, int defaultValue) {
		// For example, getInt("n", 7) returns 7 when nothing is stored under "n" or when the
		// stored value is not an Integer.
		Object saved = get(key, Integer.class);
		if (saved != null) {
			try {
				defaultValue = Integer.class.cast(saved);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}

		return defaultValue;
	}
	
	public double getDouble(String key, double defaultValue) {
		Object saved = get(key, Double.class);
		if (saved != null) {
			try {
				defaultValue = Double.class.cast(saved);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}		
		}
		
		return defaultValue;
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		Object saved = get(key, Boolean.class);
		if (saved != null) {
			try {
				defaultValue = Boolean.class.cast(saved);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}
		
		return defaultValue;
	}

	public String getString(String key) {
		// Empty-string default, so absence cannot be told apart from a stored "".
		return getString(key, "");
	}
	
	public int getInt(String key) {
		return getInt(key, 0);
	}
	
	public double getDouble(String key) {
		return getDouble(key, 0.0d);
	}
	
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}


}
