// Stand-in for the game's server: team battles (random 5v5, heidian, union battles, instances, super instances), room chat, replays and the siege.
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Rooms are kept in the table "hosts" by ffid with the fields of WeiDota.Host (players as
 * Host.PlayerInfo, plus "paid" fight points and "employed_by" for a hired friend) and the server's
 * own "created", "chat" [{cid, name, said}] and, for union battles (made by
 * Unions.player_challenge_union), "leftUnionId"/"rightUnionId". Kinds of room:
 * "tuan" (random 5v5, opened by the server per level band, fights when its 10 places are taken),
 * "heidian" (same bands; 1 and 6 are the captains, it fights when both are ready or an hour after
 * it was opened), union battles (heidian rooms with union names; each union takes its own side),
 * "subgame" (a hero's instance: up to 5 heroes against the sub-game's monsters; its creator starts
 * it) and "super" (up to 20 heroes against a super sub-game's boss; the first to join leads and
 * starts it). A room's fight is run with FightEngine when it starts, the rewards are paid at once
 * and the result is kept in the table "fights" by ffid ({arena, rewards: pid -> FightResult
 * fields, seen: [pid]}); a hero's current room of a mode is the last one it is in whose finished
 * result it has not fetched yet.
 */
public class Teams extends Area {
	static final int FIGHTS = 5, CAPTAIN_SCORE = 100, AUTO_START = 3600;

	public Object get_hosts(Call c) throws Exception {
		Hero me = c.hero();
		String type = c.text("type");
		boolean union = c.bool("union");
		autoStart(c.state);
		if (!union && (type.equals("tuan") || type.equals("heidian")))
			openBandRoom(c.state, type, me.player.getInt("lv"));
		if (!union && type.equals("super"))
			openSuperRooms(c.state);
		JSONArray out = new JSONArray();
		for (JSONObject h : hosts(c.state))
			if (h.getInt("start_time") == 0 && h.getString("type").equals(union ? "heidian" : type)
					&& isUnion(h) == union)
				out.put(view(h));
		return out;
	}

	public Object list_subgames(Call c) throws Exception {
		c.hero();
		JSONArray out = new JSONArray(), all = c.state.catalogue("subgames");
		for (int i = 0; i < all.length(); i++)
			if (!all.getJSONObject(i).optBoolean("super"))
				out.put(subgame(c.state, all.getJSONObject(i)));
		return out;
	}

	public Object player_host_subgame(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject p = me.player, sent = c.obj("subgame");
		JSONObject sg = sent == null ? null : c.state.find("subgames", "id", sent.optInt("id"));
		if (sg == null || sg.optBoolean("super"))
			throw new GameError("没有这个副本");
		String strategy = strategy(c);
		inNoRoom(c.state, me, "subgame");
		if (p.getInt("lv") < sg.optInt("lvreq"))
			throw new GameError("等级不足，创建这个副本需要" + sg.optInt("lvreq") + "级");
		if (p.getInt("honor") < sg.optInt("hreq"))
			throw new GameError("荣耀不足，创建这个副本需要" + sg.optInt("hreq") + "荣耀");
		charge(me, sg.optInt("cost_gold"), 0);
		long ffid = c.state.nextId();
		JSONObject h = room(ffid, "subgame", me.pid, sg.optInt("lvreq"), -1).put("sgid", sg.getInt("id"));
		h.getJSONArray("players").put(info(me, strategy, 1));
		counts(h);
		c.state.table("hosts").put(String.valueOf(ffid), h);
		return p;
	}

