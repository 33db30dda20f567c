/*
 * Tests the union tabs of the chat screen, with three heroes made before each test and background
 * work running on real threads. The helpers act as each hero through the client's WeiDota calls
 * and switch the login each time. They create a union after adding gold, apply to a union, and
 * join one by applying and then having 近卫王 accept. Each test opens the screen through ts.chat,
 * which clears the screen's static chat lists, logs the hero in and waits for the first request.
 * The checks then read both the screen and the server's unions, hosts and chat lists. Two tests
 * hold background work in a list so that an answer arrives late.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import gameserver.Hero;

/** The union jobs of ChatActivity (UN1-UN14), between heroes on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UnionTest {
	/**
	 * threads() gives the screens' tasks their own threads; login and chat first let earlier work
	 * settle, so each request goes out under the hero it was made for.
	 */
	@Rule
	public final TestSupport ts = TestSupport.threads();
	private Hero a, b, c;

	@Before
	public void threeHeroes() throws Exception {
		// newHero returns the pid, and the server's hero lookup turns it into the live Hero record
		// that the tests read and edit directly.
		a = ts.state().hero(ts.newHero("近卫王", 1));
		b = ts.state().hero(ts.newHero("蓝胖", 3));
		c = ts.state().hero(ts.newHero("小黑", 2));
	}

	/** The hero makes a union of that name (given the gold for it): its id. */
	private String union(Hero h, String name) throws Exception {
		// The 10000000 gold is added rather than set, so the hero keeps his starting gold as well;
		// the union id is read back from the hero's union object after the union is created.
		h.player.put("gold", h.player.getInt("gold") + 10000000);
		ts.login(h.player.getString("name"));
		ts.weidota().player_create_union(name);
		return h.player.getJSONObject("union").getString("unionid");
	}

	private void apply(Hero h, String union) throws Exception {
		ts.login(h.player.getString("name"));
		ts.weidota().player_attend_union(union);
	}

	private void join(Hero h, String union) throws Exception {
		apply(h, union);
		// Every acceptance is made as 近卫王, so join only works for a union that this hero leads.
		ts.login("近卫王");
		ts.weidota().player_accept_union_member(h.pid);
	}

	private JSONObject members(String union) throws Exception {
		return ts.state().table("unions").getJSONObject(union).getJSONObject("members");
	}

	private static ListView list(ChatActivity ch, int id, int rows) throws Exception {
		final ListView l = (ListView) ch.findViewById(id);
		// Lists load in the background, so this waits until the adapter has exactly the given
		// number of rows; a list that never reaches that count fails when waitFor runs out of
		// time.
		waitFor(() -> l.getAdapter().getCount() == rows);
		return l;
	}

	/** Taps the button, then 确定 in the confirmation. */
	private static void confirm(ChatActivity ch, int button) {
		ch.findViewById(button).performClick();
		// The positive button is tapped right after the click, so the confirmation must already be
		// the latest dialog shown.
		clickDialog(R.id.positiveButton);
	}

	@Test
	public void browsesTheUnionsAndAppliesToOne() throws Exception {
		String id = union(a, "近卫");
		ChatActivity ch = ts.chat("蓝胖").get();
		tab(ch, ChatActivity.TAB_UNIONS);
		// a's union was made before b opened the screen, so it is the only union listed.
		ListView unions = list(ch, R.id.allUnions, 1);
		assertEquals("公会名：近卫", row(unions, 0, "UnionName"));
		assertEquals("Lv2", row(unions, 0, "UnionLv"));
		assertTrue(row(unions, 0, "UnionMemberCount").contains("会员数：1/20"));
		assertEquals("会长：近卫王", row(unions, 0, "UnionPre"));
		unions.performItemClick(null, 0, 0);
		assertEquals("近卫 Lv2|请选择:", dialog());
		// In the union dialog the negative button applies to join; b's member entry then holds
		// status 0 while he waits for the leader, and acceptance later sets it to 1.
		clickDialog(R.id.negativeButton);
		waitFor(() -> toast().contains("申请加入公会成功，等待会长批准。"));
		assertEquals(0, members(id).getJSONObject(b.pid).getInt("status"));
	}

	@Test
	public void challengesAUnionWithAChosenRole() throws Exception {
		union(c, "天灾");
		union(a, "近卫");
		ChatActivity ch = ts.chat("近卫王").get();
		tab(ch, ChatActivity.TAB_UNIONS);
		ListView unions = list(ch, R.id.allUnions, 2);
		unions.performItemClick(null, 0, 0);
		assertEquals("天灾 Lv2|请选择:", dialog());
		// The positive button starts a challenge and opens the strategy choice. Cancelling leaves
		// hosts empty, and the second try with dps makes one room.
		clickDialog(R.id.positiveButton);
		assertTrue(text(ShadowDialog.getLatestDialog(), R.id.enter_host_tip).startsWith("战斗将消耗5点战斗次数和110金币"));
		clickDialog(R.id.strategy_cancel);
		assertEquals(0, ts.state().table("hosts").length());

		unions.performItemClick(null, 0, 0);
		clickDialog(R.id.positiveButton);
		clickDialog(R.id.strategy_dps);
		waitFor(() -> toast().contains("发起挑战成功！请去公会战斗系统查看。"));
		JSONObject room = ts.state().table("hosts").getJSONObject(ts.state().table("hosts").keys().next());
		assertEquals("天灾", room.getString("rightUnionName"));
		assertEquals("dps", room.getJSONArray("players").getJSONObject(0).getString("strategy"));
		// The challenge takes 110 gold from the starting 1000, and fight_count rises to 5, the
		// five fights the tip names.
		assertEquals(1000 - 110, a.player.getInt("gold"));
		assertEquals(5, a.player.getInt("fight_count"));
	}

	@Test
	public void createsAUnionOnlyWithTheGold() throws Exception {
		ChatActivity ch = ts.chat("近卫王").get();
		tab(ch, ChatActivity.TAB_UNIONS);
		((EditText) ch.findViewById(R.id.unionName)).setText("近卫");
		confirm(ch, R.id.btnCreateUnion);
		// The first attempt fails with the starting gold, and its error dialog is closed. The
		// second try with 10000500 gold costs 10000000 and leaves 500 on both the server and the
		// client.
		waitFor(() -> dialog().startsWith("悲剧了..."));
		assertEquals("悲剧了...|金币不足，需要10000000金币", dialog());
		clickDialog(R.id.positiveButton);

		a.player.put("gold", 10000500);
		confirm(ch, R.id.btnCreateUnion);
		waitFor(() -> text(ch, R.id.UnionName).equals("公会：近卫"));
		assertTrue(toast().contains("创建成功！"));
		assertEquals(500, a.player.getInt("gold"));
		assertEquals(500, GameClient.me().gold);
	}

	@Test
	public void chatsInTheHallAndClaimsTheDailyWage() throws Exception {
		String id = union(a, "近卫");
		ActivityController<ChatActivity> outsider = ts.chat("蓝胖");
		tab(outsider.get(), ChatActivity.TAB_UNION_HALL);
		// b has no union, so the hall shows a dialog. After five seconds exactly one such dialog
		// is still showing, so the hall's polling does not add a new one on every poll.
		waitForTitle("你还没有入公会");
		// The hall's polls don't ask again while he reads it.
		long read = System.currentTimeMillis() + 5000;
		waitFor(() -> System.currentTimeMillis() > read);
		assertEquals(1, shown("你还没有入公会").size());
		clickDialog(R.id.positiveButton);
		// The dialog's OK button sends him to the tab that lists the unions.
		assertEquals(ChatActivity.TAB_UNIONS, ((TabHost) outsider.get().findViewById(android.R.id.tabhost)).getCurrentTabTag());
		// close pauses, stops and destroys the screen, so its pollers stop before another hero
		// logs in.
		close(outsider);

		ChatActivity ch = ts.chat("近卫王").get();
		tab(ch, ChatActivity.TAB_UNION_HALL);
		waitFor(() -> text(ch, R.id.UnionName).equals("公会：近卫"));
		assertEquals("会长：近卫王", text(ch, R.id.UnionPre));
		assertEquals("等级：2(0/2000)", text(ch, R.id.UnionLv));
		assertEquals(View.VISIBLE, ch.findViewById(R.id.rewardLayout).getVisibility());
		say(ch, "兄弟们好");
		// A line said in the hall goes into the union's chat list, keyed by the union id, while
		// the tavern list stays empty.
		waitFor(() -> ts.state().list("chat:union:" + id).length() == 1);
		assertEquals(0, ts.state().list("chat:tavern:本机服").length());

		ch.findViewById(R.id.btnReward).performClick();
		// The wage's alert stays under the hall's reload.
		waitFor(() -> wage() != null && ch.findViewById(R.id.rewardLayout).getVisibility() == View.GONE);
		assertTrue(text(wage(), R.id.message).contains("获得了2100金币"));
		// The daily wage is 2100 gold, so the leader ends with 1000 + 2100 = 3100.
		wage().findViewById(R.id.positiveButton).performClick();
		assertEquals(1000 + 2100, a.player.getInt("gold"));
	}

	@Test
	public void keepsTheHallsChatOutOfTheTavern() throws Exception {
		union(a, "近卫");
		ChatActivity ch = ts.chat("近卫王").get();
		tab(ch, ChatActivity.TAB_UNION_HALL);
		waitFor(() -> text(ch, R.id.UnionName).equals("公会：近卫"));
		// answered waits until the screen's last chat task has finished, so hold() catches only
		// the send that follows.
		answered(ch);
		// The server answers the hall's line when the tavern is already on screen.
		List<Runnable> held = hold();
		say(ch, "兄弟们好");
		// The first held task runs its background part here, and its result waits on the main
		// looper while the tab switches to the tavern; the other held tasks run only after
		// release.
		held.remove(0).run();
		tab(ch, ChatActivity.TAB_WINE_SHOP);
		release(held);
		answered(ch);
		ListView lines = (ListView) ch.findViewById(R.id.chatListView);
		// The tavern list must show none of the hall's line, even though the hall's answer arrived
		// while the tavern was on screen.
		assertEquals(0, lines.getAdapter().getCount());
		tab(ch, ChatActivity.TAB_UNION_HALL);
		waitFor(() -> lines.getAdapter().getCount() == 1);
		assertEquals("兄弟们好", row(lines, 0, "said"));
		// The list is told the tavern's lines are now its rows.
		tab(ch, ChatActivity.TAB_WINE_SHOP);
		assertEquals(0, lines.getCount());
	}

	@Test
	public void aHallThatLoadsLateLeavesTheTavernItsChat() throws Exception {
		String id = union(a, "近卫");
		ChatActivity ch = ts.chat("近卫王").get();
		// The union comes when the tavern is on screen again: what is said there stays there.
		List<Runnable> held = hold();
		tab(ch, ChatActivity.TAB_UNION_HALL);
		// The hall's first load runs while the hall is still selected, but its result lands after
		// the tavern is back, and the late union must not redirect the tavern's chat.
		held.remove(0).run();
		tab(ch, ChatActivity.TAB_WINE_SHOP);
		release(held);
		idle();
		say(ch, "大家好");
		answered(ch);
		// The tavern line is stored in the server's tavern list, and nothing goes into the union's
		// list.
		assertEquals(1, ts.state().list("chat:tavern:本机服").length());
		assertEquals(0, ts.state().list("chat:union:" + id).length());
	}

	/** The screens' background work waits in the list until release. */
	private static List<Runnable> hold() {
		List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask executed from here on is added to the list instead of being run, until
		// release switches the executor.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** The held work, and all that comes after, runs on Android's own thread pool. */
	private static void release(List<Runnable> held) {
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The held tasks go to the pool in the order in which they were queued.
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
	}

	private static Dialog wage() {
		List<Dialog> w = shown("获得每日公会工资");
		// Returns the first wage dialog still showing, or null, so that waitFor keeps polling.
		return w.isEmpty() ? null : w.get(0);
	}

	/** The dialogs of that title on screen. */
	private static List<Dialog> shown(String title) {
		List<Dialog> out = new ArrayList<Dialog>();
		// Only dialogs still showing count, and dialogs without a title view are skipped, so
		// text() is never asked for a view that is missing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.title) != null && text(d, R.id.title).equals(title))
				out.add(d);
		return out;
	}

	@Test
	public void postsTheAnnouncementMembersReadAndRenamesTheUnion() throws Exception {
		String id = union(a, "近卫");
		join(b, id);
		// The gold and score of 10000 each pay for the two changes: posting the announcement takes
		// the gold to 0, and the rename takes the score to 0.
		a.player.put("gold", 10000).put("score", 10000);
		ActivityController<ChatActivity> leader = ts.chat("近卫王");
		ChatActivity ch = leader.get();
		tab(ch, ChatActivity.TAB_UNION_MEMBERS);
		list(ch, R.id.unionMembers, 2);
		((EditText) ch.findViewById(R.id.etUnionAnnounce)).setText("今晚八点攻城");
		confirm(ch, R.id.btnUpdateAnnounce);
		waitFor(() -> GameClient.me().gold == 0);
		assertEquals(0, a.player.getInt("gold"));

		((EditText) ch.findViewById(R.id.etUnionAnnounce)).setText("新近卫");
		confirm(ch, R.id.btnChangeName);
		waitFor(() -> text(ch, R.id.UmUnionName).equals("公会: 新近卫"));
		assertEquals(0, a.player.getInt("score"));
		// The rename reaches b's own union object on the server, and b sees both the new
		// announcement and the new name when he opens the hall.
		assertEquals("新近卫", b.player.getJSONObject("union").getString("name"));
		close(leader);

		ChatActivity member = ts.chat("蓝胖").get();
		tab(member, ChatActivity.TAB_UNION_HALL);
		waitFor(() -> text(member, R.id.tvUnionAnnounce).equals("今晚八点攻城"));
		assertEquals("公会：新近卫", text(member, R.id.UnionName));
	}

	@Test
	public void donatesGoldToTheUnion() throws Exception {
		String id = union(a, "近卫");
		join(b, id);
		b.player.put("gold", 150000);
		ChatActivity ch = ts.chat("蓝胖").get();
		tab(ch, ChatActivity.TAB_UNION_MEMBERS);
		list(ch, R.id.unionMembers, 2);
		// The second donate button takes 100000 of b's 150000 gold, leaving him 50000. The union's
		// gold becomes 100000, its level bar shows 1000/2000, and b's honor in the union is 1000.
		confirm(ch, R.id.btnContribute2);
		waitFor(() -> text(ch, R.id.UmUnionLv).equals("等级: 2(1000/2000)"));
		JSONObject u = ts.state().table("unions").getJSONObject(id);
		assertEquals(100000, u.getInt("gold"));
		assertEquals(1000, members(id).getJSONObject(b.pid).getInt("honor"));
		assertEquals(50000, b.player.getInt("gold"));
		assertEquals(50000, GameClient.me().gold);
	}

	@Test
	public void leavesAndDeletesTheUnion() throws Exception {
		String id = union(a, "近卫");
		join(b, id);
		ActivityController<ChatActivity> member = ts.chat("蓝胖");
		tab(member.get(), ChatActivity.TAB_UNION_MEMBERS);
		// Tapped before the union is in, the button does nothing.
		click(member.get(), R.id.btnDeleteUnion);
		list(member.get(), R.id.unionMembers, 2);
		assertEquals("退出公会", text(member.get(), R.id.btnDeleteUnion));
		confirm(member.get(), R.id.btnDeleteUnion);
		// Leaving moves the screen to the unions tab, removes b from the members map and clears
		// his union field.
		waitFor(() -> ChatActivity.TAB_UNIONS.equals(((TabHost) member.get().findViewById(android.R.id.tabhost)).getCurrentTabTag()));
		assertFalse(members(id).has(b.pid));
		assertTrue(b.player.isNull("union"));
		close(member);

		ChatActivity ch = ts.chat("近卫王").get();
		tab(ch, ChatActivity.TAB_UNION_MEMBERS);
		list(ch, R.id.unionMembers, 1);
		// For the leader the same button deletes the union, and with it gone the unions table is
		// empty.
		assertEquals("删除公会", text(ch, R.id.btnDeleteUnion));
		confirm(ch, R.id.btnDeleteUnion);
		waitFor(() -> ts.state().table("unions").length() == 0);
		assertTrue(a.player.isNull("union"));
	}

	@Test
	public void acceptsOneApplicantAndRejectsAnother() throws Exception {
		String id = union(a, "近卫");
		apply(b, id);
		apply(c, id);
		ChatActivity ch = ts.chat("近卫王").get();
		tab(ch, ChatActivity.TAB_UNION_MEMBERS);
		// The applicants follow the leader in the list: row 1 is b and row 2 is c, as the dialog
		// text and the later checks show.
		ListView rows = list(ch, R.id.unionMembers, 3);
		assertEquals("近卫王 会长", row(rows, 0, "UnionMemberName"));
		assertTrue(row(rows, 1, "UnionMemberHonor").contains("申请加入公会"));
		rows.performItemClick(null, 1, 1);
		assertEquals("蓝胖 Lv1|接受还是拒绝", dialog());
		// The positive button accepts an applicant and the negative one rejects; c, who is
		// rejected, leaves both the list and the members map.
		clickDialog(R.id.positiveButton);
		waitFor(() -> row(rows, 1, "UnionMemberHonor").contains("贡献度：0"));
		rows.performItemClick(null, 2, 2);
		clickDialog(R.id.negativeButton);
		list(ch, R.id.unionMembers, 2);
		assertEquals(1, members(id).getJSONObject(b.pid).getInt("status"));
		assertFalse(members(id).has(c.pid));
		assertEquals("近卫", b.player.getJSONObject("union").getString("name"));
	}

	@Test
	public void givesATitleKicksAMemberAndHandsOverTheLead() throws Exception {
		String id = union(a, "近卫");
		join(b, id);
		join(c, id);
		ActivityController<ChatActivity> leader = ts.chat("近卫王");
		tab(leader.get(), ChatActivity.TAB_UNION_MEMBERS);
		ListView rows = list(leader.get(), R.id.unionMembers, 3);
		rows.performItemClick(null, 1, 1);
		// The neutral button opens the choice of titles, whose options are buttons, so press()
		// picks one by its caption.
		clickDialog(R.id.neutralButton);
		press("大长老");
		waitFor(() -> row(rows, 1, "UnionMemberName").equals("蓝胖 大长老"));
		rows.performItemClick(null, 2, 2);
		clickDialog(R.id.negativeButton);
		list(leader.get(), R.id.unionMembers, 2);
		assertFalse(members(id).has(c.pid));
		close(leader);

		ChatActivity member = ts.chat("蓝胖").get();
		tab(member, ChatActivity.TAB_UNION_MEMBERS);
		assertEquals("蓝胖 大长老", row(list(member, R.id.unionMembers, 2), 1, "UnionMemberName"));

		// Handing over the lead costs the leader gold: from the 1000000 set here he ends at 0, and
		// createrPid becomes b's pid.
		a.player.put("gold", 1000000);
		ChatActivity ch = ts.chat("近卫王").get();
		tab(ch, ChatActivity.TAB_UNION_MEMBERS);
		ListView again = list(ch, R.id.unionMembers, 2);
		again.performItemClick(null, 1, 1);
		clickDialog(R.id.positiveButton);
		waitFor(() -> row(again, 1, "UnionMemberName").equals("蓝胖 会长"));
		assertEquals(b.pid, ts.state().table("unions").getJSONObject(id).getString("createrPid"));
		assertEquals(0, a.player.getInt("gold"));
	}
}
