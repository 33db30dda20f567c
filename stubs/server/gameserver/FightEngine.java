// Stand-in for the game's server: the fight simulation behind every FightResult (1v1 and team fights).
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Fights two sides of fighters round by round and writes the WeiDota.Arena JSON of it.
 * <pre>
 *   List&lt;FightEngine.Fighter&gt; left = ..., right = ...;   // new Fighter(playerJson) each: a hero's
 *                                                      // player, a monster, a boss or a bird (WeiDota.Player fields)
 *   FightEngine e = new FightEngine(random);           // 1v1: times in ms, no revive, 2 minutes at most
 *   e.tick = 10; e.revive = 15000; e.limit = 300000;    // a 5v5 replay: 10 ms ticks, dead heroes revive
 *   JSONObject arena = e.fight(left, right);           // arena.result: 1 left won, 2 right won, 3 draw
 *   // then each Fighter's kills / deaths / helps; arena.markboard holds them (fill get_exp/get_honor).
 * </pre>
 * A fighter acts every attack_interval ms (agility makes it faster): it casts the first active skill
 * whose cooldown is over and whose mana it has, else it attacks. Skill entries may carry the fight
 * fields "damage" (magic), "heal", "stun"/"hex" (ms), "mana_burn", and the passive chances (%) "crit",
 * "evade", "bash" (stuns for "stun" ms). A stunned fighter (effect 晕眩) does nothing; a hexed one
 * (妖术) casts nothing and hits for a third. Armor cuts physical damage, magic_resist (%) magic.
 * Team fights (a side of more than one, or revive) also get InitialRecord, KillRecord, TextRecord
 * (kill-streak sounds), ReviveRecord and every fighter's state in each AttackRecord (lefts/rights).
 * The fight ends when a side is all dead (no revive) or at the limit, where kills and then the
 * health left decide.
 */
public class FightEngine {
	public int tick = 1, revive = 0, limit = 120000;
	private final Random random;
	private final JSONArray progress = new JSONArray();
	private List<Fighter> left, right;
	private boolean team;
	private int kills;

	public FightEngine(Random random) {
		this.random = random;
	}

	public static class Fighter {
		public final JSONObject player;
		public int kills, deaths, helps, side, index;
		int maxBlood, blood, maxMana, mana, dmgMin, dmgMax, strength, agility, intelligence, magicResist;
		double armor;
		int next, stunUntil, hexUntil, reviveAt = -1, streak, multi, lastKill = -100000;
		final List<JSONObject> skills = new ArrayList<JSONObject>();
		final int[] cooldownUntil;
		final List<JSONObject> active = new ArrayList<JSONObject>();
		final int[] lastHitBy = new int[64];

		/** A fighter with the stats and skills of a WeiDota.Player JSON (its bird's first skill too). */
		public Fighter(JSONObject p) throws Exception {
			player = new JSONObject(p.toString());
			maxBlood = blood = Math.max(1, p.optInt("max_blood", 100));
			maxMana = mana = p.optInt("max_mana");
			JSONArray d = p.optJSONArray("damage");
			dmgMin = d == null ? 10 : d.getInt(0);
			dmgMax = d == null ? 10 : Math.max(dmgMin, d.getInt(1));
			strength = p.optInt("strength");
			agility = p.optInt("agility");
			intelligence = p.optInt("intelligence");
			armor = p.optDouble("armor", 0);
			magicResist = p.optInt("magic_resist");
			JSONArray s = p.optJSONArray("skills");
			for (int i = 0; s != null && i < s.length(); i++)
				skills.add(s.getJSONObject(i));
			JSONObject bird = p.optJSONObject("bird");
			if (bird != null && bird.optJSONArray("skills") != null && bird.getJSONArray("skills").length() > 0)
				skills.add(bird.getJSONArray("skills").getJSONObject(0));
			cooldownUntil = new int[skills.size()];
			player.put("blood", maxBlood).put("mana", maxMana);
		}

		public String name() {
			return player.optString("name");
		}

		int interval() {
			return Math.max(100, (int) (1700 / (1 + agility / 100.0)));
		}

		boolean dead() {
			return blood <= 0;
		}

		JSONObject passive(String field) {
			for (JSONObject s : skills)
				if (s.optInt(field) > 0)
					return s;
			return null;
		}

		JSONObject state(int now) throws Exception {
			JSONArray effects = new JSONArray();
			if (now < stunUntil)
				effects.put("晕眩");
			if (now < hexUntil)
				effects.put("妖术");
			return new JSONObject().put("max_blood", maxBlood).put("blood", Math.max(0, blood)).put("max_mana", maxMana)
					.put("mana", mana).put("strength", strength).put("agility", agility).put("intelligence", intelligence)
					.put("damage", new JSONArray().put(dmgMin).put(dmgMax)).put("armor", armor)
					.put("activeAbilities", new JSONArray(active)).put("effects", effects);
		}
	}

