package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.ShowFightActivityTest.dialog;
import static com.fensabex.weidotaclient.ShowFightActivityTest.hero;
import static com.fensabex.weidotaclient.ShowFightActivityTest.message;
import static com.fensabex.weidotaclient.ShowFightActivityTest.text;
import static com.fensabex.weidotaclient.ShowFightActivityTest.until;
import static com.fensabex.weidotaclient.ShowFightActivityTest.watch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ThreadPoolExecutor;

import gameserver.Bird;
import gameserver.Hero;

/** River fights (R1, R2) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SoloConfirmActivityTest {
	@Rule
	public final TestSupport ts = new TestSupport();

	private ThreadPoolExecutor threads;

	@After
	public void settle() throws Exception {
		ShowFightActivityTest.settle(threads);
	}

	@Before
	public void threads() {
		threads = ShowFightActivityTest.background();
	}

	@Test
	public void findsTheNextOpponentAndFightsHim() throws Exception {
		ts.newHero("河童", 2);
		ts.newHero("水鬼", 3);
		Hero h = hero(ts, "渔夫", 100);
		final Activity river = Robolectric.buildActivity(SoloConfirmActivity.class).setup().get();
		until("an opponent", () -> !text(river, R.id.tvSoloConfirmHeroName).startsWith("？"));
		String first = text(river, R.id.tvSoloConfirmHeroName);
		assertEquals(ts.state().heroByName(first).pid, h.secret.getString("solo_opponent"));
		river.findViewById(R.id.btnSoloConfirmNext).performClick();
		until("another opponent", () -> !text(river, R.id.tvSoloConfirmHeroName).matches("？+|" + first));
		String second = text(river, R.id.tvSoloConfirmHeroName);
		assertNotEquals(first, second);

		river.findViewById(R.id.ivSoloConfirmHeroIcon).performClick();
		assertEquals("？？？？", text(river, R.id.tvSoloConfirmHeroName));
		String message = watch(river);
		assertTrue(message, message.startsWith("你击败了" + second + "\n"));
		assertEquals(1, h.secret.getInt("solo_win"));
		assertEquals(1, h.player.getInt("honor"));
	}

	@Test
	public void batchFightsStopWhenTheFightsRunOut() throws Exception {
		ts.newHero("河童", 2);
		Bird.give(ts.state(), ts.state().heroByName("河童"));
		Hero h = hero(ts, "渔夫", 100);
		h.player.put("fight_count", 98);
		GameClient.getInstance().updateMe(ts.weidota().player_main());
		Activity river = Robolectric.buildActivity(SoloConfirmActivity.class).setup().get();
		until("an opponent", () -> text(river, R.id.tvSoloConfirmHeroName).equals("河童"));
		river.findViewById(R.id.btnSoloConfirmBatch).performClick();
		dialog("战斗中止");
		assertEquals("总计屠区战斗2次，获胜2次。\n获得30经验，20金币，2荣耀", message());
		assertEquals(2, h.secret.getInt("solo_total"));
		assertEquals("点击对方头像开始战斗！\n今日剩余战斗次数：0", text(river, R.id.headbarSubTitle));
	}
}
