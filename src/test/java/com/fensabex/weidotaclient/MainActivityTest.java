/*
 * Tests MainActivity, the home screen, against the local game server, with a hero logged in before
 * each test. Tests change the hero's server record directly, make the client reload it, and use
 * waitFor until the screen shows the change, since loads finish on other threads. The tests cover
 * the hero panel, the daily reward, spending attribute points, skills and items, announcements and
 * server commands, the version check and the tiles that open other screens.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.fensabex.weidotaclient.payment.AlixDemo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import gameserver.Hero;
import gameserver.Home;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public final TestSupport ts = new TestSupport();
	/**
	 * The server's own record of the logged-in hero. Tests write to its player object to change
	 * what the next load returns.
	 */
	private Hero hero;

	@Before
	public void logIn() throws Exception {
		ts.newHero("剑圣", 1);
		hero = ts.state().hero(ts.login("剑圣"));
	}

	/**
	 * Returns only once the hero has loaded and its name is on screen, because the load runs off
	 * the main thread.
	 */
	private MainActivity openMain() throws Exception {
		final MainActivity main = start(MainActivity.class);
		waitFor(() -> GameClient.me() != null && text(main, R.id.tvHeroName).length() > 0);
		return main;
	}

	@Test
	public void showsTheHeroAndClaimsTheDailyRewardOnce() throws Exception {
		final MainActivity main = openMain();
		assertEquals("剑圣", text(main, R.id.tvHeroName));
		assertEquals("1", text(main, R.id.tvLv));
		assertEquals("1000", text(main, R.id.tvGold));
		assertEquals("20+0", text(main, R.id.tvStr));
		assertEquals(View.VISIBLE, main.findViewById(R.id.mainGetDailyRewardPanel).getVisibility());

		click(main, R.id.btnMainGetDailyReward);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && dialog().startsWith("获得每日奖励"));
		assertTrue(dialog(), dialog().contains("获得了100金币"));
		clickDialog(R.id.positiveButton);
		// The reward of 100 takes the gold from 1000 to 1100, both on screen and in the server
		// record.
		waitFor(() -> GameClient.me() != null && text(main, R.id.tvGold).equals("1100"));
		assertEquals(1100, hero.player.getInt("gold"));
		assertEquals(View.GONE, main.findViewById(R.id.mainGetDailyRewardPanel).getVisibility());
	}

	@Test
	public void aHeroTheServerNoLongerKnowsGoesToTheLoginScreen() throws Exception {
		MainActivity main = openMain();
		// Emptying the server's heroes makes the next load fail with 英雄不存在.
		ts.state().heroes.clear();
		main.findViewById(R.id.tvHeroName).performClick(); // refresh
		final org.robolectric.shadows.ShadowActivity shadow = shadowOf(main);
		waitFor(() -> shadow.peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals("载入玩家信息出错|英雄不存在", dialog());
		// Once: the failed load starts no other.
		Thread.sleep(500);
		idle();
		assertEquals(null, shadow.peekNextStartedActivity());
	}

	@Test
	public void aClosedHomeScreenIsToldNoMoreOfTheHero() throws Exception {
		MainActivity main = openMain();
		// After closeScreens, a reload that raises the gold to 5000 must leave the closed screen
		// showing 1000.
		closeScreens();
		hero.player.put("gold", 5000);
		ts.updateMe();
		idle();
		assertEquals("1000", text(main, R.id.tvGold));
	}

	@Test
	public void showsTheHeroDetailsAndWhatTheAttributesMean() throws Exception {
		MainActivity main = openMain();
		click(main, R.id.hivHeroIcon);
		assertTrue(dialog(), dialog().startsWith("剑圣（力量）|"));
		assertTrue(dialog(), dialog().contains("金币: $1000"));
		click(main, R.id.agility);
		assertTrue(dialog(), dialog().startsWith("属性点值基础信息|"));
	}

	@Test
	public void spendsUnusedAttributePoints() throws Exception {
		MainActivity main = openMain();
		// With no unused points, the button only shows a toast and starts nothing.
		click(main, R.id.ivStatUp);
		assertTrue(toast(), toast().contains("无未分配属性点"));
		assertTrue(shadowOf(main).peekNextStartedActivity() == null);

		hero.player.put("unused_status_points", 3);
		// updateMe(null) reloads the hero from the server so the 3 new points reach the screen.
		GameClient.getInstance().updateMe(null);
		final MainActivity m = main;
		waitFor(() -> GameClient.me() != null && text(m, R.id.tvUnusedStatusPoints).equals("3"));
		click(main, R.id.ivStatUp);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(UseStatusPointsActivity.class.getName(), started.getComponent().getClassName());

		UseStatusPointsActivity sp = start(UseStatusPointsActivity.class, started);
		assertEquals("3", text(sp, R.id.tvUseSpUnusedStatusPoints));
		// A long click puts all 3 points into strength, leaving none for agility. Taking one back
		// leaves 2 to add and 1 unused.
		sp.findViewById(R.id.btnUseSpAddStr).performLongClick();
		assertEquals("3", text(sp, R.id.tvUseSpStrToAdd));
		click(sp, R.id.btnUseSpAddAgi); // no point left for it
		assertEquals("0", text(sp, R.id.tvUseSpAgiToAdd));
		click(sp, R.id.btnUseSpDecStr);
		assertEquals("1", text(sp, R.id.tvUseSpUnusedStatusPoints));
		click(sp, R.id.btnUseSpOk);
		assertTrue(sp.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sp).getResultCode());

		// While the server is slow to answer, the home screen is not held up.
		synchronized (ts.state()) {
			shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(sp).getResultIntent());
		}
		// Base strength 20 plus the 2 points gives 22, and 3 minus 2 leaves 1 unused.
		waitFor(() -> text(m, R.id.tvStr).equals("22+0"));
		assertEquals(22, hero.player.getInt("base_strength"));
		assertEquals(1, hero.player.getInt("unused_status_points"));
	}

	@Test
	public void showsALearnedSkillAndAnEquippedItem() throws Exception {
		ts.weidota().player_learn_skill("致命一击");
		// The item has pos 1 and shows up as the item panel's one child.
		hero.player.getJSONArray("items").put(new JSONObject().put("id", "圣剑").put("name", "圣剑").put("desc", "神器")
				.put("icon", "items/圣剑.png").put("lv", 1).put("maxlv", 1).put("price", 5000).put("score", -1).put("pos", 1));
		MainActivity main = openMain();
		click(main, R.id.ivSkill1);
		assertTrue(dialog(), dialog().startsWith("技能【致命一击】|有一定几率造成两倍伤害。"));
		clickDialog(R.id.positiveButton); // 查看全部
		assertEquals(SelectSkillActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(main, R.id.ivSkill2); // an empty slot opens the list at once
		assertEquals(SelectSkillActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		ViewGroup items = (ViewGroup) main.findViewById(R.id.mainItemPanel);
		assertEquals(1, items.getChildCount());
		Dialog before = ShadowDialog.getLatestDialog();
		// Comparing with the dialog seen before shows that the click opened a new one.
		items.getChildAt(0).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void showsAnnouncementsAndRunsServerCommands() throws Exception {
		Home.announce(ts.state(), "英雄【剑圣】击杀了肉山！");
		final MainActivity main = openMain();
		waitFor(() -> text(main, R.id.tvMainRecentFightInfo).equals("英雄【剑圣】击杀了肉山！ [显示全部]"));
		click(main, R.id.tvMainRecentFightInfo);
		assertTrue(dialog(), dialog().startsWith("系统公告牌|") && dialog().contains("击杀了肉山"));

		// The alert has a null target and is shown. The toast for this hero's pid appears, and the
		// one for pid "0" must not.
		Home.command(ts.state(), null, "alert", "今晚维护");
		Home.command(ts.state(), hero.pid, "toast", "送你一把剑");
		Home.command(ts.state(), "0", "toast", "别人的消息");
		ClientCommandHandler.getInstance().getCommandAndExecute(main);
		idle();
		assertEquals("管理员对大家说：|今晚维护", dialog());
		assertTrue(toast(), toast().contains("送你一把剑") && !toast().contains("别人的消息"));

		// The server at port 1 cannot be reached, so SERVER keeps the current url and a toast
		// reports the failure.
		Home.command(ts.state(), null, "set_server", "http://127.0.0.1:1/");
		Home.command(ts.state(), null, "invalidate_cache");
		ClientCommandHandler.getInstance().getCommandAndExecute(main);
		idle();
		assertEquals(ts.server.url(), ts.weidota().SERVER);
		assertTrue(toast(), toast().contains("系统强制切换服务器到http://127.0.0.1:1/，但是访问新服务器失败！"));
		assertTrue(toast(), toast().contains("系统更新了游戏信息，自动刷新..."));

		// A logout command for this hero closes the home screen, clears the pid and opens the
		// login screen.
		Home.command(ts.state(), hero.pid, "logout");
		ClientCommandHandler.getInstance().getCommandAndExecute(main);
		idle();
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, ts.weidota().getPid());
	}

	@Test
	public void wipesTheCacheOfAnOlderVersionAndOffersAnUpdate() throws Exception {
		// This static flag limits the version check to the first run; resetting it lets this test
		// run the check again.
		Field once = MainActivity.class.getDeclaredField("versionCheckForFirstExecution");
		once.setAccessible(true);
		once.set(null, false); // as in a new process
		GlobalValue.initializeOnce();
		// A saved version of 0.9, older than the app's 1.0.0, makes opening clear the game cache
		// and save 1.0.0.
		GlobalValue.setCurrentVersion("0.9");
		GameCacheValue.set("SelectableSkills", List.class, new ArrayList<Object>());
		MainActivity main = openMain();
		assertEquals("1.0.0", GlobalValue.getCurrentVersion());
		assertTrue(GameCacheValue.isNull("SelectableSkills", List.class));

		// A server version of 1.2.0 makes checkVersion return true and show the update dialog with
		// the change log.
		ts.state().table("version").put("ver", "1.2.0").put("url", ts.server.url() + "WeiDota.apk").put("updates", new JSONArray().put("新的天梯"));
		assertTrue(GameClient.getInstance().checkVersion(main, false, false)); // what the update timer does
		idle();
		assertEquals("发现了更新的游戏版本！|最新游戏版本：1.2.0\n更新日志：\n新的天梯\n\n是否立即更新？", dialog());
	}

	@Test
	public void eachTileOpensItsScreen() throws Exception {
		MainActivity main = openMain();
		// Each pair holds a tile id and the screen it must open. The sub-game, super-game and
		// lottery tiles also open FiveFiveActivity.
		Object[][] tiles = { { R.id.ivMonsters, MonstersActivity.class }, { R.id.ivPK, SoloConfirmActivity.class },
				{ R.id.ivBosses, BossesActivity.class }, { R.id.ivLadder, LadderActivity.class },
				{ R.id.ivRanking, RankingActivity.class }, { R.id.ivShop, ShopActivity.class },
				{ R.id.ivScoreShop, AlixDemo.class }, { R.id.ivTask, TaskActivity.class },
				{ R.id.ivFriend, FriendActivity.class }, { R.id.ivChatRoom, ChatActivity.class },
				{ R.id.ivFiveFive, FiveFiveActivity.class },
				{ R.id.ivSubGame, FiveFiveActivity.class }, { R.id.ivSuperGame, FiveFiveActivity.class },
				{ R.id.ivLottery, FiveFiveActivity.class } };
		for (Object[] t : tiles) {
			click(main, (Integer) t[0]);
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) t[1]).getName(), started.getComponent().getClassName());
			// The lottery tile also sets FiveFiveActivity's static submode to union.
			if (t[0].equals(R.id.ivLottery))
				assertEquals("union", FiveFiveActivity.submode);
		}
	}
}
