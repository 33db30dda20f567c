package com.fensabex.weidotaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import gameserver.Hero;

/**
 * The fight screen (V1 and the fight quota) against the stand-in server; its static helpers serve
 * the other fight screens' tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowFightActivityTest {
	@Rule
	public final TestSupport ts = new TestSupport();

	private ThreadPoolExecutor threads;

	@Before
	public void threads() {
		threads = background();
	}

	@After
	public void settle() throws Exception {
		settle(threads);
	}

	@Test
	public void controlsTheReplay() throws Exception {
		hero(ts, "观众", 100);
		ShowFightActivity f = start(clicked(MonstersActivity.class, R.id.ibMonsterWeak));
		TextView speed = (TextView) f.findViewById(R.id.btnSwitchPlayInterval);
		assertEquals("实速", speed.getText().toString());
		speed.performClick();
		assertTrue(toast().endsWith("战斗间隔使用实际时间"));
		assertEquals("匀速", speed.getText().toString());
		speed.performClick();
		assertTrue(toast().endsWith("战斗间隔固定为1秒"));

		skip(f);
		SeekBar bar = (SeekBar) f.findViewById(R.id.sbFightProgress);
		assertTrue(bar.getMax() > 1);
		assertEquals(bar.getMax(), bar.getProgress());
		assertEquals("恭喜你，战斗胜利！", title());

		f.findViewById(R.id.hivFightResultLeftIcon).performClick();
		assertEquals("观众（力量）", title());
		assertEquals("关闭", text(ShadowDialog.getLatestDialog(), R.id.negativeButton));
		f.findViewById(R.id.hivFightResultRightIcon).performClick();
		assertEquals("不过如此", text(ShadowDialog.getLatestDialog(), R.id.negativeButton));

		// A replay starts over and ends where the fight ended, without the result dialog again.
		final Dialog details = ShadowDialog.getLatestDialog();
		f.findViewById(R.id.btnFightResultReplay).performClick();
		until("the replay", () -> bar.getProgress() < bar.getMax());
		f.findViewById(R.id.btnFightResultIgnoreProgress).performClick();
		until("the end", () -> bar.getProgress() == bar.getMax());
		assertTrue(ShadowDialog.getLatestDialog() == details);
	}

	@Test
	public void noFightsLeftStopAllButChatFights() throws Exception {
		Hero h = hero(ts, "累了", 0);
		ts.newHero("路人", 2);
		h.player.put("fight_count", 100);
		GameClient.getInstance().updateMe(ts.weidota().player_main());
		ShowFightActivity f = Robolectric.buildActivity(ShowFightActivity.class, started(clicked(MonstersActivity.class, R.id.ibMonsterWeak))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("无法战斗", title());
		assertEquals("悲剧了，今日战斗次数已经全部用完。", text(ShadowDialog.getLatestDialog(), R.id.message));
		click(ShadowDialog.getLatestDialog(), R.id.positiveButton);
		assertTrue(f.isFinishing());

		// A spar in the chat still runs, and is free.
		Activity from = Robolectric.buildActivity(MonstersActivity.class).setup().get();
		ShowFightActivity.fightPlayer(from, ts.state().heroByName("路人").pid, "chat");
		String message = watch(from);
		assertTrue(message, message.endsWith("没有获得任何战斗奖励。"));
		assertEquals(100, h.player.getInt("fight_count"));
	}

	@Test
	public void showsTheHexOfTheLastSpell() throws Exception {
		Hero h = hero(ts, "巫师", 0);
		h.player.put("base_intelligence", 500).put("skills", new JSONArray().put(ts.state().find("skills", "name", "末日审判")));
		h.recompute();
		GameClient.getInstance().updateMe(ts.weidota().player_main());
		ShowFightActivity f = start(clicked(MonstersActivity.class, R.id.ibMonsterWeak));
		skip(f);
		assertTrue(message(), message().startsWith("你击败了"));
		assertEquals(View.VISIBLE, f.findViewById(R.id.ivRightEffect1).getVisibility());
		assertEquals(View.INVISIBLE, f.findViewById(R.id.ivRightEffect2).getVisibility());
		assertEquals(View.INVISIBLE, f.findViewById(R.id.ivLeftEffect1).getVisibility());
	}

	// ---- helpers of the fight screens' tests ----

	/** Background work runs on threads of its own, as on a phone: the replay sleeps between records. */
	static ThreadPoolExecutor background() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		ShadowPausedAsyncTask.overrideExecutor(pool);
		return pool;
	}

	/** Lets the background work and what it posts (icons too) finish, so that none is left for the next test. */
	static void settle(ThreadPoolExecutor pool) throws Exception {
		int quiet = 0;
		for (long end = System.currentTimeMillis() + 3000; quiet < 5 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
		pool.shutdown();
	}

	/** Makes and logs in a hero of that name (strength type); attributes > 0 sets all three base attributes. */
	static Hero hero(TestSupport ts, String name, int attributes) throws Exception {
		ts.newHero(name, 1);
		Hero h = ts.state().hero(ts.login(name));
		if (attributes > 0) {
			h.player.put("base_strength", attributes).put("base_agility", attributes).put("base_intelligence", attributes);
			h.recompute();
		}
		GameClient.getInstance().updateMe(ts.weidota().player_main());
		return h;
	}

	/** Opens the screen and taps the view: the screen. */
	static Activity clicked(Class<? extends Activity> screen, int view) {
		Activity a = Robolectric.buildActivity(screen).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(view).performClick();
		return a;
	}

	static Intent started(Activity from) throws Exception {
		until("a started screen", () -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Opens the fight screen that from started and waits until the replay shows the fighters. */
	static ShowFightActivity start(Activity from) throws Exception {
		Intent in = started(from);
		assertEquals(ShowFightActivity.class.getName(), in.getComponent().getClassName());
		final ShowFightActivity f = Robolectric.buildActivity(ShowFightActivity.class, in).setup().get();
		until("the fighters", () -> text(f, R.id.tvFightResultLeftName).length() > 0);
		return f;
	}

	/** Skips to the end of the replay: waits for the result dialog. */
	static void skip(ShowFightActivity f) throws Exception {
		final Dialog before = ShadowDialog.getLatestDialog();
		f.findViewById(R.id.btnFightResultIgnoreProgress).performClick();
		until("the fight's result", () -> ShadowDialog.getLatestDialog() != before && title().matches("恭喜你，战斗胜利！|悲剧了，战斗失败|平局了..."));
	}

	/** Watches the fight that from started to its end: the result dialog's message. */
	static String watch(Activity from) throws Exception {
		skip(start(from));
		return text(ShadowDialog.getLatestDialog(), R.id.message);
	}

	/** Waits, running the main looper, until the condition holds. */
	static void until(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no " + what);
			Thread.sleep(5);
		}
	}

	/** Waits until the latest dialog has that title. */
	static void dialog(String title) throws Exception {
		until("dialog " + title, () -> title.equals(title()));
	}

	static String title() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView t = d == null ? null : (TextView) d.findViewById(R.id.title);
		return t == null ? "" : t.getText().toString();
	}

	static String message() {
		return text(ShadowDialog.getLatestDialog(), R.id.message);
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}
}
