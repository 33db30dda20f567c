/*
 * Runs monster fights on MonstersActivity against the local game server, first a single fight and
 * then a batch. Each test checks the reward message, the hero's server record and the client's
 * count of fights left.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gameserver.Hero;

/** Monster fights (F1, F2) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MonstersActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.threads();

	@Test
	public void beatsAWeakMonsterForItsReward() throws Exception {
		Hero h = ts.fighter("猎人", 100);
		Activity monsters = clicked(MonstersActivity.class, R.id.ibMonsterWeak);
		assertEquals("选择怪物进行战斗！\n今日剩余战斗次数：100", text(monsters, R.id.headbarSubTitle));
		String message = watch(monsters);
		// Gold won is the gold now less the 1000 the hero started with. The message must end with
		// that sum and 10 experience, and one of the 100 fights is used.
		int gold = h.player.getInt("gold") - 1000;
		assertTrue(gold >= 5);
		assertTrue(message, message.startsWith("你击败了"));
		assertTrue(message, message.endsWith("\n经验+10，金币+" + gold + "。"));
		assertEquals(10, h.player.getInt("total_exp"));
		assertEquals(99, GameClient.me().left_fight_count());
	}

	@Test
	public void batchFightsStopWhenTheFightsRunOut() throws Exception {
		Hero h = ts.fighter("屠夫", 100);
		// With 98 fights used the batch runs 2 fights at 30 experience each, 60 in all, and stops
		// with 0 left.
		h.player.put("fight_count", 98);
		ts.updateMe();
		Activity monsters = clicked(MonstersActivity.class, R.id.ibMonsterStrongBatchKill);
		waitForTitle("战斗中止");
		int gold = h.player.getInt("gold") - 1000;
		assertEquals("总计和野怪战斗2次，获胜2次。\n获得60经验，" + gold + "金币，0荣誉", message());
		assertEquals(60, h.player.getInt("total_exp"));
		assertEquals(0, GameClient.me().left_fight_count());
		assertEquals("选择怪物进行战斗！\n今日剩余战斗次数：0", text(monsters, R.id.headbarSubTitle));
	}
}
