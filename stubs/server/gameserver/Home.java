// Stand-in for the game's server: the hero home (daily reward, announcements, attribute points, server commands).
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class Home extends Area {
	/** The day number of a Unix time, counted in UTC+8 as the client counts it. */
	static int day(int time) {
		return (time + 28800) / 86400;
	}

	/** Once a day: 100 gold and 20 exp per level. */
	public Object player_get_daily_reward(Call c) throws Exception {
		Hero h = c.hero();
		JSONObject p = h.player;
		int now = State.now();
		if (day(p.getInt("get_daily_reward_time")) == day(now))
			throw new GameError("今天已经领取过每日奖励了，明天再来吧");
		int lv = p.getInt("lv"), gold = 100 * lv, exp = 20 * lv;
		p.put("gold", p.getInt("gold") + gold).put("get_daily_reward_time", now);
		h.gainExp(exp);
		return new JSONObject().put("reward_gold", gold).put("reward_exp", exp);
	}

	/**
	 * Now, or one second after the list's last entry: the clients fetch "what is newer than the
	 * last time I saw", so two entries never share a time.
	 */
	static int time(JSONArray list) throws Exception {
		return Math.max(State.now(), list.length() == 0 ? 0 : list.getJSONObject(list.length() - 1).getInt("time") + 1);
	}

	/** Puts an announcement on the board (admins, and other areas for great deeds). */
	public static void announce(State state, String content) throws Exception {
		JSONArray all = state.list("announces");
		all.put(new JSONObject().put("time", time(all)).put("content", content));
	}

	/** The announcements newer than time, newest first. */
	public Object get_announce(Call c) throws Exception {
		JSONArray all = c.state.list("announces"), out = new JSONArray();
		int after = c.num("time");
		for (int i = all.length() - 1; i >= 0; i--)
			if (all.getJSONObject(i).getInt("time") > after)
				out.put(all.get(i));
		return out;
	}

	public Object player_use_status_points(Call c) throws Exception {
		Hero h = c.hero();
		JSONObject p = h.player;
		int addInt = c.num("addInt"), addStr = c.num("addStr"), addAgi = c.num("addAgi");
		if (addInt < 0 || addStr < 0 || addAgi < 0)
			throw new GameError("加点不能是负数");
		int left = p.getInt("unused_status_points") - addInt - addStr - addAgi;
		if (left < 0)
			throw new GameError("未分配属性点不够");
		p.put("unused_status_points", left);
		p.put("base_intelligence", p.getInt("base_intelligence") + addInt);
		p.put("base_strength", p.getInt("base_strength") + addStr);
		p.put("base_agility", p.getInt("base_agility") + addAgi);
		h.recompute();
		return p;
	}

	/**
	 * Sends a command to one hero (pid) or, with pid null, to everybody: "alert", "alert_refresh",
	 * "invalidate_cache", "logout", "set_server", "toast".
	 */
	public static void command(State state, String pid, String command, String... arguments) throws Exception {
		JSONArray all = state.list("commands");
		JSONObject entry = new JSONObject().put("command", command).put("arguments", new JSONArray(arguments)).put("time", time(all));
		all.put(pid == null ? entry : entry.put("pid", pid));
	}

	/** The commands for everybody or for the caller made after after_time, oldest first. */
	public Object get_commands(Call c) throws Exception {
		JSONArray all = c.state.list("commands"), out = new JSONArray();
		int after = c.num("after_time");
		for (int i = 0; i < all.length(); i++) {
			JSONObject entry = all.getJSONObject(i);
			if (entry.getInt("time") > after && (!entry.has("pid") || entry.getString("pid").equals(c.pid())))
				out.put(entry);
		}
		return out;
	}
}
