/*
 * Builds the detail dialog for one item, then shows either its shop purchase controls or the
 * player-owned controls, depending on whether the item is in the shop. `make` fills the inflated
 * panel's fields and wires one click listener to all the clickable views. The listener switches on
 * the view id. Most actions cancel the dialog first and then hand off to `GameClient`. Selling
 * goes through a confirmation dialog first. Moving an item looks up a free inventory or equipment
 * slot on the current player.
 */
package com.fensabex.weidotaclient;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fensabex.util.CustomDialog;
import com.fensabex.util.UIHelper;

public class ItemPanel {

	/**
	 * Fills the panel from `item` and the current player, registers the shared listener, and then
	 * shows or hides whole sections. It returns the dialog from `builder.create()`; a null title
	 * falls back to the default heading.
	 */
	public static CustomDialog make(final Activity activity,
			final WeiDota.Item item,
			final String title
			) {
		// `me` may be null; every later use checks it, so with no player the buy and upgrade
		// buttons end up disabled.
		final WeiDota.Player me = GameClient.me();
		final ViewGroup panel = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.item_panel, null);
	
		CustomDialog.Builder builder = new CustomDialog.Builder(activity); 
		builder.setTitle(title == null ? "物品详情" : title);
		builder.setView(panel);
		// The dialog is created before the listener so that each action case can cancel it through
		// the captured final reference.
		final CustomDialog dialog = builder.create();

		{ // icon
			IconView icon = (IconView) panel.findViewById(R.id.ItemIcon);
			icon.setIcon(item.icon());
		}

		{ // name
			TextView name = (TextView) panel.findViewById(R.id.ItemName);
			String itemShowName = item.name;
			if (item.disabled()) {
				itemShowName += "（失效）";
			}
			name.setText(itemShowName);
		}

		{ // level
			TextView level = (TextView) panel.findViewById(R.id.ItemLv);
			// The level row has three cases: a plain level when `maxlv > 1`, an experience tier
			// when `quality` is not -1, and otherwise the row is hidden.
			if (item.maxlv > 1) {
				level.setVisibility(View.VISIBLE);
				level.setText("Lv" + item.lv);
			}
			// 按经验计算阶数的物品
			else if (item.quality != -1) {
				level.setVisibility(View.VISIBLE);
				// Progress is measured from the current tier's base quality. For example, if tier
				// 3 started at 100 and tier 4 at 250, a quality of 160 would show "3阶 (60/150)".
				int lv = item.quality_lv();
				// From tier 10 up, no next-tier threshold is looked up and the row just reads
				// full.
				if (lv < 10) {
					int lv_base_quality = WeiDota.Item.quality_of_lv(lv);
					int next_lv_quality = WeiDota.Item.quality_of_lv(lv + 1);
					level.setText(
							String.format("%d阶 (%d/%d)", lv, 
									item.quality - lv_base_quality,
									next_lv_quality - lv_base_quality));
				}
				else {
					level.setText(lv + "阶 (满经验)");
				}
			}
			else {
				level.setVisibility(View.GONE);
			}
		}

		{ // description
			TextView desc = (TextView) panel.findViewById(R.id.ItemDesc);
			String d = item.desc;
			if ("战斗之剑".equals(item.name)) {
				// The remaining quota is 5 minus the local count. A count of 3 appends "还能购买2次"; a
				// count of 5 or more replaces the whole description. The hide hint is appended in
				// every case.
				if (GameClient.getFightSwordCount(activity) < 5) {
					d += " (还能购买" + (5 - GameClient.getFightSwordCount(activity)) + "次，仅供参考，以服务器为准)";
				} else {
					d = "今天的战斗之剑的配额已经用完！";
				}
			}
			// 提示点击图标可隐藏描述
			d += " [猛击图标隐藏]";
			desc.setText(d);
		}

		{ // info
			TextView info = (TextView) panel.findViewById(R.id.ItemMaxLv);
			if (item.maxlv > 1) {
				info.setText("最高等级：" + item.maxlv);
			}
			else {
				info.setText("");
			}
		}

		{ // sell info
			TextView sell = (TextView) panel.findViewById(R.id.ItemSellPrice);
			sell.setText("出售价格：" + item.sell_price());
		}

		// The icon and the name both toggle the description. Every other case cancels the dialog
		// before starting its action, so the follow-up screen or request never sits under this
		// dialog.
		View.OnClickListener itemPanelClickHandler = 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.ItemIcon:
							toggleItemDescriptionVisibility(panel);
							break;

						case R.id.ItemName:
							toggleItemDescriptionVisibility(panel);
							break;

						case R.id.ItemMoveButton:
							dialog.cancel();
							moveItem(activity, item);
							break;

