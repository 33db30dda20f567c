/*
 * Tests the tavern chat against the server state, where each channel is a list named chat:tavern:
 * followed by the server name. ts.chat opens ChatActivity as a given hero; the tests close one
 * hero's screen before opening another's, so each screen loads the history posted in the meantime.
 * The tests cover sending, showing oneself off, picking another server's channel, and fighting a
 * chatter, which posts a fight summary and updates the kill ranking.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import gameserver.Hero;

/** The tavern (CH1-CH5). */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.threads();

	/** What the chat list shows, "name: said" a line. */
	private static String lines(ChatActivity c) {
		ListView list = (ListView) c.findViewById(R.id.chatListView);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> m = (Map<?, ?>) list.getAdapter().getItem(i);
			b.append(m.get("name")).append(": ").append(m.get("said")).append("\n");
		}
		return b.toString();
	}

	/**
	 * Last entry of the channel, the one most recently added in these tests.
	 */
	private static JSONObject last(JSONArray channel) throws Exception {
		return channel.getJSONObject(channel.length() - 1);
	}

	@Test
	public void twoHeroesTalkInTheTavernAndShowThemselvesOff() throws Exception {
		ts.newHero("小黑", 2);
		ts.newHero("蓝胖", 3);
		ActivityController<ChatActivity> ca = ts.chat("小黑");
		// Whitespace-only text is not stored; only the next line reaches the channel, hence the
		// count of 1 below.
		say(ca.get(), "   ");
		answered(ca.get());
		say(ca.get(), "有人打BOSS吗");
		waitForStatus(ca.get(), "发送成功！");
		assertEquals(1, ts.state().list("chat:tavern:本机服").length());
		close(ca);

		ActivityController<ChatActivity> cb = ts.chat("蓝胖");
		final ChatActivity b = cb.get();
		waitForStatus(b, "刚获得了最新的聊天内容。");
		// The new screen loads the earlier message from the server.
		assertEquals("小黑: 有人打BOSS吗\n", lines(b));
		say(b, "我来");
		waitFor(() -> lines(b).endsWith("蓝胖: 我来\n"));
		b.findViewById(R.id.btnChatShowSelf).performClick();
		assertTrue(dialog().startsWith("发送确认"));
		clickDialog(R.id.positiveButton);
		// Three entries: the two lines said and the show-off post.
		waitFor(() -> ts.state().list("chat:tavern:本机服").length() == 3);
		JSONObject shown = last(ts.state().list("chat:tavern:本机服"));
		// The show-off post has message type 5, and its text lists the hero's stats, intelligence
		// among them.
		assertEquals(5, shown.getInt("msg_type"));
		assertTrue(shown.getString("said").contains("智力"));
		close(cb);

		ChatActivity a = ts.chat("小黑").get();
		waitForStatus(a, "刚获得了最新的聊天内容。");
		// Reopened, the first hero's screen shows all three lines in order, the third starting
		// with the show-off text.
		assertTrue(lines(a), lines(a).startsWith("小黑: 有人打BOSS吗\n蓝胖: 我来\n蓝胖: 类型"));
	}

	@Test
	public void talksInAnotherServersTavern() throws Exception {
		ts.newHero("小黑", 2);
		ChatActivity a = ts.chat("小黑").get();
		Button server = (Button) a.findViewById(R.id.btnChatServer);
		assertEquals("本机服", server.getText().toString());
		server.performClick();
		// Cancelling the server choice keeps the current channel and only shows a toast.
		ShadowDialog.getLatestDialog().findViewById(R.id.ChooseOneCancel).performClick();
		assertTrue(toast().contains("啥也没选。。。"));

		server.performClick();
		// Choosing 一区 sends to that server's channel only; the local channel stays empty.
		press("一区");
		assertTrue(toast().contains("选择服务器：一区"));
		assertEquals("一区", server.getText().toString());
		say(a, "一区的朋友好");
		waitForStatus(a, "发送成功！");
		assertEquals("一区的朋友好", last(ts.state().list("chat:tavern:一区")).getString("said"));
		assertEquals(0, ts.state().list("chat:tavern:本机服").length());
	}

	@Test
	public void slaughtersAChatterAndTopsTheKillRanking() throws Exception {
		Hero strong = ts.fighter("屠夫", 300);
		ts.newHero("路人", 1);
		ts.login("路人");
		// 路人 posts through the client directly, so the tavern has a line from another hero.
		ts.weidota().player_chat_send("路人", "heros/heilong.png", "谁敢来", 0, 0, "0", "本机服");
		ActivityController<ChatActivity> ca = ts.chat("屠夫");
		ChatActivity a = ca.get();
		waitForStatus(a, "刚获得了最新的聊天内容。");
		ListView list = (ListView) a.findViewById(R.id.chatListView);
		// Row 0 is 路人's line; clicking it offers a fight.
		list.performItemClick(null, 0, 0);
		assertTrue(dialog().startsWith("路人|"));
		// The negative choice needs a messenger, which this hero lacks, so it only shows a toast.
		clickDialog(R.id.negativeButton);
		assertTrue(toast().contains("快去领一只信使吧"));

		list.performItemClick(null, 0, 0);
		clickDialog(R.id.positiveButton);
		ShowFightActivity fight = fight(a);
		// The fight screen is told that this is a chat kill.
		assertEquals("chatkill", fight.getIntent().getStringExtra(ShowFightActivity.EXTRA_FIGHT_TYPE));
		waitFor(() -> GlobalValue.getChatFightResult() != null);
		// After the result arrives, the kill table holds one kill under the fighter's pid.
		assertEquals(1, ts.state().table("killings").getJSONObject(strong.pid).getInt("kills"));
		fight.finish();
		close(ca);

		// Back in the tavern, the fight's summary is posted there; one's own line can't be fought.
		a = ts.chat("屠夫").get();
		final ListView lines = (ListView) a.findViewById(R.id.chatListView);
		// Two rows: 路人's line and the posted fight summary, which is type 4.
		waitFor(() -> lines.getAdapter().getCount() == 2);
		assertEquals(4, last(ts.state().list("chat:tavern:本机服")).getInt("msg_type"));
		assertTrue(lines(a), lines(a).contains("屠夫: 我和路人大战了"));
		// Row 1 is the hero's own line, and the neutral choice on it is refused.
		lines.performItemClick(null, 1, 1);
		clickDialog(R.id.neutralButton);
		assertTrue(toast().contains("做人何必和自己过不去"));

		a.findViewById(R.id.btnKilling).performClick();
		// The ranking dialog's TableLayout is built asynchronously, so the test waits until it is
		// the content's first child.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.content) != null
				&& ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0) instanceof TableLayout);
		TableLayout table = (TableLayout) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// Child 1 is the first entry, so 2 children means one ranked hero.
		assertEquals(2, table.getChildCount());
		TableRow first = (TableRow) table.getChildAt(1);
		// Column 2 holds the server and name, column 3 the kill count.
		assertEquals("【本机服】屠夫", ((TextView) first.getChildAt(2)).getText().toString());
		assertEquals("1", ((TextView) first.getChildAt(3)).getText().toString());
		first.performClick();
		assertTrue(dialog().startsWith("【本机服】屠夫|在聊天室里进行切磋"));
	}
}
