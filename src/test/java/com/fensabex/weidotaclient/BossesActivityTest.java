/*
 * Tests the boss list and the goddess tab against the server state. Before each test a hero made
 * by ts.fighter gains 100 experience and is passed to the client. open waits until the boss list
 * has rows, and rows renders each row as name, level and status, so whole lists can be compared as
 * one string.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TabHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import gameserver.Hero;
import gameserver.State;

/** Bosses and the goddess (B1-B3) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BossesActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.threads();
	private Hero h;

	@Before
	public void strongHero() throws Exception {
		h = ts.fighter("勇者", 300);
		h.gainExp(100);
		ts.updateMe();
	}

	@Test
	public void killsABossThatThenWaitsToRevive() throws Exception {
		final Activity bosses = open();
		// Lv2: bosses under Lv6 are hidden.
		assertEquals("[大爷 Lv15 存活（0杀戮）, 黑龙 Lv40 存活（0杀戮）, 圣剑守卫 Lv80 存活（0杀戮）]", rows(bosses));
		// Clicking the first row fights 大爷; watch hands back the fight's result message.
		list(bosses).performItemClick(null, 0, 0);
		String message = watch(bosses);
		assertTrue(message, message.startsWith("你击败了大爷\n"));
		assertTrue(message, message.contains("经验+600，金币+3000，荣耀+10"));
		assertEquals("勇者", ts.state().table("bosses").getJSONObject("大爷").getString("killed_by"));

		bosses.findViewById(R.id.headbarRefreshButton).performClick();
		// After a refresh, the killed boss's status names the killer; the text goes on after a
		// line break, hence startsWith.
		waitFor(() -> rows(bosses).startsWith("[大爷 Lv15 被【勇者】击杀\n"));
		list(bosses).performItemClick(null, 0, 0);
		// A dead boss cannot be fought again: the click only shows a toast.
		assertTrue(toast().endsWith("该BOSS已经被杀死，请耐心等待其复活。"));
	}

	@Test
	public void quickRefreshShowsWhoKilledABoss() throws Exception {
		final Activity bosses = open();
		// Writes a kill straight into the server table; the quick refresh must show who made it.
		ts.state().table("bosses").put("黑龙", new JSONObject().put("revive_time", State.now() + 100).put("killed_by", "路人").put("kill_count", 3));
		bosses.findViewById(R.id.btnBossesRefreshFast).performClick();
		waitFor(() -> rows(bosses).contains("黑龙 Lv40 被【路人】击杀\n1分"));
		assertTrue(toast().endsWith("已刷新"));
	}

	@Test
	public void fightsTheGoddessForGoldAndFights() throws Exception {
		h.player.put("gold", 15000);
		ts.updateMe();
		final Activity bosses = open();
		((TabHost) bosses.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Tab 1 holds the goddess, whose data loads asynchronously.
		waitFor(() -> text(bosses, R.id.tvSoloConfirmHeroName).equals("守护女神"));
		assertEquals("每次消耗1W金币，5点战斗次数！\n今日剩余战斗次数：100", text(bosses, R.id.headbarSubTitle));
		bosses.findViewById(R.id.ivSoloConfirmHeroIcon).performClick();
		String message = watch(bosses);
		assertTrue(message, message.contains("你成为了守护女神的守护者！"));
		// Gold starts at 15,000 and one challenge costs 10,000, which leaves 5,000; the fight
		// count rises by 5.
		assertEquals(5000, h.player.getInt("gold"));
		assertEquals(5, h.player.getInt("fight_count"));
		// Winning records the hero's pid as the goddess's keeper.
		assertEquals(h.pid, ts.state().table("goddess").getString("pid"));
	}

	private static Activity open() throws Exception {
		final Activity bosses = start(BossesActivity.class);
		// The list fills asynchronously; returning before it has rows would make the row clicks
		// miss.
		waitFor(() -> list(bosses).getAdapter().getCount() > 0);
		return bosses;
	}

	private static ListView list(Activity bosses) {
		return (ListView) bosses.findViewById(R.id.bossListView);
	}

	/** The rows as "name Lv status". */
	private static String rows(Activity bosses) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list(bosses).getAdapter().getCount(); i++) {
			// Each adapter item is a map; the first element of its BossStatus pair is used as the
			// status text.
			Map<?, ?> row = (Map<?, ?>) list(bosses).getAdapter().getItem(i);
			s.append(i == 0 ? "" : ", ").append(row.get("BossName")).append(" ").append(row.get("BossLv")).append(" ")
					.append(((android.util.Pair<?, ?>) row.get("BossStatus")).first);
		}
		return "[" + s + "]";
	}
}
