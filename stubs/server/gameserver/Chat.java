// Stand-in for the game's server: the taverns, the union halls' chat and the kill ranking.
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Each channel is a list of WeiDota.ChatEntry plus "cid", oldest first: "chat:tavern:SERVERNAME"
 * for a game server's tavern (unionid "0"), "chat:union:ID" for a union's hall. The kill counts
 * of slaughters ("chatkill" fights) are in the table "killings" (pid -> {"kills"}), which
 * Fights.player_fight keeps.
 */
public class Chat extends Area {
	/** How many entries one answer brings at most. */
	static final int RECENT = 50;

	public Object player_chat_send(Call c) throws Exception {
		Hero me = c.hero();
		String said = c.text("said");
		if (said.trim().length() == 0)
			throw new GameError("不能发送空消息");
		JSONObject e = new JSONObject().put("cid", c.state.nextId()).put("name", c.str("name") == null ? me.player.getString("name") : c.str("name"))
				.put("icon", c.str("icon") == null ? me.player.optString("icon") : c.str("icon")).put("said", said)
				.put("msg_type", c.num("msg_type")).put("pid", me.pid);
		channel(c, me).put(e);
		return recent(c, me);
	}

	public Object player_chat_query(Call c) throws Exception {
		return recent(c, c.hero());
	}

	/** [pid, server id] of the hero of that name, "【server】name" as the kill ranking shows it also; bird=1: one with a messenger. */
	public Object player_name_to_pid(Call c) throws Exception {
		c.hero();
		String name = c.text("name");
		if (name.startsWith("【") && name.indexOf('】') > 0)
			name = name.substring(name.indexOf('】') + 1);
		Hero h = c.state.heroByName(name);
		if (h == null)
			throw new GameError("找不到玩家：" + name);
		if (c.bool("bird") && h.player.isNull("bird"))
			throw new GameError(name + "还没有信使");
		return new JSONArray().put(h.pid).put(c.state.catalogue.getString("server_name"));
	}

	/** WeiDota.KillRankEntry of every hero that slaughtered someone, most kills first. */
	public Object get_killings(Call c) throws Exception {
		c.hero();
		JSONObject table = c.state.table("killings");
		List<JSONObject> entries = new ArrayList<JSONObject>();
		for (Hero h : c.state.heroes.values()) {
			JSONObject k = table.optJSONObject(h.pid);
			if (k != null && k.optInt("kills") > 0)
				entries.add(new JSONObject().put("server_name", c.state.catalogue.getString("server_name"))
						.put("hero_name", h.player.getString("name")).put("hero_icon", h.player.optString("icon"))
						.put("type", h.player.getInt("type")).put("total_killed", k.getInt("kills")));
		}
		Collections.sort(entries, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt("total_killed") - a.optInt("total_killed");
			}
		});
		return new JSONArray(entries);
	}

	private static JSONArray channel(Call c, Hero me) throws Exception {
		String union = c.text("unionid");
		if (union.length() == 0 || union.equals("0")) {
			String server = c.text("serverName");
			return c.state.list("chat:tavern:" + (server.length() == 0 ? c.state.catalogue.getString("server_name") : server));
		}
		if (!Unions.isMember(c.state, union, me.pid))
			throw new GameError("你不是这个公会的会员");
		return c.state.list("chat:union:" + union);
	}

	/** WeiDota.ChatSendResult: the entries after after_cid, newest first, and the newest cid. */
	private static JSONObject recent(Call c, Hero me) throws Exception {
		JSONArray ch = channel(c, me), out = new JSONArray();
		int after = c.num("after_cid"), last = after;
		for (int i = ch.length() - 1; i >= 0 && out.length() < RECENT; i--) {
			JSONObject e = ch.getJSONObject(i);
			if (e.getInt("cid") <= after)
				break;
			last = Math.max(last, e.getInt("cid"));
			out.put(e);
		}
		return new JSONObject().put("last_cid", last).put("recent", out);
	}
}