	/** Fights the two sides (each a non-empty list) to the end: the Arena JSON. */
	public JSONObject fight(List<Fighter> left, List<Fighter> right) throws Exception {
		this.left = left;
		this.right = right;
		team = left.size() > 1 || right.size() > 1 || revive > 0;
		List<Fighter> all = new ArrayList<Fighter>(left);
		all.addAll(right);
		for (int i = 0; i < all.size(); i++) {
			Fighter f = all.get(i);
			f.side = i < left.size() ? 1 : 2;
			f.index = i < left.size() ? i : i - left.size();
			f.next = random.nextInt(f.interval());
			if (team)
				progress.put(new JSONObject().put("class", "InitialRecord").put("time", 0).put("direction", f.side - 1)
						.put("index", f.index).put("state", f.state(0)));
		}
		int now = 0;
		while (true) {
			Fighter f = null;
			int at = Integer.MAX_VALUE;
			for (Fighter x : all) {
				int when = x.dead() ? (x.reviveAt >= 0 ? x.reviveAt : Integer.MAX_VALUE) : Math.max(x.next, x.stunUntil);
				if (when < at) {
					at = when;
					f = x;
				}
			}
			if (f == null || at > limit || allDead(left) || allDead(right))
				break;
			now = at;
			if (f.dead()) {
				f.blood = f.maxBlood;
				f.mana = f.maxMana;
				f.reviveAt = -1;
				f.stunUntil = f.hexUntil = 0;
				f.next = now + f.interval();
				progress.put(new JSONObject().put("class", "ReviveRecord").put("time", now / tick).put("direction", f.side - 1)
						.put("index", f.index).put("state", f.state(now)));
				continue;
			}
			act(f, now, all);
		}
		JSONObject arena = new JSONObject();
		arena.put("firstLeft", left.get(0).player).put("firstRight", right.get(0).player);
		arena.put("left", players(left)).put("right", players(right));
		arena.put("leftAruas", new JSONArray()).put("rightAruas", new JSONArray());
		arena.put("progress", progress).put("duration", now).put("result", result());
		arena.put("markboard", new JSONObject().put("left", marks(left)).put("right", marks(right)));
		return arena;
	}

	/** One action of f at time now: a skill, else an attack, on a living enemy. */
	private void act(Fighter f, int now, List<Fighter> all) throws Exception {
		List<Fighter> enemies = new ArrayList<Fighter>();
		for (Fighter x : f.side == 1 ? right : left)
			if (!x.dead())
				enemies.add(x);
		if (enemies.isEmpty()) {
			f.next = now + f.interval();
			return;
		}
		Fighter t = enemies.get(random.nextInt(enemies.size()));
		f.active.clear();
		t.active.clear();
		JSONObject magic = null, damage = new JSONObject().put("missed", false).put("physical", 0).put("magical", 0);
		int dir = 1;
		JSONObject skill = now < f.hexUntil ? null : readySkill(f, now);
		if (skill != null) {
			int i = f.skills.indexOf(skill);
			f.cooldownUntil[i] = now + skill.optInt("cooldown");
			f.mana -= skill.optInt("manacost");
			magic = ability('$', skill.optString("name"));
			boolean plain = skill.optInt("heal") == 0 && skill.optInt("stun") == 0 && skill.optInt("hex") == 0 && skill.optInt("mana_burn") == 0;
			int magical = skill.optInt("damage", plain ? 2 * skill.optInt("manacost") : 0);
			if (magical > 0)
				magical += f.intelligence;
			if (skill.optInt("mana_burn") > 0) {
				int burn = Math.min(t.mana, skill.optInt("mana_burn") + f.intelligence);
				t.mana -= burn;
				magical += burn;
			}
			magical = magical * (100 - t.magicResist) / 100;
			if (skill.optInt("heal") > 0) {
				f.blood = Math.min(f.maxBlood, f.blood + skill.optInt("heal") + f.intelligence);
				dir = 0;
			} else
				dir = 3;
			if (skill.optInt("stun") > 0)
				t.stunUntil = Math.max(t.stunUntil, now + skill.optInt("stun"));
			if (skill.optInt("hex") > 0)
				t.hexUntil = Math.max(t.hexUntil, now + skill.optInt("hex"));
			damage.put("magical", magical);
			f.active.add(magic);
		} else {
			JSONObject evade = t.passive("evade");
			if (random.nextInt(100) < 5 || evade != null && random.nextInt(100) < evade.optInt("evade")) {
				damage.put("missed", true);
				if (evade != null)
					t.active.add(ability('$', evade.optString("name")));
			} else {
				int base = f.dmgMin + random.nextInt(f.dmgMax - f.dmgMin + 1);
				if (now < f.hexUntil)
					base /= 3;
				JSONObject crit = f.passive("crit"), bash = f.passive("bash");
				if (crit != null && random.nextInt(100) < crit.optInt("crit")) {
					base *= 2;
					magic = ability('$', crit.optString("name"));
				} else if (bash != null && random.nextInt(100) < bash.optInt("bash")) {
					t.stunUntil = Math.max(t.stunUntil, now + bash.optInt("stun", 1000));
					magic = ability('$', bash.optString("name"));
				}
				if (magic != null)
					f.active.add(magic);
				double cut = 0.06 * t.armor / (1 + 0.06 * Math.abs(t.armor));
				damage.put("physical", (int) Math.round(base * (1 - cut)));
			}
		}
		int total = damage.getInt("physical") + damage.getInt("magical");
		t.blood -= total;
		if (total > 0 && all.indexOf(f) < t.lastHitBy.length)
			t.lastHitBy[all.indexOf(f)] = now + 1;
		f.mana = Math.min(f.maxMana, f.mana + 1 + f.intelligence / 10);
		f.next = now + f.interval();
		Fighter l = f.side == 1 ? f : t, r = f.side == 1 ? t : f;
		JSONObject rec = new JSONObject().put("class", "AttackRecord").put("time", now / tick).put("direction", f.side)
				.put("left_index", l.index).put("right_index", r.index).put("left", l.state(now)).put("right", r.state(now))
				.put("magic", magic == null ? JSONObject.NULL : magic).put("damage", damage).put("magic_dir", dir);
		if (team) {
			JSONArray ls = new JSONArray(), rs = new JSONArray();
			for (Fighter x : left)
				ls.put(x.state(now));
			for (Fighter x : right)
				rs.put(x.state(now));
			rec.put("lefts", ls).put("rights", rs);
		}
		progress.put(rec);
		if (t.dead())
			killed(t, f, now, all);
	}