	/** pos: 0 any place (heidian: a member of 近卫, or of one's own union's side), 1 / 6 captain of 近卫 / 天灾, 10 member of 天灾. */
	public Object player_attend55(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject h = host(c.state, c.lnum("ffid")), p = me.player;
		String strategy = strategy(c);
		if (started(h))
			throw new GameError("主机已经开始了");
		if (player(h, me.pid) != null)
			throw new GameError("你已经在这个主机中了");
		inNoRoom(c.state, me, kind(h));
		int lv = p.getInt("lv");
		if (h.getInt("minlv") >= 0 && lv < h.getInt("minlv") || h.getInt("maxlv") >= 0 && lv > h.getInt("maxlv"))
			throw new GameError("等级不符合主机要求");
		int order = place(c.state, h, me, c.num("pos"));
		String type = h.getString("type");
		boolean captain = type.equals("heidian") && (order == 1 || order == 6);
		int gold = type.equals("subgame") ? 0 : 100 + lv * 10;
		if (type.equals("super")) {
			JSONObject sg = c.state.find("subgames", "id", h.getInt("sgid"));
			gold = me.secret.optInt("super_day") == Home.day(State.now()) ? sg.optInt("cost_gold") : 0;
		}
		charge(me, gold, captain && !isUnion(h) && h.getInt("minlv") != 80 ? CAPTAIN_SCORE : 0);
		if (type.equals("super"))
			me.secret.put("super_day", Home.day(State.now()));
		if (type.equals("super") && h.getString("creater").length() == 0)
			h.put("creater", me.pid);
		h.getJSONArray("players").put(info(me, strategy, order));
		counts(h);
		if (type.equals("tuan") && h.getInt("count") >= 10)
			run(c.state, h);
		return p;
	}

	public Object player_get_current_55(Call c) throws Exception {
		Hero me = c.hero();
		autoStart(c.state);
		JSONObject h = current(c.state, me.pid, modeKind(c.text("mode")));
		return h == null ? null : view(h);
	}

	public Object player_host_chat_send(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject h = host(c.state, c.lnum("ffid"));
		if (player(h, me.pid) == null)
			throw new GameError("你不在这个主机中");
		String said = c.text("said").trim();
		if (said.length() == 0)
			throw new GameError("不要发送空消息");
		chat(h).put(new JSONObject().put("cid", c.state.nextId()).put("name", me.player.getString("name")).put("said", said));
		return chatSince(h, c.num("after_cid"));
	}

	public Object player_host_chat_query(Call c) throws Exception {
		c.hero();
		return chatSince(host(c.state, c.lnum("ffid")), c.num("after_cid"));
	}

	public Object player_heidian_ready(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject h = host(c.state, c.lnum("ffid")), pi = player(h, me.pid);
		if (pi == null)
			throw new GameError("你不在这个主机中");
		if (!h.getString("type").equals("heidian"))
			throw new GameError("只有黑店需要准备");
		if (started(h))
			throw new GameError("主机已经开始了");
		pi.put("status", 1);
		JSONObject left = byOrder(h, 1), right = byOrder(h, 6);
		if (left != null && right != null && left.getInt("status") > 0 && right.getInt("status") > 0)
			run(c.state, h);
		return null;
	}

	public Object player_start_host(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject h = joined(c, me);
		if (started(h))
			throw new GameError("主机已经开始了");
		if (!me.pid.equals(h.getString("creater")))
			throw new GameError("只有主机创建者才能开始战斗");
		run(c.state, h);
		return null;
	}

	public Object player_exit_host(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject h = joined(c, me);
		if (started(h))
			throw new GameError("战斗已经开始，不能退出");
		if (me.pid.equals(h.getString("creater")))
			throw new GameError("主机创建者无法退出");
		JSONObject pi = player(h, me.pid);
		if (h.getString("type").equals("heidian") && (pi.getInt("real_order") == 1 || pi.getInt("real_order") == 6))
			throw new GameError("队长不能退出");
		if (h.getString("type").equals("heidian") && pi.getInt("status") > 0)
			throw new GameError("已准备，不能退出");
		remove(c.state, h, me.pid);
		return me.player;
	}

	public Object player_kick_player(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject h = joined(c, me);
		String target = c.text("target_pid");
		JSONObject victim = player(h, target);
		if (victim == null)
			throw new GameError("该玩家不在主机中");
		if (started(h))
			throw new GameError("主机已经开始了");
		if (target.equals(me.pid))
			throw new GameError("不能踢出自己");
		int mine = player(h, me.pid).getInt("real_order"), theirs = victim.getInt("real_order");
		boolean captain = h.getString("type").equals("heidian") && (mine == 1 && theirs <= 5 || mine == 6 && theirs > 5);
		if (!me.pid.equals(h.getString("creater")) && !captain)
			throw new GameError("只有主机创建者或队长才能踢人");
		remove(c.state, h, target);
		return null;
	}

