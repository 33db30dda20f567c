// Stand-in for the game's server: the shop, the hero's items and the lottery.
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Random;

/**
 * Items are the catalogue's "items" (fields of WeiDota.Item) plus: "add" (bonuses while equipped,
 * per item level, see Hero.recompute), "effect" (what using a consumable does: a number is added to
 * the Player field of that name, "exp" goes through Hero.gainExp, any other value replaces the
 * field; Skills.use does the reset book's) and "lottery" (true: a lottery prize). A consumable
 * ("using") is used at once when bought; won or rewarded, it waits in the inventory.
 */
public class Shop extends Area {
	/** Free lottery tickets a day, and the gold price of a ticket after them. */
	static final int FREE_LOTTERY = 3, LOTTERY_PRICE = 300;
	/** The luck of upgrades and lottery draws. */
	public static Random dice = new Random();

	public Object list_shop(Call c) throws Exception {
		return c.state.catalogue("items");
	}

	public Object player_buy(Call c) throws Exception {
		Hero h = c.hero();
		JSONObject item = c.state.find("items", "name", c.text("itemName"));
		if (item == null || !item.optBoolean("shopenable"))
			throw new GameError("商店里不卖【" + c.text("itemName") + "】");
		boolean useScore = c.bool("useScore");
		String money = useScore ? "score" : "gold";
		int cost = item.optInt(useScore ? "score" : "price", -1);
		if (cost < 0)
			throw new GameError("【" + item.getString("name") + "】不能用" + (useScore ? "积分" : "金币") + "购买");
		if (h.player.getInt(money) < cost)
			throw new GameError(useScore ? "积分不足" : "金币不足");
		if (!item.optBoolean("using") && !h.addItem(item))
			throw new GameError("仓库已满，请先整理仓库");
		h.player.put(money, h.player.getInt(money) - cost);
		if (item.optBoolean("using"))
			use(h, item);
		h.recompute();
		return h.player;
	}

	public Object player_sell(Call c) throws Exception {
		Hero h = c.hero();
		JSONObject want = c.obj("item");
		JSONObject item = owned(h, want == null ? null : want.optString("name"), want == null ? 0 : want.optInt("pos"));
		h.player.getJSONArray("items").remove(index(h, item));
		int price = item.optInt("price", -1);
		h.player.put("gold", h.player.getInt("gold") + (price < 0 ? 0 : price / 2));
		h.recompute();
		return h.player;
	}

	public Object player_move_item(Call c) throws Exception {
		Hero h = c.hero();
		int from = c.num("fromPos"), to = c.num("toPos");
		if (to < 1 || to > h.player.getInt("equip_size") + h.player.getInt("inv_size"))
			throw new GameError("没有这个位置");
		JSONObject item = at(h, from), other = at(h, to);
		if (item == null)
			throw new GameError("这个位置没有物品");
		item.put("pos", to);
		if (other != null)
			other.put("pos", from);
		h.recompute();
		return h.player;
	}

	public Object player_use_item(Call c) throws Exception {
		Hero h = c.hero();
		JSONObject item = owned(h, c.str("itemName"), c.num("pos"));
		if (!item.optBoolean("using"))
			throw new GameError("【" + item.getString("name") + "】不能使用");
		h.player.getJSONArray("items").remove(index(h, item));
		use(h, item);
		h.recompute();
		return h.player;
	}

