/*
 * Replays a finished team fight of an instance and checks its controls: speed steps, sound, jump
 * to end and play again. startedInstance has a hero host and start the first instance and returns
 * the fight id. ts.timePasses then ends that fight on the server, since an unfinished fight cannot
 * be fetched, as the last test shows. The activity loads in the background and shows players on
 * the main thread, so each check waits for the view state it needs.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** ShowFightExtActivity: the replay of a finished team fight and its controls. */
@RunWith(RobolectricTestRunner.class)
public class ShowFightExtActivityTest {
	@Rule
	public final TestSupport ts = new TestSupport();

	/** A hero hosts an instance and starts its fight: the fight's ffid. */
	private long startedInstance() throws Exception {
		ts.newHero("建主", 1);
		ts.login("建主");
		// Hosts the first listed instance as "dps" and starts it right away, with no other players
		// joining.
		ts.weidota().player_host_subgame(ts.weidota().list_subgames().get(0), "dps");
		ts.weidota().player_start_host("subgame");
		return ts.weidota().player_get_current_55("subgame").ffid;
	}

	@Test
	public void playsTheTeamFightWithItsControls() throws Exception {
		long ffid = startedInstance();
		ts.timePasses(ffid);
		ts.updateMe();
		Activity from = start(Activity.class);
		// showFight only starts an intent. The test starts the activity from that intent itself.
		ShowFightExtActivity.showFight(from, ffid);
		ShowFightExtActivity a = start(ShowFightExtActivity.class, shadowOf(from).getNextStartedActivity());
		SeekBar progress = (SeekBar) a.findViewById(R.id.sbFightProgress);
		// The players are shown on the main thread after the background load set the bar's length.
		waitFor(() -> progress.getMax() > 0 && ((TextView) a.findViewById(R.id.p1).findViewById(R.id.hero_name)).length() > 0);
		assertEquals("建主", ((TextView) a.findViewById(R.id.p1).findViewById(R.id.hero_name)).getText().toString());
		// p1 is the host, and p6 is on the other side.
		assertEquals("豺狼人", ((TextView) a.findViewById(R.id.p6).findViewById(R.id.hero_name)).getText().toString());

		// Steps down until the slowest-speed toast appears, so the next checks start from a known
		// speed whatever the default is.
		while (!toast().endsWith("已经是最慢速度")) {
			a.findViewById(R.id.btnSpeedDown).performClick();
			idle();
		}
		a.findViewById(R.id.btnSpeedUp).performClick();
		// One step up from the slowest is 2X. Five more reach 20X, and a further step only toasts
		// that this is the fastest.
		assertEquals("当前播放速度：2X", text(a, R.id.headbarSubTitle));
		a.findViewById(R.id.btnSpeedUp).performClick();
		a.findViewById(R.id.btnSpeedUp).performClick();
		a.findViewById(R.id.btnSpeedUp).performClick();
		a.findViewById(R.id.btnSpeedUp).performClick();
		a.findViewById(R.id.btnSpeedUp).performClick();
		assertEquals("当前播放速度：20X", text(a, R.id.headbarSubTitle));
		a.findViewById(R.id.btnSpeedUp).performClick();
		idle();
		assertTrue(toast().endsWith("已经是最快速度"));

		boolean sound = ((CheckBox) a.findViewById(R.id.toggleSound)).isChecked();
		a.findViewById(R.id.toggleSound).performClick();
		assertEquals(!sound, ((CheckBox) a.findViewById(R.id.toggleSound)).isChecked());
		// The sound choice is kept in the shared cache value, so it should outlast this screen.
		assertEquals(!sound, GameCacheValue.get("ShowFightExtActivity.PlaySound", Boolean.class).value());

		a.findViewById(R.id.btnJumpEnd).performClick();
		waitFor(() -> progress.getProgress() == progress.getMax() && title().endsWith("胜利"));
		int result = ts.state().table("fights").getJSONObject(String.valueOf(ffid)).getJSONObject("arena").getInt("result");
		// The title follows the stored arena result: 1 gives "近卫军团胜利", and any other value gives
		// "天灾军团胜利".
		assertEquals(result == 1 ? "近卫军团胜利" : "天灾军团胜利", title());

		// Played again from the start.
		ShadowDialog.getLatestDialog().dismiss();
		// The result dialog is dismissed first. Play again then rewinds the bar below its maximum.
		a.findViewById(R.id.btnPlayAgain).performClick();
		waitFor(() -> progress.getProgress() < progress.getMax());
	}

	@Test
	public void aResultWithoutADropListStillEndsOnTheScoreBoard() throws Exception {
		long ffid = startedInstance();
		ts.timePasses(ffid);
		// The hero's reward has drop_items set to JSON null, and jumping to the end must still
		// reach the full bar and the victory title.
		ts.state().table("fights").getJSONObject(String.valueOf(ffid)).getJSONObject("rewards").getJSONObject(ts.weidota().getPid())
				.put("drop_items", JSONObject.NULL);
		ts.updateMe();
		Activity from = start(Activity.class);
		ShowFightExtActivity.showFight(from, ffid);
		ShowFightExtActivity a = start(ShowFightExtActivity.class, shadowOf(from).getNextStartedActivity());
		SeekBar progress = (SeekBar) a.findViewById(R.id.sbFightProgress);
		waitFor(() -> progress.getMax() > 0);
		a.findViewById(R.id.btnJumpEnd).performClick();
		waitFor(() -> title().endsWith("胜利"));
		assertEquals(progress.getMax(), progress.getProgress());
	}

	@Test
	public void aFightNotOverYetCannotBeWatched() throws Exception {
		long ffid = startedInstance();
		try {
			// timePasses was not called, so the server refuses the result with its "not over yet"
			// message.
			ts.weidota().player_get_55_result(ffid);
			throw new AssertionError("watched a fight not over yet");
		} catch (WeiDota.WeiDotaException e) {
			assertEquals("战斗还没有结束，请耐心等待", e.getMessage());
		}
	}
}
