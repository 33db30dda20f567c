/*
 * Robolectric tests that drive the team-battle screen against the game server state that
 * TestSupport keeps. Each test seeds heroes and sometimes rooms through direct ts.weidota() calls,
 * then uses open() to log a hero in and start FiveFiveActivity from the intent the home screen
 * would send. Helpers tap lists and role dialogs, wait out progress dialogs, and read the screen's
 * grid cells next to the server's hosts and fights tables. ts.login picks which hero the following
 * ts.weidota() calls act for, so tests log in again before each action taken as another hero.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.fensabex.weidotaclient.WeiDota.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import gameserver.Hero;
import gameserver.State;

/** FiveFiveActivity: team rooms, instances, heidian, union battles, room chat and replays on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FiveFiveActivityTest {
	@Rule
	public final TestSupport ts = new TestSupport();
	/** The screen the last open() started. */
	private ActivityController<FiveFiveActivity> screen;

	/** Logs the hero in and opens the team battles screen in that mode, as the home screen's buttons do. */
	private FiveFiveActivity open(String name, String mode) throws Exception {
		// The hero's data is fetched before the screen is built, so the screen opens with it at
		// hand.
		ts.login(name);
		ts.updateMe();
		// A bare Activity serves only as the context that FiveFiveActivity.open starts from; the
		// intent it records carries the mode.
		Activity home = start(Activity.class);
		FiveFiveActivity.open(home, mode);
		Intent in = shadowOf(home).getNextStartedActivity();
		// Only create() runs here: the tab indicators below must be in place before start() lets
		// the screen hide tabs by index.
		ActivityController<FiveFiveActivity> c = keep(Robolectric.buildActivity(FiveFiveActivity.class, in).create());
		// Robolectric's TabHost keeps text indicators out of the TabWidget: put in the six the screen hides by index.
		TabWidget tabs = ((TabHost) c.get().findViewById(android.R.id.tabhost)).getTabWidget();
		for (int i = 0; i < 6; i++)
			tabs.addView(new TextView(c.get()));
		// The rest of the lifecycle runs only after the tabs exist, so hiding a tab by its index
		// finds a view.
		c.start().postCreate(null).resume().visible();
		loaded();
		// Kept so that a test can close this screen later, as the live-log test does.
		screen = c;
		return c.get();
	}

	/** Waits until no load of the screen runs any more. */
	private static void loaded() throws Exception {
		// A load counts as finished when no dialog is showing or the latest dialog is not a
		// progress dialog, so an open role or error dialog does not block the wait.
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
				|| !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
	}

	/**
	 * Switches to the tab with that tag and waits for the load the switch starts.
	 */
	private static void show(FiveFiveActivity f, String tag) throws Exception {
		tab(f, tag);
		loaded();
	}

	/** Taps a row and picks a role in the role dialog. */
	private static void pick(FiveFiveActivity f, int listId, int row, int strategyId) throws Exception {
		AdapterView<?> list = (AdapterView<?>) f.findViewById(listId);
		// The row must exist before it is tapped: row 0 needs a count of at least 1.
		waitFor(() -> list.getAdapter().getCount() > row);
		// The view is null and the row doubles as the id, which is all the screen's click handler
		// is given here.
		list.performItemClick(null, row, row);
		// The latest dialog is the role picker; strategyId names one of its strategy_* buttons.
		ShadowDialog.getLatestDialog().findViewById(strategyId).performClick();
		loaded();
	}

	/**
	 * The label of btnShowReplay tells the room's state: start, leave, no leaving, or finished.
	 */
	private static String button(FiveFiveActivity f) {
		return text(f, R.id.btnShowReplay);
	}

	/** What the server holds of the room. */
	private JSONObject room(long ffid) throws Exception {
		// The hosts table is keyed by the room's ffid written as a string.
		return ts.state().table("hosts").getJSONObject(String.valueOf(ffid));
	}

	/**
	 * Names come in the order of the room's players array, which the tests compare against.
	 */
	private static List<String> names(JSONObject room) throws Exception {
		List<String> n = new ArrayList<String>();
		JSONArray ps = room.getJSONArray("players");
		for (int i = 0; i < ps.length(); i++)
			n.add(ps.getJSONObject(i).getString("hero_name"));
		return n;
	}

	/**
	 * Null when the hero is in no room of that mode, as the first test checks after the result has
	 * been opened.
	 */
	private Host current(FiveFiveActivity f, String mode) {
		return GlobalValue.getCurrent55Host(f, mode);
	}

	/** Plays the team-fight replay the intent opens, skips to its end: the title of the score board. */
	private static String watchToTheEnd(Intent replay) throws Exception {
		// A progress bar whose maximum is still 0 means the replay has not loaded yet.
		Activity a = start(ShowFightExtActivity.class, replay);
		SeekBar progress = (SeekBar) a.findViewById(R.id.sbFightProgress);
		waitFor(() -> progress.getMax() > 0);
		a.findViewById(R.id.btnJumpEnd).performClick();
		// The three titles mean Sentinel win, Scourge win and draw; the wait ends once the board
		// shows any one of them.
		waitFor(() -> Arrays.asList("近卫军团胜利", "天灾军团胜利", "平局").contains(title()));
		assertEquals(progress.getMax(), progress.getProgress());
		return title();
	}

	private Hero hero(String pid) {
		return ts.state().hero(pid);
	}

	/** What a cell of the room's player grid shows (cells 0 and 1 are the two sides' headers). */
	private static Object cell(FiveFiveActivity f, int position, String key) {
		// Grid items are maps; a hero's own seat shows from cell 2 on, as the tests read cells 2
		// and 4.
		return ((Map<?, ?>) ((AdapterView<?>) f.findViewById(R.id.gvPlayers)).getItemAtPosition(position)).get(key);
	}

	@SuppressWarnings("unchecked")
	private static String cellName(FiveFiveActivity f, int position) {
		// HeroName holds a pair whose first part is the label, such as "帮手 Lv1", or "打开" for an
		// empty seat.
		return ((Pair<String, Integer>) cell(f, position, "HeroName")).first;
	}

	@Test
	public void oneHostsAnInstanceAnotherJoinsTheyChatAndBothWatchTheReplay() throws Exception {
		ts.newHero("建主", 1);
		String b = ts.newHero("帮手", 2);
		FiveFiveActivity a = open("建主", "subgame");
		pick(a, R.id.lvSubGames, 0, R.id.strategy_rou);
		waitFor(() -> current(a, "subgame") != null);
		long ffid = current(a, "subgame").ffid;
		assertEquals(String.format("主机#%d (副本1)", ffid), text(a, R.id.HostTitle));
		assertEquals("开始战斗（主机创建者无法退出）", button(a));
		// Hosting the instance costs 200 of the starting 1000 gold, so 800 is left.
		assertEquals(800, hero(ts.weidota().getPid()).player.getInt("gold"));

		FiveFiveActivity h = open("帮手", "subgame");
		show(h, FiveFiveActivity.TAB_ENTER_ROOMS);
		// The helper joins the first listed room with the dps role.
		pick(h, R.id.gvHosts, 0, R.id.strategy_dps);
		// The join toast names the room as "<ffid>#", so matching on the ffid also proves he
		// joined the right room.
		waitFor(() -> toast().contains("加入了主机" + ffid + "#") && current(h, "subgame") != null);
		assertEquals("战斗尚未开始，你可以选择退出", button(h));
		assertEquals("帮手 Lv1", cellName(h, 4));
		say(h, "大家好");
		ListView log = (ListView) h.findViewById(R.id.lvTextReplay);
		waitFor(() -> log.getAdapter().getCount() == 1);
		// A chat row puts the speaker's name under the TextTime key.
		assertEquals("帮手", ((Map<?, ?>) log.getAdapter().getItem(0)).get("TextTime"));
		assertEquals("大家好", ((Map<?, ?>) log.getAdapter().getItem(0)).get("TextContent"));
		assertEquals("大家好", room(ffid).getJSONArray("chat").getJSONObject(0).getString("said"));
		assertEquals(Arrays.asList("建主", "帮手"), names(room(ffid)));

		// The creator starts the fight: the live log opens with its first line.
		ts.login("建主");
		a.findViewById(R.id.btnShowReplay).performClick();
		loaded();
		// Either the toast or a started room ends the wait, whichever the screen shows first.
		waitFor(() -> toast().contains("当前主机已经开始") || current(a, "subgame").started());
		assertTrue(room(ffid).getInt("start_time") > 0);
		ListView live = (ListView) a.findViewById(R.id.lvTextReplay);
		waitFor(() -> live.getAdapter().getCount() > 0);
		// The first line lists the near side's heroes before "VS".
		assertTrue(String.valueOf(((Map<?, ?>) live.getAdapter().getItem(0)).get("TextContent")).startsWith("战斗开始！建主，帮手 VS "));

		// The fight is moved past its end on the server; the refresh then reloads the room.
		ts.timePasses(ffid);
		a.findViewById(R.id.headbarRefreshButton).performClick();
		loaded();
		waitFor(() -> button(a).equals("战斗已经结束，点击查看结果！"));
		a.findViewById(R.id.btnShowReplay).performClick();
		Intent replay = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowFightExtActivity.class.getName(), replay.getComponent().getClassName());
		// Once the finished fight's result is opened, the screen no longer counts the room as
		// current.
		assertNull(current(a, "subgame"));

		// The helper finds it among the replays and watches it with the winner shown.
		ts.login("帮手");
		show(h, FiveFiveActivity.TAB_RECENT_REPLAYS);
		ListView replays = (ListView) h.findViewById(R.id.lvRecentReplays);
		waitFor(() -> replays.getAdapter().getCount() == 1);
		// The replay row is labelled with the ffid and the instance's name.
		assertEquals("#" + ffid + " (副本1)", ((Map<?, ?>) replays.getAdapter().getItem(0)).get("HostId"));
		replays.performItemClick(null, 0, 0);
		Intent hisReplay = shadowOf(h).getNextStartedActivity();
		assertEquals(ffid, hisReplay.getLongExtra("com.fensabex.weidotaclient.ShowFightExtActivity.EXTRA_FFID", -1));
		// The arena result maps 1 to the Sentinel title, 2 to the Scourge title and anything else
		// to a draw.
		int result = ts.state().table("fights").getJSONObject(String.valueOf(ffid)).getJSONObject("arena").getInt("result");
		assertEquals(result == 1 ? "近卫军团胜利" : result == 2 ? "天灾军团胜利" : "平局",
				watchToTheEnd(hisReplay));
		// The helper's reward result is expected to be 1 for an arena 1, 3 for an arena 3 and
		// otherwise 2; an arena 2, for example, expects 2.
		assertEquals(result == 1 ? 1 : result == 3 ? 3 : 2,
				ts.state().table("fights").getJSONObject(String.valueOf(ffid)).getJSONObject("rewards").getJSONObject(b).getInt("result"));
	}

	@Test
	public void theLiveLogGoesOnOnTheScreenOpenedAgainAndKeepsTheChat() throws Exception {
		ts.newHero("建主", 1);
		ts.login("建主");
		// The room is built through the API, so the screen first meets it already started.
		ts.weidota().player_host_subgame(ts.weidota().list_subgames().get(0), "dps");
		ts.weidota().player_start_host("subgame");
		// A long fight: its last line comes ten minutes in.
		JSONObject room = room(ts.weidota().player_get_current_55("subgame").ffid);
		JSONArray lines = room.getJSONArray("text_replay");
		// The last line's time and a game_time of 601 keep the fight running while the test works.
		lines.getJSONObject(lines.length() - 1).put("time", 60000);
		room.put("start_time", State.now()).put("game_time", 601);
		ListView left = (ListView) open("建主", "subgame").findViewById(R.id.lvTextReplay);
		show(screen.get(), FiveFiveActivity.TAB_CURRENT_FIGHT);
		// The player leaves the screen during the fight and opens it again.
		close(screen);
		// The count the closed screen had drawn; the last assertion checks that it stays the same.
		int drawn = left.getAdapter().getCount();
		FiveFiveActivity f = open("建主", "subgame");
		ListView log = (ListView) f.findViewById(R.id.lvTextReplay);
		waitFor(() -> log.getAdapter().getCount() > 0);
		int shown = log.getAdapter().getCount();
		// A chat line said during the fight has to stay at the end of the live log across redraws.
		say(f, "加油");
		waitFor(() -> row(log, log.getAdapter().getCount() - 1, "TextContent").equals("加油"));
		// Ten minutes pass: the screen's next redraw shows the last line and keeps the chat, the one left is drawn no more.
		current(f, "subgame").start_time -= 601;
		waitFor(() -> log.getAdapter().getCount() > shown + 1);
		assertEquals("加油", row(log, log.getAdapter().getCount() - 1, "TextContent"));
		// More than a second passes with the main looper run, so any timed redraw of the closed
		// screen would already have happened.
		Thread.sleep(1100);
		idle();
		assertEquals(drawn, left.getAdapter().getCount());
	}

	@Test
	public void aHeroWhoLeavesBeforeTheStartIsOutOfTheRoomAndGetsHisFightsBack() throws Exception {
		ts.newHero("建主", 1);
		String b = ts.newHero("帮手", 2);
		ts.login("建主");
		ts.weidota().player_host_subgame(ts.weidota().list_subgames().get(0), "dps");
		FiveFiveActivity h = open("帮手", "subgame");
		show(h, FiveFiveActivity.TAB_ENTER_ROOMS);
		// The helper joins with the help role.
		pick(h, R.id.gvHosts, 0, R.id.strategy_help);
		waitFor(() -> current(h, "subgame") != null);
		long ffid = current(h, "subgame").ffid;
		// Joining a room takes 5 of the hero's fights, and leaving before the start gives them
		// back to 0.
		assertEquals(5, hero(b).player.getInt("fight_count"));

		// Before the start the button lets a joined hero who is not the creator leave.
		h.findViewById(R.id.btnShowReplay).performClick();
		loaded();
		waitFor(() -> toast().contains("已经退出当前主机"));
		assertEquals(Arrays.asList("建主"), names(room(ffid)));
		assertEquals(0, hero(b).player.getInt("fight_count"));
		// After leaving, the screen goes back to the room list.
		assertEquals(FiveFiveActivity.TAB_ENTER_ROOMS, ((TabHost) h.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertNull(ts.weidota().player_get_current_55("subgame"));
	}

	@Test
	public void joinsARandomTeamRoomThatFightsWhenFull() throws Exception {
		String first = ts.newHero("团员0", 1);
		FiveFiveActivity f = open("团员0", "tuan");
		// In team mode the hero joins the first listed room with the magic role.
		pick(f, R.id.gvHosts, 0, R.id.strategy_magic);
		waitFor(() -> current(f, "tuan") != null);
		long ffid = current(f, "tuan").ffid;
		assertTrue(toast().contains("加入了主机" + ffid + "#"));
		assertEquals("团员0 Lv1", cellName(f, 2));
		// Joining costs 110 gold: 1000 less 110 is 890.
		assertEquals(890, hero(first).player.getInt("gold"));

		// Nine more heroes fill it: the fight runs at once and every hero is paid.
		for (int i = 1; i < 10; i++) {
			// Levels cycle 2, 3, 1 as i runs from 1 to 9.
			ts.newHero("团员" + i, 1 + i % 3);
			ts.login("团员" + i);
			// Seat 0 is passed on each join, and the server still seats all nine.
			ts.weidota().player_attend55(ffid, "dps", 0);
		}
		JSONObject room = room(ffid);
		assertTrue(room.getInt("start_time") > 0);
		// Once the room is full and has fought, leftcount reads 5.
		assertEquals(5, room.getInt("leftcount"));
		assertTrue(hero(first).player.getInt("total_exp") > 0);
		// Joining a full or started room is refused.
		ts.newHero("迟到", 1);
		ts.login("迟到");
		try {
			ts.weidota().player_attend55(ffid, "dps", 0);
			// Thrown outside the catch, which takes only WeiDotaException, so a successful join
			// fails the test.
			throw new AssertionError("joined a started room");
		} catch (WeiDota.WeiDotaException e) {
			assertEquals("主机已经开始了", e.getMessage());
		}
	}

	@Test
	public void joinsAHeidianRoomAsCaptainAndGetsReady() throws Exception {
		String a = ts.newHero("近卫长", 1);
		// Joining as captain takes 100 score, so 150 becomes 50.
		hero(a).player.put("score", 150);
		FiveFiveActivity f = open("近卫长", "tuan");
		show(f, FiveFiveActivity.TAB_HEIDIAN_ROOMS);
		ListView rows = (ListView) f.findViewById(R.id.lvHeidian);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		ViewGroup row = (ViewGroup) rows.getAdapter().getView(0, null, rows);
		// The row's Sentinel button asks for a role before joining.
		row.findViewById(R.id.joinJinWei).performClick();
		assertEquals("选择最适合你5v5的战斗角色", title());
		ShadowDialog.getLatestDialog().findViewById(R.id.strategy_rou).performClick();
		loaded();
		waitFor(() -> current(f, "tuan") != null);
		long ffid = current(f, "tuan").ffid;
		// The captain who joins the Sentinel side has real_order 1.
		assertEquals(1, room(ffid).getJSONArray("players").getJSONObject(0).getInt("real_order"));
		assertEquals(50, hero(a).player.getInt("score"));
		assertEquals("队长不能退出", button(f));
		assertEquals("近卫长 Lv1", cellName(f, 2));

		f.findViewById(R.id.btnReady).performClick();
		loaded();
		waitFor(() -> toast().contains("已准备"));
		// Status 1 marks a ready player, and the grid shows the ready icon for him.
		assertEquals(1, room(ffid).getJSONArray("players").getJSONObject(0).getInt("status"));
		waitFor(() -> "@drawable/ready".equals(cell(f, 2, "ReadyIcon")));

		// The other side's captain gets ready too: the fight starts.
		ts.newHero("天灾长", 2);
		hero(ts.state().heroByName("天灾长").pid).player.put("score", 100);
		ts.login("天灾长");
		// Joining at seat 6 puts this captain on the other side; his ready then starts the fight.
		ts.weidota().player_attend55(ffid, "dps", 6);
		ts.weidota().player_heidian_ready(ffid);
		assertTrue(room(ffid).getInt("start_time") > 0);
	}

	@Test
	public void joinsTheUnionBattleOnHisUnionsSide() throws Exception {
		String a = ts.newHero("甲会长", 1), b = ts.newHero("乙会长", 2);
		// Enough gold for both heroes to create a union.
		hero(a).player.put("gold", 20000000);
		hero(b).player.put("gold", 20000000);
		ts.login("甲会长");
		ts.weidota().player_create_union("甲会");
		ts.login("乙会长");
		ts.weidota().player_create_union("乙会");
		String unionA = hero(a).player.getJSONObject("union").getString("unionid");
		// The second union's leader challenges the first union with the dps role.
		ts.weidota().player_challenge_union(unionA, "dps");

		FiveFiveActivity f = open("甲会长", "union");
		ListView rows = (ListView) f.findViewById(R.id.lvHeidian);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		// The first union is listed under tianzaiCount with 0 of 5 places taken.
		assertEquals("甲会：0/5", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("tianzaiCount"));
		ViewGroup row = (ViewGroup) rows.getAdapter().getView(0, null, rows);
		row.findViewById(R.id.joinTianZai).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.strategy_dps).performClick();
		loaded();
		waitFor(() -> current(f, "union") != null);
		JSONObject room = room(current(f, "union").ffid);
		// The joining leader is the second player in the room, with real_order 6.
		assertEquals(6, room.getJSONArray("players").getJSONObject(1).getInt("real_order"));
		assertEquals("甲会长", room.getString("rightname"));

		// The challenger is a captain, not the room's maker: his button does not start the battle.
		FiveFiveActivity g = open("乙会长", "union");
		show(g, FiveFiveActivity.TAB_CURRENT_FIGHT);
		waitFor(() -> current(g, "union") != null);
		assertEquals("队长不能退出", button(g));
		g.findViewById(R.id.btnShowReplay).performClick();
		// The dialog helper joins title and message with "|"; tapping the button shows only the
		// refusal.
		waitFor(() -> dialog().equals("悲剧了...|队长不能退出"));
		// The challenger's tap leaves the room unstarted.
		assertEquals(0, room.getInt("start_time"));
	}

	@Test
	public void recruitsAFriendIntoAnEmptyPlace() throws Exception {
		String a = ts.newHero("建主", 1), c = ts.newHero("好友", 3);
		ts.login("建主");
		ts.weidota().add_friend(c);
		ts.login("好友");
		ts.weidota().accept_friend(a, 1);
		ts.login("建主");
		ts.weidota().player_host_subgame(ts.weidota().list_subgames().get(0), "dps");
		// The screen's cached friend list is seeded under the hero's pid plus NV_FRIENDS, so the
		// recruit dialog lists the friend without a load.
		GameCacheValue.get(a + FiveFiveActivity.NV_FRIENDS, List.class).set(ts.weidota().get_friends());
		FiveFiveActivity f = open("建主", "subgame");
		show(f, FiveFiveActivity.TAB_CURRENT_FIGHT);
		waitFor(() -> current(f, "subgame") != null);
		long ffid = current(f, "subgame").ffid;
		// Cell 4 is still empty before the recruit.
		assertEquals("打开", cellName(f, 4));

		((AdapterView<?>) f.findViewById(R.id.gvPlayers)).performItemClick(null, 4, 4);
		assertEquals("招募好友", dialog());
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ChooseOneList)).getChildAt(0).performClick();
		// Recruiting a friend costs 110 gold.
		assertEquals("招募好友:好友|将花费金币：110", dialog());
		clickDialog(R.id.positiveButton);
		loaded();
		waitFor(() -> room(ffid).getJSONArray("players").length() == 2);
		assertEquals(Arrays.asList("建主", "好友"), names(room(ffid)));
		// 1000 starting gold, less 200 for hosting and 110 for the recruit, leaves 690.
		assertEquals(1000 - 200 - 110, hero(a).player.getInt("gold"));
	}

	@Test
	public void theCreatorLooksAtAPlayerAndKicksHim() throws Exception {
		ts.newHero("建主", 1);
		String b = ts.newHero("捣乱", 2);
		ts.login("建主");
		ts.weidota().player_host_subgame(ts.weidota().list_subgames().get(0), "dps");
		long ffid = ts.weidota().player_get_current_55("subgame").ffid;
		ts.login("捣乱");
		ts.weidota().player_attend55(ffid, "dps", 0);
		FiveFiveActivity f = open("建主", "subgame");
		show(f, FiveFiveActivity.TAB_CURRENT_FIGHT);
		waitFor(() -> current(f, "subgame") != null && current(f, "subgame").players.size() == 2);
		assertEquals("捣乱 Lv1", cellName(f, 4));

		((AdapterView<?>) f.findViewById(R.id.gvPlayers)).performItemClick(null, 4, 4);
		// Tapping a filled seat offers the creator a choice about that player.
		assertEquals("捣乱 Lv1|请选择：", dialog());
		// The negative button looks at the player; that dialog's title starts with his name, and
		// its positive button closes it.
		clickDialog(R.id.negativeButton);
		loaded();
		waitFor(() -> dialog().startsWith("捣乱|"));
		clickDialog(R.id.positiveButton);

		((AdapterView<?>) f.findViewById(R.id.gvPlayers)).performItemClick(null, 4, 4);
		// Tapping the seat again and choosing positive kicks the player.
		clickDialog(R.id.positiveButton);
		loaded();
		waitFor(() -> room(ffid).getJSONArray("players").length() == 1);
		waitFor(() -> "打开".equals(cellName(f, 4)));
		// The kicked hero gets his fights back, down to 0.
		assertEquals(0, hero(b).player.getInt("fight_count"));
		// Only the creator may kick.
		ts.login("捣乱");
		// He rejoins so that his attempt to kick the creator is made from inside the room.
		ts.weidota().player_attend55(ffid, "dps", 0);
		try {
			ts.weidota().player_kick_player(ts.state().heroByName("建主").pid, "subgame");
			throw new AssertionError("kicked the creator");
		} catch (WeiDota.WeiDotaException e) {
			assertEquals("只有主机创建者或队长才能踢人", e.getMessage());
		}
	}

	@Test
	public void attacksASiegeDefender() throws Exception {
		String d = ts.newHero("守将", 1);
		ts.newHero("攻方", 2);
		hero(d).player.put("gold", 20000000);
		ts.login("守将");
		ts.weidota().player_create_union("守城会");
		// The seige table maps the defender's pid to his health as a fraction.
		ts.state().table("seige").put(d, 0.375);
		FiveFiveActivity f = open("攻方", "union");
		show(f, FiveFiveActivity.TAB_SEIGE);
		waitFor(() -> text(f, R.id.headbarMainTitle).equals("攻城战 - 守城会"));
		AdapterView<?> grid = (AdapterView<?>) f.findViewById(R.id.gvDefenders);
		assertEquals(1, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(0, null, grid);
		// The health bar's scale is 10000, so 0.375 shows as 3750.
		assertEquals(3750, ((android.widget.ProgressBar) cell.findViewById(R.id.blood_bar)).getProgress());

		grid.performItemClick(null, 0, 0);
		assertEquals("攻城确认|你将和守将进行战斗。\n确定要攻城吗？", dialog());
		clickDialog(R.id.positiveButton);
		Intent fight = shadowOf(f).getNextStartedActivity();
		assertEquals(ShowFightActivity.class.getName(), fight.getComponent().getClassName());
		// The fight it opens leaves the defender with less health, which the siege keeps.
		WeiDota.FightResult fr = ts.weidota().player_fight(3, d, "seige", null, null, 0, 0, "");
		double hp = (Double) ts.weidota().seige_get_defenders().defenders.get(0).get("HeroHp");
		// A result of 1 leaves the defender at 0; any other result still lowers him below 0.375.
		assertTrue(fr.result == 1 ? hp == 0 : hp < 0.375);
	}
}
