// Stand-in for the game's server: one-on-one fights (monsters, river, ladder, bosses, goddess, messengers, chat).
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * player_fight runs FightEngine on the hero (or its messenger) and the opponent, then charges the
 * day's fight points (chat fights are free) and pays the rewards. It keeps the river opponent
 * (secret "solo_opponent"), the river record ("solo_win"/"solo_total"), the bosses' state
 * (table "bosses"), the goddess's guardian (table "goddess", secret "guard_time") and the ladder
 * (list "ladder": pids, best first).
 */
public class Fights extends Area {
	static final Random random = new Random();
	/** Fight points per kind of fight, and what the goddess costs in gold. */
	static final int BIRD_COST = 3, GODDESS_COST = 5, GODDESS_GOLD = 10000;

	public Object player_fight(Call c) throws Exception {
		Hero h = c.hero();
		JSONObject p = h.player;
		int type = c.num("oppoType");
		String oppo = c.text("oppoPid"), fightType = c.str("fightType");
		boolean chat = "chat".equals(fightType) || "chatkill".equals(fightType);
		newDay(h);
		JSONObject me = p, opponent, boss = null;
		Hero other = null;
		int cost = 1, gold = 0, monsterLv = 0;
		if (type == 1) {
			int level = Arrays.asList("1", "2", "3").indexOf(oppo) + 1;
			if (level == 0)
				throw new GameError("没有这种野怪：" + oppo);
			monsterLv = p.getInt("lv") * level;
			opponent = monster(c.state, level, monsterLv);
		} else if (type == 3 || type == 5) {
			other = c.state.hero(oppo);
			if (other == null && type == 3)
				other = c.state.heroBy("sina_id", oppo);
			if (other == h)
				throw new GameError("不能和自己战斗");
			if (other == null && type == 3 && c.str("weiboName") != null)
				opponent = weiboFighter(c, p);
			else if (other == null)
				throw new GameError("对手不存在");
			else
				opponent = other.player;
			if (type == 5) {
				if (p.isNull("bird") || other.player.isNull("bird"))
					throw new GameError(p.isNull("bird") ? "你还没有信使" : "对方还没有信使");
				me = p.getJSONObject("bird");
				opponent = other.player.getJSONObject("bird");
				cost = BIRD_COST;
			}
		} else if (type == 4) {
			boss = boss(c.state, oppo);
			if (boss == null)
				throw new GameError("没有这个BOSS：" + oppo);
			if (boss.getInt("revive_time") > State.now())
				throw new GameError("该BOSS已经被杀死，请耐心等待其复活。");
			if (boss.has("id")) {
				cost = GODDESS_COST;
				gold = GODDESS_GOLD;
			}
			opponent = bossFighter(boss);
		} else
			throw new GameError("不能这样战斗：" + type);
		if (!chat && p.getInt("max_fight_count") - p.getInt("fight_count") < cost)
			throw new GameError("今日战斗次数不够了（需要" + cost + "点）");
		if (p.getInt("gold") < gold)
			throw new GameError("金币不足，挑战需要" + gold + "金币");

		if ("seige".equals(fightType) && other != null)
			Teams.seigeFight(c.state, h, other, null);
		FightEngine engine = new FightEngine(random);
		JSONObject arena = engine.fight(Collections.singletonList(new FightEngine.Fighter(me)),
				Collections.singletonList(new FightEngine.Fighter(opponent)));
		int result = arena.getInt("result");
		if ("seige".equals(fightType) && other != null)
			Teams.seigeFight(c.state, h, other, arena);
		JSONObject fr = result(result).put("arena", arena);
		if (!chat)
			p.put("fight_count", p.getInt("fight_count") + cost);
		p.put("gold", p.getInt("gold") - gold);
		int lv = p.getInt("lv");
		boolean won = result == 1;
		if (type == 1 && won)
			pay(h, fr, 10 * monsterLv, monsterLv * (5 + random.nextInt(11)), 0);
		else if (type == 3 && "ladder".equals(fightType))
			ladderFight(c.state, h, other, won, fr);
		else if (type == 3 && "solo".equals(fightType)) {
			h.secret.put("solo_total", h.secret.optInt("solo_total") + 1).put("solo_win", h.secret.optInt("solo_win") + (won ? 1 : 0));
			if (won)
				pay(h, fr, 5 * opponent.getInt("lv") + 10, 10 * opponent.getInt("lv"), 1);
		} else if (type == 3 && "chatkill".equals(fightType)) {
			if (result != 2)
				killing(c.state, h.pid);
			if (result != 1 && other != null)
				killing(c.state, other.pid);
		} else if (type == 3 && !chat && won)
			pay(h, fr, 5 * opponent.getInt("lv"), 0, 0);
		else if (type == 4)
			bossFight(c.state, h, boss, won, fr);
		else if (type == 5 && !chat && won) {
			int blv = opponent.getInt("lv");
			Hero bird = new Hero(h.pid, me);
			bird.gainExp(10 * blv);
			fr.put("get_exp", 10 * blv);
			pay(h, fr, 0, 20 * blv, 0);
			if (me.getInt("lv") > blv)
				fr.getJSONArray("messages").put("你的信使升到了" + me.getInt("lv") + "级！");
		}
		if (p.getInt("lv") > lv)
			fr.getJSONArray("messages").put("恭喜你升到了" + p.getInt("lv") + "级！");
		if (!chat && p.isNull("bird") && p.getInt("lv") >= Bird.LEVEL)
			fr.getJSONArray("messages").put("你领到了一只信使【" + Bird.give(c.state, h).getString("name") + "】，快去看看吧！");
		return fr.put("new_me", p);
	}

