package com.fensabex.weidotaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fensabex.util.SavedValues;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import gameserver.GameServer;
import gameserver.Hero;
import gameserver.Shop;
import gameserver.State;

/**
 * The one shared test helper. As a rule ({@code @Rule public final TestSupport ts = new TestSupport();})
 * it starts a fresh stand-in game server for each test, makes it the chosen game server (as the
 * login screen's server choice does) and stops it afterwards; it can make heroes and log them in.
 * Its static helpers drive the screens; the screens a test starts through it are closed after the test.
 */
public class TestSupport extends ExternalResource {
	/** The password of every hero that newHero makes. */
	public static final String PASS = "123456";
	public GameServer server;
	/** Where the screens' AsyncTasks run: null, Android's own executor. */
	private Executor tasks;
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** The screens' background work runs at once on the calling thread, its result on the next idle(). */
	public static TestSupport inline() {
		TestSupport ts = new TestSupport();
		ts.tasks = Runnable::run;
		return ts;
	}

	/** The screens' background work runs side by side on threads of its own, as on a phone. */
	public static TestSupport threads() {
		TestSupport ts = new TestSupport();
		ts.tasks = Executors.newCachedThreadPool();
		return ts;
	}

	@Override
	protected void before() throws Throwable {
		if (tasks != null)
			ShadowPausedAsyncTask.overrideExecutor(tasks);
		Context app = RuntimeEnvironment.getApplication();
		freshSavedValues(app);
		GameCacheValue.setContext(app);
		server = new GameServer().start();
		GameClient.getInstance().setGameServer(new WeiDota.GameServerInfo(state().catalogue.getString("server_name"), server.url()));
		weidota().SERVER = server.url();
		weidota().setPid(null);
	}

	@Override
	protected void after() {
		try {
			// The test's background work (a replay sleeps between records) and what it posts finish first.
			if (tasks instanceof ThreadPoolExecutor)
				settle((ThreadPoolExecutor) tasks);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} finally {
			closeScreens();
			if (tasks instanceof ThreadPoolExecutor)
				((ThreadPoolExecutor) tasks).shutdown();
			Shop.dice = new Random();
			server.stop();
		}
	}

