/*
 * Drives LadderActivity against the local game server. Two heroes are put on the server's ladder
 * list, a third hero challenges the top row, and the test checks the screen's rank line, its rows
 * and the server's new order. The ladder list in server state is what both the server and the
 * assertions read. open() waits for the load, which finishes off the main thread, before anything
 * is read.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import gameserver.Hero;

/** The ladder (D1) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LadderActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.threads();

	@Test
	public void beatingABetterPlayerTakesHisRank() throws Exception {
		String first = ts.newHero("天王", 2), second = ts.newHero("天后", 3);
		// Index order is rank: 天王 is first and 天后 second. The challenger is not on the list, so
		// the screen gives it rank 3.
		ts.state().list("ladder").put(first).put(second);
		Hero h = ts.fighter("挑战者", 100);
		Activity ladder = open();
		assertEquals("你的天梯排名：3", text(ladder, R.id.tvMyLadder));
		assertEquals("[天王 天梯排名第1 Lv1, 天后 天梯排名第2 Lv1]", rows(ladder));
		list(ladder).performItemClick(null, 0, 0);
		String message = watch(ladder);
		assertTrue(message, message.contains("你的天梯排名上升到第1名！"));
		// A win swaps places. The challenger takes rank 1, the beaten 天王 drops to the challenger's
		// old rank 3, and 天后 stays second.
		assertEquals(new JSONArray().put(h.pid).put(second).put(first).toString(), ts.state().list("ladder").toString());

		assertEquals("你的天梯排名：1", text(open(), R.id.tvMyLadder));

		// Beaten back to the last rank while away: the next visit says so.
		ts.state().list("ladder").put(0, first).put(2, h.pid);
		ladder = open();
		assertEquals("你的天梯排名：3", text(ladder, R.id.tvMyLadder));
		assertEquals("悲剧了", title());
		assertEquals("你被别人击败了，天梯名次降到了3", message());
	}

	private static Activity open() throws Exception {
		final Activity ladder = start(LadderActivity.class);
		// The rank line fills only after the server answers, so an empty text means the load is
		// not done.
		waitFor(() -> text(ladder, R.id.tvMyLadder).length() > 0);
		return ladder;
	}

	private static ListView list(Activity ladder) {
		return (ListView) ladder.findViewById(R.id.ladderListView);
	}

	private static String rows(Activity ladder) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list(ladder).getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list(ladder).getAdapter().getItem(i);
			// Each row is a map whose HeroName entry is a Pair; its first element is the name
			// shown.
			s.append(i == 0 ? "" : ", ").append(((android.util.Pair<?, ?>) row.get("HeroName")).first).append(" ")
					.append(row.get("HeroLadder")).append(" ").append(row.get("HeroLv"));
		}
		return "[" + s + "]";
	}
}
