// Stand-in for the game's server: skills (the catalogue's list, learning, skill groups, the reset book).
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class Skills extends Area {
	/** What a skill group switch costs. */
	static final int PRICE = 1000;
	/** The catalogue item that unlearns every skill when it is bought (player_buy uses it at once). */
	public static final String RESET_BOOK = "技能重修之书";

	public Object list_skills(Call c) throws Exception {
		return c.state.catalogue("skills");
	}

	public Object player_learn_skill(Call c) throws Exception {
		Hero h = c.hero();
		JSONObject p = h.player, skill = c.state.find("skills", "id", c.text("skillId"));
		if (skill == null)
			throw new GameError("没有这个技能：" + c.text("skillId"));
		JSONArray skills = p.getJSONArray("skills");
		for (int i = 0; i < skills.length(); i++)
			if (skills.getJSONObject(i).getString("id").equals(skill.getString("id")))
				throw new GameError("你的英雄已经拥有技能【" + skill.getString("name") + "】");
		if (p.getInt("lv") < skill.getInt("lvreq"))
			throw new GameError("英雄等级不足");
		if (skills.length() >= 4)
			throw new GameError("英雄最多学习4个技能");
		skills.put(skill);
		return p;
	}

	/** Each group keeps its own skills; switching costs 1000 gold. */
	public Object player_change_skill_group(Call c) throws Exception {
		Hero h = c.hero();
		JSONObject p = h.player;
		int group = c.num("skillGroup"), current = p.getInt("skill_group");
		if (group < 0 || group > 2)
			throw new GameError("没有这个技能组");
		if (group == current)
			throw new GameError("你当前已是这个技能组了，不需要切换");
		if (p.getInt("gold") < PRICE)
			throw new GameError("金币不足");
		JSONObject groups = h.secret.optJSONObject("skill_groups");
		if (groups == null)
			h.secret.put("skill_groups", groups = new JSONObject());
		groups.put(String.valueOf(current), p.getJSONArray("skills"));
		JSONArray skills = groups.optJSONArray(String.valueOf(group));
		p.put("skills", skills == null ? new JSONArray() : skills);
		p.put("skill_group", group).put("gold", p.getInt("gold") - PRICE);
		return p;
	}

	/** The effect of using an item of this area (the reset book): true when it had one. */
	public static boolean use(Hero h, JSONObject item) throws Exception {
		if (!RESET_BOOK.equals(item.optString("name")))
			return false;
		h.player.put("skills", new JSONArray());
		return true;
	}
}