	/** A FightResult's own fields for one hero: result 1 won, 3 draw, 2 lost; nothing gained yet. */
	static JSONObject result(int result) throws Exception {
		return new JSONObject().put("result", result).put("get_exp", 0).put("get_gold", 0).put("get_score", 0).put("get_honor", 0)
				.put("get_holy_sword", false).put("inventory_full", false).put("drop_items", new JSONArray()).put("messages", new JSONArray());
	}

	/** Adds the exp, gold and honor to the hero and to the result. */
	static void pay(Hero h, JSONObject fr, int exp, int gold, int honor) throws Exception {
		JSONObject p = h.player;
		p.put("gold", p.getInt("gold") + gold).put("honor", p.getInt("honor") + honor);
		h.gainExp(exp);
		fr.put("get_exp", fr.getInt("get_exp") + exp).put("get_gold", fr.getInt("get_gold") + gold)
				.put("get_honor", fr.getInt("get_honor") + honor);
	}

	/** The day's fight points start again each day (UTC+8). */
	static void newDay(Hero h) throws Exception {
		int today = Home.day(State.now());
		if (h.secret.optInt("fight_day", today) != today)
			h.player.put("fight_count", 0);
		h.secret.put("fight_day", today);
	}

	/** A monster of strength level (1..3) at hero level lv: a catalogue monster with one random skill. */
	static JSONObject monster(State state, int level, int lv) throws Exception {
		List<JSONObject> kinds = new ArrayList<JSONObject>();
		JSONArray all = state.catalogue("monsters");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).optInt("level") == level)
				kinds.add(all.getJSONObject(i));
		JSONObject kind = kinds.isEmpty() ? new JSONObject().put("name", "野怪").put("type", 1) : kinds.get(random.nextInt(kinds.size()));
		JSONObject m = made(kind, lv, 12 + 4 * lv / 5);
		List<JSONObject> skills = new ArrayList<JSONObject>();
		JSONArray catalogue = state.catalogue("skills");
		for (int i = 0; i < catalogue.length(); i++) {
			JSONObject s = catalogue.getJSONObject(i);
			if (!s.optBoolean("sign") && s.optInt("lvreq") <= lv)
				skills.add(s);
		}
		JSONArray own = kind.optJSONArray("skills");
		for (int i = 0; own != null && i < own.length(); i++)
			skills.add(own.getJSONObject(i));
		if (!skills.isEmpty())
			m.getJSONArray("skills").put(skills.get(random.nextInt(skills.size())));
		return m;
	}

	/** A fighter's Player JSON: name, icon and type of the entry, level lv, each attribute at (the entry's or) base, +4 on its main one. */
	static JSONObject made(JSONObject kind, int lv, int base) throws Exception {
		int type = kind.optInt("type", 1);
		Hero m = Hero.create("0", kind.getString("name"), kind.optString("icon"), type);
		JSONObject p = m.player;
		p.put("lv", lv).put("total_exp", Hero.lvStart(lv));
		p.put("base_strength", kind.optInt("strength", base + (type == 1 ? 4 : 0)));
		p.put("base_agility", kind.optInt("agility", base + (type == 2 ? 4 : 0)));
		p.put("base_intelligence", kind.optInt("intelligence", base + (type == 3 ? 4 : 0)));
		m.recompute();
		return p;
	}

	/** A Weibo friend without a hero: a fighter of its name and picture, stronger with more followers. */
	private JSONObject weiboFighter(Call c, JSONObject me) throws Exception {
		int lv = Math.max(1, Math.min(me.getInt("lv") + 2, 1 + c.num("weiboFollowers") / 100));
		JSONObject kind = new JSONObject().put("name", c.str("weiboName")).put("icon", c.text("weiboIcon")).put("type", 1 + random.nextInt(3));
		return made(kind, lv, 12 + 4 * lv / 5);
	}

	/** The catalogue boss (or special boss) of that name with its state, or null. */
	static JSONObject boss(State state, String name) throws Exception {
		JSONObject b = state.find("bosses", "name", name);
		if (b == null)
			b = state.find("special_bosses", "name", name);
		if (b == null)
			return null;
		JSONObject st = state.table("bosses").optJSONObject(name);
		b.put("revive_time", st == null ? 0 : st.getInt("revive_time")).put("kill_count", st == null ? 0 : st.getInt("kill_count"));
		b.put("killed_by", st == null ? JSONObject.NULL : st.opt("killed_by"));
		return b;
	}

	private static JSONObject bossFighter(JSONObject boss) throws Exception {
		JSONObject p = made(boss, boss.getInt("lv"), 15 + 2 * boss.getInt("lv"));
		p.put("skills", boss.has("skills") ? boss.getJSONArray("skills") : new JSONArray());
		return p;
	}

	private static void bossFight(State state, Hero h, JSONObject boss, boolean won, JSONObject fr) throws Exception {
		String name = boss.getString("name");
		JSONObject st = state.table("bosses").optJSONObject(name);
		if (st == null)
			state.table("bosses").put(name, st = new JSONObject().put("revive_time", 0).put("kill_count", 0).put("killed_by", JSONObject.NULL));
		if (!won) {
			st.put("kill_count", st.getInt("kill_count") + 1);
			return;
		}
		pay(h, fr, boss.optInt("kill_exp"), boss.optInt("kill_gold"), boss.optInt("kill_score"));
		String me = h.player.getString("name");
		if (boss.has("id"))
			guard(state, h, fr);
		else {
			st.put("revive_time", State.now() + boss.optInt("revive", 600)).put("killed_by", me);
			Home.announce(state, me + "击杀了BOSS【" + name + "】！");
		}
		JSONArray drop = boss.optJSONArray("drop");
		for (int i = 0; drop != null && i < drop.length(); i++) {
			JSONObject item = drop.optJSONObject(i) != null ? drop.getJSONObject(i) : state.find("items", "name", drop.getString(i));
			if (item == null || random.nextInt(100) >= boss.optInt("drop_rate", 100))
				continue;
			if (h.addItem(item)) {
				fr.getJSONArray("drop_items").put(item);
				fr.getJSONArray("messages").put("获得物品：" + item.getString("name"));
				if (item.optBoolean("holy_sword"))
					fr.put("get_holy_sword", true);
			} else
				fr.put("inventory_full", true).getJSONArray("messages").put("背包已满，" + item.getString("name") + "掉在地上了");
		}
	}

	/** The winner against the goddess becomes her guardian; the last one's guard time is counted. */
	private static void guard(State state, Hero h, JSONObject fr) throws Exception {
		JSONObject g = state.table("goddess");
		Hero last = state.hero(g.optString("pid", null));
		if (last != null)
			last.secret.put("guard_time", guardTime(state, last));
		g.put("pid", h.pid).put("since", State.now());
		h.secret.put("guard_time", h.secret.optInt("guard_time"));
		fr.getJSONArray("messages").put("你成为了守护女神的守护者！");
	}

	/** Seconds the hero has guarded the goddess, now included. */
	static int guardTime(State state, Hero h) {
		JSONObject g = state.table("goddess");
		return h.secret.optInt("guard_time") + (h.pid.equals(g.optString("pid")) ? State.now() - g.optInt("since") : 0);
	}

	private static void killing(State state, String pid) throws Exception {
		JSONObject t = state.table("killings"), k = t.optJSONObject(pid);
		if (k == null)
			t.put(pid, k = new JSONObject().put("kills", 0));
		k.put("kills", k.getInt("kills") + 1);
	}

	/** The ladder's pids, best first, with the hero's added at the end when it isn't on it. */
	static JSONArray ladder(State state, Hero h) {
		JSONArray l = state.list("ladder");
		for (int i = l.length() - 1; i >= 0; i--)
			if (state.hero(l.optString(i)) == null)
				l.remove(i);
		if (h != null && rank(l, h.pid) == 0)
			l.put(h.pid);
		return l;
	}

	/** 1-based rank on the ladder, 0 when not on it. */
	static int rank(JSONArray ladder, String pid) {
		for (int i = 0; i < ladder.length(); i++)
			if (pid.equals(ladder.optString(i)))
				return i + 1;
		return 0;
	}

	/** Beating a better-ranked hero takes his place; he moves to the winner's. */
	private static void ladderFight(State state, Hero h, Hero other, boolean won, JSONObject fr) throws Exception {
		if (other == null)
			throw new GameError("天梯上没有这个对手");
		ladder(state, other);
		JSONArray l = ladder(state, h);
		int mine = rank(l, h.pid), his = rank(l, other.pid);
		if (!won)
			return;
		pay(h, fr, 0, 0, 2);
		if (his < mine) {
			l.put(his - 1, h.pid).put(mine - 1, other.pid);
			fr.getJSONArray("messages").put("你的天梯排名上升到第" + his + "名！");
		}
	}

	/** myrank and the ten heroes ranked just above the hero (or below, for the first). */
	public Object player_get_ladder(Call c) throws Exception {
		Hero h = c.hero();
		JSONArray l = ladder(c.state, h), list = new JSONArray();
		int mine = rank(l, h.pid);
		int from = mine == 1 ? 2 : Math.max(1, mine - 10), to = mine == 1 ? Math.min(l.length(), 11) : mine - 1;
		for (int r = from; r <= to; r++) {
			JSONObject p = c.state.hero(l.getString(r - 1)).player;
			list.put(new JSONObject().put("pid", l.getString(r - 1)).put("name", p.getString("name")).put("icon", p.optString("icon"))
					.put("type", p.getInt("type")).put("lv", p.getInt("lv")).put("ladder", r));
		}
		return new JSONObject().put("myrank", mine).put("ladder", list);
	}

	/** The river opponent: the kept one, or (reset) another hero near level lv. */
	public Object player_solo_search(Call c) throws Exception {
		Hero h = c.hero();
		Hero kept = c.state.hero(h.secret.optString("solo_opponent", null));
		if (kept == null || c.bool("reset")) {
			kept = near(c, h, kept, false);
			h.secret.put("solo_opponent", kept.pid);
		}
		return found(kept.pid, kept.player);
	}

	/** Another hero with a messenger, its messenger near level lv. */
	public Object player_bird_solo_search(Call c) throws Exception {
		Hero h = c.hero(), o = near(c, h, null, true);
		return found(o.pid, o.player.getJSONObject("bird"));
	}

	/** A random other hero (with a bird) whose (bird's) level is within 5 of lv, else the nearest; not the one to skip when there are others. */
	private static Hero near(Call c, Hero me, Hero skip, final boolean bird) throws Exception {
		final int lv = c.num("lv");
		List<Hero> all = new ArrayList<Hero>(), close = new ArrayList<Hero>();
		for (Hero o : c.state.heroes.values())
			if (o != me && (!bird || !o.player.isNull("bird")))
				all.add(o);
		if (all.size() > 1)
			all.remove(skip);
		if (all.isEmpty())
			throw new GameError(bird ? "没有找到其他信使，过一会儿再来吧" : "河道里一个人也没有，过一会儿再来吧");
		for (Hero o : all)
			if (Math.abs(level(o, bird) - lv) <= 5)
				close.add(o);
		if (!close.isEmpty())
			return close.get(random.nextInt(close.size()));
		return Collections.min(all, new Comparator<Hero>() {
			public int compare(Hero a, Hero b) {
				return Math.abs(level(a, bird) - lv) - Math.abs(level(b, bird) - lv);
			}
		});
	}

	private static int level(Hero h, boolean bird) {
		return (bird ? h.player.optJSONObject("bird") : h.player).optInt("lv");
	}

	private static JSONObject found(String pid, JSONObject p) throws Exception {
		return new JSONObject().put("pid", pid).put("hero_name", p.getString("name")).put("hero_icon", p.optString("icon"));
	}

	/** The catalogue's bosses with their state, lowest level first. */
	public Object list_bosses(Call c) throws Exception {
		c.hero();
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = c.state.catalogue("bosses");
		for (int i = 0; i < all.length(); i++)
			list.add(boss(c.state, all.getJSONObject(i).getString("name")));
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return a.optInt("lv") - b.optInt("lv");
			}
		});
		return new JSONArray(list);
	}

	/** The state of each named boss, in the order asked. */
	public Object stat_boss(Call c) throws Exception {
		c.hero();
		JSONArray out = new JSONArray();
		for (String name : c.text("bossNames").split(",")) {
			JSONObject b = boss(c.state, name);
			if (b == null)
				throw new GameError("没有这个BOSS：" + name);
			out.put(new JSONObject().put("name", name).put("revive_time", b.get("revive_time")).put("killed_by", b.get("killed_by"))
					.put("kill_count", b.get("kill_count")));
		}
		return out;
	}

	/** The special boss of that id (1001: the guardian goddess), as a SoloSearchResult. */
	public Object get_special_boss(Call c) throws Exception {
		c.hero();
		JSONObject b = c.state.find("special_bosses", "id", c.text("id"));
		if (b == null)
			throw new GameError("没有这个BOSS：" + c.text("id"));
		return found(c.text("id"), b);
	}
}
