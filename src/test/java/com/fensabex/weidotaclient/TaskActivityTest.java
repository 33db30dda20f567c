package com.fensabex.weidotaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Random;

import gameserver.Hero;
import gameserver.Shop;

/** The lottery and task tabs of TaskActivity (jobs T1-T5) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {
	@Rule
	public final TestSupport ts = new TestSupport();
	private Hero hero;

	@Before
	public void logIn() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ts.newHero("任务达人", 2);
		hero = ts.state().hero(ts.login("任务达人"));
		GameClient.getInstance().updateMe(ts.weidota().player_main());
	}

	@After
	public void fairLuck() {
		Shop.dice = new Random();
	}

	@Test
	public void drawsLotteryTicketsUntilNoFreeOnesAreLeft() throws Exception {
		TaskActivity screen = open();
		TextView tip = (TextView) screen.findViewById(R.id.LotteryTip);
		assertEquals("你还有3次机会领取免费彩票！", tip.getText().toString());
		Shop.dice = new Random() {
			@Override
			public int nextInt(int bound) {
				return 1;
			}
		};
		for (int i = 0; i < 3; i++) {
			screen.findViewById(R.id.GetLotteryButton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("彩票开奖结果", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		assertEquals("铁剑", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ItemName)).getText().toString());
		assertEquals("点击购买彩票，彩票价格：300", tip.getText().toString());
		assertEquals(3, hero.player.getJSONArray("items").length());
		assertEquals(1000, GameClient.me().gold);

		screen.findViewById(R.id.GetLotteryButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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
		assertEquals(Color.RED, ((TextView) row(screen, "小有所成").findViewById(R.id.TaskItemMinLv)).getCurrentTextColor());
		assertFalse(button(screen, "小有所成").isEnabled());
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
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0/1", button(screen, "初试身手").getText().toString());

		ts.weidota().player_buy("布甲", false);
		ts.weidota().player_move_item(7, 1);
		screen.findViewById(R.id.headbarRefreshButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("领奖", button(screen, "初试身手").getText().toString());

		button(screen, "初试身手").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[关注官网, 小有所成]", names(screen));
		filter(screen, 1);
		assertEquals("完结", button(screen, "初试身手").getText().toString());
		assertEquals(1000 - 200 + 300, hero.player.getInt("gold"));
		assertEquals(50, hero.player.getInt("total_exp"));
	}

	@Test
	public void opensTheLinkOfAUrlTask() throws Exception {
		TaskActivity screen = open();
		tasks(screen);
		assertEquals(View.GONE, row(screen, "关注官网").findViewById(R.id.TaskItemOpenUrlButton).getVisibility());
		button(screen, "关注官网").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		row(screen, "关注官网").findViewById(R.id.TaskItemOpenUrlButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browse = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.example.com/", browse.getDataString());
		assertEquals("领奖", button(screen, "关注官网").getText().toString());
		button(screen, "关注官网").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, hero.player.getInt("score"));
	}

	private TaskActivity open() {
		TaskActivity screen = Robolectric.buildActivity(TaskActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Goes to the task tab and loads the list, as the user does with 刷新. */
	private static void tasks(TaskActivity screen) {
		((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag("task");
		screen.findViewById(R.id.btnRefreshTasks).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses a filter as the spinner does. */
	private static void filter(TaskActivity screen, int pos) {
		Spinner spinner = (Spinner) screen.findViewById(R.id.TaskFilterSpinner);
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
			View row = lv.getAdapter().getView(i, null, lv);
			if (name.equals(((TextView) row.findViewById(R.id.TaskItemName)).getText().toString()))
				return row;
		}
		throw new AssertionError(name + " not listed");
	}

	private static Button button(TaskActivity screen, String name) {
		return (Button) row(screen, name).findViewById(R.id.TaskItemActionButton);
	}
}
