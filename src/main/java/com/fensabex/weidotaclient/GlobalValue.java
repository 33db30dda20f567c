/*
 * Static getters and setters for app-wide settings and state, backed by GameCache. Most of them go
 * through GameCacheValue handles that initializeOnce creates. Those accessors fail with a null
 * handle until initializeOnce has run, and GameCacheValue.setContext must run before it. The
 * ladder position and the per-pid 55 host are read and written directly by cache key instead. The
 * getters supply defaults for unset entries, and the last two methods read string entries from the
 * app manifest's meta-data.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class GlobalValue {
    /**
     * Set only after every handle is assigned, so later calls to initializeOnce return at once and
     * reuse the same handles.
     */
    private static boolean initialized = false;

    private static GameCacheValue nvLoginType;
    static private GameCacheValue nvWeiboLoginDisplay;
    static private GameCacheValue nvEverShowNewerHelp;
    static private GameCacheValue nvChatFightResult;
    static private GameCacheValue nvCurrentVersion;
    static private GameCacheValue nvCurrentSoloState;
    static private GameCacheValue nvLastClientCommandTime;
    static private GameCacheValue nvTaskStatusChanged;

    public final static void initializeOnce() {
        if (initialized)
            return;

        nvLoginType = GameCacheValue.get("GlobalValue.LoginType", String.class);
        nvWeiboLoginDisplay = GameCacheValue.get(
                "GlobalValue.WeiboLoginDisplay", String.class);
        // This handle asks for the SDCARD location, while the others use the default CACHE.
        nvEverShowNewerHelp = GameCacheValue.get(
                "GlobalValue.EverShowNewerHelp", Integer.class,
                GameCacheValue.SDCARD);
        nvChatFightResult = GameCacheValue.get("GlobalValue.ChatFightResult",
                String.class);
        nvCurrentVersion = GameCacheValue.get("GlobalValue.CurrentVersion",
                String.class);
        nvCurrentSoloState = GameCacheValue.get(
                "GlobalValue.CurrentSoloState", SoloState.class);
        nvLastClientCommandTime = GameCacheValue.get(
                "GlobalValue.LastClientCommandTime", Integer.class);
        nvTaskStatusChanged = GameCacheValue.get(
                "GlobalValue.TaskStatusChanged", Boolean.class);

        initialized = true;
    }

    /**
     * An unset login type comes back as the empty string, so callers never get null here.
     */
    public final static String getLoginType() {
        String loginType = nvLoginType.stringValue();
        if (loginType == null)
            loginType = "";
        return loginType;
    }

    public final static void setLoginType(String loginType) {
        nvLoginType.set(loginType);
    }


    /**
     * Falls back to "mobile" when no display mode has been stored.
     */
    public final static String getWeiboLoginDisplay() {
        String display = nvWeiboLoginDisplay.stringValue();
        if (display == null)
            display = "mobile";
        return display;
    }

    public final static void setWeiboLoginDisplay(String display) {
        nvWeiboLoginDisplay.set(display);
    }

    /**
     * Stored as an int, 1 or 0. The null check lets an entry that was never written read as false.
     */
    public final static boolean getEverShowNewerHelp() {
        Object value = nvEverShowNewerHelp.value();
        if (value == null)
            return false;

        return nvEverShowNewerHelp.intValue() != 0;
    }

    public final static void setEverShowNewerHelp(boolean val) {
        nvEverShowNewerHelp.set(val ? 1 : 0);
    }

    /**
     * Returns -1 when no ladder position has been stored.
     */
    public final static int getMyLadderPosition() {
        return GameCache.instance().getInt("GlobalValue.MyLadderPosition", -1);
    }

    public final static void setMyLadderPosition(int ladder) {
        GameCache.instance().set("GlobalValue.MyLadderPosition", ladder);
    }

    public final static void setChatFightResult(String desc) {
        nvChatFightResult.set(desc);
    }

    public final static String getChatFightResult() {
        return nvChatFightResult.stringValue();
    }

    public final static String getCurrentVersion() {
        return nvCurrentVersion.stringValue();
    }

    public final static void setCurrentVersion(String v) {
        nvCurrentVersion.set(v);
    }

    /**
     * The key joins subname and pid, so each pid has its own host. For example, subname "chat"
     * with pid 3 gives "GlobalValue.Current55Host-chat3".
     */
    public final static WeiDota.Host getCurrent55Host(Context context,
            String subname) {
        WeiDota weidota = WeiDota.getInstance(context);
        return (WeiDota.Host) GameCache
                .instance()
                .get("GlobalValue.Current55Host-" + subname + weidota.getPid(),
                        WeiDota.Host.class);
    }

    public final static void setCurrent55Host(Context context,
            WeiDota.Host currentHost, String subname) {
        WeiDota weidota = WeiDota.getInstance(context);
        GameCache.instance().set(
                "GlobalValue.Current55Host-" + subname + weidota.getPid(),
                currentHost);
    }

    /**
     * Creates and stores an empty SoloState the first time it is needed. That store also runs any
     * runners registered on this handle.
     */
    private static SoloState currentSoloState() {
        if (nvCurrentSoloState.isNull()) {
            nvCurrentSoloState.set(new SoloState());
        }
        return (SoloState) nvCurrentSoloState.value();
    }

    public static WeiDota.SoloSearchResult getSoloSearchResult() {
        return currentSoloState().ssr;
    }

    /**
     * Changes the stored SoloState and then writes it back through set, so GameCache receives the
     * change and registered runners are told.
     */
    public static void setSoloSearchResult(WeiDota.SoloSearchResult ssr) {
        currentSoloState().ssr = ssr;
        nvCurrentSoloState.set(currentSoloState());
    }

    public final static int getLastClientCommandTime() {
        return nvLastClientCommandTime.intValue(0);
    }

    public final static void setLastClientCommandTime(int commandTime) {
        nvLastClientCommandTime.set(commandTime);
    }

    public final static boolean getTaskStatusChanged() {
        return nvTaskStatusChanged.booleanValue(false);
    }

    public final static void setTaskStatusChanged(boolean value) {
        nvTaskStatusChanged.set(value);
    }

    /**
     * Returns the manifest meta-data entry YOUMI_APP_ID as a String, or "" if the package lookup
     * throws NameNotFoundException.
     */
    static public String getYoumiAppId(Context context) {
        String result = "";

        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            result = (String) ai.metaData.get("YOUMI_APP_ID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same lookup as getYoumiAppId, but reads the YOUMI_APP_SECRET entry.
     */
    static public String getYoumiAppSecret(Context context) {
        String result = "";

        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            result = (String) ai.metaData.get("YOUMI_APP_SECRET");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }
}