	public Object player_employ_for_55(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject h = host(c.state, c.lnum("ffid")), mine = player(h, me.pid);
		Hero friend = c.state.hero(c.text("friendPid"));
		if (mine == null)
			throw new GameError("你不在这个主机中");
		if (started(h))
			throw new GameError("主机已开始.");
		JSONObject friends = c.state.table("friends").optJSONObject(me.pid);
		if (friend == null || friends == null || !friends.has(friend.pid))
			throw new GameError("对方不是你的好友");
		if (player(h, friend.pid) != null)
			throw new GameError(friend.player.getString("name") + "已经在主机中了");
		int order = free(h, mine.getInt("real_order") > 5 && sideSize(h) == 5 ? 6 : 1, sideSize(h));
		if (order == 0)
			throw new GameError("没有空位了");
		int cost = 100 + friend.player.getInt("lv") * 10;
		if (me.player.getInt("gold") < cost)
			throw new GameError("金币不足，招募需要" + cost + "金币");
		me.player.put("gold", me.player.getInt("gold") - cost);
		h.getJSONArray("players").put(info(friend, "dps", order).put("status", 1).put("paid", 0).put("employed_by", me.pid));
		counts(h);
		if (h.getString("type").equals("tuan") && h.getInt("count") >= 10)
			run(c.state, h);
		return null;
	}

	public Object player_get_other_player_info(Call c) throws Exception {
		c.hero();
		Hero other = c.state.hero(c.text("target_pid"));
		if (other == null)
			throw new GameError("英雄不存在");
		return new JSONObject(other.player.toString());
	}

	/** The last finished fights of the mode, oldest first. */
	public Object get_recent_replays(Call c) throws Exception {
		c.hero();
		String kind = modeKind(c.text("mode"));
		List<JSONObject> done = new ArrayList<JSONObject>();
		for (JSONObject h : hosts(c.state))
			if (kind(h).equals(kind) && finished(h))
				done.add(view(h));
		return new JSONArray(done.subList(Math.max(0, done.size() - 20), done.size()));
	}

	/** The FightResult of a finished room for the hero: its own rewards and hero when it fought, else the fight alone. */
	public Object player_get_55_result(Call c) throws Exception {
		Hero me = c.hero();
		JSONObject h = host(c.state, c.lnum("ffid")), f = c.state.table("fights").optJSONObject(h.optString("ffid"));
		if (f == null || !finished(h))
			throw new GameError("战斗还没有结束，请耐心等待");
		JSONObject mine = f.getJSONObject("rewards").optJSONObject(me.pid);
		JSONObject fr = new JSONObject(mine == null ? Fights.result(f.getJSONObject("arena").getInt("result")).toString() : mine.toString());
		fr.put("arena", f.getJSONObject("arena")).put("me", mine == null ? JSONObject.NULL : me.player);
		if (mine != null && !contains(seen(f), me.pid))
			seen(f).put(me.pid);
		return fr;
	}

	/** The siege's defenders: the members of the union with the most exp, each with the health it has left. */
	public Object seige_get_defenders(Call c) throws Exception {
		c.hero();
		JSONObject u = defending(c.state);
		if (u == null)
			throw new GameError("当前没有守城公会");
		JSONArray defenders = new JSONArray();
		for (Iterator<String> it = u.getJSONObject("members").keys(); it.hasNext();) {
			String pid = it.next();
			Hero h = c.state.hero(pid);
			if (h != null && u.getJSONObject("members").getJSONObject(pid).getInt("status") > 0)
				defenders.put(new JSONObject().put("HeroName", h.player.getString("name")).put("HeroIcon", h.player.optString("icon"))
						.put("HeroHp", c.state.table("seige").optDouble(pid, 1.0)).put("Pid", pid));
		}
		return new JSONObject().put("union_name", u.getString("name")).put("defenders", defenders);
	}

