// Stand-in for the game's server: unions (members, applicants, titles, funds, announcements, wages).
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The table "unions" holds each union by id: the fields of WeiDota.UnionInfo (count and
 * max_count worked out when sent), "gold" (its funds) and "members": pid -> {"status", "honor",
 * "GDRT"}; status 0 = applicant, 1 = member, 10..14 = officer (14 副会长 .. 10 四长老). The
 * leader is createrPid. Each member's Player.union is kept equal to the union's UnionInfo.
 */
public class Unions extends Area {
	static final int CREATE_GOLD = 10000000, ANNOUNCE_GOLD = 10000, RENAME_SCORE = 10000, TRANSFER_GOLD = 1000000;

	public Object get_unions(Call c) throws Exception {
		c.hero();
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (Iterator<String> it = c.state.table("unions").keys(); it.hasNext();)
			all.add(info(c.state.table("unions").getJSONObject(it.next())));
		Collections.sort(all, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt("exp") - a.optInt("exp");
			}
		});
		return new JSONArray(all);
	}

	public Object player_create_union(Call c) throws Exception {
		Hero me = c.hero();
		String name = c.text("name").trim();
		if (name.length() == 0)
			throw new GameError("公会名字不能为空");
		if (unionOf(c.state, me.pid) != null)
			throw new GameError("你已经加入了公会");
		if (byName(c.state, name) != null)
			throw new GameError("公会名已经存在：" + name);
		pay(me, "gold", CREATE_GOLD, "金币");
		String id = String.valueOf(c.state.nextId());
		JSONObject u = new JSONObject().put("unionid", id).put("name", name).put("icon", me.player.optString("icon"))
				.put("exp", 1000).put("gold", 0).put("createrPid", me.pid).put("createrName", me.player.getString("name"))
				.put("announce", "").put("members", new JSONObject());
		c.state.table("unions").put(id, u);
		u.getJSONObject("members").put(me.pid, new JSONObject().put("status", 1).put("honor", 1000).put("GDRT", 0));
		sync(c.state, u);
		return me.player;
	}

	public Object player_attend_union(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject u = union(c.state, c.text("unionid"));
		if (unionOf(c.state, me.pid) != null)
			throw new GameError("你已经加入了公会");
		if (u.getJSONObject("members").has(me.pid))
			throw new GameError("你已经申请过这个公会了");
		if (count(u) >= maxCount(u))
			throw new GameError("公会已满");
		u.getJSONObject("members").put(me.pid, new JSONObject().put("status", 0).put("honor", 0).put("GDRT", 0));
		return null;
	}

	public Object get_current_union(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject u = unionOf(c.state, me.pid);
		return u == null ? null : self(c.state, u, me.pid, false);
	}

	public Object player_get_union_members(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject u = unionOf(c.state, me.pid);
		return u == null ? null : self(c.state, u, me.pid, true);
	}

	public Object player_get_union_reward(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject u = mine(c.state, me);
		JSONObject m = u.getJSONObject("members").getJSONObject(me.pid);
		int now = State.now();
		if (Home.day(m.optInt("GDRT")) == Home.day(now))
			throw new GameError("今天已经领取过公会工资了");
		int lv = lv(u.getInt("exp"));
		int gold = 1000 * lv + m.optInt("honor") / 10, exp = 50 * lv;
		m.put("GDRT", now);
		me.player.put("gold", me.player.getInt("gold") + gold);
		me.gainExp(exp);
		return new JSONObject().put("reward_gold", gold).put("reward_exp", exp);
	}

	public Object player_update_union_announce(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject u = mine(c.state, me);
		officer(u, me);
		String text = c.text("announce").trim();
		if (text.length() > 100)
			throw new GameError("公告最长100个字");
		pay(me, "gold", ANNOUNCE_GOLD, "金币");
		u.put("announce", text);
		sync(c.state, u);
		return null;
	}

	public Object player_change_union_name(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject u = mine(c.state, me);
		leader(u, me);
		String name = c.text("newName").trim();
		if (!u.getString("unionid").equals(c.text("unionid")) || !u.getString("name").equals(c.text("oldName")))
			throw new GameError("公会名已经变了，请刷新");
		if (name.length() == 0)
			throw new GameError("公会名字不能为空");
		if (byName(c.state, name) != null)
			throw new GameError("公会名已经存在：" + name);
		pay(me, "score", RENAME_SCORE, "积分");
		u.put("name", name);
		sync(c.state, u);
		return self(c.state, u, me.pid, true);
	}

	/** Gold given: the union's funds rise by it, its exp and the giver's contribution by a hundredth of it. */
	public Object player_contribute_gold(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject u = mine(c.state, me);
		int gold = c.num("gold");
		if (!u.getString("unionid").equals(c.text("unionid")))
			throw new GameError("你不是这个公会的会员");
		if (gold <= 0)
			throw new GameError("贡献的金币必须大于0");
		pay(me, "gold", gold, "金币");
		JSONObject m = u.getJSONObject("members").getJSONObject(me.pid);
		u.put("gold", u.optLong("gold") + gold).put("exp", u.getInt("exp") + gold / 100);
		m.put("honor", m.getInt("honor") + gold / 100);
		// A contribution more than half again the leader's makes the giver the leader.
		JSONObject leader = u.getJSONObject("members").optJSONObject(u.getString("createrPid"));
		if (!me.pid.equals(u.getString("createrPid")) && (leader == null || m.getInt("honor") * 2L > leader.getInt("honor") * 3L))
			makeLeader(u, me);
		sync(c.state, u);
		return self(c.state, u, me.pid, true);
	}

	public Object player_exit_union(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject u = mine(c.state, me);
		if (me.pid.equals(u.getString("createrPid")))
			throw new GameError("会长不能退出公会，请先转让会长或删除公会");
		leave(c.state, u, me.pid);
		return null;
	}

	public Object player_delete_union(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject u = mine(c.state, me);
		leader(u, me);
		if (count(u) > 1)
			throw new GameError("公会还有其他会员，不能删除");
		leave(c.state, u, me.pid);
		c.state.table("unions").remove(u.getString("unionid"));
		return null;
	}

	public Object player_accept_union_member(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject u = mine(c.state, me);
		officer(u, me);
		JSONObject m = applicant(c, u);
		if (unionOf(c.state, c.str("target_pid")) != null)
			throw new GameError("对方已经加入了别的公会");
		if (count(u) >= maxCount(u))
			throw new GameError("公会已满");
		for (Iterator<String> it = c.state.table("unions").keys(); it.hasNext();) {
			JSONObject other = c.state.table("unions").getJSONObject(it.next());
			if (other != u)
				other.getJSONObject("members").remove(c.str("target_pid"));
		}
		m.put("status", 1);
		sync(c.state, u);
		return self(c.state, u, me.pid, true);
	}

	public Object player_reject_union_member(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject u = mine(c.state, me);
		officer(u, me);
		applicant(c, u);
		u.getJSONObject("members").remove(c.str("target_pid"));
		return self(c.state, u, me.pid, true);
	}

	public Object player_kick_union_member(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject u = mine(c.state, me);
		officer(u, me);
		String pid = c.text("target_pid");
		JSONObject m = member(u, pid);
		if (pid.equals(u.getString("createrPid")) || pid.equals(me.pid))
			throw new GameError("不能踢出会长或自己");
		if (m.getInt("status") >= 10 && !me.pid.equals(u.getString("createrPid")))
			throw new GameError("只有会长才能踢出官员");
		leave(c.state, u, pid);
		return self(c.state, u, me.pid, true);
	}

	public Object player_trans_union_pre(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject u = mine(c.state, me);
		leader(u, me);
		String pid = c.text("target_pid");
		member(u, pid);
		if (pid.equals(me.pid))
			throw new GameError("你已经是会长了");
		pay(me, "gold", TRANSFER_GOLD, "金币");
		makeLeader(u, c.state.hero(pid));
		sync(c.state, u);
		return self(c.state, u, me.pid, true);
	}

	public Object player_set_union_title(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject u = mine(c.state, me);
		leader(u, me);
		String pid = c.text("target_pid");
		int title = c.num("title");
		JSONObject m = member(u, pid);
		if (pid.equals(me.pid))
			throw new GameError("不能给会长授官");
		if (title < 10 || title > 14)
			throw new GameError("没有这个官位：" + title);
		for (Iterator<String> it = u.getJSONObject("members").keys(); it.hasNext();) {
			JSONObject o = u.getJSONObject("members").getJSONObject(it.next());
			if (o.getInt("status") == title)
				o.put("status", 1);
		}
		m.put("status", title);
		return self(c.state, u, me.pid, true);
	}

	/**
	 * A union battle (5v5) against another union: a room of type "heidian" in the table "hosts"
	 * (WeiDota.Host fields), the challenger its first player; it costs 5 fights and 100+lv*10 gold.
	 */
	public Object player_challenge_union(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject mine = mine(c.state, me), other = union(c.state, c.text("unionid"));
		if (mine == other)
			throw new GameError("不能挑战自己的公会");
		String strategy = Teams.strategy(c);
		Teams.charge(me, 100 + me.player.getInt("lv") * 10, 0);
		long ffid = c.state.nextId();
		JSONObject host = Teams.room(ffid, "heidian", "系统", -1, -1).put("rightname", other.getString("createrName"))
				.put("leftUnionName", mine.getString("name")).put("rightUnionName", other.getString("name"))
				.put("leftUnionId", mine.getString("unionid")).put("rightUnionId", other.getString("unionid"));
		host.getJSONArray("players").put(Teams.info(me, strategy, 1));
		Teams.counts(host);
		c.state.table("hosts").put(String.valueOf(ffid), host);
		return me.player;
	}

	/** Whether the hero is a member (not an applicant) of that union. */
	static boolean isMember(State s, String unionid, String pid) {
		JSONObject u = s.table("unions").optJSONObject(unionid);
		JSONObject m = u == null ? null : u.optJSONObject("members").optJSONObject(pid);
		return m != null && m.optInt("status") > 0;
	}

	/** The union the hero is a member of, or null. */
	static JSONObject unionOf(State s, String pid) {
		for (Iterator<String> it = s.table("unions").keys(); it.hasNext();) {
			String id = it.next();
			if (isMember(s, id, pid))
				return s.table("unions").optJSONObject(id);
		}
		return null;
	}

	static int lv(int exp) {
		int lv = 1;
		while (500 * (lv + 1) * lv <= exp)
			lv++;
		return lv;
	}

	private static int count(JSONObject u) throws Exception {
		int n = 0;
		for (Iterator<String> it = u.getJSONObject("members").keys(); it.hasNext();)
			if (u.getJSONObject("members").getJSONObject(it.next()).getInt("status") > 0)
				n++;
		return n;
	}

	private static int maxCount(JSONObject u) throws Exception {
		return 10 + 5 * lv(u.getInt("exp"));
	}

	/** WeiDota.UnionInfo of the union. */
	static JSONObject info(JSONObject u) throws Exception {
		JSONObject i = new JSONObject();
		for (String k : new String[] { "unionid", "name", "icon", "exp", "createrName", "createrPid", "announce" })
			i.put(k, u.get(k));
		return i.put("count", count(u)).put("max_count", maxCount(u));
	}

	/** WeiDota.SelfUnionInfo for the hero: the union, the hero's last wage time and (withMembers) the members and applicants. */
	private static JSONObject self(State s, JSONObject u, String pid, boolean withMembers) throws Exception {
		JSONObject out = new JSONObject().put("ui", info(u)).put("GDRT", member(u, pid).optInt("GDRT"));
		if (withMembers) {
			JSONArray list = new JSONArray();
			for (Iterator<String> it = u.getJSONObject("members").keys(); it.hasNext();) {
				String memberPid = it.next();
				Hero h = s.hero(memberPid);
				JSONObject m = u.getJSONObject("members").getJSONObject(memberPid);
				if (h != null)
					list.put(new JSONObject().put("pid", memberPid).put("hero_name", h.player.getString("name"))
							.put("hero_icon", h.player.optString("icon")).put("exp", h.player.getInt("total_exp"))
							.put("status", m.getInt("status")).put("honor", m.getInt("honor")));
			}
			out.put("members", list);
		}
		return out;
	}

	/** Puts the union's UnionInfo in each member's Player.union. */
	private static void sync(State s, JSONObject u) throws Exception {
		JSONObject i = info(u);
		for (Iterator<String> it = u.getJSONObject("members").keys(); it.hasNext();) {
			String pid = it.next();
			Hero h = s.hero(pid);
			if (h != null && u.getJSONObject("members").getJSONObject(pid).getInt("status") > 0)
				h.player.put("union", new JSONObject(i.toString()));
		}
	}

	private static void leave(State s, JSONObject u, String pid) throws Exception {
		u.getJSONObject("members").remove(pid);
		Hero h = s.hero(pid);
		if (h != null)
			h.player.put("union", JSONObject.NULL);
		sync(s, u);
	}

	private static void makeLeader(JSONObject u, Hero h) throws Exception {
		u.getJSONObject("members").getJSONObject(h.pid).put("status", 1);
		u.put("createrPid", h.pid).put("createrName", h.player.getString("name"));
	}

	private static JSONObject union(State s, String id) throws GameError {
		JSONObject u = s.table("unions").optJSONObject(id);
		if (u == null)
			throw new GameError("公会不存在");
		return u;
	}

	private static JSONObject byName(State s, String name) throws Exception {
		for (Iterator<String> it = s.table("unions").keys(); it.hasNext();) {
			JSONObject u = s.table("unions").getJSONObject(it.next());
			if (u.getString("name").equals(name))
				return u;
		}
		return null;
	}

	private static JSONObject mine(State s, Hero me) throws GameError {
		JSONObject u = unionOf(s, me.pid);
		if (u == null)
			throw new GameError("你还没有加入公会");
		return u;
	}

	private static JSONObject member(JSONObject u, String pid) throws GameError {
		JSONObject m = u.optJSONObject("members").optJSONObject(pid);
		if (m == null || m.optInt("status") <= 0)
			throw new GameError("对方不是本公会的会员");
		return m;
	}

	private static JSONObject applicant(Call c, JSONObject u) throws GameError {
		JSONObject m = u.optJSONObject("members").optJSONObject(c.text("target_pid"));
		if (m == null || m.optInt("status") > 0)
			throw new GameError("对方没有申请加入本公会");
		return m;
	}

	private static void leader(JSONObject u, Hero me) throws GameError {
		if (!me.pid.equals(u.optString("createrPid")))
			throw new GameError("只有会长才能这样做");
	}

	private static void officer(JSONObject u, Hero me) throws GameError {
		if (!me.pid.equals(u.optString("createrPid")) && u.optJSONObject("members").optJSONObject(me.pid).optInt("status") < 10)
			throw new GameError("只有会长和官员才能这样做");
	}

	private static void pay(Hero h, String what, int amount, String label) throws Exception {
		if (h.player.getInt(what) < amount)
			throw new GameError(label + "不足，需要" + amount + label);
		h.player.put(what, h.player.getInt(what) - amount);
	}
}
