// Stand-in for the game's server: the tasks a hero accepts, meets and is rewarded for.
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tasks are the catalogue's "tasks" (fields of WeiDota.Task) plus "goal": what counts towards
 * "number": "url" (1 once the task's link was opened), "equip" (items equipped) or a number field
 * of the Player ("lv", "gold", "win"...), as the hero has it now. Each hero's accept, open-link and
 * close times are kept in its secret "tasks", by task name.
 */
public class Tasks extends Area {

	public Object list_tasks(Call c) throws Exception {
		Hero h = c.hero();
		JSONArray all = c.state.catalogue("tasks"), out = new JSONArray();
		for (int i = 0; i < all.length(); i++)
			out.put(task(h, new JSONObject(all.getJSONObject(i).toString())));
		return out;
	}

	public Object player_accept_task(Call c) throws Exception {
		Hero h = c.hero();
		JSONObject t = find(c, h);
		if (t.getInt("accept_time") > 0)
			throw new GameError("你已经接受了这个任务");
		if (h.player.getInt("lv") < t.optInt("minlv"))
			throw new GameError("等级不够，这个任务需要等级" + t.optInt("minlv"));
		mine(h, t).put("accept_time", State.now());
		return null;
	}

	/** Gives the reward of an accepted task whose goal is met, once. */
	public Object player_finish_task(Call c) throws Exception {
		Hero h = c.hero();
		JSONObject t = find(c, h);
		if (t.getInt("accept_time") == 0)
			throw new GameError("你还没有接受这个任务");
		if (t.getInt("close_time") > 0)
			throw new GameError("这个任务的奖励已经领过了");
		if (t.getInt("fnumber") < t.optInt("number"))
			throw new GameError("任务还没有完成");
		String itemName = t.optString("reward_item", "");
		if (itemName.length() > 0 && !h.addItem(c.state.find("items", "name", itemName)))
			throw new GameError("仓库已满，无法领取奖励物品");
		h.player.put("gold", h.player.getInt("gold") + t.optInt("reward_gold"));
		h.player.put("score", h.player.getInt("score") + t.optInt("reward_score"));
		h.gainExp(t.optInt("reward_exp"));
		mine(h, t).put("close_time", State.now());
		return null;
	}

	public Object player_do_url_task(Call c) throws Exception {
		Hero h = c.hero();
		JSONObject t = find(c, h);
		if (t.getInt("accept_time") == 0 || !"url".equals(t.optString("goal")))
			throw new GameError("这个任务没有要打开的链接");
		if (t.getInt("open_url_time") == 0)
			mine(h, t).put("open_url_time", State.now());
		return null;
	}

	private JSONObject find(Call c, Hero h) throws Exception {
		JSONObject t = c.state.find("tasks", "name", c.text("taskName"));
		if (t == null)
			throw new GameError("没有这个任务");
		return task(h, t);
	}

	/** The catalogue task t as this hero sees it. */
	private static JSONObject task(Hero h, JSONObject t) throws Exception {
		JSONObject m = mine(h, t);
		for (String k : new String[] { "accept_time", "open_url_time", "close_time" })
			t.put(k, m.optInt(k));
		String goal = t.optString("goal");
		int n = 0;
		if (goal.equals("url"))
			n = m.optInt("open_url_time") > 0 ? 1 : 0;
		else if (goal.equals("equip")) {
			JSONArray items = h.player.getJSONArray("items");
			for (int i = 0; i < items.length(); i++)
				if (h.equipped(items.getJSONObject(i)))
					n++;
		} else
			n = h.player.optInt(goal);
		return t.put("fnumber", Math.min(n, t.optInt("number")));
	}

	private static JSONObject mine(Hero h, JSONObject t) throws Exception {
		JSONObject all = h.secret.optJSONObject("tasks");
		if (all == null)
			h.secret.put("tasks", all = new JSONObject());
		JSONObject m = all.optJSONObject(t.getString("name"));
		if (m == null)
			all.put(t.getString("name"), m = new JSONObject());
		return m;
	}
}