	/**
	 * For a siege fight (Fights, fightType "seige") against a defender: refused when the defender is
	 * not one or has fallen; after the fight the defender keeps the share of its health left.
	 */
	static void seigeFight(State s, Hero attacker, Hero defender, JSONObject arena) throws Exception {
		JSONObject u = defending(s);
		if (u == null || !Unions.isMember(s, u.getString("unionid"), defender.pid))
			throw new GameError("对方不是守城公会的成员");
		if (Unions.isMember(s, u.getString("unionid"), attacker.pid))
			throw new GameError("不能攻打自己的公会");
		double hp = s.table("seige").optDouble(defender.pid, 1.0);
		if (hp <= 0)
			throw new GameError(defender.player.getString("name") + "已经倒下了");
		if (arena == null)
			return;
		JSONArray progress = arena.getJSONArray("progress");
		double left = 1;
		for (int i = 0; i < progress.length(); i++) {
			JSONObject r = progress.getJSONObject(i);
			if (r.has("right") && r.get("right") instanceof JSONObject)
				left = Math.max(0, r.getJSONObject("right").getDouble("blood")) / r.getJSONObject("right").getDouble("max_blood");
		}
		s.table("seige").put(defender.pid, arena.getInt("result") == 1 ? 0 : Math.round(hp * left * 1000) / 1000.0);
	}

	private static JSONObject defending(State s) throws Exception {
		JSONObject best = null;
		for (Iterator<String> it = s.table("unions").keys(); it.hasNext();) {
			JSONObject u = s.table("unions").getJSONObject(it.next());
			if (best == null || u.optInt("exp") > best.optInt("exp"))
				best = u;
		}
		return best;
	}

	// ---- rooms

