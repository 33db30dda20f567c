/*
 * Checks the leaderboards screen against three heroes of different level, gold and honor. Loading
 * happens off the main thread, so the test waits on visible text instead of reading it at once.
 * The lists are also kept from one visit to the next: a second visit shows the old order until the
 * header refresh button fetches new lists. rows() flattens the table into a string such as "[1 小红
 * 5 1000, 2 小明 3 300]" so that a whole ranking can be compared in one assertion.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gameserver.Hero;

/** The leaderboards (RK1) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RankingActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.threads();

	@Before
	public void threeHeroes() throws Exception {
		// Name, level, gold and honor. 小明 is the hero that logs in, so "你的排行" refers to him.
		hero("小明", 3, 0, 0);
		hero("小红", 5, 100, 30);
		hero("小刚", 1, 9000, 5);
		ts.login("小明");
		ts.updateMe();
	}

	@Test
	public void listsEachRankingInItsOrder() throws Exception {
		Activity ranking = open();
		// The screen opens on a ranking with no rows, and the rank text says the hero does not
		// qualify.
		assertEquals("[]", rows(ranking));
		assertEquals("你当前还不满足排行条件，继续努力吧！", text(ranking, R.id.tvMyRankInfo));
		ranking.findViewById(R.id.btnRankByLv).performClick();
		assertEquals("[1 小红 5 1000, 2 小明 3 300, 3 小刚 1 0]", rows(ranking));
		assertEquals("你的排行：2", text(ranking, R.id.tvMyRankInfo));
		ranking.findViewById(R.id.btnRankByHonor).performClick();
		// 小明 has 0 honor and does not appear in the honor list, only the two heroes with honor do.
		assertEquals("[1 小红 30, 2 小刚 5]", rows(ranking));
		// After switching tabs, the level button's text goes back to the plain button color.
		assertEquals(ranking.getResources().getColor(R.color.button_color), ((TextView) ranking.findViewById(R.id.btnRankByLv)).getCurrentTextColor());

		// Kept as "AllRankings": the next visit shows the old lists until the header refresh.
		ts.state().heroByName("小刚").gainExp(2000);
		ranking = open();
		ranking.findViewById(R.id.btnRankByLv).performClick();
		assertTrue(rows(ranking).startsWith("[1 小红"));
		ranking.findViewById(R.id.headbarRefreshButton).performClick();
		final Activity r = ranking;
		// After the refresh 小刚 leads, now at level 6 with 2000 shown in the last column.
		waitFor(() -> rows(r).startsWith("[1 小刚 6 2000"));
		ranking.findViewById(R.id.btnShowRankingInfo).performClick();
		waitForTitle("关于排行榜");
	}

	/**
	 * Starts each hero from the same base and raises it to level lv with Hero.lvStart(lv)
	 * experience. Gold and honor are then written straight into the player JSON.
	 */
	private void hero(String name, int lv, int gold, int honor) throws Exception {
		Hero h = ts.state().hero(ts.newHero(name, 1));
		h.gainExp(Hero.lvStart(lv));
		h.player.put("gold", gold).put("honor", honor);
	}

	private static Activity open() throws Exception {
		final Activity ranking = start(RankingActivity.class);
		// The rank text is filled once a load ends, so a non-empty value means the table can be
		// read.
		waitFor(() -> text(ranking, R.id.tvMyRankInfo).length() > 0);
		return ranking;
	}

	/** The table's rows after the header: rank, name and the ranking's own columns. */
	private static String rows(Activity ranking) {
		TableLayout table = (TableLayout) ranking.findViewById(R.id.tlRankTable);
		StringBuilder s = new StringBuilder();
		// Child 0 is the header row, so rows start at 1. Column 1 is left out of each row, and the
		// others are joined with spaces.
		for (int i = 1; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			s.append(i == 1 ? "" : ", ");
			for (int c = 0; c < row.getChildCount(); c++)
				if (c != 1)
					s.append(c == 0 ? "" : " ").append(((TextView) row.getChildAt(c)).getText());
		}
		return "[" + s + "]";
	}
}
