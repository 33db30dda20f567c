/*
 * Tests hero creation from the login screen. Filling in name, password, type, the terms box and an
 * icon from the gallery creates the hero on the server, logs in by name and moves on to
 * MainActivity; the same name and password then log in again. setUp marks the guide as seen, so
 * LoginActivity does not send the user to AppGuide. The second test walks the checks in order
 * (terms, empty name, missing icon, then a name already taken), and nothing is created.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensabex.util.SavedValues;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C1 creating a hero and C2 picking its icon from the server's gallery. */
@RunWith(RobolectricTestRunner.class)
public class CreateHeroActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.inline();

	@Before
	public void setUp() {
		SavedValues.instance().set("APP_GUIDE", 1);
	}

	@Test
	public void createsAHeroThatLogsInAndReachesTheHomeScreen() throws Exception {
		click(start(LoginActivity.class), R.id.btnLoginCreateNewHero);
		CreateHeroActivity create = start(CreateHeroActivity.class, next());
		type(create, R.id.etHeroNameToCreate, "火女");
		type(create, R.id.etHeroPassToCreate, "secret");
		click(create, R.id.raCreateHeroTypeInt);
		click(create, R.id.conditions_checkbox);
		click(create, R.id.livChooseHeroIcon);
		pickIcon(create);
		click(create, R.id.btnCreateHero);
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		JSONObject hero = ts.state().hero(ts.weidota().getPid()).player;
		assertEquals("火女", hero.getString("name"));
		// The intelligence option stores type 3.
		assertEquals(3, hero.getInt("type"));
		assertEquals("heros/xiaohei.png", hero.getString("icon"));
		assertEquals("name", GlobalValue.getLoginType());

		// With the pid cleared, the login below starts with no logged-in player.
		ts.weidota().setPid(null);
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.etLoginHeroName, "火女");
		type(login, R.id.etLoginHeroPass, "secret");
		click(login, R.id.btnLoginByHeroName);
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		MainActivity main = start(MainActivity.class);
		// The player data arrives asynchronously.
		waitFor(() -> GameClient.me() != null);
		assertEquals("火女", text(main, R.id.tvHeroName));
	}

	@Test
	public void refusesMissingTermsNameOrIconAndATakenName() throws Exception {
		ts.newHero("火女", 3);
		CreateHeroActivity create = start(CreateHeroActivity.class);
		click(create, R.id.btnCreateHero);
		assertTrue(dialog().startsWith("出错了|请勾选我已经阅读并接受"));
		click(create, R.id.conditions_checkbox);
		click(create, R.id.btnCreateHero);
		assertEquals("输入错误|英雄名字不能为空！", dialog());
		type(create, R.id.etHeroNameToCreate, "火女");
		type(create, R.id.etHeroPassToCreate, "secret");
		click(create, R.id.btnCreateHero);
		assertEquals("输入错误|必须选择英雄头像", dialog());
		click(create, R.id.livChooseHeroIcon);
		pickIcon(create);
		click(create, R.id.btnCreateHero);
		assertEquals("创建英雄失败|这个英雄名字太流行了，已经被其他人使用了。\n换一个更有个性的名字吧。", dialog());
		assertNull(next());
		// Still only the hero that was added at the start of the test.
		assertEquals(1, ts.state().heroes.size());
	}
}