	private JSONObject readySkill(Fighter f, int now) {
		for (int i = 0; i < f.skills.size(); i++) {
			JSONObject s = f.skills.get(i);
			boolean activeSkill = s.optInt("cooldown") > 0 || s.optInt("manacost") > 0;
			if (activeSkill && now >= f.cooldownUntil[i] && f.mana >= s.optInt("manacost"))
				return s;
		}
		return null;
	}

	private void killed(Fighter victim, Fighter killer, int now, List<Fighter> all) throws Exception {
		victim.blood = 0;
		victim.deaths++;
		victim.streak = 0;
		killer.kills++;
		killer.streak++;
		for (int i = 0; i < all.size() && i < victim.lastHitBy.length; i++)
			if (all.get(i) != killer && victim.lastHitBy[i] > 0 && now + 1 - victim.lastHitBy[i] <= 10000)
				all.get(i).helps++;
		java.util.Arrays.fill(victim.lastHitBy, 0);
		if (revive > 0)
			victim.reviveAt = now + revive;
		if (!team)
			return;
		progress.put(new JSONObject().put("class", "KillRecord").put("time", now / tick).put("victim", victim.name()).put("killer", killer.name()));
		killer.multi = now - killer.lastKill <= 10000 ? killer.multi + 1 : 1;
		killer.lastKill = now;
		int sound = kills++ == 0 ? 1 : killer.multi >= 2 ? Math.min(5, killer.multi) : killer.streak >= 3 ? Math.min(20, 10 + killer.streak) : 0;
		String text = killer.name() + "杀死了" + victim.name() + (sound == 1 ? "，第一滴血！" : killer.streak >= 3 ? "，" + killer.streak + "连杀！" : "");
		progress.put(new JSONObject().put("class", "TextRecord").put("time", now / tick).put("text", text).put("type", sound));
	}

	private static boolean allDead(List<Fighter> side) {
		for (Fighter f : side)
			if (!f.dead() || f.reviveAt >= 0)
				return false;
		return true;
	}

	/** 1 left won, 2 right won, 3 draw. */
	private int result() {
		boolean l = allDead(left), r = allDead(right);
		if (l != r)
			return l ? 2 : 1;
		int lk = 0, rk = 0;
		double lb = 0, rb = 0;
		for (Fighter f : left) {
			lk += f.kills;
			lb += Math.max(0, f.blood) / (double) f.maxBlood;
		}
		for (Fighter f : right) {
			rk += f.kills;
			rb += Math.max(0, f.blood) / (double) f.maxBlood;
		}
		if (lk != rk)
			return lk > rk ? 1 : 2;
		lb /= left.size();
		rb /= right.size();
		return Math.abs(lb - rb) < 1e-9 ? 3 : lb > rb ? 1 : 2;
	}

	private static JSONObject ability(char type, String name) throws Exception {
		return new JSONObject().put("type", String.valueOf(type)).put("name", name);
	}

	private static JSONArray players(List<Fighter> side) {
		JSONArray a = new JSONArray();
		for (Fighter f : side)
			a.put(f.player);
		return a;
	}

	private static JSONArray marks(List<Fighter> side) throws Exception {
		JSONArray a = new JSONArray();
		for (Fighter f : side)
			a.put(new JSONObject().put("icon", f.player.optString("icon")).put("name", f.name()).put("lv", f.player.optInt("lv"))
					.put("kill", f.kills).put("dead", f.deaths).put("help", f.helps).put("get_exp", 0).put("get_honor", 0)
					.put("strategy", f.player.optString("strategy", "dps")));
		return a;
	}
}
