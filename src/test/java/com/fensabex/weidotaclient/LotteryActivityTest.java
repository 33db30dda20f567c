/*
 * Checks LotteryActivity's free draw, a paid draw refused for lack of gold, and the link to the
 * shop. The screen is compared with the hero record on the local game server and with
 * GameClient.me().
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import gameserver.Hero;

/** The lottery screen (job T1 on LotteryActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LotteryActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.inline();

	@Test
	public void drawsATicketAndIsRefusedWithoutGold() throws Exception {
		Hero hero = ts.hero("彩民", 3);
		LotteryActivity screen = start(LotteryActivity.class);
		TextView tip = (TextView) screen.findViewById(R.id.LotteryTip);
		assertEquals("你还有3次机会领取免费彩票！", tip.getText().toString());

		// A free draw shows the result dialog, adds the item on both server and client, and lowers
		// the free count from 3 to 2.
		click(screen, R.id.GetLotteryButton);
		assertEquals("彩票开奖结果", title());
		String name = text(ShadowDialog.getLatestDialog(), R.id.ItemName);
		assertEquals(name, hero.player.getJSONArray("items").getJSONObject(0).getString("name"));
		assertEquals(name, GameClient.me().items.get(0).name);
		assertEquals("你还有2次机会领取免费彩票！", tip.getText().toString());

		// With lottery_used at 3 no free ticket is left, and 299 gold is one short of the price of
		// 300. The draw is refused and the item list stays at one.
		hero.secret.put("lottery_used", 3);
		hero.player.put("gold", 299);
		click(screen, R.id.GetLotteryButton);
		assertEquals("金币不足，彩票价格：300", message());
		assertEquals(1, hero.player.getJSONArray("items").length());

		screen.findViewById(R.id.LotteryGoToShop).performClick();
		assertEquals(ShopActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
