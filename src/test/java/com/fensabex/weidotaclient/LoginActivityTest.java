/*
 * Exercises LoginActivity through its fields, buttons, dialogs and toasts. Each test then checks
 * which screen comes next and what the client holds afterwards, through ts.weidota().getPid(),
 * GameClient and GlobalValue. Several tests build on an earlier step of the same test. A first
 * successful login saves the hero for the history list and for logging in by itself at the next
 * start. GlobalValue's login type decides whether that automatic login happens.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensabex.util.SavedValues;
import com.weibo.net.Weibo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import gameserver.GameServer;

/** Logging in (L1-L6) and logging out (G8); the first run is in AppGuideTest. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.inline();

	@Before
	public void setUp() {
		// Set before every test so these tests start past the first run.
		SavedValues.instance().set("APP_GUIDE", 1);
	}

	@Test
	public void logsInWithNameAndPasswordThenByItselfAtTheNextStart() throws Exception {
		String pid = ts.newHero("剑圣", 2);
		LoginActivity login = start(LoginActivity.class);
		// The spaces around the name do not stop the login, since the hero was made as 剑圣 and this
		// login succeeds.
		type(login, R.id.etLoginHeroName, " 剑圣 ");
		type(login, R.id.etLoginHeroPass, TestSupport.PASS);
		click(login, R.id.btnLoginByHeroName);
		assertTrue(toast().contains("登录成功！"));
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(pid, ts.weidota().getPid());

		// Clearing the pid logs out, but the name kept from the first login fills the form and the
		// screen logs in again without a click.
		ts.weidota().setPid(null);
		login = start(LoginActivity.class);
		assertEquals("剑圣", text(login, R.id.etLoginHeroName));
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		assertEquals(pid, ts.weidota().getPid());
	}

	@Test
	public void refusesAnEmptyNameAndAWrongPassword() throws Exception {
		ts.newHero("剑圣", 2);
		LoginActivity login = start(LoginActivity.class);
		// The checks run in order: an empty name is refused before the password is looked at. Only
		// a filled form reaches the server, and its 密码错误 answer leaves the pid unset and starts no
		// screen.
		click(login, R.id.btnLoginByHeroName);
		assertTrue(toast().contains("英雄名字不能为空"));
		type(login, R.id.etLoginHeroName, "剑圣");
		click(login, R.id.btnLoginByHeroName);
		assertTrue(toast().contains("英雄密码不能为空"));
		type(login, R.id.etLoginHeroPass, "wrong");
		click(login, R.id.btnLoginByHeroName);
		assertEquals("悲剧了...|密码错误", dialog());
		assertNull(next());
		assertNull(ts.weidota().getPid());
	}

	@Test
	public void fillsTheFormFromAHeroUsedBefore() throws Exception {
		ts.newHero("剑圣", 2);
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.ChooseHistoryUsers);
		assertTrue(toast().contains("没有历史玩家数据"));
		type(login, R.id.etLoginHeroName, "剑圣");
		type(login, R.id.etLoginHeroPass, TestSupport.PASS);
		click(login, R.id.btnLoginByHeroName);

		// Clearing the login type keeps the second start from logging in by itself, so the history
		// dialog can be tried.
		GlobalValue.setLoginType(null);
		login = start(LoginActivity.class);
		type(login, R.id.etLoginHeroName, "");
		type(login, R.id.etLoginHeroPass, "");
		click(login, R.id.ChooseHistoryUsers);
		assertEquals("选择英雄", dialog());
		// Picking the saved hero fills both fields from the earlier login, the password included.
		press("剑圣");
		assertEquals("剑圣", text(login, R.id.etLoginHeroName));
		assertEquals(TestSupport.PASS, text(login, R.id.etLoginHeroPass));
		assertTrue(toast().contains("选择英雄：剑圣"));
	}

	@Test
	public void reloadsTheServerListAndChoosesAServer() throws Exception {
		// A second server runs beside the usual one and is listed by name and url in the first
		// server's state. The finally block stops it even when an assertion fails.
		GameServer other = new GameServer().start();
		try {
			ts.state().servers.put(new JSONObject().put("name", "二服").put("url", other.url()));
			LoginActivity login = start(LoginActivity.class);
			click(login, R.id.LoginReloadGameServers);
			assertTrue(toast().contains("载入成功"));
			click(login, R.id.LoginServerName);
			assertEquals("选择游戏服务器", dialog());
			press("二服");
			assertEquals("二服", text(login, R.id.LoginServerName));
			assertEquals(other.url(), ts.weidota().SERVER);
			assertEquals("二服", GameClient.getInstance().getGameServer().name);
			assertTrue(toast().contains("选择服务器：二服"));
			// Heroes are made and log in on the chosen server.
			ts.newHero("二服英雄", 1);
			// After the choice, newHero makes its hero on 二服, so that server's state holds exactly
			// one.
			assertEquals(1, other.state.heroes.size());
		} finally {
			other.stop();
		}
	}

	@Test
	public void resetsAForgottenPasswordOnlyFromTheBoundPhone() throws Exception {
		String pid = ts.newHero("剑圣", 2);
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.LoginResetPassword);
		assertTrue(toast().contains("清先输入英雄名字"));
		type(login, R.id.etLoginHeroName, "剑圣");
		// Reset needs a name, then a confirmation, and the server refuses it while no phone is
		// bound.
		click(login, R.id.LoginResetPassword);
		press("确定");
		assertEquals("悲剧了...|只有绑定的特权手机才能重置密码", dialog());

		ts.login("剑圣");
		// Binding needs a logged-in hero, so the test logs in, binds the phone and clears the pid
		// again before retrying the reset.
		ts.weidota().player_bind_phone();
		ts.weidota().setPid(null);
		click(login, R.id.LoginResetPassword);
		press("确定");
		// The new password is read from the server's secret record and must differ from the old
		// one. Logging in with it shows the reset took effect.
		String pass = ts.state().hero(pid).secret.getString("pass");
		assertNotEquals(TestSupport.PASS, pass);
		assertEquals("重置密码成功!|你的新密码是：" + pass, dialog());
		ts.weidota().login("剑圣", pass);
		assertEquals(pid, ts.weidota().getPid());
	}

	@Test
	public void logsInWithSinaWeiboAndSendsANewWeiboUserToHeroCreation() throws Exception {
		GlobalValue.initializeOnce();
		GlobalValue.setLoginType("sina");
		LoginActivity login = start(LoginActivity.class);
		// This Weibo user has no hero yet, so the screen sends it to hero creation.
		answer("微博小王");
		assertTrue(toast().contains("新浪微博登录成功，请创建英雄。"));
		assertEquals(CreateHeroActivity.class.getName(), next().getComponent().getClassName());

		// Making a hero under this Weibo uid links the two, so the next Weibo login goes to the
		// home screen with that pid.
		String pid = ts.weidota().player_new(Weibo.getInstance().get_uid(login), "小王", "secret", "heros/heilong.png", 1, null);
		ts.weidota().setPid(null);
		start(LoginActivity.class);
		answer("微博小王");
		assertTrue(toast().contains("新浪微博登录成功！"));
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		assertEquals(pid, ts.weidota().getPid());
	}

	@Test
	public void logsOutFromTheMenuAndFromTheHeroDialog() throws Exception {
		ts.newHero("剑圣", 2);
		// Pass 0 logs out by the menu item and pass 1 by the 登出 button of the hero dialog. Each
		// pass logs in and loads the hero again because the previous pass cleared both.
		for (int way = 0; way < 2; way++) {
			ts.login("剑圣");
			GlobalValue.initializeOnce();
			GlobalValue.setLoginType("name");
			GameClient.getInstance().updateMe(ts.weidota().player_main());
			MainActivity main = start(MainActivity.class);
			// Drops what MainActivity starts on opening, so the next started screen checked is the
			// one that logging out opens.
			next();
			if (way == 0) {
				main.onOptionsItemSelected(new RoboMenuItem(R.id.miLoginOut));
			} else {
				click(main, R.id.hivHeroIcon);
				assertTrue(dialog(), dialog().startsWith("剑圣（敏捷）|"));
				press("登出");
			}
			assertTrue(main.isFinishing());
			assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
			assertNull(ts.weidota().getPid());
			assertNull(GameClient.me());
			// The login type is left empty, so the login screen does not log in by itself.
			assertEquals("", GlobalValue.getLoginType());
		}
	}
}
