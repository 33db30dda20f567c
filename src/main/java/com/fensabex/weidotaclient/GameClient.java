/*
 * Holds the game client's shared state and common actions in one lazily created instance. It keeps
 * the main activity, caches the logged-in player in a GameCacheValue whose registered runnables
 * react to changes, and persists the chosen game server, server list and per-server history users
 * through SavedValues. Each shop action runs one WeiDota call on a ProgressAsyncTask and passes
 * the player the server returns to updateMe. checkVersion compares the installed version name with
 * the server's and offers a download dialog, throttled by a next-check time kept in epoch seconds.
 * A daily per-player purchase counter is stored in GameCache as a "date:count" string.
 */
package com.fensabex.weidotaclient;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fensabex.util.CustomDialog;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.SavedValues;
import com.fensabex.util.UIHelper;
import com.fensabex.weidotaclient.WeiDota.GameServerInfo;
import com.fensabex.weidotaclient.WeiDota.HistoryUserInfo;
import com.fensabex.weidotaclient.WeiDota.Item;
import com.fensabex.weidotaclient.WeiDota.Player;
import com.fensabex.weidotaclient.WeiDota.ShopResult;
import com.fensabex.weidotaclient.WeiDota.Skill;
import com.fensabex.weidotaclient.WeiDota.VersionInfo;
import com.fensabex.weidotaclient.WeiDota.WeiDotaException;
import com.weibo.net.Weibo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Instances come only from getInstance because the constructor is private; singleInstance is
 * public and static so me() can read it without creating one.
 */
public class GameClient {	
	/**
	 * Cache key for the earliest epoch second at which the next automatic version check may run.
	 */
	private static final String NV_NEXT_CHECK_VERSION_TIME = "GameClient.NextCheckVersionTime";
	public static final boolean google_market = true;

	/**
	 * Created on the first getInstance call; me() returns null while this is still null.
	 */
	public static GameClient singleInstance = null;
	/**
	 * Set from outside through setMainActivity; checkVersion returns false without checking
	 * anything while this is null.
	 */
	private Activity mainActivity;
	private GameClient() {
	}
	/**
	 * Integer epoch seconds; null or 0 means a version check is due at once.
	 */
	private GameCacheValue nextCheckVersionTimeCache = GameCacheValue.get(NV_NEXT_CHECK_VERSION_TIME,Integer.class);
	
	public static GameClient getInstance() {
		if (singleInstance == null) {
			singleInstance = new GameClient();
		}
		return singleInstance;
	}

	public void setMainActivity(Activity main) {
		mainActivity = main;
	}

	public Activity getMainActivity() {
		return mainActivity;
	}
	
	public boolean isMainActivityRunning() {
		return MainActivity.isMainActivityRunning();
	}


	/**
	 * Reads key "FightSwordCount-<pid>", stored as "yy-MM-dd:count". For example, "<today>:3"
	 * gives 3. An entry from another day, no pid, no entry or a malformed entry all give 0,
	 * because parse errors are swallowed.
	 */
	public static int getFightSwordCount(Context context) {
		int count = 0;
		WeiDota weidota = WeiDota.getInstance(context);
		String pid = weidota.getPid();
		if (pid != null && !pid.equals("")) {
			String fightSwordCount = GameCache.instance().getString("FightSwordCount-" + pid, null);
			if (fightSwordCount != null) {
				try {
					// The format has to match the one setFightSwordCount writes, or the date test
					// never matches and the count stays 0.
					SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
					String today = sdf.format(new Date());
					String[] fightSwordDateCount = fightSwordCount.split(":");
					if (fightSwordDateCount[0].equals(today)) {
						count = Integer.parseInt(fightSwordDateCount[1].trim());
					} else {
						count = 0;
					}
				} catch (Exception ex) {
				}
			}
		}
		return count;
	}
	
	/**
	 * Adds one to today's count and stores it again. getFightSwordCount returns 0 for an earlier
	 * date, so the first call on a new day stores "<today>:1". Nothing is stored without a pid.
	 */
	public static void setFightSwordCount(Context context) {
		WeiDota weidota = WeiDota.getInstance(context);
		String pid = weidota.getPid();
		if (pid != null && !pid.equals("")) {
			int count = getFightSwordCount(context) + 1;
			
			SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
			String today = sdf.format(new Date());
			
			String countString = today.trim() + ":" + count;
			GameCache.instance().set("FightSwordCount-" + pid, countString);
		}
	}

