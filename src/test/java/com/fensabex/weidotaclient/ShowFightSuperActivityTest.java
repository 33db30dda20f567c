/*
 * Drives the replay screen for a finished super-instance team fight from start to finish. Heroes
 * are made and put into one room through the client's WeiDota calls, the room's start time on the
 * server is moved back past its game time, and the client reloads the logged-in hero before the
 * screen opens. The first test checks the boss row and the player rows, the saved value behind the
 * animation toggle, jumping to the end and the back button. The second test turns animation off
 * and removes the drop list, then checks that the replay still reaches its result without adding
 * more than two views to the fight panel.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ShowFightSuperActivity: the replay of a super instance, heroes against the boss. */
@RunWith(RobolectricTestRunner.class)
public class ShowFightSuperActivityTest {
	@Rule
	public final TestSupport ts = new TestSupport();

	@Test
	public void playsTheSuperInstanceWithTheBossRowAndItsControls() throws Exception {
		ts.newHero("屠龙者", 1);
		ts.newHero("跟班", 2);
		ts.login("屠龙者");
		// get_hosts("super").get(0) takes the first listed room, and both heroes join that same
		// ffid, one with strategy "rou" and one with "dps".
		long ffid = ts.weidota().get_hosts("super").get(0).ffid;
		ts.weidota().player_attend55(ffid, "rou", 0);
		ts.login("跟班");
		ts.weidota().player_attend55(ffid, "dps", 0);
		// The first hero in leads the room and starts it; time passes until the fight is over.
		ts.login("屠龙者");
		// Only the room's creater may start it, so the test logs back in as the first hero to join
		// and checks that he is the creater before calling player_start_host.
		assertEquals(ts.weidota().getPid(), ts.weidota().player_get_current_55("super").creater);
		ts.weidota().player_start_host("super");
		// timePasses sets the room's start_time to now minus its game_time minus one second, so
		// the server treats the fight as over without any waiting; updateMe then reloads the hero
		// from player_main.
		ts.timePasses(ffid);
		ts.updateMe();

		android.app.Activity from = start(android.app.Activity.class);
		ShowFightSuperActivity.showFight(from, ffid);
		// showFight only starts an intent from the plain activity, so the test takes that intent
		// from the shadow and starts the replay screen with it; the screen reads the extras that
		// showFight put in.
		ShowFightSuperActivity a = start(ShowFightSuperActivity.class, shadowOf(from).getNextStartedActivity());
		SeekBar progress = (SeekBar) a.findViewById(R.id.sbFightProgress);
		// The boss row is filled after a background load, so the test runs the main looper until
		// the row has exactly one child before it reads the row.
		waitFor(() -> ((ViewGroup) a.findViewById(R.id.bossInvRow1)).getChildCount() == 1);
		ViewGroup boss = (ViewGroup) ((ViewGroup) a.findViewById(R.id.bossInvRow1)).getChildAt(0);
		assertEquals("黑龙", ((TextView) boss.findViewById(R.id.hero_name)).getText().toString());
		assertEquals("跟班", ((TextView) ((ViewGroup) a.findViewById(R.id.playerInvRow2)).getChildAt(0).findViewById(R.id.hero_name)).getText().toString());

		boolean animation = ((CheckBox) a.findViewById(R.id.toggleAnimation)).isChecked();
		a.findViewById(R.id.toggleAnimation).performClick();
		// The checkbox click writes through to the saved value under the ShowFightExtActivity key,
		// so this replay and that screen share one animation setting.
		assertEquals(!animation, GameCacheValue.get("ShowFightExtActivity.PlayAnimation", Boolean.class).value());

		a.findViewById(R.id.btnJumpEnd).performClick();
		// The jump is checked three ways: the seek bar has a positive max, its progress equals
		// that max, and the result dialog's title has appeared.
		waitFor(() -> progress.getMax() > 0 && progress.getProgress() == progress.getMax() && title().endsWith("胜利"));
		// The expected title comes from the result the server stored for this fight: 1 picks the
		// first side's victory title, and any other value picks the second side's.
		int result = ts.state().table("fights").getJSONObject(String.valueOf(ffid)).getJSONObject("arena").getInt("result");
		assertEquals(result == 1 ? "近卫军团胜利" : "天灾军团胜利", title());

		a.findViewById(R.id.btnBack).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void withoutAnimationsOrADropListTheReplayPlaysToTheEnd() throws Exception {
		ts.newHero("屠龙者", 1);
		ts.login("屠龙者");
		long ffid = ts.weidota().get_hosts("super").get(0).ffid;
		ts.weidota().player_attend55(ffid, "rou", 0);
		ts.weidota().player_start_host("super");
		ts.timePasses(ffid);
		// Putting JSON null in drop_items for this hero's stored rewards makes the replay reach
		// its end with no drop list.
		ts.state().table("fights").getJSONObject(String.valueOf(ffid)).getJSONObject("rewards").getJSONObject(ts.weidota().getPid())
				.put("drop_items", JSONObject.NULL);
		ts.updateMe();
		// Animation is set to false before the screen starts, so the replay reads the setting as
		// off from its first record.
		GameCacheValue.get("ShowFightExtActivity.PlayAnimation", Boolean.class).set(false);

		android.app.Activity from = start(android.app.Activity.class);
		ShowFightSuperActivity.showFight(from, ffid);
		ShowFightSuperActivity a = start(ShowFightSuperActivity.class, shadowOf(from).getNextStartedActivity());
		ViewGroup panel = (ViewGroup) a.findViewById(R.id.fightPanel);
		waitFor(() -> ((ViewGroup) a.findViewById(R.id.bossInvRow1)).getChildCount() == 1);
		// The panel's child count, taken once the boss row is filled, is the base for counting the
		// icons the sped-up replay adds.
		int views = panel.getChildCount();
		// Six taps on speed-up shorten the replay before the wait for the result, and waitFor
		// fails the test after 20 seconds.
		for (int i = 0; i < 6; i++)
			a.findViewById(R.id.btnSpeedUp).performClick();
		waitFor(() -> title().endsWith("胜利"));
		// One pooled icon at most for each of the two fighters.
		assertTrue(panel.getChildCount() <= views + 2);
	}
}