	/** Lets the pool's work and what it posts (icons too) finish, so that none is left for the next test. */
	private static void settle(ThreadPoolExecutor pool) throws InterruptedException {
		int quiet = 0;
		for (long end = System.currentTimeMillis() + 3000; quiet < 5 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			quiet = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
	}

	/** Saved values are static: as at a new start of the app, no instance and an empty memory cache. */
	public static SavedValues freshSavedValues(Context app) throws Exception {
		Field instance = SavedValues.class.getDeclaredField("instance"), memCache = SavedValues.class.getDeclaredField("memCache");
		instance.setAccessible(true);
		memCache.setAccessible(true);
		instance.set(null, null);
		((Map<?, ?>) memCache.get(null)).clear();
		return SavedValues.instance(app);
	}

	// ---- the server and its heroes ----

	/** What the server holds: heroes by pid, lists ("commands", "announces"...), the catalogue. */
	public State state() {
		return server.state;
	}

	public WeiDota weidota() {
		return WeiDota.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Makes a hero of that type (1 strength, 2 agility, 3 intelligence) through player_new: its pid. */
	public String newHero(String name, int type) throws Exception {
		return weidota().player_new(null, name, PASS, "heros/heilong.png", type, null);
	}

	/** Logs the hero in through login, as the login screen does: its pid, now WeiDota's. */
	public String login(String name) throws Exception {
		// The pid is the client's own: what the screens still send goes out under the hero they were opened for.
		if (tasks instanceof ThreadPoolExecutor)
			settle((ThreadPoolExecutor) tasks);
		weidota().login(name, PASS);
		return weidota().getPid();
	}

	/** The client loads the logged-in hero as the server holds it now. */
	public void updateMe() throws Exception {
		GameClient.getInstance().updateMe(weidota().player_main());
	}

	/** Makes a hero, logs it in and lets the client load it: the server's hero. */
	public Hero hero(String name, int type) throws Exception {
		newHero(name, type);
		Hero h = state().hero(login(name));
		updateMe();
		return h;
	}

	/** As hero(name, 1), with all three base attributes at that value. */
	public Hero fighter(String name, int attributes) throws Exception {
		newHero(name, 1);
		Hero h = state().hero(login(name));
		h.player.put("base_strength", attributes).put("base_agility", attributes).put("base_intelligence", attributes);
		h.recompute();
		updateMe();
		return h;
	}

	/** Time passes on the server until the room's team fight is over. */
	public void timePasses(long ffid) throws Exception {
		JSONObject h = state().table("hosts").getJSONObject(String.valueOf(ffid));
		h.put("start_time", State.now() - h.getInt("game_time") - 1);
	}

	/** The server's dice always roll that value (the shop's upgrades, the lottery); fair again after the test. */
	public static void rig(final int value) {
		Shop.dice = new Random() {
			@Override
			public int nextInt(int bound) {
				return value;
			}
		};
	}

	/** Sets the class's static fields as a fresh process has them: lists empty, numbers 0. */
	public static void clearStatics(Class<?> c, String... names) throws Exception {
		for (String n : names) {
			Field f = c.getDeclaredField(n);
			f.setAccessible(true);
			if (f.getType() == int.class)
				f.setInt(null, 0);
			else
				((List<?>) f.get(null)).clear();
		}
	}

	// ---- screens ----

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper a task at a time until the condition holds (server calls run on other threads); 20 s at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		while (true) {
			// One task at a time: the condition may have to stop a screen that keeps posting.
			while (!condition.call() && !main.isIdle())
				main.runOneTask();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Starts the screen as the system does; it is closed after the test. */
	public static <T extends Activity> T start(Class<T> screen) {
		return start(screen, null);
	}

	public static <T extends Activity> T start(Class<T> screen, Intent in) {
		return controller(screen, in).get();
	}

	public static <T extends Activity> ActivityController<T> controller(Class<T> screen, Intent in) {
		ActivityController<T> c = keep(Robolectric.buildActivity(screen, in).setup());
		idle();
		return c;
	}

	/** The screen is closed after the test. */
	public static <T extends Activity> ActivityController<T> keep(ActivityController<T> c) {
		opened.add(c);
		return c;
	}

	/** Leaves the screen (its timers and pollers stop). */
	public static void close(ActivityController<?> c) {
		c.pause().stop().destroy();
		opened.remove(c);
	}

	/** Leaves every screen the test started, so that nothing of it runs on in later tests. */
	public static void closeScreens() {
		for (ActivityController<?> c : opened)
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException alreadyClosed) {
			}
		opened.clear();
		idle();
	}

	/** The latest activity started, or null when none was; earlier ones are dropped. */
	public static Intent next() {
		Intent last = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			last = i;
		return last;
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	public static void tab(Activity a, String tag) {
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
	}

	/** Types into the chat field and sends. */
	public static void say(Activity a, String text) {
		type(a, R.id.etSpeak, text);
		a.findViewById(R.id.btnSend).performClick();
	}

	/** Waits for the chat's status line. */
	public static void waitForStatus(Activity a, String status) throws Exception {
		waitFor(() -> text(a, R.id.tvChatStatus).equals(status));
	}

	/** A value of the list's row i. */
	public static String row(ListView list, int i, String key) {
		return String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get(key));
	}

	/** The text of the toast on screen, "" when none. */
	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? "" : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
	}

	/** The game dialog on top as "title|message" ("title" when it has no message, "" when no title). */
	public static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", d);
		TextView title = (TextView) d.findViewById(R.id.title), message = (TextView) d.findViewById(R.id.message);
		return title == null ? "" : title.getText() + (message.getVisibility() == View.VISIBLE ? "|" + message.getText() : "");
	}

