/*
 * Exercises the shop screen and the item dialog against the server that ts holds: buying with gold
 * or points, selling, equipping, using, upgrading, moving items and opening the hammer shortcut.
 * Slots follow item positions: 1 to 6 are equipment, and from 7 upward the inventory alternates
 * between two rows, as slot() maps them. Tests set gold, score or items on hero and call updateMe
 * so that the screen opens from those values, then read both the server JSON and the views. The
 * grid helpers find a catalogue entry by its "ItemText" and tap or render it through the grid's
 * adapter.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import gameserver.Hero;

/** The shop and the item dialog (jobs S1-S4, I1-I5) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.inline();
	private Hero hero;

	@Before
	public void logIn() throws Exception {
		// The fresh hero has 1000 gold and 0 points, as the first asserts show.
		hero = ts.hero("商人", 1);
	}

	@Test
	public void buysTwoItemsEquipsOneAndSellsTheOther() throws Exception {
		ShopActivity shop = open();
		// Each category grid holds only its own kind of item, so the names are checked grid by
		// grid.
		assertEquals("金币 $1000，积分0点", text(shop, R.id.tvShopMyGold));
		// The grids split the catalogue as the code splits it.
		assertTrue(names(shop, R.id.itemgrid).containsAll(Arrays.asList("技能重修之书", "工匠之锤", "金币袋")));
		assertTrue(names(shop, R.id.equgrid).containsAll(Arrays.asList("铁剑", "布甲", "力量手套")));
		assertEquals(Arrays.asList("经验卷轴"), names(shop, R.id.scrogrid));
		assertEquals(Arrays.asList("勇气护符"), names(shop, R.id.amgrid));
		assertEquals(Arrays.asList("新手礼包"), names(shop, R.id.giftgrid));

		// Two 500-gold items take 1000 down to 500, and they go to the first free inventory
		// positions, 7 and 8.
		buy(shop, R.id.equgrid, "铁剑");
		assertTrue(toast().contains("获得了新物品【铁剑】"));
		buy(shop, R.id.equgrid, "布甲");
		assertEquals(500, hero.player.getInt("gold"));
		assertEquals("金币 $500，积分0点", text(shop, R.id.tvShopMyGold));
		assertEquals("铁剑", slot(shop, 7).getItem().name);
		assertEquals("布甲", slot(shop, 8).getItem().name);

		slot(shop, 7).performClick();
		assertEquals("装备", text(ShadowDialog.getLatestDialog(), R.id.ItemMoveButton));
		// The move button equips the item from slot 7 into equipment position 1 and leaves slot 7
		// empty.
		clickDialog(R.id.ItemMoveButton);
		assertEquals(1, item("铁剑").getInt("pos"));
		assertEquals("铁剑", slot(shop, 1).getItem().name);
		assertEquals(null, slot(shop, 7).getItem());

		slot(shop, 8).performClick();
		assertEquals("出售价格：100", text(ShadowDialog.getLatestDialog(), R.id.ItemSellPrice));
		// Sell, then confirm. The 100 sale price brings 500 up to 600, and one item is left.
		clickDialog(R.id.ItemSellButton);
		clickDialog(R.id.positiveButton);
		assertEquals(600, hero.player.getInt("gold"));
		assertEquals(1, hero.player.getJSONArray("items").length());
		assertTrue(toast().contains("已售出，金币增加了100"));
	}

	@Test
	public void aClosedShopIsToldNoMoreOfTheHerosGold() throws Exception {
		ActivityController<ShopActivity> c = controller(ShopActivity.class, null);
		assertEquals("金币 $1000，积分0点", text(c.get(), R.id.tvShopMyGold));
		// After close the screen must ignore client updates, so the gold text stays at 1000 even
		// though the server now has 5000.
		close(c);
		hero.player.put("gold", 5000);
		ts.updateMe();
		idle();
		assertEquals("金币 $1000，积分0点", text(c.get(), R.id.tvShopMyGold));
	}

	@Test
	public void tooLittleGoldIsShownAndRefused() throws Exception {
		ShopActivity shop = open();
		TextView hammerPrice = (TextView) cell(shop, R.id.itemgrid, "工匠之锤").findViewById(R.id.shopitemprice);
		assertEquals("$2000", hammerPrice.getText().toString());
		// 2000 is more than the hero's 1000 gold, so the hammer's price is drawn in the not-enough
		// color while the sword's is not.
		assertEquals(shop.getResources().getColor(R.color.not_enough_gold), hammerPrice.getCurrentTextColor());
		TextView swordPrice = (TextView) cell(shop, R.id.equgrid, "铁剑").findViewById(R.id.shopitemprice);
		assertEquals(shop.getResources().getColor(R.color.has_enough_gold), swordPrice.getCurrentTextColor());

		pick(shop, R.id.itemgrid, "工匠之锤");
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.ItemBuyButton).isEnabled());
		// Use is hidden because the item is only on sale and is not yet the hero's.
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.ItemUseitButton).isShown()); // not the hero's to use yet
		assertEquals("金币不够", text(ShadowDialog.getLatestDialog(), R.id.ItemBuyButton));

		// The gold was spent elsewhere after the screen was drawn: the server refuses.
		pick(shop, R.id.equgrid, "铁剑");
		// The dialog was drawn with 1000 gold. The server now sees 100 and refuses, so no item is
		// added.
		hero.player.put("gold", 100);
		clickDialog(R.id.ItemBuyButton);
		assertEquals("金币不足", message());
		assertEquals(0, hero.player.getJSONArray("items").length());
	}

	@Test
	public void buysWithPoints() throws Exception {
		hero.player.put("score", 30);
		ts.updateMe();
		ShopActivity shop = open();
		pick(shop, R.id.amgrid, "勇气护符");
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.ItemBuyButton).isEnabled());
		clickDialog(R.id.ItemScoreBuyButton);
		// 30 points minus the 20-point amulet leaves 10, and the gold is untouched.
		assertEquals(10, hero.player.getInt("score"));
		assertEquals(1000, hero.player.getInt("gold"));
		assertEquals("勇气护符", slot(shop, 7).getItem().name);
	}

	@Test
	public void equipsAndUnequipsIntoTheFirstFreeSlot() throws Exception {
		// Seven armors. The first six are moved into equipment positions 1 to 6, so equipment is
		// full, and the seventh stays in the inventory at position 13.
		for (int i = 0; i < 7; i++)
			hero.addItem(ts.state().find("items", "name", "布甲"));
		for (int i = 0; i < 6; i++)
			hero.player.getJSONArray("items").getJSONObject(i).put("pos", i + 1);
		ts.updateMe();
		ShopActivity shop = open();
		slot(shop, 13).performClick();
		clickDialog(R.id.ItemMoveButton);
		// With every equipment slot taken, equipping only shows "物品栏已满", and the item keeps
		// position 13.
		assertEquals("物品栏已满", title());
		assertEquals(13, hero.player.getJSONArray("items").getJSONObject(6).getInt("pos"));

		slot(shop, 3).performClick();
		assertEquals("卸下", text(ShadowDialog.getLatestDialog(), R.id.ItemMoveButton));
		clickDialog(R.id.ItemMoveButton);
		// Unequipping goes to the first free inventory position, which is 7 here.
		assertEquals(7, hero.player.getJSONArray("items").getJSONObject(2).getInt("pos"));
		assertEquals(null, slot(shop, 3).getItem());
	}

	@Test
	public void usesAConsumable() throws Exception {
		give("金币袋");
		ShopActivity shop = open();
		slot(shop, 7).performClick();
		assertEquals("一次性消耗品", text(ShadowDialog.getLatestDialog(), R.id.ItemUpgradeSuccRate));
		clickDialog(R.id.ItemUseitButton);
		// Using the gold bag adds 500 to the 1000 and removes the item from the slot and from the
		// server.
		assertEquals(1500, hero.player.getInt("gold"));
		assertEquals(0, hero.player.getJSONArray("items").length());
		assertEquals(null, slot(shop, 7).getItem());
		assertTrue(toast().contains("已使用"));
	}

	@Test
	public void anUpgradeCostsGoldAndMayFail() throws Exception {
		give("铁剑");
		ShopActivity shop = open();
		slot(shop, 7).performClick();
		assertEquals("升级成功率：90%", text(ShadowDialog.getLatestDialog(), R.id.ItemUpgradeSuccRate));
		// With rig(95) the upgrade fails against the 90% rate, and with rig(0) it succeeds, as the
		// messages show. Each try costs 300: 1000 becomes 700, then 400.
		rig(95);
		clickDialog(R.id.ItemUpgradeButton);
		assertEquals("升级物品【铁剑 Lv1】失败了。", message());
		assertEquals(700, hero.player.getInt("gold"));
		assertEquals(1, item("铁剑").getInt("lv"));

		slot(shop, 7).performClick();
		rig(0);
		clickDialog(R.id.ItemUpgradeButton);
		assertEquals("升级物品【铁剑】成功！", message());
		assertEquals(400, hero.player.getInt("gold"));
		assertEquals(2, item("铁剑").getInt("lv"));
		// Level 2 brings the sword's damage bonus to 16, and the slot's second child shows the new
		// level.
		assertEquals(16, item("铁剑").getJSONObject("add").getInt("damage"));
		assertEquals("2", ((TextView) ((android.view.ViewGroup) slot(shop, 7)).getChildAt(1)).getText().toString());
	}

	@Test
	public void rearrangesByLongPressAndTap() throws Exception {
		give("铁剑");
		give("布甲");
		ShopActivity shop = open();
		// Tapping the chosen slot again only drops the choice.
		slot(shop, 7).performLongClick();
		slot(shop, 7).performClick();
		idle();
		assertEquals(7, item("铁剑").getInt("pos"));
		// A long press on an empty slot chooses nothing.
		slot(shop, 12).performLongClick();
		// The empty slot 12 did not become the choice, so this long press picks the sword and the
		// tap on slot 8 swaps the two items.
		slot(shop, 7).performLongClick();
		slot(shop, 8).performClick();
		idle();
		assertEquals(8, item("铁剑").getInt("pos"));
		assertEquals(7, item("布甲").getInt("pos"));
		assertEquals("铁剑", slot(shop, 8).getItem().name);
		assertEquals("布甲", slot(shop, 7).getItem().name);
	}

	@Test
	public void tellsWhenTheNextSlotOpensAndExpandsTheInventory() throws Exception {
		// The first visit loads the catalogue. The second is served from the cache while the gold
		// has risen to 3000.
		open().finish();
		hero.player.put("gold", 3000);
		ts.updateMe();
		// Back in the shop the list comes from the cache, and the hammer shortcut follows the slots.
		ShopActivity shop = open();
		TableRow equipRow1 = (TableRow) shop.findViewById(R.id.EquipRow1);
		// The last child of the first equipment row tells at which level the next slot opens.
		equipRow1.getChildAt(equipRow1.getChildCount() - 1).performClick();
		assertTrue(toast().contains("下一个物品栏位置将在英雄等级达到50时自动开放，努力升级吧！"));

		TableRow invRow1 = (TableRow) shop.findViewById(R.id.ShopInvRow1);
		assertEquals(7, invRow1.getChildCount());
		// Row 1 has six item slots plus the hammer shortcut at the end. Buying it costs 2000 (3000
		// to 1000), raises inv_size to 14 and adds a slot to the row.
		ItemView hammer = (ItemView) invRow1.getChildAt(6);
		assertEquals("工匠之锤", hammer.getItem().name);
		hammer.performClick();
		clickDialog(R.id.ItemBuyButton);
		assertEquals(14, hero.player.getInt("inv_size"));
		assertEquals(1000, hero.player.getInt("gold"));
		assertTrue(toast().contains("购买并使用了【工匠之锤】"));
		assertEquals(8, invRow1.getChildCount());
	}

	private static ShopActivity open() {
		return start(ShopActivity.class);
	}

	/** The hero gets the item (as from a lottery) and the client learns it. */
	private void give(String name) throws Exception {
		hero.addItem(ts.state().find("items", "name", name));
		ts.updateMe();
	}

	private JSONObject item(String name) throws Exception {
		JSONArray items = hero.player.getJSONArray("items");
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).getString("name").equals(name))
				return items.getJSONObject(i);
		// Returns null when the hero has no item of that name.
		return null;
	}

	/** The slot of item position pos (6 equipment slots, then the inventory in two rows). */
	private static ItemView slot(Activity shop, int pos) {
		// Positions 1 to 6 find their view by the id name "ShopMyItem" + pos. From 7 upward, even
		// offsets go to row 1 and odd ones to row 2. For example 7 is row 1 child 0, 8 is row 2
		// child 0, and 13 is row 1 child 3.
		if (pos <= 6)
			return (ItemView) shop.findViewById(shop.getResources().getIdentifier("ShopMyItem" + pos, "id", shop.getPackageName()));
		TableRow row = (TableRow) shop.findViewById((pos - 7) % 2 == 0 ? R.id.ShopInvRow1 : R.id.ShopInvRow2);
		return (ItemView) row.getChildAt((pos - 7) / 2);
	}

	private static List<Object> names(Activity shop, int grid) {
		GridView g = (GridView) shop.findViewById(grid);
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < g.getAdapter().getCount(); i++)
			names.add(((Map<?, ?>) g.getAdapter().getItem(i)).get("ItemText"));
		return names;
	}

	private static int index(Activity shop, int grid, String name) {
		GridView g = (GridView) shop.findViewById(grid);
		for (int i = 0; i < g.getAdapter().getCount(); i++)
			if (name.equals(((Map<?, ?>) g.getAdapter().getItem(i)).get("ItemText")))
				return i;
		// Fails the test at once instead of returning -1.
		throw new AssertionError(name + " not in the grid");
	}

	private static View cell(Activity shop, int grid, String name) {
		GridView g = (GridView) shop.findViewById(grid);
		// Builds the cell afresh through the adapter, with no recycled view, so its price text and
		// color can be read.
		return g.getAdapter().getView(index(shop, grid, name), null, g);
	}

	/** Taps a shop item: its dialog opens. */
	private static void pick(Activity shop, int grid, String name) {
		int i = index(shop, grid, name);
		((GridView) shop.findViewById(grid)).performItemClick(null, i, i);
	}

	private static void buy(Activity shop, int grid, String name) {
		pick(shop, grid, name);
		clickDialog(R.id.ItemBuyButton);
	}
}
