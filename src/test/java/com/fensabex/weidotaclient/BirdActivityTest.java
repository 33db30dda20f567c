/*
 * Tests the messenger screen against the server state held by TestSupport; replies arrive
 * asynchronously, so each step waits with waitFor until the screen or the server state changes.
 * Before each test the hero gets a messenger from Bird.give and 1,000,000 gold, and updateMe
 * passes that to the client; the messenger's JSONObject is kept so the tests can check what the
 * server wrote. The tests cover the details, the icon, renaming, the skill reroll, the stat points
 * and the fights. After each test the static SelectIconActivity.TYPE is reset to hero_icons, so a
 * later test that opens the gallery starts from that type.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import gameserver.Bird;
import gameserver.Hero;

/** The messenger (BD1-BD7) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BirdActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.threads();
	private Hero h;
	private JSONObject bird;

	@Before
	public void heroWithABird() throws Exception {
		h = ts.hero("驯鸟人", 1);
		bird = Bird.give(ts.state(), h);
		// Every cost below is checked against this starting sum of 1,000,000.
		h.player.put("gold", 1000000);
		ts.updateMe();
	}

	@After
	public void heroIconsAgain() {
		SelectIconActivity.TYPE = "hero_icons";
	}

	@Test
	public void showsTheMessengersDetails() throws Exception {
		Activity a = open();
		assertEquals("驯鸟人的信使", text(a, R.id.tvHeroName));
		assertEquals("Lv1", text(a, R.id.tvLv));
		assertEquals(bird.getInt("strength") + "", text(a, R.id.tvStr));
		a.findViewById(R.id.hivHeroIcon).performClick();
		assertTrue(title().startsWith("驯鸟人的信使（"));
		assertEquals("改头像", text(ShadowDialog.getLatestDialog(), R.id.positiveButton));
	}

	@Test
	public void changesTheIconForGold() throws Exception {
		Activity a = open();
		a.findViewById(R.id.hivHeroIcon).performClick();
		clickDialog(R.id.positiveButton);
		// The pick screen is started after a reply arrives, so the test waits until the request
		// appears.
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		final Activity gallery = start(SelectIconActivity.class, new Intent(pick.intent));
		final TableLayout icons = (TableLayout) gallery.findViewById(R.id.tlIconTable);
		// The gallery fills in asynchronously.
		waitFor(() -> icons.getChildCount() > 0);
		((TableRow) icons.getChildAt(0)).getChildAt(2).performClick();
		// The server is busy while the choice comes back: the screen does not wait for it.
		synchronized (ts.state()) {
			// The result is delivered while this thread holds the state's lock, so the screen must
			// hand the choice on without waiting for the server's reply.
			shadowOf(a).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		}
		waitFor(() -> toast().endsWith("更换头像成功！"));
		assertEquals("birds/yingzi.png", bird.getString("icon"));
		// 1,000,000 minus 20,000 for the icon; the server and the client's copy must agree.
		assertEquals(980000, h.player.getInt("gold"));
		assertEquals(980000, GameClient.me().gold);
	}

	@Test
	public void renamesIt() throws Exception {
		Activity a = open();
		a.findViewById(R.id.btnChange).performClick();
		// With the name box empty, the change button opens no dialog.
		assertEquals(null, ShadowDialog.getLatestDialog());
		((EditText) a.findViewById(R.id.etBirdNewName)).setText("小黄");
		a.findViewById(R.id.btnChange).performClick();
		assertEquals("更改英雄名字将花费50万金币！\n确定要使用小黄作为信使名字吗？", message());
		clickDialog(R.id.positiveButton);
		waitFor(() -> text(a, R.id.tvHeroName).equals("小黄"));
		assertTrue(toast().endsWith("成功修改信使名字为：小黄"));
		// Renaming costs 500,000, which leaves 500,000 of the 1,000,000.
		assertEquals(500000, h.player.getInt("gold"));
	}

	@Test
	public void rerollsItsSkill() throws Exception {
		String before = bird.getJSONArray("skills").getJSONObject(0).getString("name");
		Activity a = open();
		a.findViewById(R.id.ivSkill1).performClick();
		assertEquals("技能【" + before + "】", title());
		clickDialog(R.id.positiveButton);
		// The reroll costs 100,000, so both the server and the client must reach 900,000.
		waitFor(() -> h.player.getInt("gold") == 900000 && GameClient.me().gold == 900000);
		assertNotEquals(before, h.player.getJSONObject("bird").getJSONArray("skills").getJSONObject(0).getString("name"));
	}

	@Test
	public void rerollsAndAssignsItsPoints() throws Exception {
		// Gives the messenger six unused points to spend.
		bird.put("unused_status_points", 6);
		ts.updateMe();
		final Activity a = open();
		a.findViewById(R.id.ivStatUp).performClick();
		clickDialog(R.id.neutralButton);
		waitFor(() -> text(a, R.id.tvUnusedStatusPoints).equals("0"));
		// The neutral button assigns the points for free: the base stats add up to 56 and the gold
		// stays at 1,000,000.
		assertEquals(56, sum(h.player.getJSONObject("bird")));
		assertEquals(1000000, h.player.getInt("gold"));

		a.findViewById(R.id.ivStatUp).performClick();
		clickDialog(R.id.positiveButton);
		waitFor(() -> GameClient.me().gold == 900000);
		JSONObject b = h.player.getJSONObject("bird");
		// The positive button rerolls for 100,000; the base total stays 56, and the screen shows
		// the new strength and intelligence.
		assertEquals(56, sum(b));
		assertEquals(b.getInt("strength") + "", text(a, R.id.tvStr));
		assertEquals(b.getInt("intelligence") + "", text(a, R.id.tvInt));
	}

	@Test
	public void fightsAnotherMessenger() throws Exception {
		Bird.give(ts.state(), ts.state().hero(ts.newHero("鸟友", 2)));
		Activity a = open();
		a.findViewById(R.id.birdfight).performClick();
		ShowFightActivity f = fight(a);
		assertEquals("驯鸟人的信使", text(f, R.id.tvFightResultLeftName));
		assertEquals("鸟友的信使", text(f, R.id.tvFightResultRightName));
		skip(f);
		// One messenger fight uses 3 fight counts.
		assertEquals(3, h.player.getInt("fight_count"));
	}

	@Test
	public void batchFightsStopWhenTheFightsRunOut() throws Exception {
		Bird.give(ts.state(), ts.state().hero(ts.newHero("鸟友", 2)));
		// At 94, with 3 per fight, only two fights fit (97, then 100), so the batch stops after 2.
		h.player.put("fight_count", 94);
		ts.updateMe();
		Activity a = open();
		a.findViewById(R.id.batchbirdfight).performClick();
		waitForTitle("战斗中止");
		assertTrue(message(), message().startsWith("总计和信使战斗2次，获胜"));
		assertEquals(100, h.player.getInt("fight_count"));
		// With 100 used, the header reports 0 fights left.
		assertEquals("信使战斗将消耗3点战斗次数！\n今日剩余战斗次数：0", text(a, R.id.headbarSubTitle));
	}

	private static Activity open() {
		return start(BirdActivity.class);
	}

	/**
	 * Total of the three base stats.
	 */
	private static int sum(JSONObject b) throws Exception {
		return b.getInt("base_strength") + b.getInt("base_agility") + b.getInt("base_intelligence");
	}
}