	private static List<JSONObject> hosts(State s) throws Exception {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (Iterator<String> it = s.table("hosts").keys(); it.hasNext();)
			all.add(s.table("hosts").getJSONObject(it.next()));
		Collections.sort(all, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(a.optLong("ffid"), b.optLong("ffid"));
			}
		});
		return all;
	}

	private static JSONObject host(State s, long ffid) throws GameError {
		JSONObject h = s.table("hosts").optJSONObject(String.valueOf(ffid));
		if (h == null)
			throw new GameError("主机不存在：" + ffid);
		return h;
	}

	static JSONObject room(long ffid, String type, String creater, int minlv, int maxlv) throws Exception {
		return new JSONObject().put("ffid", ffid).put("sgid", -1).put("type", type).put("creater", creater).put("minlv", minlv)
				.put("maxlv", maxlv).put("count", 0).put("leftcount", 0).put("rightcount", 0).put("leftname", "").put("rightname", "")
				.put("leftUnionName", "").put("rightUnionName", "").put("created", State.now()).put("start_time", 0).put("game_time", 0)
				.put("text_replay", new JSONArray()).put("players", new JSONArray());
	}

	/** Opens a free room of that type for the hero's level band (0-20, 20-40, ...) when there is none. */
	private static void openBandRoom(State s, String type, int lv) throws Exception {
		int min = (lv - 1) / 20 * 20;
		for (JSONObject h : hosts(s))
			if (h.getString("type").equals(type) && !isUnion(h) && !started(h) && h.getInt("minlv") == min && h.getInt("count") < 10)
				return;
		long ffid = s.nextId();
		s.table("hosts").put(String.valueOf(ffid), room(ffid, type, "系统", min, min + 20));
	}

	private static void openSuperRooms(State s) throws Exception {
		JSONArray all = s.catalogue("subgames");
		next: for (int i = 0; i < all.length(); i++) {
			JSONObject sg = all.getJSONObject(i);
			if (!sg.optBoolean("super"))
				continue;
			for (JSONObject h : hosts(s))
				if (h.getString("type").equals("super") && h.getInt("sgid") == sg.getInt("id") && !started(h) && h.getInt("count") < 20)
					continue next;
			long ffid = s.nextId();
			s.table("hosts").put(String.valueOf(ffid), room(ffid, "super", "", sg.optInt("lvreq"), -1).put("sgid", sg.getInt("id")));
		}
	}

	/** Heidian rooms with both sides taken fight an hour after they were opened. */
	private static void autoStart(State s) throws Exception {
		for (JSONObject h : hosts(s))
			if (h.getString("type").equals("heidian") && !started(h) && State.now() >= h.getInt("created") + AUTO_START
					&& h.getInt("leftcount") > 0 && h.getInt("rightcount") > 0)
				run(s, h);
	}

	/** The host with its chat left out, as WeiDota.Host. */
	private static JSONObject view(JSONObject h) throws Exception {
		JSONObject v = new JSONObject(h.toString());
		v.remove("chat");
		return v;
	}

	private static boolean isUnion(JSONObject h) {
		return h.optString("leftUnionName").length() > 0;
	}

	/** "tuan" (random and heidian rooms), "union", "subgame" or "super". */
	private static String kind(JSONObject h) {
		String type = h.optString("type");
		return isUnion(h) ? "union" : type.equals("heidian") ? "tuan" : type;
	}

	private static String modeKind(String mode) {
		return mode.equals("heidian") ? "tuan" : mode;
	}

	private static boolean started(JSONObject h) {
		return h.optInt("start_time") > 0;
	}

	private static boolean finished(JSONObject h) {
		return started(h) && State.now() >= h.optInt("start_time") + h.optInt("game_time");
	}

	private static JSONObject player(JSONObject h, String pid) throws Exception {
		JSONArray ps = h.getJSONArray("players");
		for (int i = 0; i < ps.length(); i++)
			if (ps.getJSONObject(i).getString("pid").equals(pid))
				return ps.getJSONObject(i);
		return null;
	}

	private static boolean contains(JSONArray a, String value) throws Exception {
		for (int i = 0; i < a.length(); i++)
			if (a.getString(i).equals(value))
				return true;
		return false;
	}

	private static JSONObject byOrder(JSONObject h, int order) throws Exception {
		JSONArray ps = h.getJSONArray("players");
		for (int i = 0; i < ps.length(); i++)
			if (ps.getJSONObject(i).getInt("real_order") == order)
				return ps.getJSONObject(i);
		return null;
	}

	private static JSONArray seen(JSONObject fight) throws Exception {
		if (!fight.has("seen"))
			fight.put("seen", new JSONArray());
		return fight.getJSONArray("seen");
	}

	/** The hero's current room of that kind: the last one it fights in whose finished result it has not fetched. */
	private static JSONObject current(State s, String pid, String kind) throws Exception {
		JSONObject found = null;
		for (JSONObject h : hosts(s)) {
			JSONObject pi = player(h, pid), f = s.table("fights").optJSONObject(h.optString("ffid"));
			if (pi != null && !pi.has("employed_by") && kind(h).equals(kind)
					&& !(finished(h) && f != null && contains(seen(f), pid)))
				found = h;
		}
		return found;
	}

	/** The room of the call's mode that the hero is in: there must be one. */
	private static JSONObject joined(Call c, Hero me) throws Exception {
		JSONObject h = current(c.state, me.pid, modeKind(c.text("mode")));
		if (h == null)
			throw new GameError("你当前没有加入主机");
		return h;
	}

	private static void inNoRoom(State s, Hero me, String kind) throws Exception {
		JSONObject h = current(s, me.pid, kind);
		if (h != null && !finished(h))
			throw new GameError("你已经在主机" + h.getLong("ffid") + "#中了");
	}

	static String strategy(Call c) throws GameError {
		String strategy = c.text("strategy");
		if (!strategy.matches("rou|dps|magic|help"))
			throw new GameError("没有这个角色：" + strategy);
		return strategy;
	}

	/** Takes the day's 5 fight points, the gold and the points from the hero, or refuses when it lacks any. */
	static void charge(Hero me, int gold, int score) throws Exception {
		JSONObject p = me.player;
		Fights.newDay(me);
		if (p.getInt("max_fight_count") - p.getInt("fight_count") < FIGHTS)
			throw new GameError("今日战斗次数不足" + FIGHTS + "点");
		if (p.getInt("gold") < gold)
			throw new GameError("金币不足，需要" + gold + "金币");
		if (p.getInt("score") < score)
			throw new GameError("积分不足，队长需要" + score + "积分");
		p.put("fight_count", p.getInt("fight_count") + FIGHTS).put("gold", p.getInt("gold") - gold).put("score", p.getInt("score") - score);
	}

	static JSONObject info(Hero h, String strategy, int order) throws Exception {
		JSONObject p = h.player;
		return new JSONObject().put("pid", h.pid).put("hero_name", p.getString("name")).put("hero_icon", p.optString("icon"))
				.put("exp", p.getInt("total_exp")).put("strategy", strategy).put("real_order", order).put("status", 0).put("paid", FIGHTS);
	}

	/** Places per side: 5 in 5v5 rooms (1-5 and 6-10), else the room's size on one side. */
	private static int sideSize(JSONObject h) {
		return h.optString("type").equals("super") ? 20 : 5;
	}

	/** The first free order from first on, within a side of that size; 0 when the side is full. */
	private static int free(JSONObject h, int first, int size) throws Exception {
		for (int o = first; o < first + size; o++)
			if (byOrder(h, o) == null)
				return o;
		return 0;
	}

	/** The order the hero takes in the room (see player_attend55), or an error when there is no place. */
	private static int place(State s, JSONObject h, Hero me, int pos) throws Exception {
		String type = h.getString("type");
		int order;
		if (type.equals("subgame") || type.equals("super"))
			order = free(h, 1, sideSize(h));
		else if (type.equals("tuan"))
			order = h.getInt("leftcount") <= h.getInt("rightcount") ? free(h, 1, 5) : free(h, 6, 5);
		else {
			boolean right = pos >= 6;
			if (isUnion(h)) {
				boolean l = Unions.isMember(s, h.optString("leftUnionId"), me.pid), r = Unions.isMember(s, h.optString("rightUnionId"), me.pid);
				if (!l && !r)
					throw new GameError("只有" + h.getString("leftUnionName") + "和" + h.getString("rightUnionName") + "的成员才能参加");
				right = r;
			}
			int first = right ? 6 : 1;
			order = byOrder(h, first) == null ? first : free(h, first + 1, 4);
		}
		if (order == 0)
			throw new GameError("主机已满");
		return order;
	}

	/** Counts the players of each side and names the captains (heidian) from the players list. */
	static void counts(JSONObject h) throws Exception {
		JSONArray ps = h.getJSONArray("players");
		boolean two = !h.getString("type").equals("subgame") && !h.getString("type").equals("super");
		int left = 0;
		for (int i = 0; i < ps.length(); i++)
			if (!two || ps.getJSONObject(i).getInt("real_order") <= 5)
				left++;
		h.put("count", ps.length()).put("leftcount", left).put("rightcount", ps.length() - left);
		if (h.getString("type").equals("heidian")) {
			JSONObject l = byOrder(h, 1), r = byOrder(h, 6);
			if (l != null)
				h.put("leftname", l.getString("hero_name"));
			if (r != null)
				h.put("rightname", r.getString("hero_name"));
		}
	}

	/** Takes the hero out of the room and gives back the fight points it paid. */
	private static void remove(State s, JSONObject h, String pid) throws Exception {
		JSONArray ps = h.getJSONArray("players");
		for (int i = 0; i < ps.length(); i++)
			if (ps.getJSONObject(i).getString("pid").equals(pid)) {
				JSONObject pi = (JSONObject) ps.remove(i);
				Hero hero = s.hero(pid);
				if (hero != null && !pi.has("employed_by"))
					hero.player.put("fight_count", Math.max(0, hero.player.getInt("fight_count") - pi.optInt("paid")));
				break;
			}
		counts(h);
	}

	// ---- chat

	private static JSONArray chat(JSONObject h) throws Exception {
		if (!h.has("chat"))
			h.put("chat", new JSONArray());
		return h.getJSONArray("chat");
	}

	/** WeiDota.HostChatSendResult: the lines after after_cid, newest first, and the last cid. */
	private static JSONObject chatSince(JSONObject h, int after) throws Exception {
		JSONArray all = chat(h), recent = new JSONArray();
		int last = after;
		for (int i = all.length() - 1; i >= 0; i--) {
			JSONObject e = all.getJSONObject(i);
			last = Math.max(last, e.getInt("cid"));
			if (e.getInt("cid") > after)
				recent.put(e);
		}
		return new JSONObject().put("last_cid", last).put("recent", recent);
	}

	// ---- sub-games

	/** WeiDota.SubGameInfo of a catalogue entry: its drop as items. */
	private static JSONObject subgame(State s, JSONObject sg) throws Exception {
		JSONObject out = new JSONObject(sg.toString());
		JSONArray drop = new JSONArray(), names = sg.optJSONArray("drop");
		for (int i = 0; names != null && i < names.length(); i++)
			if (s.find("items", "name", names.getString(i)) != null)
				drop.put(s.find("items", "name", names.getString(i)));
		return out.put("drop", drop);
	}

	// ---- the fight

	/** A hero's fighter with the bonus of its role: 肉盾 health, DPS damage, 法力 mana, 辅助 armor (each +20%). */
	private static FightEngine.Fighter fighter(Hero h, String strategy) throws Exception {
		JSONObject p = new JSONObject(h.player.toString()).put("strategy", strategy);
		if (strategy.equals("rou"))
			p.put("max_blood", p.getInt("max_blood") * 6 / 5);
		else if (strategy.equals("dps"))
			p.put("damage", new JSONArray().put(p.getJSONArray("damage").getInt(0) * 6 / 5).put(p.getJSONArray("damage").getInt(1) * 6 / 5));
		else if (strategy.equals("magic"))
			p.put("max_mana", p.getInt("max_mana") * 6 / 5);
		else
			p.put("armor", p.getDouble("armor") * 1.2 + 1);
		return new FightEngine.Fighter(p);
	}

	/** Fights the room now: writes its start, length and log, pays every hero and keeps the result. */
	static void run(State s, JSONObject h) throws Exception {
		String type = h.getString("type");
		boolean monsters = type.equals("subgame") || type.equals("super");
		List<FightEngine.Fighter> left = new ArrayList<FightEngine.Fighter>(), right = new ArrayList<FightEngine.Fighter>();
		List<String> leftPids = new ArrayList<String>(), rightPids = new ArrayList<String>();
		JSONArray ps = h.getJSONArray("players");
		List<JSONObject> sorted = new ArrayList<JSONObject>();
		for (int i = 0; i < ps.length(); i++)
			sorted.add(ps.getJSONObject(i));
		Collections.sort(sorted, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return a.optInt("real_order") - b.optInt("real_order");
			}
		});
		for (JSONObject pi : sorted) {
			Hero hero = s.hero(pi.getString("pid"));
			if (hero == null)
				continue;
			boolean l = monsters || pi.getInt("real_order") <= 5;
			(l ? left : right).add(fighter(hero, pi.getString("strategy")));
			(l ? leftPids : rightPids).add(pi.has("employed_by") ? "" : hero.pid);
		}
		JSONObject sg = monsters ? s.find("subgames", "id", h.getInt("sgid")) : null;
		int monsterLvs = 0;
		if (monsters) {
			JSONArray ms = sg.getJSONArray("monsters");
			for (int i = 0; i < ms.length(); i++) {
				int lv = ms.getJSONObject(i).getInt("lv");
				right.add(new FightEngine.Fighter(Fights.made(ms.getJSONObject(i), lv, 12 + 4 * lv / 5)));
				monsterLvs += lv;
			}
		}
		if (left.isEmpty() || right.isEmpty())
			throw new GameError("双方都要有玩家才能开始战斗");
		FightEngine engine = new FightEngine(Fights.random);
		engine.tick = 10;
		if (monsters)
			engine.limit = 180000;
		else {
			engine.revive = 15000;
			engine.limit = 120000;
		}
		JSONObject arena = engine.fight(left, right);
		int result = arena.getInt("result"), duration = arena.getInt("duration");
		JSONArray text = new JSONArray().put(textRecord(0, "战斗开始！" + names(left) + " VS " + names(right)));
		JSONArray progress = arena.getJSONArray("progress");
		for (int i = 0; i < progress.length(); i++)
			if ("TextRecord".equals(progress.getJSONObject(i).optString("class")))
				text.put(progress.getJSONObject(i));
		String end = monsters ? (result == 1 ? "副本挑战成功！" : "副本挑战失败！") : result == 1 ? "近卫军团胜利！" : result == 2 ? "天灾军团胜利！" : "平局！";
		text.put(textRecord(duration / engine.tick, end));
		h.put("start_time", State.now()).put("game_time", (duration + 999) / 1000).put("text_replay", text);

		JSONObject rewards = new JSONObject();
		JSONArray marks = arena.getJSONObject("markboard").getJSONArray("left");
		for (int i = 0; i < leftPids.size(); i++)
			reward(s, h, sg, leftPids.get(i), result == 1 ? 1 : result == 3 ? 3 : 2, monsterLvs, marks.getJSONObject(i), rewards);
		marks = arena.getJSONObject("markboard").getJSONArray("right");
		for (int i = 0; i < rightPids.size(); i++)
			reward(s, h, sg, rightPids.get(i), result == 2 ? 1 : result == 3 ? 3 : 2, 0, marks.getJSONObject(i), rewards);
		if (isUnion(h) && result != 3)
			unionResult(s, h, h.optString(result == 1 ? "leftUnionId" : "rightUnionId"), h.optString(result == 1 ? "rightUnionId" : "leftUnionId"));
		s.table("fights").put(h.optString("ffid"), new JSONObject().put("arena", arena).put("rewards", rewards).put("seen", new JSONArray()));
	}

	private static JSONObject textRecord(int time, String text) throws Exception {
		return new JSONObject().put("class", "TextRecord").put("time", time).put("text", text).put("type", 0);
	}

	private static String names(List<FightEngine.Fighter> side) {
		StringBuilder b = new StringBuilder();
		for (FightEngine.Fighter f : side)
			b.append(b.length() > 0 ? "，" : "").append(f.name());
		return b.toString();
	}

	/**
	 * Pays one hero (pid "" = a hired friend, who gets nothing): against heroes a win gives 30+10*lv exp,
	 * 50*lv gold and 2 honor, a draw half, a loss 10+2*lv exp; an instance won gives 10 exp and 20 gold
	 * per level of its monsters and 1 honor, and its drop with the sub-game's drop_rate (%) to the
	 * creator of an instance or to every hero of a super instance (1% when lost).
	 */
	private static void reward(State s, JSONObject h, JSONObject sg, String pid, int result, int monsterLvs, JSONObject mark,
			JSONObject rewards) throws Exception {
		Hero hero = s.hero(pid);
		if (hero == null)
			return;
		JSONObject fr = Fights.result(result);
		int lv = hero.player.getInt("lv");
		boolean won = result == 1;
		if (sg == null)
			Fights.pay(hero, fr, won ? 30 + 10 * lv : result == 3 ? 15 + 5 * lv : 10 + 2 * lv, won ? 50 * lv : result == 3 ? 25 * lv : 0,
					won ? 2 : result == 3 ? 1 : 0);
		else if (won)
			Fights.pay(hero, fr, 10 * monsterLvs, 20 * monsterLvs, 1);
		if (sg != null && sg.optJSONArray("drop") != null && sg.getJSONArray("drop").length() > 0
				&& (sg.optBoolean("super") || pid.equals(h.getString("creater")))
				&& Fights.random.nextInt(100) < (won ? sg.optInt("drop_rate") : sg.optBoolean("super") ? 1 : 0)) {
			JSONObject item = s.find("items", "name", sg.getJSONArray("drop").getString(0));
			if (item != null && hero.addItem(item))
				fr.getJSONArray("drop_items").put(item);
			else if (item != null)
				fr.put("inventory_full", true);
		}
		if (hero.player.getInt("lv") > lv)
			fr.getJSONArray("messages").put("恭喜你升到了" + hero.player.getInt("lv") + "级！");
		mark.put("get_exp", fr.getInt("get_exp")).put("get_honor", fr.getInt("get_honor"));
		rewards.put(pid, fr);
	}

	/** A union battle won: the winner's union gains 100 exp and its fighters 10 contribution, the loser's lose as much. */
	private static void unionResult(State s, JSONObject host, String winner, String loser) throws Exception {
		for (String id : new String[] { winner, loser }) {
			JSONObject u = s.table("unions").optJSONObject(id);
			if (u == null)
				continue;
			int sign = id.equals(winner) ? 1 : -1;
			u.put("exp", Math.max(0, u.getInt("exp") + sign * 100));
			JSONObject info = Unions.info(u);
			for (Iterator<String> it = u.getJSONObject("members").keys(); it.hasNext();) {
				String pid = it.next();
				JSONObject m = u.getJSONObject("members").getJSONObject(pid);
				Hero h = s.hero(pid);
				if (m.getInt("status") > 0 && player(host, pid) != null)
					m.put("honor", Math.max(0, m.optInt("honor") + sign * 10));
				if (m.getInt("status") > 0 && h != null)
					h.player.put("union", new JSONObject(info.toString()));
			}
		}
	}
}
