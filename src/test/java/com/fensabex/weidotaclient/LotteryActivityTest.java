package com.fensabex.weidotaclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import gameserver.Hero;

/** The lottery screen (job T1 on LotteryActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LotteryActivityTest {
	@Rule
	public final TestSupport ts = new TestSupport();

	@Test
	public void drawsATicketAndIsRefusedWithoutGold() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ts.newHero("彩民", 3);
		Hero hero = ts.state().hero(ts.login("彩民"));
		GameClient.getInstance().updateMe(ts.weidota().player_main());
		LotteryActivity screen = Robolectric.buildActivity(LotteryActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView tip = (TextView) screen.findViewById(R.id.LotteryTip);
		assertEquals("你还有3次机会领取免费彩票！", tip.getText().toString());

		screen.findViewById(R.id.GetLotteryButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog prize = ShadowDialog.getLatestDialog();
		assertEquals("彩票开奖结果", ((TextView) prize.findViewById(R.id.title)).getText().toString());
		String name = ((TextView) prize.findViewById(R.id.ItemName)).getText().toString();
		assertEquals(name, hero.player.getJSONArray("items").getJSONObject(0).getString("name"));
		assertEquals(name, GameClient.me().items.get(0).name);
		assertEquals("你还有2次机会领取免费彩票！", tip.getText().toString());

		hero.secret.put("lottery_used", 3);
		hero.player.put("gold", 299);
		screen.findViewById(R.id.GetLotteryButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("金币不足，彩票价格：300", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		assertEquals(1, hero.player.getJSONArray("items").length());

		screen.findViewById(R.id.LotteryGoToShop).performClick();
		assertEquals(ShopActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
