// Stand-in for the game's server: one hero, kept as the JSON of WeiDota.Player plus its secrets.
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class Hero {
	public final String pid;
	/** The fields of WeiDota.Player: what player_main answers. */
	public final JSONObject player;
	/** What the client never sees: "pass", "sina_id", "invited_by"... */
	public final JSONObject secret = new JSONObject();

	Hero(String pid, JSONObject player) {
		this.pid = pid;
		this.player = player;
	}

	/** A new level-1 hero of type 1 (strength), 2 (agility) or 3 (intelligence). */
	static Hero create(String pid, String name, String icon, int type) throws Exception {
		JSONObject p = new JSONObject();
		p.put("pid", pid).put("name", name).put("icon", icon).put("type", type);
		p.put("lv", 1).put("total_exp", 0).put("gold", 1000).put("score", 0).put("honor", 0);
		p.put("base_strength", type == 1 ? 20 : 15).put("base_agility", type == 2 ? 20 : 15)
				.put("base_intelligence", type == 3 ? 20 : 15);
		p.put("unused_status_points", 0).put("get_daily_reward_time", 0).put("magic_resist", 25);
		p.put("inv_size", 12).put("fight_count", 0).put("max_fight_count", 100).put("skill_group", 0);
		p.put("skills", new JSONArray()).put("items", new JSONArray());
		p.put("union", JSONObject.NULL).put("bird", JSONObject.NULL);
		Hero h = new Hero(pid, p);
		h.recompute();
		return h;
	}

	/** Total exp at which level lv starts (lv 1: 0, lv 2: 100, lv 3: 300...), as the client counts. */
	public static int lvStart(int lv) {
		return 50 * lv * (lv - 1);
	}

	/** Adds exp; each level gained gives 3 status points. */
	public void gainExp(int n) throws Exception {
		int total = player.getInt("total_exp") + n;
		int lv = player.getInt("lv");
		while (total >= lvStart(lv + 1)) {
			lv++;
			player.put("unused_status_points", player.getInt("unused_status_points") + 3);
		}
		player.put("total_exp", total).put("lv", lv);
		recompute();
	}

	/**
	 * Works out every derived field from the base attributes, the level and the equipped items;
	 * an item may carry "add": {"strength", "agility", "intelligence", "blood", "mana", "damage",
	 * "armor"} bonuses, counted while it is equipped.
	 */
	public void recompute() throws Exception {
		JSONObject p = player;
		int lv = p.getInt("lv"), total = p.getInt("total_exp");
		p.put("exp", new JSONArray().put(total - lvStart(lv)).put(lvStart(lv + 1) - lvStart(lv)));
		p.put("equip_size", Math.min(12, 6 + lv / 50));
		JSONObject add = new JSONObject();
		JSONArray items = p.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i);
			JSONObject a = it.optJSONObject("add");
			if (a != null && equipped(it))
				for (String k : new String[] { "strength", "agility", "intelligence", "blood", "mana", "damage", "armor" })
					add.put(k, add.optDouble(k, 0) + a.optDouble(k, 0));
		}
		int bs = p.getInt("base_strength"), ba = p.getInt("base_agility"), bi = p.getInt("base_intelligence");
		int s = bs + add.optInt("strength"), a = ba + add.optInt("agility"), in = bi + add.optInt("intelligence");
		p.put("strength", s).put("agility", a).put("intelligence", in);
		p.put("base_blood", 150 + 19 * bs).put("max_blood", 150 + 19 * s + add.optInt("blood"));
		p.put("base_mana", 13 * bi).put("max_mana", 13 * in + add.optInt("mana"));
		p.put("blood", p.getInt("max_blood")).put("mana", p.getInt("max_mana"));
		int type = p.getInt("type");
		int basePrimary = type == 1 ? bs : type == 2 ? ba : bi, primary = type == 1 ? s : type == 2 ? a : in;
		int bonus = primary + add.optInt("damage");
		p.put("base_damage", new JSONArray().put(20 + basePrimary).put(30 + basePrimary));
		p.put("damage", new JSONArray().put(20 + bonus).put(30 + bonus));
		double armor = a / 7.0 + add.optDouble("armor", 0);
		p.put("base_armor", Math.round(ba / 0.7) / 10.0).put("armor", Math.round(armor * 10) / 10.0);
		p.put("armor_effect", Math.round(1000 * (1 - 0.06 * armor / (1 + 0.06 * armor))) / 1000.0);
	}

	/** Whether the hero's item is equipped: in slot -3 or in one of the first equip_size slots. */
	boolean equipped(JSONObject item) throws Exception {
		int pos = item.optInt("pos");
		return pos == -3 || pos >= 1 && pos <= player.getInt("equip_size");
	}

	/** Puts an owned copy of the item in the first free inventory slot; false when the inventory is full. */
	public boolean addItem(JSONObject item) throws Exception {
		JSONArray items = player.getJSONArray("items");
		int first = player.getInt("equip_size") + 1, last = first + player.getInt("inv_size") - 1;
		for (int pos = first; pos <= last; pos++) {
			boolean taken = false;
			for (int i = 0; i < items.length(); i++)
				taken |= items.getJSONObject(i).optInt("pos") == pos;
			if (!taken) {
				items.put(new JSONObject(item.toString()).put("pos", pos));
				return true;
			}
		}
		return false;
	}
}
