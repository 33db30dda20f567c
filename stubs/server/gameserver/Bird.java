// Stand-in for the game's server: the hero's messenger (Player.bird): icon, name, skill, attribute points.
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A messenger is a Player JSON inside the hero's "bird"; a hero gets one at level LEVEL (after its
 * next fight, see Fights). Its attributes, level and exp work as a hero's (Hero on its JSON).
 */
public class Bird extends Area {
	static final int LEVEL = 2;
	static final int ICON_PRICE = 20000, NAME_PRICE = 500000, SKILL_PRICE = 100000, POINTS_PRICE = 100000;

	/** Gives the hero a new level-1 messenger of a random type, icon and skill: the messenger. */
	public static JSONObject give(State state, Hero h) throws Exception {
		JSONArray icons = state.catalogue.getJSONObject("icons").getJSONArray("bird_icons");
		Hero b = Hero.create(h.pid, h.player.getString("name") + "的信使", icons.getString(Fights.random.nextInt(icons.length())),
				1 + Fights.random.nextInt(3));
		for (String k : new String[] { "bird", "gold", "score", "honor" })
			b.player.remove(k);
		h.player.put("bird", b.player);
		JSONArray skills = skills(state, h);
		if (skills.length() > 0)
			b.player.getJSONArray("skills").put(skills.get(Fights.random.nextInt(skills.length())));
		return b.player;
	}

	/** Skills a messenger may get: not ultimate, not above its level, not one its hero has. */
	static JSONArray skills(State state, Hero h) throws Exception {
		JSONArray all = state.catalogue("skills"), out = new JSONArray(), own = h.player.getJSONArray("skills");
		int lv = h.player.getJSONObject("bird").getInt("lv");
		next: for (int i = 0; i < all.length(); i++) {
			JSONObject s = all.getJSONObject(i);
			for (int j = 0; j < own.length(); j++)
				if (own.getJSONObject(j).optString("id").equals(s.optString("id")))
					continue next;
			if (!s.optBoolean("sign") && s.optInt("lvreq") <= lv)
				out.put(s);
		}
		return out;
	}

	/** The hero's messenger (as a Hero on its JSON), after charging price gold. */
	private static Hero bird(Hero h, int price) throws Exception {
		JSONObject p = h.player;
		if (p.isNull("bird"))
			throw new GameError("你还没有信使");
		if (p.getInt("gold") < price)
			throw new GameError("金币不足，需要" + price + "金币");
		p.put("gold", p.getInt("gold") - price);
		return new Hero(h.pid, p.getJSONObject("bird"));
	}

	public Object player_bird_change_icon(Call c) throws Exception {
		Hero h = c.hero();
		String icon = c.text("icon");
		JSONArray icons = c.state.catalogue.getJSONObject("icons").getJSONArray("bird_icons");
		boolean known = false;
		for (int i = 0; i < icons.length(); i++)
			known |= icons.getString(i).equals(icon);
		if (!known)
			throw new GameError("没有这个信使头像：" + icon);
		bird(h, ICON_PRICE).player.put("icon", icon);
		return null;
	}

	public Object player_bird_change_name(Call c) throws Exception {
		Hero h = c.hero();
		String name = c.text("newName").trim();
		if (h.player.isNull("bird") || !h.player.getJSONObject("bird").getString("name").equals(c.text("oldName")))
			throw new GameError("信使名字不对");
		if (name.length() == 0)
			throw new GameError("信使名字不能为空");
		bird(h, NAME_PRICE).player.put("name", name);
		return h.player;
	}

	/** A new random skill, another than its current one when there is one. */
	public Object player_bird_random_skill(Call c) throws Exception {
		Hero h = c.hero();
		if (h.player.isNull("bird"))
			throw new GameError("你还没有信使");
		JSONArray current = h.player.getJSONObject("bird").getJSONArray("skills");
		List<Object> choice = new ArrayList<Object>();
		JSONArray all = skills(c.state, h);
		for (int i = 0; i < all.length(); i++)
			if (current.length() == 0 || !current.getJSONObject(0).optString("id").equals(all.getJSONObject(i).optString("id")))
				choice.add(all.get(i));
		if (choice.isEmpty())
			throw new GameError("没有可以洗到的技能");
		bird(h, SKILL_PRICE).player.put("skills", new JSONArray().put(choice.get(Fights.random.nextInt(choice.size()))));
		return h.player;
	}

	/**
	 * usePoints 1: the unused points go to random attributes (free); 0: every point above the first
	 * 10 of each attribute is dealt out again at random (100 000 gold).
	 */
	public Object player_bird_random_points(Call c) throws Exception {
		Hero h = c.hero();
		boolean reset = c.num("usePoints") == 0;
		JSONObject b = h.player.optJSONObject("bird");
		if (!reset && b != null && b.getInt("unused_status_points") == 0)
			throw new GameError("信使没有未分配的属性点");
		Hero bird = bird(h, reset ? POINTS_PRICE : 0);
		b = bird.player;
		String[] attrs = { "base_strength", "base_agility", "base_intelligence" };
		int points = b.getInt("unused_status_points");
		if (reset)
			for (String a : attrs) {
				points += b.getInt(a) - 10;
				b.put(a, 10);
			}
		for (; points > 0; points--) {
			String a = attrs[Fights.random.nextInt(3)];
			b.put(a, b.getInt(a) + 1);
		}
		b.put("unused_status_points", 0);
		bird.recompute();
		return h.player;
	}
}