	/** The title of the dialog on top, "" when none. */
	public static String title() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView t = d == null ? null : (TextView) d.findViewById(R.id.title);
		return t == null ? "" : t.getText().toString();
	}

	public static String message() {
		return text(ShadowDialog.getLatestDialog(), R.id.message);
	}

	/** Waits until the dialog on top has that title. */
	public static void waitForTitle(String title) throws Exception {
		waitFor(() -> title.equals(title()));
	}

	/** Taps the view of the dialog on top. */
	public static void clickDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	/** Presses the button of that caption in the dialog on top (a ChooseOneDialog's options are buttons too). */
	public static void press(String caption) {
		idle();
		Button b = button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), caption);
		assertTrue("no button " + caption, b != null && b.isShown());
		b.performClick();
		idle();
	}

	private static Button button(View v, String caption) {
		if (v instanceof Button && caption.equals(((Button) v).getText().toString()))
			return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), caption);
			if (b != null)
				return b;
		}
		return null;
	}

	/** Types the text into the plain alert on top (the Weibo sign-in, the feedback form) and presses OK. */
	public static void answer(String text) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(alert).getView()).setText(text);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** C2: the icon gallery the caller opened; taps its third icon and hands the choice back. */
	public static void pickIcon(Activity caller) {
		Intent in = next();
		assertEquals("hero_icons", SelectIconActivity.TYPE);
		SelectIconActivity gallery = start(SelectIconActivity.class, new Intent(in));
		TableLayout table = (TableLayout) gallery.findViewById(R.id.tlIconTable);
		assertEquals(2, table.getChildCount());
		assertEquals(4, ((ViewGroup) table.getChildAt(0)).getChildCount());
		((ViewGroup) table.getChildAt(0)).getChildAt(2).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		shadowOf(caller).receiveResult(in, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
	}

	/** Logs the hero in and opens 公会系统 as a fresh phone would (the screen keeps its chat in static fields). */
	public ActivityController<ChatActivity> chat(String name) throws Exception {
		// The last phone's answers land before this one starts from empty lists.
		settle((ThreadPoolExecutor) tasks);
		clearStatics(ChatActivity.class, "chatData", "tavernChatData", "unionchatData", "chatLoadedLastCid", "unionChatLastCid");
		login(name);
		updateMe();
		ActivityController<ChatActivity> c = controller(ChatActivity.class, null);
		answered(c.get());
		return c;
	}

	/** Waits until the chat screen's last request is answered. */
	public static void answered(ChatActivity c) throws Exception {
		waitFor(() -> c.chatTask == null || c.chatTask.getStatus() == AsyncTask.Status.FINISHED);
	}

	// ---- fights ----

	/** Opens the screen and taps the view: the screen. */
	public static Activity clicked(Class<? extends Activity> screen, int view) {
		Activity a = start(screen);
		click(a, view);
		return a;
	}

	/** Waits until from starts a screen: its intent. */
	public static Intent started(Activity from) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** The dialog on top before the last fight() opened its screen. */
	private static Dialog beforeFight;

	/** Opens the fight screen that from started and waits until the replay shows the fighters. */
	public static ShowFightActivity fight(Activity from) throws Exception {
		Intent in = started(from);
		assertEquals(ShowFightActivity.class.getName(), in.getComponent().getClassName());
		beforeFight = ShadowDialog.getLatestDialog();
		ShowFightActivity f = start(ShowFightActivity.class, in);
		waitFor(() -> text(f, R.id.tvFightResultLeftName).length() > 0);
		return f;
	}

	/** Skips to the end of the replay: waits for the result dialog. */
	public static void skip(ShowFightActivity f) throws Exception {
		f.findViewById(R.id.btnFightResultIgnoreProgress).performClick();
		// A short fight may have ended before the click: any dialog since fight() counts.
		waitFor(() -> ShadowDialog.getLatestDialog() != beforeFight && title().matches("恭喜你，战斗胜利！|悲剧了，战斗失败|平局了..."));
	}

	/** Watches the fight that from started to its end: the result dialog's message. */
	public static String watch(Activity from) throws Exception {
		skip(fight(from));
		return message();
	}
}
