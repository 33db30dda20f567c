/*
 * Stores and reads saved values separately for each game server by prefixing every key with the
 * current server's name and a bar before passing it to SavedValues. The instance is created lazily
 * on first use. Typed setters box primitives and pass them to the common set, and typed getters
 * return the caller's default when the value is missing or has another type.
 */
package com.fensabex.weidotaclient;

import com.fensabex.util.SavedValues;

public class GameCache
{
    private static GameCache instance=null;

    private GameCache() {
    }
    public static GameCache instance() {
        if (instance==null)
            instance=new GameCache();
        return instance;
    }
    
    // Values are stored per game server.
    public void set(String key,Object value) {
        // The server is read on each call, so after a server change the same key points to another
        // entry: key "rankings" on server "s1" is stored as "s1|rankings".
        String server=GameClient.getInstance().getGameServer().name;
        SavedValues.instance().set(server+"|"+key,value);
    }
    public Object get(String key,Class<?> cls) {
        String server=GameClient.getInstance().getGameServer().name;
        return SavedValues.instance().get(server+"|"+key,cls);
    }
    
    public void set(String key,int i) {
        set(key,new Integer(i));
    }
    public void set(String key,double d) {
        set(key,new Double(d));
    }
    public void set(String key,String s) {
        set(key,(Object)s);
    }
    public void set(String key,boolean b) {
        set(key,new Boolean(b));
    }
    public String getString(String key,String defaultValue) {
        Object o=get(key,String.class);
        if (o!=null) {
            // A stored value of another type raises ClassCastException, which is printed, and the
            // default is returned.
            try {
                defaultValue=String.class.cast(o);
            }
            catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }
    public int getInt(String key,int defaultValue) {
        Object o=get(key,Integer.class);
        if (o!=null) {
            try {
                defaultValue=Integer.class.cast(o);
            }
            catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
       return defaultValue;
    }
    public double getDouble(String key,double defaultValue) {
        Object o=get(key,Double.class);
        if (o!=null) {
            try {
                defaultValue=Double.class.cast(o);
            }
            catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
       return defaultValue;
    }
    public boolean getBoolean(String key,boolean defaultValue) {
        Object o=get(key,Boolean.class);
        if (o!=null) {
            try {
                defaultValue=Boolean.class.cast(o);
            }
            catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
       return defaultValue;
    }

    /**
     * The one-argument getters use "", 0, 0.0 and false as defaults.
     */
    public String getString(String key) {
        return getString(key,"");
    }
    public int getInt(String key) {
        return getInt(key,0);
    }
    public double getDouble(String key) {
        return getDouble(key,0.0);
    }
    public boolean getBoolean(String key) {
        return getBoolean(key,false);
    }
    

}
