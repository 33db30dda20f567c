/*
 * Drives the hero settings screen through the client against the server that ts holds. Each test
 * opens the screen from the main options menu, acts on its widgets and dialogs, then checks the
 * server's player JSON and often the client's copy as well. Tests change gold or score by writing
 * straight into hero. open() calls updateMe so that the screen starts from those values, and
 * dialog(), toast() and press() read or answer what the screen puts up.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensabex.util.SavedValues;
import com.fensabex.weidotaclient.WeiDota.WeiDotaException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** P1-P4: the hero's icon, password, name and auto-run instance. */
@RunWith(RobolectricTestRunner.class)
public class PlayerInfoSetUpActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.inline();
	/**
	 * The server-side player object of the hero made in setUp. Writing to it changes what the
	 * server holds without going through the client.
	 */
	private JSONObject hero;

	@Before
	public void setUp() throws Exception {
		hero = ts.state().hero(ts.newHero("剑圣", 2)).player;
		ts.login("剑圣");
	}

	/** Opens the settings from the options menu, with the hero as the server has it now. */
	private PlayerInfoSetUpActivity open() throws Exception {
		// Must run before the activity starts, or the screen would show the client's older copy of
		// the hero instead of edits just made to hero.
		ts.updateMe();
		MainActivity main = start(MainActivity.class);
		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.miPlayerInfoSetup));
		// The menu item only fires an intent, so the test checks that intent's target and then
		// starts that activity itself.
		assertEquals(PlayerInfoSetUpActivity.class.getName(), next().getComponent().getClassName());
		return start(PlayerInfoSetUpActivity.class);
	}

	@Test
	public void changesTheIconFor20000Gold() throws Exception {
		PlayerInfoSetUpActivity setup = open();
		click(setup, R.id.getMoreHeroIcons);
		// The hero has not been given 25000 gold yet, so pressing "换" only brings the dialog
		// telling it to earn more.
		press("换");
		assertEquals("穷了怎么办？|你大概没有钱或者没有积分了!\n去赚啊！", dialog());

		// 25000 gold covers the 20000 fee and leaves 25000 - 20000 = 5000, which is checked on
		// both the server and the client.
		hero.put("gold", 25000);
		setup = open();
		click(setup, R.id.getMoreHeroIcons);
		assertEquals("提示|更改头像将花费20000金币", dialog());
		press("换");
		pickIcon(setup);
		// Lets the queued work from the icon pick finish before the server and client values are
		// read.
		idle();
		assertEquals("heros/xiaohei.png", hero.getString("icon"));
		assertEquals(5000, hero.getInt("gold"));
		assertEquals(5000, GameClient.me().gold);
		assertTrue(toast().contains("更换头像成功！"));
	}

	@Test
	public void changesThePassword() throws Exception {
		PlayerInfoSetUpActivity setup = open();
		// Only the first field is filled, so the empty second field gives the "cannot be empty"
		// dialog rather than the mismatch one.
		type(setup, R.id.newPassword, "new");
		click(setup, R.id.updatePassword);
		assertEquals("输入错误|密码不能为空", dialog());
		type(setup, R.id.newPasswordAgain, "nwe");
		click(setup, R.id.updatePassword);
		assertEquals("输入错误|密码不匹配", dialog());
		type(setup, R.id.newPasswordAgain, "new");
		click(setup, R.id.updatePassword);
		assertEquals("更新密码|密码修改成功，请使用新密码登录", dialog());

		// After the change the new password must log in, and the old one must fail with the
		// server's "密码错误" message.
		ts.weidota().login("剑圣", "new");
		try {
			ts.weidota().login("剑圣", TestSupport.PASS);
			fail("the old password still logs in");
		} catch (WeiDotaException e) {
			assertEquals("密码错误", e.getMessage());
		}
	}

	@Test
	public void renamesTheHeroFor10000Points() throws Exception {
		// 12000 points pays the 10000-point rename and leaves 12000 - 10000 = 2000.
		hero.put("score", 12000);
		PlayerInfoSetUpActivity setup = open();
		type(setup, R.id.PlayerInfoSetupHeroNameTextView, "新剑圣");
		click(setup, R.id.PlayerInfoSetupChangeNameButton);
		assertTrue(dialog().endsWith("确定要使用新剑圣作为英雄名字吗？"));
		press("确定");
		assertTrue(toast().contains("成功修改英雄名字为：新剑圣"));
		assertEquals("新剑圣", hero.getString("name"));
		assertEquals(2000, hero.getInt("score"));
		// The remembered login name, kept under a key that starts with "本机服", has to follow the
		// rename or the next login would use the old name.
		assertEquals("新剑圣", SavedValues.instance().getString("本机服" + LoginActivity.SV_LOGIN_HERO_NAME));
		assertEquals("新剑圣", text(start(MainActivity.class), R.id.tvHeroName));
		ts.weidota().login("新剑圣", TestSupport.PASS);

		// Without 10000 points the server refuses, and the name stays.
		type(setup, R.id.PlayerInfoSetupHeroNameTextView, "剑圣三世");
		// Only 2000 points are left at this point, below the 10000 needed, so the server refuses
		// and the name stays as it was.
		click(setup, R.id.PlayerInfoSetupChangeNameButton);
		press("确定");
		assertTrue(dialog().startsWith("悲剧了...|积分不足"));
		assertEquals("新剑圣", hero.getString("name"));
	}

	@Test
	public void setsUpAndTurnsOffAutoRunningAnInstance() throws Exception {
		PlayerInfoSetUpActivity setup = open();
		assertEquals("关闭自动刷本", text(setup, R.id.etSubgame));
		click(setup, R.id.etSubgame);
		// With no cached instance list, tapping the field only toasts, telling the user to refresh
		// in the instance screen.
		assertTrue(toast().contains("没有副本列表信息，请去副本系统刷新副本！"));

		List<WeiDota.SubGameInfo> subgames = ts.weidota().list_subgames();
		// Fills the cache entry the screen reads its choices from with the server's real list, so
		// the picker has items to offer.
		GameCacheValue.get(PlayerInfoSetUpActivity.NV_SUB_GAMES, List.class).set(subgames);
		int id = subgames.get(0).id;
		click(setup, R.id.etSubgame);
		press("副本:" + id);
		assertEquals("副本:" + id, text(setup, R.id.etSubgame));
		assertTrue(text(setup, R.id.tvEffectTime).startsWith("有效期至："));
		// A freshly opened screen shows the same choice, so it was stored on the server and not
		// only in the widget.
		assertEquals("副本:" + id, text(open(), R.id.etSubgame));

		click(setup, R.id.etSubgame);
		press("关闭自动刷本");
		assertEquals("关闭自动刷本", text(setup, R.id.etSubgame));
		// Turning auto-run off leaves the server's instance id at -1.
		assertEquals(-1, ts.weidota().get_shua_info().subgameid);
	}
}
