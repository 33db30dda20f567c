/*
 * Tests the single fight replay screen: its speed toggle, skipping to the end, the result and
 * detail dialogs, replaying, and behavior across pause, close and the daily fight limit. Fights
 * are started from the weak-monster button of the monsters screen and play off the main thread, so
 * progress is checked with waitFor. The SeekBar shows how far the replay has gone, and it reaches
 * getMax() at the end.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import gameserver.Hero;

/** The fight screen (V1 and the fight quota) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShowFightActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.threads();

	@Test
	public void controlsTheReplay() throws Exception {
		ts.fighter("观众", 100);
		ShowFightActivity f = fight(clicked(MonstersActivity.class, R.id.ibMonsterWeak));
		TextView speed = (TextView) f.findViewById(R.id.btnSwitchPlayInterval);
		// The toggle flips between "实速" and "匀速", and each tap toasts which timing is now in use.
		assertEquals("实速", speed.getText().toString());
		speed.performClick();
		assertTrue(toast().endsWith("战斗间隔使用实际时间"));
		assertEquals("匀速", speed.getText().toString());
		speed.performClick();
		assertTrue(toast().endsWith("战斗间隔固定为1秒"));

		// After skipping, the bar stands at its maximum and the victory dialog is up.
		skip(f);
		SeekBar bar = (SeekBar) f.findViewById(R.id.sbFightProgress);
		assertTrue(bar.getMax() > 1);
		assertEquals(bar.getMax(), bar.getProgress());
		assertEquals("恭喜你，战斗胜利！", title());

		// The left icon shows the player's details with a "关闭" button. The right one shows the
		// opponent's, whose button reads "不过如此".
		f.findViewById(R.id.hivFightResultLeftIcon).performClick();
		assertEquals("观众（力量）", title());
		assertEquals("关闭", text(ShadowDialog.getLatestDialog(), R.id.negativeButton));
		f.findViewById(R.id.hivFightResultRightIcon).performClick();
		assertEquals("不过如此", text(ShadowDialog.getLatestDialog(), R.id.negativeButton));

		// A replay starts over and ends where the fight ended, without the result dialog again.
		final Dialog details = ShadowDialog.getLatestDialog();
		// The replay starts over, so progress falls below the maximum. Ignore-progress then jumps
		// back to the end.
		f.findViewById(R.id.btnFightResultReplay).performClick();
		waitFor(() -> bar.getProgress() < bar.getMax());
		f.findViewById(R.id.btnFightResultIgnoreProgress).performClick();
		waitFor(() -> bar.getProgress() == bar.getMax());
		// The same dialog is still the latest, so reaching the end again did not bring the result
		// dialog back.
		assertTrue(ShadowDialog.getLatestDialog() == details);
	}

	@Test
	public void comingBackToTheScreenShowsTheSameFight() throws Exception {
		Hero h = ts.fighter("回头客", 100);
		ActivityController<ShowFightActivity> c = controller(ShowFightActivity.class, started(clicked(MonstersActivity.class, R.id.ibMonsterWeak)));
		ShowFightActivity f = c.get();
		waitFor(() -> text(f, R.id.tvFightResultLeftName).length() > 0);
		// Leaving and coming back must keep the fight already loaded. No new dialog shows, and
		// fight_count ends at 1.
		c.pause().stop().restart().resume();
		assertFalse("fighting again", ShadowDialog.getLatestDialog().isShowing());
		skip(f);
		assertEquals(1, h.player.getInt("fight_count"));
	}

	@Test
	public void closingTheScreenStopsTheReplay() throws Exception {
		ts.hero("急性子", 1);
		ActivityController<ShowFightActivity> c = controller(ShowFightActivity.class, started(clicked(MonstersActivity.class, R.id.ibMonsterWeak)));
		SeekBar bar = (SeekBar) c.get().findViewById(R.id.sbFightProgress);
		waitFor(() -> bar.getProgress() > 0);
		close(c);
		// Closed in the middle of playback. After 1.5 seconds and idle() the bar has not moved, so
		// the replay timer stopped.
		int at = bar.getProgress();
		Thread.sleep(1500);
		idle();
		assertEquals(at, bar.getProgress());
	}

	@Test
	public void noFightsLeftStopAllButChatFights() throws Exception {
		Hero h = ts.hero("累了", 1);
		ts.newHero("路人", 2);
		// 100 fights marks today's quota as used up, so starting a monster fight only brings the
		// refusal dialog, and confirming it finishes the screen.
		h.player.put("fight_count", 100);
		ts.updateMe();
		ShowFightActivity f = start(ShowFightActivity.class, started(clicked(MonstersActivity.class, R.id.ibMonsterWeak)));
		assertEquals("无法战斗", title());
		assertEquals("悲剧了，今日战斗次数已经全部用完。", message());
		clickDialog(R.id.positiveButton);
		assertTrue(f.isFinishing());

		// A spar in the chat still runs, and is free.
		Activity from = start(MonstersActivity.class);
		// The "chat" kind bypasses the quota. It ends with no rewards and leaves fight_count at
		// 100.
		ShowFightActivity.fightPlayer(from, ts.state().heroByName("路人").pid, "chat");
		String message = watch(from);
		assertTrue(message, message.endsWith("没有获得任何战斗奖励。"));
		assertEquals(100, h.player.getInt("fight_count"));
	}

	@Test
	public void showsTheHexOfTheLastSpell() throws Exception {
		Hero h = ts.hero("巫师", 1);
		// High intelligence and only the ultimate skill 末日审判. After the fight only the first
		// effect on the opponent's side is shown.
		h.player.put("base_intelligence", 500).put("skills", new JSONArray().put(ts.state().find("skills", "name", "末日审判")));
		h.recompute();
		ts.updateMe();
		ShowFightActivity f = fight(clicked(MonstersActivity.class, R.id.ibMonsterWeak));
		skip(f);
		assertTrue(message(), message().startsWith("你击败了"));
		assertEquals(View.VISIBLE, f.findViewById(R.id.ivRightEffect1).getVisibility());
		assertEquals(View.INVISIBLE, f.findViewById(R.id.ivRightEffect2).getVisibility());
		assertEquals(View.INVISIBLE, f.findViewById(R.id.ivLeftEffect1).getVisibility());
	}
}
