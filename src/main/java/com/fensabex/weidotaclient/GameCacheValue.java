/*
 * Gives each named GameCache entry one shared, observable handle. The static get methods create or
 * return that handle from a synchronized table keyed by name, and setContext must have run first,
 * which the assert checks. Reads always go back to GameCache, so a handle holds no copy of the
 * value. Writes go through the instance set, which stores the value in GameCache and then runs
 * every registered Runnable.
 */
package com.fensabex.weidotaclient;

import android.content.Context;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GameCacheValue {
    static public final int CACHE = 0;
    static public final int SDCARD = 1;

    private List<Runnable> runners = new LinkedList<Runnable>();

    private final String name;
    private Class<?> valueClass;

    /**
     * Holds the application context rather than the one passed in, so a static field does not keep
     * a short-lived Activity alive.
     */
    static private Context context;

    static public void setContext(Context context) {
        GameCacheValue.context = context.getApplicationContext();
    }

    static public Context getContext() {
        return GameCacheValue.context;
    }

    private GameCacheValue(String name, Class<?> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    /**
     * Shared by all callers, so two lookups of the same name get the same handle and see the same
     * registered runners.
     */
    static private Hashtable<String, GameCacheValue> namedValues = new Hashtable<String, GameCacheValue>();

    public Object value() {
        return GameCache.instance().get(name, valueClass);
    }

    public String stringValue() {
        return GameCache.instance().getString(name, null);
    }

    public int intValue(int defaultValue) {
        return GameCache.instance().getInt(name, defaultValue);
    }

    public boolean booleanValue(boolean defaultValue) {
        return GameCache.instance().getBoolean(name, defaultValue);
    }

    public int intValue() {
        return GameCache.instance().getInt(name, 0);
    }

    /**
     * The class given on the first call for a name is kept; a later call with a different class
     * gets that same handle and reads with the original class.
     */
    static public synchronized GameCacheValue get(String name, Class<?> c,
            int cacheLocation) {
        assert (GameCacheValue.context != null);
        if (!namedValues.containsKey(name))
            namedValues.put(name, new GameCacheValue(name, c));
        return namedValues.get(name);
    }

    static public synchronized GameCacheValue get(String name, Class<?> c) {
        return get(name, c, GameCacheValue.CACHE);
    }

    static public Object getValue(String name, Class<?> c) {
        return get(name, c).value();
    }

    static public void set(String name, Class<?> c, Object value) {
        get(name, c).set(value);
    }

    static public void set(String name, double newValue) {
        get(name, Double.class).set(new Double(newValue));
    }

    static public void set(String name, int newValue) {
        get(name, Integer.class).set(new Integer(newValue));
    }

    /**
     * The old value is read before the write so the two can be compared afterwards.
     */
    public synchronized void set(Object newValue) {
        Object oldValue = value();

        GameCache.instance().set(name, newValue);

        // Only a null-to-null write stays silent; any write where either side is non-null runs the
        // runners, even when the new value equals the old one.
        if (newValue == null && oldValue == null)
            return;
        if (newValue != null && oldValue != null) {
            onChange();
        } else if (newValue == null && oldValue != null) {
            onChange();
        } else if (newValue != null && oldValue == null) {
            onChange();
        }
    }

    public void set(int v) {
        set(new Integer(v));
    }

    private void onChange() {
        // A copy, since a runner may register or deregister one while it is told.
        Iterator<Runnable> i = new LinkedList<Runnable>(runners).iterator();
        while (i.hasNext()) {
            Runnable r = i.next();
            r.run();
        }
    }

    static public boolean isNull(String name, Class<?> c) {
        return get(name, c).isNull();
    }

    public boolean isNull() {
        return value() == null;
    }

    static public void setNull(String name, Class<?> c) {
        get(name, c).setNull();
    }

    public void setNull() {
        set(null);
    }

    static public void register(String name, Class<?> c, Runnable r) {
        get(name, c).register(r);
    }

    /**
     * The runner is called once at once, so it sees the current value without waiting for the next
     * change.
     */
    public void register(Runnable r) {
        runners.add(r);
        r.run();
    }

    public void deregister(Runnable r) {
        runners.remove(r);
    }
}
