/*
 * Robolectric tests of the friends screen with two heroes made before each test. open() clears
 * FriendActivity's static chat lists, logs a hero in and waits for its loading dialog, while
 * befriend() makes the two heroes friends through direct server calls. Tests act on the screen,
 * then log in as the other hero to read through ts.weidota() or the server's tables what was sent.
 * Two tests replace the AsyncTask executor to control the order in which the screen's chat
 * requests run.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import com.fensabex.weidotaclient.WeiDota.Friend;
import com.fensabex.weidotaclient.WeiDota.Message;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FriendActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.threads();
	/**
	 * The pids of 小黑 and 蓝胖, in that order.
	 */
	private String a, b;

	@Before
	public void twoHeroes() throws Exception {
		a = ts.newHero("小黑", 1);
		b = ts.newHero("蓝胖", 3);
	}

	/** Logs the hero in and opens 我的好友 as a fresh phone would (the screen keeps its chat in static lists), its friends loaded. */
	private ActivityController<FriendActivity> open(String name) throws Exception {
		// Without this, chat kept in static lists by an earlier screen would show on the new one.
		clearStatics(FriendActivity.class, "chatData", "allChatData");
		ts.login(name);
		ts.updateMe();
		ActivityController<FriendActivity> c = controller(FriendActivity.class, null);
		// Returns only once the friends load has ended its progress dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		return c;
	}

	/** Opens the chat with the first friend of the list (发消息). */
	private static void chatWithFirstFriend(FriendActivity f) throws Exception {
		ListView friends = (ListView) f.findViewById(R.id.allFriends);
		friends.performItemClick(null, 0, 0);
		// The positive button of a friend's dialog opens the chat with him.
		clickDialog(R.id.positiveButton);
		waitForStatus(f, "刚获得了最新的聊天内容。");
	}

	/** Waits until the screen's last message is sent and the exchange fetched back. */
	private static void sent(FriendActivity f) throws Exception {
		// chatTask is the screen's latest send-and-fetch task; it has finished once its status is
		// FINISHED.
		waitFor(() -> f.chatTask.getStatus() == AsyncTask.Status.FINISHED);
	}

	private void befriend() throws Exception {
		ts.login("小黑");
		ts.weidota().add_friend(b);
		ts.login("蓝胖");
		// 蓝胖 reads his messages, which include the friend request, before accepting it.
		ts.weidota().player_friend_receive_message(null);
		// befriend() leaves 蓝胖 logged in, which sparsWithTheFriendWhoWrote relies on.
		ts.weidota().accept_friend(a, 1);
	}

	@Test
	public void findsAPlayerAndAsksHimToBeAFriend() throws Exception {
		final FriendActivity f = open("小黑").get();
		type(f, R.id.playerName, "无名氏");
		f.findViewById(R.id.btnSearchPlayer).performClick();
		waitFor(() -> dialog().startsWith("查找结果"));
		// An unknown name gives a result dialog with no player in it.
		assertEquals("查找结果|没有找到匹配的玩家", dialog());
		clickDialog(R.id.negativeButton);

		type(f, R.id.playerName, "蓝胖");
		f.findViewById(R.id.btnSearchPlayer).performClick();
		waitFor(() -> dialog().equals("查找结果|蓝胖 Lv1"));
		// The positive button sends the friend request to the hero found.
		clickDialog(R.id.positiveButton);
		waitFor(() -> toast().contains("已发送申请"));
		ts.login("蓝胖");
		List<Message> got = ts.weidota().player_friend_receive_message(null);
		assertEquals(1, got.size());
		// Type 1 is the friend request, sent from 小黑.
		assertEquals(1, got.get(0).type);
		assertEquals(a, got.get(0).send_pid);
	}

	@Test
	public void acceptsARequestAndBothSeeEachOther() throws Exception {
		ts.login("小黑");
		ts.weidota().add_friend(b);
		final FriendActivity f = open("蓝胖").get();
		tab(f, FriendActivity.TAB_MESSAGES);
		waitForStatus(f, "刚获得了最新的聊天内容。");
		ListView chat = (ListView) f.findViewById(R.id.chatListView);
		// The only message 蓝胖 has is the request from 小黑.
		assertEquals(1, chat.getAdapter().getCount());
		chat.performItemClick(null, 0, 0);
		assertEquals("小黑|请选择:", dialog());
		// Accepting the request puts 小黑 into the friends table under 蓝胖's pid.
		clickDialog(R.id.positiveButton);
		waitFor(() -> ts.state().table("friends").has(b));

		// Back on 好友, the header's refresh reloads the list from the server.
		tab(f, FriendActivity.TAB_FRIENDS);
		f.findViewById(R.id.headbarRefreshButton).performClick();
		final ListView friends = (ListView) f.findViewById(R.id.allFriends);
		waitFor(() -> friends.getAdapter().getCount() == 1);
		// The level label starts with a space before "Lv".
		assertEquals(" Lv1", row(friends, 0, "HeroLv"));
		assertTrue(row(friends, 0, "HeroName").contains("小黑"));
		ts.login("小黑");
		List<Friend> hers = ts.weidota().get_friends();
		assertEquals("蓝胖", hers.get(0).name);
	}

	@Test
	public void removesAFriend() throws Exception {
		befriend();
		final FriendActivity f = open("小黑").get();
		final ListView friends = (ListView) f.findViewById(R.id.allFriends);
		assertEquals(1, friends.getAdapter().getCount());
		friends.performItemClick(null, 0, 0);
		assertEquals("蓝胖|发送消息，系统会保存一段时间。", dialog());
		// The neutral button of the friend's dialog removes him.
		clickDialog(R.id.neutralButton);
		waitFor(() -> friends.getAdapter().getCount() == 0);
		// Back on 好友 from another tab, he stays gone.
		tab(f, FriendActivity.TAB_MESSAGES);
		tab(f, FriendActivity.TAB_FRIENDS);
		// Switching tabs shows the list without him, with no reload bringing him back.
		assertEquals(0, friends.getAdapter().getCount());
		ts.login("蓝胖");
		assertEquals(0, ts.weidota().get_friends().size());
	}

	@Test
	public void chatsWithAFriendWhoReadsAllHisMessagesInOrder() throws Exception {
		befriend();
		ActivityController<FriendActivity> c = open("小黑");
		final FriendActivity f = c.get();
		// 对话 without a chosen friend goes back to 好友.
		tab(f, FriendActivity.TAB_MESSAGES_FRIEND);
		// Opening the conversation tab with no friend chosen shows a toast and returns to the
		// friends tab.
		assertTrue(toast().contains("请选择一个好友进行对话"));
		assertEquals(FriendActivity.TAB_FRIENDS, ((TabHost) f.findViewById(android.R.id.tabhost)).getCurrentTabTag());

		chatWithFirstFriend(f);
		say(f, "晚上打BOSS吗？");
		// The typed line shows in the list at once, before it is sent.
		assertEquals("晚上打BOSS吗？", row((ListView) f.findViewById(R.id.chatListView), 0, "said"));
		sent(f);
		// Two messages: befriend's request and the line.
		assertEquals(2, ts.state().list("friend_messages").length());
		// An emoticon: the grid's sixth face goes out as its code, type 10.
		f.findViewById(R.id.expressionFace).performClick();
		GridView faces = (GridView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// The face grid has 121 entries; the sixth goes out as "f005" with type 10.
		assertEquals(121, faces.getAdapter().getCount());
		faces.performItemClick(null, 5, 5);
		sent(f);
		assertEquals(3, ts.state().list("friend_messages").length());
		close(c);

		FriendActivity g = open("蓝胖").get();
		tab(g, FriendActivity.TAB_MESSAGES);
		waitForStatus(g, "刚获得了最新的聊天内容。");
		ListView chat = (ListView) g.findViewById(R.id.chatListView);
		// 蓝胖 sees the line and the face in the order they were sent.
		assertEquals(2, chat.getAdapter().getCount());
		assertEquals("晚上打BOSS吗？", row(chat, 0, "said"));
		assertEquals("f005", row(chat, 1, "said"));
		assertEquals("10", row(chat, 1, "msg_type"));
		assertTrue(row(chat, 0, "name").endsWith(" 小黑"));
	}

	/** Types the line and picks the sixth face: two sends at once. */
	private static void lineAndFace(FriendActivity f, String line) {
		// The line is typed first; picking a face then starts a second send.
		type(f, R.id.etSpeak, line);
		f.findViewById(R.id.expressionFace).performClick();
		((GridView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 5, 5);
	}

	@Test
	public void sendsTheTypedLineBeforeThePickedFace() throws Exception {
		befriend();
		final FriendActivity f = open("小黑").get();
		chatWithFirstFriend(f);
		// The line's request waits behind other work when the face comes: it still goes out.
		List<Runnable> held = new ArrayList<Runnable>();
		// Each task the screen starts is held instead of run, so the face arrives while the line's
		// request still waits.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		lineAndFace(f, "看表情");
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The held tasks are run in the order they were queued.
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		// The request, the line and the face: three messages.
		waitFor(() -> ts.state().list("friend_messages").length() == 3);

		// Or it has already fetched what the friend wrote since: that is shown all the same.
		ts.login("蓝胖");
		ts.weidota().player_friend_send_message("蓝胖", "heros/heilong.png", "在吗", 0, a);
		ts.login("小黑");
		held.clear();
		// The first task runs at once on the calling thread and the later ones go to the pool;
		// held.add always returns true, so the size alone decides.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			if (held.add(r) && held.size() == 1)
				r.run();
			else
				AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
		});
		lineAndFace(f, "还在");
		sent(f);
		ListView chat = (ListView) f.findViewById(R.id.chatListView);
		// The newest row is 蓝胖's message, fetched while the line went out.
		assertEquals("在吗", row(chat, chat.getAdapter().getCount() - 1, "said"));
	}

	@Test
	public void showsOffTheHeroOnceInFiveMinutes() throws Exception {
		befriend();
		final FriendActivity f = open("小黑").get();
		chatWithFirstFriend(f);
		f.findViewById(R.id.btnChatShowSelf).performClick();
		assertTrue(dialog().startsWith("发送确认"));
		clickDialog(R.id.positiveButton);
		sent(f);
		// The show-off is the second message, after befriend's request.
		assertEquals(2, ts.state().list("friend_messages").length());
		ts.login("蓝胖");
		Message shown = ts.weidota().player_friend_receive_message(a).get(0);
		// The show-off has type 3, and its text includes the hero's strength.
		assertEquals(3, shown.type);
		assertTrue(shown.send_msg, shown.send_msg.contains("力量"));

		f.findViewById(R.id.btnChatShowSelf).performClick();
		// A second show-off within five minutes is refused with a toast.
		assertTrue(toast().contains("每5分钟最多秀一次"));
	}

	@Test
	public void sparsWithTheFriendWhoWrote() throws Exception {
		befriend();
		// Still logged in as 蓝胖 after befriend(), who writes to 小黑.
		ts.weidota().player_friend_send_message("蓝胖", "heros/heilong.png", "来切磋", 0, a);
		final FriendActivity f = open("小黑").get();
		chatWithFirstFriend(f);
		ListView chat = (ListView) f.findViewById(R.id.chatListView);
		chat.performItemClick(null, 0, 0);
		// Tapping a friend's message offers a spar that gives no reward.
		assertTrue(dialog().startsWith("蓝胖|切磋不会获得任何奖励"));
		clickDialog(R.id.negativeButton);
		// The negative button only shows a toast about getting a courier.
		assertTrue(toast().contains("快去领一只信使吧"));
		chat.performItemClick(null, 0, 0);
		clickDialog(R.id.positiveButton);
		// The fight screen is started from the application context, so its intent is read there.
		Intent fight = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ShowFightActivity.class.getName(), fight.getComponent().getClassName());
		assertEquals(b, fight.getStringExtra(ShowFightActivity.EXTRA_OPPONENT_PID));
		// The fight type is chat, against the friend who wrote.
		assertEquals("chat", fight.getStringExtra(ShowFightActivity.EXTRA_FIGHT_TYPE));

		chat.performItemClick(null, 0, 0);
		clickDialog(R.id.positiveButton);
		// A second spar within five minutes is refused.
		assertTrue(toast().contains("每5分钟只能切磋一次"));
	}
}
