// Stand-in for the game's server: the client's version check, shares and the points earned on offers walls.
package gameserver;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The current client version is the catalogue's "version" ({ver, url, updates}) with what the
 * table "version" holds put over it, so it can be changed while the server runs
 * (state.table("version").put("ver", "2.0")). Shares go to the list "social_shares", earned
 * points orders to the list "earned_points_orders".
 */
public class Misc extends Area {
	public Object check_version(Call c) throws Exception {
		JSONObject v = new JSONObject(c.state.catalogue.getJSONObject("version").toString());
		JSONObject now = c.state.table("version");
		for (Iterator<String> k = now.keys(); k.hasNext();) {
			String key = k.next();
			v.put(key, now.get(key));
		}
		return v;
	}

	public Object player_social_share(Call c) throws Exception {
		Hero h = c.hero();
		c.state.list("social_shares").put(new JSONObject().put("pid", h.pid).put("platform", c.text("platform")).put("time", State.now()));
		return null;
	}

	/** Credits the order's points to the hero once per order id: the hero's new score. */
	public Object submit_earned_points_order(Call c) throws Exception {
		Hero h = c.hero();
		for (int i = 0; i < c.state.list("earned_points_orders").length(); i++)
			if (c.state.list("earned_points_orders").getJSONObject(i).getString("orderId").equals(c.text("orderId")))
				throw new GameError("订单号重复：" + c.text("orderId"));
		c.state.list("earned_points_orders").put(new JSONObject().put("pid", h.pid).put("orderId", c.text("orderId"))
				.put("channelId", c.num("channelId")).put("userId", c.text("userId")).put("message", c.text("message"))
				.put("points", c.num("points")).put("time", c.lnum("time")));
		h.player.put("score", h.player.getInt("score") + c.num("points"));
		return h.player.getInt("score");
	}
}