						case R.id.ItemUseitButton:
							dialog.cancel();
							GameClient.useItem(activity, item);
							break;

						case R.id.ItemUpgradeButton:
							dialog.cancel();
							GameClient.upgradeItem(activity, item);
							break;

						case R.id.ItemSellButton:
							dialog.cancel();
							notifySellItem(activity, item);
							break;

						case R.id.ItemBuyButton:
							dialog.cancel();
							GameClient.buyItem(activity, item, false);
							break;

						case R.id.ItemScoreBuyButton:
							dialog.cancel();
							GameClient.buyItem(activity, item, true);
							break;

						case R.id.ItemGoShopButton:
							dialog.cancel();
							GameClient.openShop(activity);
							break;

						case R.id.ItemCancelButton:
							dialog.cancel();
							break;
						}
					}};

		// A case in the switch only ever fires if its view is registered here.
		panel.findViewById(R.id.ItemIcon).setOnClickListener(itemPanelClickHandler);
		panel.findViewById(R.id.ItemName).setOnClickListener(itemPanelClickHandler);
		panel.findViewById(R.id.ItemCancelButton).setOnClickListener(itemPanelClickHandler);
		panel.findViewById(R.id.ItemGoShopButton).setOnClickListener(itemPanelClickHandler);
		panel.findViewById(R.id.ItemMoveButton).setOnClickListener(itemPanelClickHandler);
		panel.findViewById(R.id.ItemSellButton).setOnClickListener(itemPanelClickHandler);
		panel.findViewById(R.id.ItemUpgradeButton).setOnClickListener(itemPanelClickHandler);
		panel.findViewById(R.id.ItemBuyButton).setOnClickListener(itemPanelClickHandler);
		panel.findViewById(R.id.ItemScoreBuyButton).setOnClickListener(itemPanelClickHandler);
		panel.findViewById(R.id.ItemUseitButton).setOnClickListener(itemPanelClickHandler);

		// 在商店界面中不显示去商店按钮
		panel.findViewById(R.id.ItemGoShopButton).setVisibility(ShopActivity.class.isInstance(activity) ?
				View.GONE : View.VISIBLE);

		// Only consumable items get the use button.
		panel.findViewById(R.id.ItemUseitButton).setVisibility(
				item.is_using_item() ? View.VISIBLE : View.GONE);

		// Shop items show the buy price, the shop button group and both buy buttons; player items
		// show the sell price, the player button group and the upgrade status instead.
		if (item.in_shop()) {
			panel.findViewById(R.id.ItemSellPrice).setVisibility(View.GONE);
			panel.findViewById(R.id.ItemBuyPrice).setVisibility(View.VISIBLE);

			panel.findViewById(R.id.ItemShopItemOps).setVisibility(View.VISIBLE);
			panel.findViewById(R.id.ItemPlayerItemOps).setVisibility(View.GONE);
			panel.findViewById(R.id.ItemUpgradeSuccRate).setVisibility(View.GONE);

			TextView buyPrice = (TextView) panel.findViewById(R.id.ItemBuyPrice);
			buyPrice.setText(itemPriceText(item));

			Button coinBuy = (Button) panel.findViewById(R.id.ItemBuyButton); 
			Button scoreBuy = (Button) panel.findViewById(R.id.ItemScoreBuyButton);

			// 判断能不能购买

			// Coin
			if (item.price != -1) {
				// A price of -1 means the item can't be bought with gold, so the button is
				// disabled but keeps its normal label. With 90 gold and a price of 100, it reads
				// "金币不够".
				if (me != null && me.gold >= item.price) {
					coinBuy.setEnabled(true);
					coinBuy.setText("金币购买");
				} else {
					coinBuy.setEnabled(false);
					coinBuy.setText("金币不够");
				}
			} else {
				coinBuy.setEnabled(false);
				coinBuy.setText("金币购买");
			}

			// Score
			if (item.score != -1) {
				// The score button follows the same rules as the gold button, using the player's
				// score.
				if (me != null && me.score >= item.score) {
					scoreBuy.setEnabled(true);
					scoreBuy.setText("积分购买");
				} else {
					scoreBuy.setEnabled(false);
					scoreBuy.setText("积分不够");
				}
			} else {
				scoreBuy.setEnabled(false);
				scoreBuy.setText("积分购买");
			}
		} else {
			panel.findViewById(R.id.ItemSellPrice).setVisibility(View.VISIBLE);
			panel.findViewById(R.id.ItemBuyPrice).setVisibility(View.GONE);

			panel.findViewById(R.id.ItemShopItemOps).setVisibility(View.GONE);
			panel.findViewById(R.id.ItemPlayerItemOps).setVisibility(View.VISIBLE);
			panel.findViewById(R.id.ItemUpgradeSuccRate).setVisibility(View.VISIBLE);

			if (item.is_using_item()) {
				((TextView)panel.findViewById(R.id.ItemUpgradeSuccRate))
				.setText("一次性消耗品");
			} else if (item.maxlv <= 1) {
				// The status text is checked in order: consumable, then items without levels
				// (experience-based or not upgradable), then full level, and only then the success
				// rate.
				if (item.quality != -1) {
					((TextView)panel.findViewById(R.id.ItemUpgradeSuccRate))
					.setText("使用卷轴提升经验");
				}
				else {
					((TextView)panel.findViewById(R.id.ItemUpgradeSuccRate))
					.setText("不可升级");
				}
			} else if (item.lv >= item.maxlv) {
				((TextView)panel.findViewById(R.id.ItemUpgradeSuccRate))
				.setText("已经满级");
			} else {
				((TextView)panel.findViewById(R.id.ItemUpgradeSuccRate))
				.setText("升级成功率：" + item.upgrade_succ_rate() + "%");
			}

			// The upgrade button is hidden for items without levels. It is enabled only with a
			// known player, enough gold for `upgrade_price()` and a level below the maximum.
			panel.findViewById(R.id.ItemUpgradeButton).setVisibility(
					item.maxlv > 1 ? View.VISIBLE : View.GONE);
			panel.findViewById(R.id.ItemUpgradeButton)
			.setEnabled(me != null && me.gold >= item.upgrade_price() && item.lv < item.maxlv);

			// 当物品在库存中时显示装备按钮
			((TextView)panel.findViewById(R.id.ItemMoveButton)).setText(
					item.in_inv(me) ? "装备" : "卸下");
		}

		return dialog;
	}
	
	// 切换物品描述的显示与隐藏
	protected static void toggleItemDescriptionVisibility(ViewGroup panel) {
		// Anything other than `VISIBLE`, including `INVISIBLE`, becomes `VISIBLE`; only a visible
		// description gets hidden.
		View desc = panel.findViewById(R.id.ItemDesc);
		int vis = desc.getVisibility();
		desc.setVisibility(vis == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/**
	 * Nothing is sent until the positive button is pressed; the cancel button has no listener, so
	 * choosing it sends no request.
	 */
	protected static void notifySellItem(final Activity activity, final WeiDota.Item item) {

		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setTitle("出售物品确认");
		builder.setMessage("确定要半价出售物品【" + item.title() + "】吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				GameClient.sellItem(activity, item);
			}
		});
		builder.setNegativeButton("取消", null);
		UIHelper.showAlert(builder);
	}

	/**
	 * -1 marks a missing price. A price of 100 and a score of 20 gives "$100或20积分"; when both are
	 * missing, the item can't be bought.
	 */
	private static String itemPriceText(WeiDota.Item item) {
		if (item.price != -1 && item.score != -1) {
			return "$" + item.price + "或" + item.score + "积分";
		} else if (item.price != -1) {
			return "$" + item.price;
		} else if (item.score != -1){
			return item.score + "积分";
		} else {
			return "无法购买";
		}
	}

	// 物品的上下卸，移动物品
	protected static void moveItem(final Context context, final WeiDota.Item item) {
		// With no current player this does nothing. An item outside the inventory goes to a free
		// inventory slot; an inventory item goes to a free equipment slot. A slot of -1 means none
		// is free, and an alert explains the long-press swap instead.
		WeiDota.Player me = GameClient.me();
		if (me != null) {
			if (!item.in_inv(me)) {
				// 卸下
				int pos = me.free_inv_pos();
				if (pos != -1) {
					GameClient.moveItem(context, item.pos, pos);
				}
				else {
					UIHelper.showAlert(context, "仓库已满",
							"仓库已经满了，无法卸下该物品。\n\n" +
									"你仍然可以使用以下方法将该物品和一个仓库物品交换位置：\n" +
									"    1. 长按该物品直到该物品被高亮显示\n" +
									"    2. 点击一个仓库物品");
				}
			}
			else {
				// 装备
				int pos = me.free_equip_pos();
				if (pos != -1) {
					GameClient.moveItem(context, item.pos, pos);
				}
				else {
					UIHelper.showAlert(context, "物品栏已满",
							"物品栏已经满了，无法装备该物品。\n\n" +
									"你仍然可以使用以下方法将该物品和一个物品栏物品交换位置：\n" +
									"    1. 长按该物品直到该物品被高亮显示\n" +
									"    2. 点击一个物品栏物品");
				}
			}
		}
	}
}
