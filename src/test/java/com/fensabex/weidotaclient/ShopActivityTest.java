package com.fensabex.weidotaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import gameserver.Hero;
import gameserver.Shop;

/** The shop and the item dialog (jobs S1-S4, I1-I5) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {
	@Rule
	public final TestSupport ts = new TestSupport();
	private Hero hero;

	@Before
	public void logIn() throws Exception {
		// Background work runs at once; its result waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ts.newHero("商人", 1);
		hero = ts.state().hero(ts.login("商人"));
		GameClient.getInstance().updateMe(ts.weidota().player_main());
	}

	@After
	public void fairLuck() {
		Shop.dice = new Random();
	}

	@Test
	public void buysTwoItemsEquipsOneAndSellsTheOther() throws Exception {
		ShopActivity shop = open();
		assertEquals("金币 $1000，积分0点", text(shop, R.id.tvShopMyGold));
		// The grids split the catalogue as the code splits it.
		assertTrue(names(shop, R.id.itemgrid).containsAll(Arrays.asList("技能重修之书", "工匠之锤", "金币袋")));
		assertTrue(names(shop, R.id.equgrid).containsAll(Arrays.asList("铁剑", "布甲", "力量手套")));
		assertEquals(Arrays.asList("经验卷轴"), names(shop, R.id.scrogrid));
		assertEquals(Arrays.asList("勇气护符"), names(shop, R.id.amgrid));
		assertEquals(Arrays.asList("新手礼包"), names(shop, R.id.giftgrid));

		buy(shop, R.id.equgrid, "铁剑");
		assertTrue(toast().contains("获得了新物品【铁剑】"));
		buy(shop, R.id.equgrid, "布甲");
		assertEquals(500, hero.player.getInt("gold"));
		assertEquals("金币 $500，积分0点", text(shop, R.id.tvShopMyGold));
		assertEquals("铁剑", slot(shop, 7).getItem().name);
		assertEquals("布甲", slot(shop, 8).getItem().name);

		slot(shop, 7).performClick();
		assertEquals("装备", text(ShadowDialog.getLatestDialog(), R.id.ItemMoveButton));
		click(ShadowDialog.getLatestDialog(), R.id.ItemMoveButton);
		assertEquals(1, item("铁剑").getInt("pos"));
		assertEquals("铁剑", slot(shop, 1).getItem().name);
		assertEquals(null, slot(shop, 7).getItem());

		slot(shop, 8).performClick();
		assertEquals("出售价格：100", text(ShadowDialog.getLatestDialog(), R.id.ItemSellPrice));
		click(ShadowDialog.getLatestDialog(), R.id.ItemSellButton);
		click(ShadowDialog.getLatestDialog(), R.id.positiveButton);
		assertEquals(600, hero.player.getInt("gold"));
		assertEquals(1, hero.player.getJSONArray("items").length());
		assertTrue(toast().contains("已售出，金币增加了100"));
	}

	@Test
	public void tooLittleGoldIsShownAndRefused() throws Exception {
		ShopActivity shop = open();
		TextView hammerPrice = (TextView) cell(shop, R.id.itemgrid, "工匠之锤").findViewById(R.id.shopitemprice);
		assertEquals("$2000", hammerPrice.getText().toString());
		assertEquals(shop.getResources().getColor(R.color.not_enough_gold), hammerPrice.getCurrentTextColor());
		TextView swordPrice = (TextView) cell(shop, R.id.equgrid, "铁剑").findViewById(R.id.shopitemprice);
		assertEquals(shop.getResources().getColor(R.color.has_enough_gold), swordPrice.getCurrentTextColor());

		pick(shop, R.id.itemgrid, "工匠之锤");
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.ItemBuyButton).isEnabled());
		assertEquals("金币不够", text(ShadowDialog.getLatestDialog(), R.id.ItemBuyButton));

		// The gold was spent elsewhere after the screen was drawn: the server refuses.
		pick(shop, R.id.equgrid, "铁剑");
		hero.player.put("gold", 100);
		click(ShadowDialog.getLatestDialog(), R.id.ItemBuyButton);
		assertEquals("金币不足", text(ShadowDialog.getLatestDialog(), R.id.message));
		assertEquals(0, hero.player.getJSONArray("items").length());
	}

	@Test
	public void buysWithPoints() throws Exception {
		hero.player.put("score", 30);
		GameClient.getInstance().updateMe(ts.weidota().player_main());
		ShopActivity shop = open();
		pick(shop, R.id.amgrid, "勇气护符");
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.ItemBuyButton).isEnabled());
		click(ShadowDialog.getLatestDialog(), R.id.ItemScoreBuyButton);
		assertEquals(10, hero.player.getInt("score"));
		assertEquals(1000, hero.player.getInt("gold"));
		assertEquals("勇气护符", slot(shop, 7).getItem().name);
	}

	@Test
	public void equipsAndUnequipsIntoTheFirstFreeSlot() throws Exception {
		for (int i = 0; i < 7; i++)
			hero.addItem(ts.state().find("items", "name", "布甲"));
		for (int i = 0; i < 6; i++)
			hero.player.getJSONArray("items").getJSONObject(i).put("pos", i + 1);
		GameClient.getInstance().updateMe(ts.weidota().player_main());
		ShopActivity shop = open();
		slot(shop, 13).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.ItemMoveButton);
		assertEquals("物品栏已满", text(ShadowDialog.getLatestDialog(), R.id.title));
		assertEquals(13, hero.player.getJSONArray("items").getJSONObject(6).getInt("pos"));

		slot(shop, 3).performClick();
		assertEquals("卸下", text(ShadowDialog.getLatestDialog(), R.id.ItemMoveButton));
		click(ShadowDialog.getLatestDialog(), R.id.ItemMoveButton);
		assertEquals(7, hero.player.getJSONArray("items").getJSONObject(2).getInt("pos"));
		assertEquals(null, slot(shop, 3).getItem());
	}

	@Test
	public void usesAConsumable() throws Exception {
		give("金币袋");
		ShopActivity shop = open();
		slot(shop, 7).performClick();
		assertEquals("一次性消耗品", text(ShadowDialog.getLatestDialog(), R.id.ItemUpgradeSuccRate));
		click(ShadowDialog.getLatestDialog(), R.id.ItemUseitButton);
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
		Shop.dice = roll(95);
		click(ShadowDialog.getLatestDialog(), R.id.ItemUpgradeButton);
		assertEquals("升级物品【铁剑 Lv1】失败了。", text(ShadowDialog.getLatestDialog(), R.id.message));
		assertEquals(700, hero.player.getInt("gold"));
		assertEquals(1, item("铁剑").getInt("lv"));

		slot(shop, 7).performClick();
		Shop.dice = roll(0);
		click(ShadowDialog.getLatestDialog(), R.id.ItemUpgradeButton);
		assertEquals("升级物品【铁剑】成功！", text(ShadowDialog.getLatestDialog(), R.id.message));
		assertEquals(400, hero.player.getInt("gold"));
		assertEquals(2, item("铁剑").getInt("lv"));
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
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, item("铁剑").getInt("pos"));
		// A long press on an empty slot chooses nothing.
		slot(shop, 12).performLongClick();
		slot(shop, 7).performLongClick();
		slot(shop, 8).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8, item("铁剑").getInt("pos"));
		assertEquals(7, item("布甲").getInt("pos"));
		assertEquals("铁剑", slot(shop, 8).getItem().name);
		assertEquals("布甲", slot(shop, 7).getItem().name);
	}

	@Test
	public void tellsWhenTheNextSlotOpensAndExpandsTheInventory() throws Exception {
		open().finish();
		hero.player.put("gold", 3000);
		GameClient.getInstance().updateMe(ts.weidota().player_main());
		// Back in the shop the list comes from the cache, and the hammer shortcut follows the slots.
		ShopActivity shop = open();
		TableRow equipRow1 = (TableRow) shop.findViewById(R.id.EquipRow1);
		equipRow1.getChildAt(equipRow1.getChildCount() - 1).performClick();
		assertTrue(toast().contains("下一个物品栏位置将在英雄等级达到50时自动开放，努力升级吧！"));

		TableRow invRow1 = (TableRow) shop.findViewById(R.id.ShopInvRow1);
		assertEquals(7, invRow1.getChildCount());
		ItemView hammer = (ItemView) invRow1.getChildAt(6);
		assertEquals("工匠之锤", hammer.getItem().name);
		hammer.performClick();
		click(ShadowDialog.getLatestDialog(), R.id.ItemBuyButton);
		assertEquals(14, hero.player.getInt("inv_size"));
		assertEquals(1000, hero.player.getInt("gold"));
		assertTrue(toast().contains("购买并使用了【工匠之锤】"));
		assertEquals(8, invRow1.getChildCount());
	}

	private ShopActivity open() {
		ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return shop;
	}

	private static Random roll(final int value) {
		return new Random() {
			@Override
			public int nextInt(int bound) {
				return value;
			}
		};
	}

	/** The hero gets the item (as from a lottery) and the client learns it. */
	private void give(String name) throws Exception {
		hero.addItem(ts.state().find("items", "name", name));
		GameClient.getInstance().updateMe(ts.weidota().player_main());
	}

	private JSONObject item(String name) throws Exception {
		JSONArray items = hero.player.getJSONArray("items");
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).getString("name").equals(name))
				return items.getJSONObject(i);
		return null;
	}

	/** The slot of item position pos (6 equipment slots, then the inventory in two rows). */
	private static ItemView slot(Activity shop, int pos) {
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
		throw new AssertionError(name + " not in the grid");
	}

	private static View cell(Activity shop, int grid, String name) {
		GridView g = (GridView) shop.findViewById(grid);
		return g.getAdapter().getView(index(shop, grid, name), null, g);
	}

	/** Taps a shop item: its dialog opens. */
	private static void pick(Activity shop, int grid, String name) {
		int i = index(shop, grid, name);
		((GridView) shop.findViewById(grid)).performItemClick(null, i, i);
	}

	private static void buy(Activity shop, int grid, String name) {
		pick(shop, grid, name);
		click(ShadowDialog.getLatestDialog(), R.id.ItemBuyButton);
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}
}
