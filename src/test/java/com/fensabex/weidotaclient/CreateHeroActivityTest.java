package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.LoginActivityTest.click;
import static com.fensabex.weidotaclient.LoginActivityTest.dialog;
import static com.fensabex.weidotaclient.LoginActivityTest.next;
import static com.fensabex.weidotaclient.LoginActivityTest.start;
import static com.fensabex.weidotaclient.LoginActivityTest.text;
import static com.fensabex.weidotaclient.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TableLayout;

import com.fensabex.util.SavedValues;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C1 creating a hero and C2 picking its icon from the server's gallery. */
@RunWith(RobolectricTestRunner.class)
public class CreateHeroActivityTest {
	@Rule
	public final TestSupport ts = new TestSupport();

	@After
	public void tearDown() {
		LoginActivityTest.closeScreens();
	}

	@Before
	public void setUp() {
		LoginActivityTest.background();
		SavedValues.instance().set("APP_GUIDE", 1);
	}

	/** C2: the gallery the caller opened; taps its third icon and hands the choice back. */
	static void pickIcon(Activity caller) {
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
		assertEquals(3, hero.getInt("type"));
		assertEquals("heros/xiaohei.png", hero.getString("icon"));
		assertEquals("name", GlobalValue.getLoginType());

		ts.weidota().setPid(null);
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.etLoginHeroName, "火女");
		type(login, R.id.etLoginHeroPass, "secret");
		click(login, R.id.btnLoginByHeroName);
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		MainActivity main = start(MainActivity.class);
		LoginActivityTest.until(() -> GameClient.me() != null);
		assertEquals("火女", text(main, R.id.tvHeroName));
	}

	@Test
	public void refusesMissingTermsNameOrIconAndATakenName() throws Exception {
		ts.newHero("火女", 3);
		CreateHeroActivity create = start(CreateHeroActivity.class);
		click(create, R.id.btnCreateHero);
		assertTrue(text(dialog()).startsWith("出错了\n请勾选我已经阅读并接受"));
		click(create, R.id.conditions_checkbox);
		click(create, R.id.btnCreateHero);
		assertEquals("输入错误\n英雄名字不能为空！", text(dialog()));
		type(create, R.id.etHeroNameToCreate, "火女");
		type(create, R.id.etHeroPassToCreate, "secret");
		click(create, R.id.btnCreateHero);
		assertEquals("输入错误\n必须选择英雄头像", text(dialog()));
		click(create, R.id.livChooseHeroIcon);
		pickIcon(create);
		click(create, R.id.btnCreateHero);
		assertEquals("创建英雄失败\n这个英雄名字太流行了，已经被其他人使用了。\n换一个更有个性的名字吧。", text(dialog()));
		assertNull(next());
		assertEquals(1, ts.state().heroes.size());
	}
}