	// returns false when there is no main activity, no logged-in player or the check failed
	protected boolean checkVersion(Activity preferredActivity, boolean verbose, boolean forceCheck) {
		// The dialog and toasts go to preferredActivity when one is given, otherwise to the main
		// activity; the variable is final so the UI-thread runnables can capture it.
		final Activity activity;
		Activity main = getMainActivity();
		if (main == null) {
			return false;
		}
		if (preferredActivity == null) {
			activity = main;
		} else {
			activity = preferredActivity;
		}
		try {
			// Unless forceCheck is set, a check is skipped and reported as success while the
			// stored next-check time is still in the future.
			if (!forceCheck && !timeToCheckVersion()) {
				return true;
			}
			WeiDota weidota = WeiDota.getInstance(activity);
			// Without a pid no server call is made and the method falls through to return false.
			if (weidota.getPid() != null) {
				final VersionInfo v = weidota.check_version();
				final String cur_ver = getAppVersionName(activity);
				// An empty name means _getAppVersionName could not read the version; the user is
				// told, and the method still returns true.
				if (cur_ver.equals("")) {
					activity.runOnUiThread(new Runnable(){
						public void run() {
							UIHelper.showToast(activity, "程序更新：获取当前版本信息失败！");
						}
					});
					return true;
				}
				// Only a strictly newer server version opens the dialog. For example, installed
				// "1.9" against server "1.10" compares 9 with 10 as numbers, gives a negative
				// result and shows the offer.
				if (compareVersions(cur_ver, v.ver) < 0) {
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							CustomDialog.Builder ab = new CustomDialog.Builder(activity);
							ab.setTitle("发现了更新的游戏版本！");

							String message = "最新游戏版本：" + v.ver + "\n"
									+ "更新日志：\n" + v.concatUpdates()
									+ "\n\n是否立即更新？";
							ab.setMessage(message);

							// Download hands v.url to whatever app handles ACTION_VIEW for that
							// URI.
							ab.setPositiveButton("下载", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Uri uri = Uri.parse(v.url);
									Intent it = new Intent(Intent.ACTION_VIEW, uri);
									activity.startActivity(it);
								}
							});
							// Cancelling leaves the stored next-check time unchanged, so the offer
							// returns at the next check.
							ab.setNeutralButton("暂时不", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							// The stored value is now in seconds plus 86400, the same unit
							// timeToCheckVersion compares against, so automatic checks pause for a
							// day.
							ab.setNegativeButton("明天再说", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// postpone the next check by one day
									nextCheckVersionTimeCache.set((int)(new Date().getTime() / 1000 + 86400));
									dialog.cancel();
								}
							});
							UIHelper.showAlert(ab);
						}
					});
				} else {
					if (verbose) {
						UIHelper.showToast(activity, "你的游戏是最新版本。");
					}
					return true;
				}
				return true;
			} 
		} catch (WeiDotaException e1) {
			e1.printStackTrace();
			if (verbose) {
				UIHelper.showToast(activity, "检查版本出错：" + e1.getLocalizedMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Compares dotted versions part by part, as numbers where both parts are (1.10 comes after
	 * 1.9), else as text; a missing part counts as 0.
	 */
	static int compareVersions(String a, String b) {
		// The dot is escaped because split takes a regular expression.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// The shorter version is padded with "0", so "1.2" and "1.2.0" compare equal.
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// The 1 to 18 digit limit keeps Long.parseLong within range; any other part is
			// compared as text. For example, "2a" against "10" compares '2' with '1' and gives a
			// positive result.
			int c = p.matches("\\d{1,18}") && q.matches("\\d{1,18}") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if (c != 0)
				return c;
		}
		return 0;
	}

	/**
	 * Due when no time is stored, when 0 is stored, or when the stored epoch second has been
	 * reached.
	 */
	private boolean timeToCheckVersion() {
		// check next check version time
		int nextCheckTime = nextCheckVersionTimeCache.isNull() ? 0 : nextCheckVersionTimeCache.intValue();
		if (nextCheckTime == 0 || nextCheckTime <= new Date().getTime() / 1000) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps only a non-empty name, so every call retries the package lookup until a name is found.
	 */
	private String savedVersionName;

	public String getAppVersionName(Context context) {
		if (savedVersionName == null || savedVersionName.equals("")) {
			savedVersionName = _getAppVersionName(context);
		}
		return savedVersionName;
	}

	/**
	 * Returns the MAC address of the current Wi-Fi connection as WifiInfo reports it.
	 */
	public String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	
	/**
	 * Returns "" instead of null both when the package is not found and when its versionName is
	 * null or empty, so callers only need to test for "".
	 */
	public static String _getAppVersionName(Context context) {
		String versionName = "";
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (NameNotFoundException e) {
			return "";
		}
		return versionName;
	}
	
	/**
	 * Gives null when no player has been cached or after updateMe(null).
	 */
	public Player getMe() {
		return (Player)meCache.value();
	}
	
	/**
	 * loginOff clears this same entry through its own GameCacheValue.get call, using the same key,
	 * type and mode.
	 */
	private GameCacheValue meCache = GameCacheValue.get("me", Player.class, GameCacheValue.CACHE);
	/**
	 * Stores the player in meCache, where setRunnableOnMeChanged registers its runnables. On null,
	 * the foreground game screen reloads on its UI thread: the main screen refreshes the hero
	 * status, and any other screen shows a toast pointing to the home page.
	 */
	public void updateMe(Player me) {
		meCache.set(me);
		if (me == null) {
			final GameActivity foregroundActivity = GameActivity.getForegroundActivity();
			if (foregroundActivity != null) {
				Runnable r = new Runnable() {
					public void run() {
						if (MainActivity.class.isInstance(foregroundActivity)) {
							((MainActivity)foregroundActivity).refreshHeroStatus(true);
						} else {
							UIHelper.showToast(foregroundActivity, "前往首页刷新玩家信息");
						}
					}
				};
				foregroundActivity.runOnUiThread(r);
			}
		}
	}
	
	/**
	 * Static shortcut that returns null instead of creating the instance.
	 */
	public static Player me() {
		return singleInstance == null ? null :  singleInstance.getMe();
	}
	
	public void setRunnableOnMeChanged(Runnable r) {
		meCache.register(r);
	}
	
	public void clearRunnableOnMeChanged(Runnable r) {
		meCache.deregister(r);
	}
	
	public static class NotStartProperly extends RuntimeException {
		
	}
	
	/**
	 * Error code 1002 drops the cached player, which starts the reload described in updateMe;
	 * every other code is ignored here.
	 */
	public void onWeiDotaException(WeiDotaException e) {
		if (e.error == 1002) {
			getInstance().updateMe(null);
		}
	}

	/**
	 * The session is ended only when it holds an access token. A failure is shown, but logout goes
	 * on: login type and chat result are cleared, the activity is finished, the login screen is
	 * started, the pid is cleared and the cached player is set to null.
	 */
	public static void loginOff(Activity context) {
		WeiDota weidota = WeiDota.getInstance(context);
		try {
			Weibo weibo = Weibo.getInstance();
			if(weibo.getAccessToken() != null)
				weibo.end_session(context);
			}catch (Exception e) {
				e.printStackTrace();
				UIHelper.showAlert(context, "登出失败", "登出失败：" + e.getLocalizedMessage());
			}
		GlobalValue.setLoginType(null);
		GlobalValue.setChatFightResult(null);
		
		context.finish();
		UIHelper.startActivity(context, LoginActivity.class);
		weidota.setPid(null);
		
		// Setting null directly here skips the foreground refresh that updateMe(null) would
		// request.
		GameCacheValue meCache = GameCacheValue.get("me", Player.class, GameCacheValue.CACHE);
		meCache.set(null);
	}
	
	private static String savedImei = null;
	/**
	 * Read from TelephonyManager once and kept for the process; a null device id is replaced by a
	 * fixed fallback string.
	 */
	public static String getImei(Context context) {
		if (savedImei == null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String result = tm.getDeviceId();
			if (result == null) {
				result = "000000000000000";
			}
			savedImei = result;
		}
		return savedImei;
	}

	/**
	 * Builds HTML text of the player's stats and converts it to plain text with Html.fromHtml, so
	 * <br> becomes a line break and other tags are dropped. Each bonus is shown as base+extra; for
	 * example, base_blood 100 and max_blood 150 give "100+50".
	 */
	public static String describePlayer(Player p, boolean showGold) {
		StringBuilder message = new StringBuilder();
		message.append(String.format("类型: <strong> %s </strong>",
				p.type_str()));
		message.append(String.format("等级: <i>%d</i><br>", p.lv));
		if (showGold) {
			message.append(String.format("金币: $%d，积分: %d点，荣耀: %d点<br>",
					p.gold, p.score, p.honor));
		}
		message.append(String.format("生命: %d+%d<br>魔法: %d+%d<br>",
				p.base_blood, p.max_blood - p.base_blood, p.base_mana,
				p.max_mana - p.base_mana));
		message.append(String.format(
				"力量: %d+%d<br>敏捷: %d+%d<br>智力: %d+%d<br>",
				p.base_strength, p.strength - p.base_strength, p.base_agility,
				p.agility - p.base_agility, p.base_intelligence, p.intelligence
						- p.base_intelligence));
		// attack_interval is in milliseconds and is divided by 1000 to show seconds with two
		// decimals.
		message.append(String.format("攻击力: %d~%d+%d<br>攻击间隔: %2.2f秒<br>",
				p.base_damage[0], p.base_damage[1], p.damage[0]
						- p.base_damage[0], (double) p.attack_interval() / 1000));
		// The reduction percent is 100 times (1 - armor_effect), truncated to one decimal; for
		// example, 0.85 gives (1000-850)/10 = 15.0.
		double reduceDamage = (1000-(int)(p.armor_effect*1000)) / 10.0;
		message.append(String.format("护甲: %.1f+%.1f<br>减少伤害: %.1f%%<br>魔法抵抗: %d%%<br>",
				p.base_armor, p.armor - p.base_armor, reduceDamage, p.magic_resist));
		message.append("技能：");
		// Skills and equipped items are joined with " | "; the courier skills further down use a
		// full-width comma instead.
		for (int i = 0; i < p.skills.size(); i++) {
			Skill skill = p.skills.get(i);
			if (i != 0) {
				message.append(" | ");
			}
			message.append(skill.name);
		}
		message.append("<br>");
		List<Item> equip_items = p.equip_items();
		if (equip_items.size() > 0) {
			message.append("物品: ");
			for (int i = 0; i < equip_items.size(); i++) {
				Item item = equip_items.get(i);
				if (i != 0) {
					message.append(" | ");
				}
				message.append(item.title());
			}
		}
		message.append("<br>");
		if (p.union != null) {
			message.append("所在公会：" + p.union.name);
		}
		message.append("<br>");
		if (p.bird != null) {
			message.append("信使: " + p.bird.name + "<br> 等级: " + p.bird.lv + "<br> 力量: " + p.bird.strength + "<br> 敏捷: " + p.bird.agility + "<br> 智力: " + p.bird.intelligence + "<br>");
			message.append("信使技能:");
			for (int i = 0; i < p.bird.skills.size(); i++) {
				Skill skill = p.bird.skills.get(i);
				if (i != 0) {
					message.append("，");
				}
				message.append(skill.name);
			}
		}
		return Html.fromHtml(message.toString()).toString();
	}
	
    /**
     * Drops the cached player, including updateMe's foreground refresh, and sets several screen
     * caches to null by key so they are fetched again.
     */
    public static void clearGameCache() {
    	GameClient.getInstance().updateMe(null);
    	GameCacheValue.setNull("BossesActivity.BossList", Object.class);
    	GameCacheValue.setNull("GoldShopItems", Object.class);
    	GameCacheValue.setNull("AllRankings", Object.class);
    	GameCacheValue.setNull("SelectableSkills", Object.class);
    	GameCacheValue.setNull("FiveFiveActivity.RecentReplays", Object.class);
    	GameCacheValue.setNull("FiveFiveActivity.SubgameRecentReplays", Object.class);
    	GameCacheValue.setNull("FiveFiveActivity.SubGames", Object.class);
    }
    
    public static void showItemDetails(final Activity activity, Item item, String title) {
		CustomDialog dialog = ItemPanel.make(activity, item, title);
		UIHelper.showAlert(dialog);
    }
    
    public static void openShop(Context context) {
    	UIHelper.startActivity(context, ShopActivity.class);
    }
    
	/**
	 * Runs player_buy off the UI thread, and a WeiDotaException is handed to cancel(e, false).
	 * After a successful purchase, either sword name adds one to today's counter. onPostExecute
	 * caches the returned player and tells the user whether the item was used at once or kept.
	 */
	static public void buyItem(Context context, final Item item, final boolean useScore) {
		 ProgressAsyncTask<Void, Void, Player> pat = new ProgressAsyncTask<Void, Void, Player>(context, "购买中，请稍等...", false) {
			@Override
			protected Player doInBackground(Void... params) {
				WeiDota weidota = WeiDota.getInstance(getContext());
				Player me = null;
				try {
					me = weidota.player_buy(item.name, useScore);
					if ("战斗之剑".equals(item.name) || "战斗之剑（修正）".equals(item.name)) {
						GameClient.setFightSwordCount(getContext());
					}
				} catch (WeiDotaException e) {
					cancel(e, false);
				}					
				return me;
			}
			@Override
			protected void onPostExecute(Player me)
			{
				super.onPostExecute(me);
				GameClient.getInstance().updateMe(me);
				if (item.is_using_item()) {
					UIHelper.showToast(this.context, "购买并使用了【" + item.name + "】");
				} else {
					UIHelper.showToast(this.context, "获得了新物品【" + item.name + "】");
				}
			}
		 };
		 pat.execute();
	}
	
	/**
	 * The toast shows the amount from item.sell_price() on the local item, not a value read from
	 * the server's reply.
	 */
	static public void sellItem(Context context, final Item item) {
		 ProgressAsyncTask<Void, Void, Player> pat = new ProgressAsyncTask<Void, Void, Player>(context, "出售中，请稍等...", false) {
			@Override
			protected Player doInBackground(Void... params) {
				WeiDota weidota = WeiDota.getInstance(getContext());
				Player me = null;
				try {
					me = weidota.player_sell(item);
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return me;
			}
			
			@Override
			protected void onPostExecute(Player me)
			{
				super.onPostExecute(me);
				GameClient.getInstance().updateMe(me);
				UIHelper.showToast(getContext(), "已售出，金币增加了" + item.sell_price());
			}
		 };
		 pat.execute();
	}
	
	/**
	 * The server replies with a ShopResult: its player becomes the cached one, and upgrade_fail
	 * chooses between the success and failure alerts.
	 */
	static public void upgradeItem(final Activity activity, final Item item) {
		new ProgressAsyncTask<Void, Void, ShopResult>(activity, "升级中，请稍等...", false) {
			@Override
			protected ShopResult doInBackground(Void... params) {
				WeiDota weidota = WeiDota.getInstance(getContext());
				ShopResult result = null;
				try {
					result = weidota.player_upgrade(item.name, item.lv, item.pos);
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return result;
			}

			@Override
			protected void onPostExecute(ShopResult result) {
				super.onPostExecute(result);
				GameClient.getInstance().updateMe(result.me);
				if (!result.upgrade_fail) {
					UIHelper.showAlert(activity, "升级物品成功", "升级物品【" + item.name + "】成功！");
				} else {
					UIHelper.showAlert(activity, "太悲剧了", "升级物品【" + item.title() + "】失败了。");
				}						
			}
		}.execute();
	}
	
	/**
	 * Swaps or moves items between two inventory positions on the server and caches the returned
	 * player; the user gets no toast.
	 */
	static public void moveItem(Context context, final int fromPos, final int toPos) {
		new ProgressAsyncTask<Void, Void, Player>(context, "移动中，请稍等...", false) {
			@Override
			protected Player doInBackground(Void... params) {
				WeiDota weidota = WeiDota.getInstance(getContext());
				Player p = null;
				try {
					p = weidota.player_move_item(fromPos, toPos);
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return p;
			}
			protected void onPostExecute(Player me) {
				super.onPostExecute(me);
				GameClient.getInstance().updateMe(me);
			}
		}.execute();
	}
	
	/**
	 * The server is told which item by name, level and position together.
	 */
	static public void useItem(Context context, final Item item) {
		new ProgressAsyncTask<Void, Void, Player>(context, "使用中，请稍等...", false) {
			@Override
			protected Player doInBackground(Void... params) {
				WeiDota weidota = WeiDota.getInstance(getContext());
				Player p = null;
				try {
					p = weidota.player_use_item(item.name, item.lv, item.pos);
				} catch (WeiDotaException e) {
					cancel(e, false);
					
				}
				return p;
			}
			@Override
			protected void onPostExecute(Player me)
			{
				super.onPostExecute(me);
				GameClient.getInstance().updateMe(me);
				UIHelper.showToast(getContext(), "已使用");
			}
		 }.execute();
	}

	/**
	 * True only when this device's id equals one entry in the fixed list; getGameServerList uses
	 * this to add the test server.
	 */
	static public boolean isDevMachine(Context context) {
		String [] developerImeis = new String [] {
			"357710043248494",
			"868033017627110",
			"863664001599256",
			"359118045685630",
			"358980041556888",
			"353918053302556"
		};
		String imei = getImei(context);
		for (String developerImei : developerImeis) {
			if (developerImei.equals(imei)) {
				return true;
			}
		}
		return false;
	}
	
	public void showItem(Activity activity, String title, String tip, Item item) {
		assert item != null;
		CustomDialog.Builder b = new CustomDialog.Builder(activity);
		b.setTitle(title);

		LayoutInflater li = activity.getLayoutInflater();
		// Inflates the single-item layout, showing the tip in yellow above the item view. The
		// layout's own close button cancels the dialog, so its listener is attached after
		// create().
		final ViewGroup view = (ViewGroup) li.inflate(R.layout.single_item_view,
				(ViewGroup) activity.findViewById(R.id.drop_item_view_root));
		
		TextView tipText = (TextView) view.findViewById(R.id.tip);
		ItemView itemView = (ItemView) view.findViewById(R.id.item);
		tipText.setText(tip);
		tipText.setTextColor(Color.YELLOW);
		itemView.setItem(item);
		
		b.setView(view);
		final CustomDialog cdialog = b.create();
		Button closeButton = (Button) view.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cdialog.cancel();
			}
		});
		cdialog.show();
	}
	
	// game server selection
	public GameServerInfo getGameServer() {
		// Falls back to a built-in entry when nothing is saved or the saved server lacks a name or
		// url; the fallback is not saved.
		GameServerInfo gs = (GameServerInfo) SavedValues.instance().get("GameServer", GameServerInfo.class);
		if (gs == null || gs.name == null || gs.url == null) {
			gs = new GameServerInfo("三区", "http://203.0.113.1:8081/");
		}
		return gs;
	}

	public void setGameServer(GameServerInfo gs) {
		SavedValues.instance().set("GameServer", gs);
	}
	
    // History user list
    public List<HistoryUserInfo> getHistoryUsersList(Context context) {
    	// The key includes the current server's name, so each server keeps its own history list,
    	// and changing the server changes which list is read and written.
    	return (List<HistoryUserInfo>) SavedValues.instance().get("HistoryUsersList" + getGameServer().name, List.class);
    }

    public void setHistoryUsersList(List<HistoryUserInfo> users) {
    	SavedValues.instance().set("HistoryUsersList" + getGameServer().name, users);
    }

	public List<GameServerInfo> getGameServerList(Context context) {
		// When nothing is saved, a built-in three-entry list is returned without being saved.
		List<GameServerInfo> servers = (List<GameServerInfo>) SavedValues.instance().get("GameServerList", List.class);
		if (servers == null) {
			servers = new Vector<GameServerInfo>(3);
			servers.add(new GameServerInfo("一区", "http://203.0.113.2:8081/"));
			servers.add(new GameServerInfo("二区", "http://203.0.113.3:8080/"));
			servers.add(new GameServerInfo("三区", "http://203.0.113.1:8081/"));
		}
		
		if (isDevMachine(context)) {
			// A copy is extended, leaving the list returned by SavedValues unchanged.
			servers = new Vector<GameServerInfo>(servers);
			servers.add(new GameServerInfo("测试服务器", "http://203.0.113.4:8020/"));
		}
		return servers;
	}
	public void setGameServerList(List<GameServerInfo> servers) {
		SavedValues.instance().set("GameServerList", servers);
	}
}
