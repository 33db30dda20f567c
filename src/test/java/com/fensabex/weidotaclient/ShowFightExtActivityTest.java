package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.MainActivityTest.text;
import static com.fensabex.weidotaclient.MainActivityTest.toast;
import static com.fensabex.weidotaclient.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import gameserver.State;

/** ShowFightExtActivity: the replay of a finished team fight and its controls. */
@RunWith(RobolectricTestRunner.class)
public class ShowFightExtActivityTest {
	@Rule
	public final TestSupport ts = new TestSupport();

	/** The hero's finished instance fight (created, then started): its ffid. */
	static long finishedFight(TestSupport ts) throws Exception {
		ts.weidota().player_host_subgame(ts.weidota().list_subgames().get(0), "dps");
		ts.weidota().player_start_host("subgame");
		long ffid = ts.weidota().player_get_current_55("subgame").ffid;
		// Time passes on the server until the fight is over.
		JSONObject h = ts.state().table("hosts").getJSONObject(String.valueOf(ffid));
		h.put("start_time", State.now() - h.getInt("game_time") - 1);
		return ffid;
	}

	static String title(Dialog d) {
		TextView t = d == null ? null : (TextView) d.findViewById(R.id.title);
		return t == null ? "" : t.getText().toString();
	}

	/** Plays the team-fight replay the intent opens, skips to its end: the title of the score board. */
	static String watchToTheEnd(Intent replay) throws Exception {
		Activity a = Robolectric.buildActivity(ShowFightExtActivity.class, replay).setup().get();
		SeekBar progress = (SeekBar) a.findViewById(R.id.sbFightProgress);
		waitFor(() -> progress.getMax() > 0);
		a.findViewById(R.id.btnJumpEnd).performClick();
		waitFor(() -> Arrays.asList("近卫军团胜利", "天灾军团胜利", "平局").contains(title(ShadowDialog.getLatestDialog())));
		assertEquals(progress.getMax(), progress.getProgress());
		return title(ShadowDialog.getLatestDialog());
	}

	@Test
	public void playsTheTeamFightWithItsControls() throws Exception {
		ts.newHero("建主", 1);
		ts.login("建主");
		long ffid = finishedFight(ts);
		GameClient.getInstance().updateMe(ts.weidota().player_main());
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ShowFightExtActivity.showFight(from, ffid);
		Intent in = shadowOf(from).getNextStartedActivity();
		ActivityController<ShowFightExtActivity> c = Robolectric.buildActivity(ShowFightExtActivity.class, in).setup();
		ShowFightExtActivity a = c.get();
		SeekBar progress = (SeekBar) a.findViewById(R.id.sbFightProgress);
		waitFor(() -> progress.getMax() > 0);
		assertEquals("建主", ((TextView) a.findViewById(R.id.p1).findViewById(R.id.hero_name)).getText().toString());
		assertEquals("豺狼人", ((TextView) a.findViewById(R.id.p6).findViewById(R.id.hero_name)).getText().toString());

		while (!toast().endsWith("已经是最慢速度")) {
			a.findViewById(R.id.btnSpeedDown).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		a.findViewById(R.id.btnSpeedUp).performClick();
		assertEquals("当前播放速度：2X", text(a, R.id.headbarSubTitle));
		a.findViewById(R.id.btnSpeedUp).performClick();
		a.findViewById(R.id.btnSpeedUp).performClick();
		a.findViewById(R.id.btnSpeedUp).performClick();
		a.findViewById(R.id.btnSpeedUp).performClick();
		a.findViewById(R.id.btnSpeedUp).performClick();
		assertEquals("当前播放速度：20X", text(a, R.id.headbarSubTitle));
		a.findViewById(R.id.btnSpeedUp).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(toast().endsWith("已经是最快速度"));

		boolean sound = ((CheckBox) a.findViewById(R.id.toggleSound)).isChecked();
		a.findViewById(R.id.toggleSound).performClick();
		assertEquals(!sound, ((CheckBox) a.findViewById(R.id.toggleSound)).isChecked());
		assertEquals(!sound, GameCacheValue.get("ShowFightExtActivity.PlaySound", Boolean.class).value());

		a.findViewById(R.id.btnJumpEnd).performClick();
		waitFor(() -> progress.getProgress() == progress.getMax() && ShadowDialog.getLatestDialog() != null
				&& title(ShadowDialog.getLatestDialog()).endsWith("胜利"));
		int result = ts.state().table("fights").getJSONObject(String.valueOf(ffid)).getJSONObject("arena").getInt("result");
		assertEquals(result == 1 ? "近卫军团胜利" : "天灾军团胜利", title(ShadowDialog.getLatestDialog()));

		// Played again from the start.
		ShadowDialog.getLatestDialog().dismiss();
		a.findViewById(R.id.btnPlayAgain).performClick();
		waitFor(() -> progress.getProgress() < progress.getMax());
		c.pause().stop();
	}

	@Test
	public void aFightNotOverYetCannotBeWatched() throws Exception {
		ts.newHero("建主", 1);
		ts.login("建主");
		ts.weidota().player_host_subgame(ts.weidota().list_subgames().get(0), "dps");
		ts.weidota().player_start_host("subgame");
		long ffid = ts.weidota().player_get_current_55("subgame").ffid;
		try {
			ts.weidota().player_get_55_result(ffid);
			throw new AssertionError("watched a fight not over yet");
		} catch (WeiDota.WeiDotaException e) {
			assertEquals("战斗还没有结束，请耐心等待", e.getMessage());
		}
	}
}