	/** Costs upgrade_price() whether it works or not; works with upgrade_succ_rate(). */
	public Object player_upgrade(Call c) throws Exception {
		Hero h = c.hero();
		JSONObject item = owned(h, c.str("itemName"), c.num("pos"));
		int lv = item.optInt("lv", 1), price = item.optInt("price", -1);
		if (lv >= item.optInt("maxlv", 1))
			throw new GameError("【" + item.getString("name") + "】已经满级");
		int cost = (price > 0 ? price : 1000) * lv;
		if (h.player.getInt("gold") < cost)
			throw new GameError("金币不足，升级需要" + cost + "金币");
		h.player.put("gold", h.player.getInt("gold") - cost);
		boolean fail = dice.nextInt(100) >= Math.max(10, 100 - 10 * lv);
		if (!fail) {
			item.put("lv", lv + 1);
			JSONObject base = c.state.find("items", "name", item.getString("name"));
			JSONObject add = base == null ? null : base.optJSONObject("add");
			if (add != null)
				for (Iterator<String> k = add.keys(); k.hasNext();) {
					String key = k.next();
					add.put(key, add.getDouble(key) * (lv + 1));
				}
			item.put("add", add);
		}
		h.recompute();
		return new JSONObject().put("me", h.player).put("upgrade_fail", fail);
	}

	public Object player_get_lottery_info(Call c) throws Exception {
		return lotteryInfo(c.hero());
	}

	/** A free ticket while there are any today, else one for LOTTERY_PRICE gold; the prize goes to the inventory. */
	public Object player_buy_lottery(Call c) throws Exception {
		Hero h = c.hero();
		boolean free = lotteryInfo(h).getInt("free") > 0;
		if (!free && h.player.getInt("gold") < LOTTERY_PRICE)
			throw new GameError("金币不足，彩票价格：" + LOTTERY_PRICE);
		JSONArray prizes = new JSONArray(), items = c.state.catalogue("items");
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).optBoolean("lottery"))
				prizes.put(items.getJSONObject(i));
		if (!h.addItem(prizes.getJSONObject(dice.nextInt(prizes.length()))))
			throw new GameError("仓库已满，无法领取奖品");
		if (free)
			h.secret.put("lottery_used", h.secret.getInt("lottery_used") + 1);
		else
			h.player.put("gold", h.player.getInt("gold") - LOTTERY_PRICE);
		JSONArray mine = h.player.getJSONArray("items");
		return new JSONObject().put("item", mine.get(mine.length() - 1)).put("lotteryInfo", lotteryInfo(h)).put("me", h.player);
	}

	private static JSONObject lotteryInfo(Hero h) throws Exception {
		int day = Home.day(State.now());
		if (h.secret.optInt("lottery_day") != day)
			h.secret.put("lottery_day", day).put("lottery_used", 0);
		return new JSONObject().put("free", Math.max(0, FREE_LOTTERY - h.secret.getInt("lottery_used"))).put("price", LOTTERY_PRICE);
	}

	/** Does what a consumable's "effect" says. */
	static void use(Hero h, JSONObject item) throws Exception {
		JSONObject effect = item.optJSONObject("effect");
		if (Skills.use(h, item) || effect == null)
			return;
		for (Iterator<String> k = effect.keys(); k.hasNext();) {
			String key = k.next();
			Object v = effect.get(key);
			if (key.equals("exp"))
				h.gainExp(effect.getInt(key));
			else if (v instanceof Number)
				h.player.put(key, h.player.optInt(key) + ((Number) v).intValue());
			else
				h.player.put(key, v instanceof JSONArray ? new JSONArray(v.toString()) : v);
		}
	}

	/** The hero's item at pos, or null. */
	static JSONObject at(Hero h, int pos) throws Exception {
		JSONArray items = h.player.getJSONArray("items");
		return pos == 0 ? null : items.optJSONObject(index(h, pos));
	}

	/** The hero's item at pos with that name; refused when there is none. */
	static JSONObject owned(Hero h, String name, int pos) throws Exception {
		JSONObject item = at(h, pos);
		if (item == null || !item.getString("name").equals(name))
			throw new GameError("你没有这个物品");
		return item;
	}

	private static int index(Hero h, Object itemOrPos) throws Exception {
		JSONArray items = h.player.getJSONArray("items");
		for (int i = 0; i < items.length(); i++)
			if (items.get(i) == itemOrPos || itemOrPos instanceof Integer && items.getJSONObject(i).optInt("pos") == (Integer) itemOrPos)
				return i;
		return -1;
	}
}
