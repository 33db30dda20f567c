package com.fensabex.weidotaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fensabex.util.SavedValues;
import com.weibo.net.Weibo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;

/** Logging in (L1-L6) and logging out (G8); the first run is in AppGuideTest. Also the screen helpers of the settings tests. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Rule
	public final TestSupport ts = new TestSupport();

	@Before
	public void setUp() {
		background();
		SavedValues.instance().set("APP_GUIDE", 1);
	}

	@After
	public void tearDown() {
		closeScreens();
	}

	@Test
	public void logsInWithNameAndPasswordThenByItselfAtTheNextStart() throws Exception {
		String pid = ts.newHero("剑圣", 2);
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.etLoginHeroName, " 剑圣 ");
		type(login, R.id.etLoginHeroPass, TestSupport.PASS);
		click(login, R.id.btnLoginByHeroName);
		assertTrue(toast().contains("登录成功！"));
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(pid, ts.weidota().getPid());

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
		click(login, R.id.btnLoginByHeroName);
		assertTrue(toast().contains("英雄名字不能为空"));
		type(login, R.id.etLoginHeroName, "剑圣");
		click(login, R.id.btnLoginByHeroName);
		assertTrue(toast().contains("英雄密码不能为空"));
		type(login, R.id.etLoginHeroPass, "wrong");
		click(login, R.id.btnLoginByHeroName);
		assertEquals("悲剧了...\n密码错误", text(dialog()));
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

		GlobalValue.setLoginType(null);
		login = start(LoginActivity.class);
		type(login, R.id.etLoginHeroName, "");
		type(login, R.id.etLoginHeroPass, "");
		click(login, R.id.ChooseHistoryUsers);
		assertEquals("选择英雄", text(dialog()));
		press(dialog(), "剑圣");
		assertEquals("剑圣", text(login, R.id.etLoginHeroName));
		assertEquals(TestSupport.PASS, text(login, R.id.etLoginHeroPass));
		assertTrue(toast().contains("选择英雄：剑圣"));
	}

	@Test
	public void reloadsTheServerListAndChoosesAServer() throws Exception {
		GameServer other = new GameServer().start();
		try {
			ts.state().servers.put(new JSONObject().put("name", "二服").put("url", other.url()));
			LoginActivity login = start(LoginActivity.class);
			click(login, R.id.LoginReloadGameServers);
			assertTrue(toast().contains("载入成功"));
			click(login, R.id.LoginServerName);
			assertEquals("选择游戏服务器", text(dialog()));
			press(dialog(), "二服");
			assertEquals("二服", text(login, R.id.LoginServerName));
			assertEquals(other.url(), ts.weidota().SERVER);
			assertEquals("二服", GameClient.getInstance().getGameServer().name);
			assertTrue(toast().contains("选择服务器：二服"));
			// Heroes are made and log in on the chosen server.
			ts.newHero("二服英雄", 1);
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
		click(login, R.id.LoginResetPassword);
		press(dialog(), "确定");
		assertEquals("悲剧了...\n只有绑定的特权手机才能重置密码", text(dialog()));

		ts.login("剑圣");
		ts.weidota().player_bind_phone();
		ts.weidota().setPid(null);
		click(login, R.id.LoginResetPassword);
		press(dialog(), "确定");
		String pass = ts.state().hero(pid).secret.getString("pass");
		assertNotEquals(TestSupport.PASS, pass);
		assertEquals("重置密码成功!\n你的新密码是：" + pass, text(dialog()));
		ts.weidota().login("剑圣", pass);
		assertEquals(pid, ts.weidota().getPid());
	}

	@Test
	public void logsInWithSinaWeiboAndSendsANewWeiboUserToHeroCreation() throws Exception {
		GlobalValue.initializeOnce();
		GlobalValue.setLoginType("sina");
		LoginActivity login = start(LoginActivity.class);
		signInToWeibo("微博小王");
		assertTrue(toast().contains("新浪微博登录成功，请创建英雄。"));
		assertEquals(CreateHeroActivity.class.getName(), next().getComponent().getClassName());

		String pid = ts.weidota().player_new(Weibo.getInstance().get_uid(login), "小王", "secret", "heros/heilong.png", 1, null);
		ts.weidota().setPid(null);
		start(LoginActivity.class);
		signInToWeibo("微博小王");
		assertTrue(toast().contains("新浪微博登录成功！"));
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		assertEquals(pid, ts.weidota().getPid());
	}

	private static void signInToWeibo(String account) {
		AlertDialog weibo = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(weibo).getView()).setText(account);
		weibo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void logsOutFromTheMenuAndFromTheHeroDialog() throws Exception {
		ts.newHero("剑圣", 2);
		for (int way = 0; way < 2; way++) {
			ts.login("剑圣");
			GlobalValue.initializeOnce();
			GlobalValue.setLoginType("name");
			GameClient.getInstance().updateMe(ts.weidota().player_main());
			MainActivity main = start(MainActivity.class);
			next();
			if (way == 0) {
				main.onOptionsItemSelected(new RoboMenuItem(R.id.miLoginOut));
			} else {
				click(main, R.id.hivHeroIcon);
				assertEquals("剑圣（敏捷）", text(dialog()).split("\n")[0]);
				press(dialog(), "登出");
			}
			assertTrue(main.isFinishing());
			assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
			assertNull(ts.weidota().getPid());
			assertNull(GameClient.me());
			assertEquals("", GlobalValue.getLoginType());
		}
	}

	// ---- screen helpers, shared with the other tests of these screens ----

	/** Runs the screens' background tasks at once, their results on the next idle(). */
	static void background() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (at most 5 s) for what a screen's own thread does. */
	static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	static <T extends Activity> T start(Class<T> screen) {
		return start(screen, null);
	}

	static <T extends Activity> T start(Class<T> screen, Intent in) {
		ActivityController<T> c = Robolectric.buildActivity(screen, in).setup();
		opened.add(c);
		idle();
		return c.get();
	}

	/** Stops the screens the test opened, and the home screen's timers with them. */
	static void closeScreens() {
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
		opened.clear();
	}

	/** The latest activity started, or null when none was; earlier ones are dropped. */
	static Intent next() {
		Intent last = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			last = i;
		return last;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** The text of the toast lines on screen. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? "" : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
	}

	static Dialog dialog() {
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** A game dialog's title and message. */
	static String text(Dialog d) {
		TextView message = (TextView) d.findViewById(R.id.message);
		return ((TextView) d.findViewById(R.id.title)).getText()
				+ (message.getVisibility() == View.VISIBLE ? "\n" + message.getText() : "");
	}

	/** Presses the dialog's button of that caption (a ChooseOneDialog's options are buttons too). */
	static void press(Dialog d, String caption) {
		Button b = button(d.getWindow().getDecorView(), caption);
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
}
