/*
 * Tests the river solo screen against heroes made on the server, with the screen's background work
 * running on real threads, so each step waits for the screen rather than idling once. The first
 * test checks that the shown opponent is the one stored as solo_opponent. It then asks for the
 * next opponent and fights him through to the result dialog. The second test leaves one opponent
 * and two fights for the day, taps the batch button and checks the summary, the stored totals and
 * the remaining count.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gameserver.Bird;
import gameserver.Hero;

/** River fights (R1, R2) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SoloConfirmActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.threads();

	@Test
	public void findsTheNextOpponentAndFightsHim() throws Exception {
		ts.newHero("河童", 2);
		ts.newHero("水鬼", 3);
		Hero h = ts.fighter("渔夫", 100);
		final Activity river = start(SoloConfirmActivity.class);
		// The name view shows question marks until an opponent loads, so the wait ends on the
		// first text that does not start with one.
		waitFor(() -> !text(river, R.id.tvSoloConfirmHeroName).startsWith("？"));
		String first = text(river, R.id.tvSoloConfirmHeroName);
		assertEquals(ts.state().heroByName(first).pid, h.secret.getString("solo_opponent"));
		river.findViewById(R.id.btnSoloConfirmNext).performClick();
		// The pattern waits until the name is neither only question marks nor the first opponent's
		// name, which means the next opponent has loaded.
		waitFor(() -> !text(river, R.id.tvSoloConfirmHeroName).matches("？+|" + first));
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
		Hero h = ts.fighter("渔夫", 100);
		// A fight_count of 98 leaves two fights for the day, so the batch stops after two wins, as
		// the summary and the remaining count of 0 show.
		h.player.put("fight_count", 98);
		ts.updateMe();
		Activity river = start(SoloConfirmActivity.class);
		waitFor(() -> text(river, R.id.tvSoloConfirmHeroName).equals("河童"));
		river.findViewById(R.id.btnSoloConfirmBatch).performClick();
		waitForTitle("战斗中止");
		assertEquals("总计屠区战斗2次，获胜2次。\n获得30经验，20金币，2荣耀", message());
		assertEquals(2, h.secret.getInt("solo_total"));
		assertEquals("点击对方头像开始战斗！\n今日剩余战斗次数：0", text(river, R.id.headbarSubTitle));
	}
}
