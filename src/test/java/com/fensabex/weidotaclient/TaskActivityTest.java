/*
 * Tests the lottery tab and the task tab of the task screen, with background work run inline, so
 * one idle() after a tap delivers each result. Each test starts from a freshly made hero that is
 * logged in and loaded. The private helpers open the task tab and load its list, pick a spinner
 * filter by calling its listener, and read the adapter's items. To find a task's action button by
 * the task's name, a helper draws the row's view.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import gameserver.Hero;

/** The lottery and task tabs of TaskActivity (jobs T1-T5) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {
	/**
	 * inline() runs server calls at once on the calling thread and delivers their results on the
	 * next idle(), so the checks right after click() see the updated screen.
	 */
	@Rule
	public final TestSupport ts = TestSupport.inline();
	private Hero hero;

	@Before
	public void logIn() throws Exception {
		// hero holds the server's own record of the hero, so the tests read gold, items,
		// experience and score as the server stores them.
		hero = ts.hero("任务达人", 2);
	}

	@Test
	public void drawsLotteryTicketsUntilNoFreeOnesAreLeft() throws Exception {
		TaskActivity screen = open();
		TextView tip = (TextView) screen.findViewById(R.id.LotteryTip);
		assertEquals("你还有3次机会领取免费彩票！", tip.getText().toString());
		// rig(1) makes the server's dice always return 1, so every draw gives the same item and
		// the result's name can be checked.
		rig(1);
		for (int i = 0; i < 3; i++) {
			click(screen, R.id.GetLotteryButton);
		}
		assertEquals("彩票开奖结果", title());
		assertEquals("铁剑", text(ShadowDialog.getLatestDialog(), R.id.ItemName));
		assertEquals("点击购买彩票，彩票价格：300", tip.getText().toString());
		assertEquals(3, hero.player.getJSONArray("items").length());
		// After three free draws the tip switches to the paid-ticket text, and the client's gold
		// is still 1000 because the free tickets cost nothing.
		assertEquals(1000, GameClient.me().gold);

		click(screen, R.id.GetLotteryButton);
		// The fourth draw is paid: the 300 price takes the server's gold from 1000 to 700, and the
		// client's item list grows to 4.
		assertEquals(700, hero.player.getInt("gold"));
		assertEquals(4, GameClient.me().items.size());
	}

	@Test
	public void filtersTheTaskList() throws Exception {
		TaskActivity screen = open();
		tasks(screen);
		// 智能显示 leaves out what lies above the next level.
		assertEquals("[初试身手, 关注官网, 小有所成]", names(screen));
		assertEquals("Lv3", ((TextView) row(screen, "小有所成").findViewById(R.id.TaskItemMinLv)).getText().toString());
		// A task above the hero's level shows its minimum level in red, and its action button is
		// disabled.
		assertEquals(Color.RED, ((TextView) row(screen, "小有所成").findViewById(R.id.TaskItemMinLv)).getCurrentTextColor());
		assertFalse(button(screen, "小有所成").isEnabled());
		// Filter 0 shows every task, including the one that smart mode hid; filter 1 shows
		// completed tasks, of which there are none yet. The chosen label is stored in the game
		// cache under TaskActivity.TaskFilter.
		filter(screen, 0);
		assertEquals("[初试身手, 关注官网, 小有所成, 荣耀之路]", names(screen));
		filter(screen, 1);
		assertEquals("[]", names(screen));
		assertEquals("显示已完成", GameCache.instance().getString("TaskActivity.TaskFilter", null));
	}

	@Test
	public void acceptsMeetsAndClaimsATask() throws Exception {
		TaskActivity screen = open();
		tasks(screen);
		button(screen, "初试身手").performClick();
		idle();
		// Accepting the task turns its button into a progress count of 0/1.
		assertEquals("0/1", button(screen, "初试身手").getText().toString());

		// Buying 布甲 and calling player_move_item(7, 1) meets the task's condition; the head bar's
		// refresh reloads the list, and the button then offers the claim.
		ts.weidota().player_buy("布甲", false);
		ts.weidota().player_move_item(7, 1);
		click(screen, R.id.headbarRefreshButton);
		assertEquals("领奖", button(screen, "初试身手").getText().toString());

		button(screen, "初试身手").performClick();
		idle();
		// Once the reward is claimed, the task drops out of the default filter and shows as
		// finished under filter 1.
		assertEquals("[关注官网, 小有所成]", names(screen));
		filter(screen, 1);
		assertEquals("完结", button(screen, "初试身手").getText().toString());
		// Gold works out as 1000 at the start, minus 200 spent on the purchase, plus the 300
		// reward, which gives 1100.
		assertEquals(1000 - 200 + 300, hero.player.getInt("gold"));
		assertEquals(50, hero.player.getInt("total_exp"));
	}

	@Test
	public void opensTheLinkOfAUrlTask() throws Exception {
		TaskActivity screen = open();
		tasks(screen);
		// The open-link button stays hidden until the task is accepted; tapping it starts an
		// ACTION_VIEW intent for the task's link, and the task then becomes claimable.
		assertEquals(View.GONE, row(screen, "关注官网").findViewById(R.id.TaskItemOpenUrlButton).getVisibility());
		button(screen, "关注官网").performClick();
		idle();
		row(screen, "关注官网").findViewById(R.id.TaskItemOpenUrlButton).performClick();
		idle();
		Intent browse = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.example.com/", browse.getDataString());
		assertEquals("领奖", button(screen, "关注官网").getText().toString());
		button(screen, "关注官网").performClick();
		idle();
		assertEquals(5, hero.player.getInt("score"));
	}

	private static TaskActivity open() {
		return start(TaskActivity.class);
	}

	/** Goes to the task tab and loads the list, as the user does with 刷新. */
	private static void tasks(TaskActivity screen) {
		tab(screen, "task");
		click(screen, R.id.btnRefreshTasks);
	}

	/** Chooses a filter as the spinner does. */
	private static void filter(TaskActivity screen, int pos) {
		Spinner spinner = (Spinner) screen.findViewById(R.id.TaskFilterSpinner);
		// Calling the listener directly applies the filter at once, with the same position that a
		// user selection would pass.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, pos, pos);
	}

	private static String names(TaskActivity screen) {
		ListView lv = list(screen);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			s.append(i == 0 ? "" : ", ").append(((WeiDota.Task) lv.getAdapter().getItem(i)).name);
		return "[" + s + "]";
	}

	private static ListView list(TaskActivity screen) {
		return (ListView) screen.findViewById(R.id.lvTasks);
	}

	/** The row of the task, drawn as the list draws it. */
	private static View row(TaskActivity screen, String name) {
		ListView lv = list(screen);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// With no view to recycle, getView builds a fresh row from the adapter's current data,
			// so each lookup reflects the latest list.
			View row = lv.getAdapter().getView(i, null, lv);
			if (name.equals(((TextView) row.findViewById(R.id.TaskItemName)).getText().toString()))
				return row;
		}
		// A task that is not listed fails the test instead of returning null.
		throw new AssertionError(name + " not listed");
	}

	private static Button button(TaskActivity screen, String name) {
		return (Button) row(screen, name).findViewById(R.id.TaskItemActionButton);
	}
}
