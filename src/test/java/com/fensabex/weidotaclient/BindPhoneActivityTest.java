/*
 * Tests the phone binding screen against the server state kept by TestSupport: binding and
 * releasing, turning account protection and single-phone login on and off, and an account bound to
 * another phone. setUp makes a hero, logs in and keeps the server's secret record, so the
 * assertions read the stored phone and accprot values directly. The phone the app runs as is
 * chosen by writing GameClient's static savedImei; tearDown puts it back to null so later tests
 * run as this phone again.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.ToggleButton;

import com.fensabex.weidotaclient.WeiDota.WeiDotaException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** BP1-BP4: binding the account to this phone and its protections. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.inline();
	private JSONObject secret;

	@After
	public void tearDown() {
		usePhone(null);
	}

	@Before
	public void setUp() throws Exception {
		// The server's own record is kept; the assertions below read it again after each action to
		// see what the server stored.
		secret = ts.state().hero(ts.newHero("剑圣", 2)).secret;
		ts.login("剑圣");
	}

	/** Makes the app run on another phone (null: this one again). */
	private static void usePhone(String imei) {
		ReflectionHelpers.setStaticField(GameClient.class, "savedImei", imei);
	}

	private static boolean on(BindPhoneActivity a, int toggle) {
		return ((ToggleButton) a.findViewById(toggle)).isChecked();
	}

	@Test
	public void bindsTheAccountToThisPhoneAndReleasesIt() throws Exception {
		// Loads the player into GameClient before MainActivity starts.
		GameClient.getInstance().updateMe(ts.weidota().player_main());
		MainActivity main = start(MainActivity.class);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.miBindPhone));
		assertEquals(BindPhoneActivity.class.getName(), next().getComponent().getClassName());
		BindPhoneActivity bind = start(BindPhoneActivity.class);
		assertEquals("未绑定", text(bind, R.id.BindPhoneCurrentAccountStatus));
		assertFalse(bind.findViewById(R.id.BindPhoneToggleAccountProtection).isEnabled());

		click(bind, R.id.BindPhoneBindThisPhone);
		assertEquals("已绑定到该手机", text(bind, R.id.BindPhoneCurrentAccountStatus));
		// Binding stores this device's IMEI as the secret's phone.
		assertEquals(GameClient.getImei(bind), secret.getString("phone"));
		assertEquals(View.GONE, bind.findViewById(R.id.BindPhoneBindThisPhone).getVisibility());
		assertTrue(bind.findViewById(R.id.BindPhoneToggleSingleLogin).isEnabled());
		// A freshly started screen also shows the bound state.
		assertEquals("已绑定到该手机", text(start(BindPhoneActivity.class), R.id.BindPhoneCurrentAccountStatus));

		click(bind, R.id.BindPhoneReleaseBind);
		// Declining the confirmation leaves the binding in place.
		press("取消");
		assertEquals(GameClient.getImei(bind), secret.getString("phone"));
		click(bind, R.id.BindPhoneReleaseBind);
		// dialog() joins the shown dialog's title and message with a bar.
		assertEquals("确定要解除绑定吗？|解除绑定将使你的帐号非常不安全！", dialog());
		press("确定");
		assertEquals("未绑定", text(bind, R.id.BindPhoneCurrentAccountStatus));
		assertEquals("", secret.getString("phone"));
	}

	@Test
	public void turnsProtectionAndSinglePhoneLoginOnAndOff() throws Exception {
		// Binds through the client call directly instead of through the screen.
		ts.weidota().player_bind_phone();
		BindPhoneActivity bind = start(BindPhoneActivity.class);
		click(bind, R.id.BindPhoneToggleAccountProtection);
		assertTrue(dialog(), dialog().startsWith("确定要开启关键操作保护|"));
		press("确定");
		assertTrue(on(bind, R.id.BindPhoneToggleAccountProtection));
		// accprot works as bits: protection alone gives 1, adding single-phone login gives 3, and
		// with both off it is 0.
		assertEquals(1, secret.getInt("accprot"));

		click(bind, R.id.BindPhoneToggleSingleLogin);
		press("取消");
		assertFalse(on(bind, R.id.BindPhoneToggleSingleLogin));
		assertEquals(1, secret.getInt("accprot"));
		click(bind, R.id.BindPhoneToggleSingleLogin);
		assertTrue(dialog(), dialog().startsWith("确定要开启登录限制|"));
		press("确定");
		assertTrue(on(bind, R.id.BindPhoneToggleSingleLogin));
		assertEquals(3, secret.getInt("accprot"));

		// Another phone can neither log in nor take a critical action.
		usePhone("358000000000001");
		// The app now runs as a different IMEI from the bound one; both the login and a protected
		// action must be refused with a message naming the bound phone.
		for (String func : new String[] { "login", "player_change_password" })
			try {
				if (func.equals("login"))
					ts.weidota().login("剑圣", TestSupport.PASS);
				else
					ts.weidota().player_change_password("x");
				fail(func + " from another phone");
			} catch (WeiDotaException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("绑定的手机"));
			}
		usePhone(null);

		// Turning the options off asks for no confirmation: each click flips its toggle directly.
		click(bind, R.id.BindPhoneToggleAccountProtection);
		assertFalse(on(bind, R.id.BindPhoneToggleAccountProtection));
		click(bind, R.id.BindPhoneToggleSingleLogin);
		assertFalse(on(bind, R.id.BindPhoneToggleSingleLogin));
		assertEquals(0, secret.getInt("accprot"));
		// Logging in still works once both options are off.
		ts.login("剑圣");
	}

	@Test
	public void anAccountBoundToAnotherPhoneIsOnlyShown() throws Exception {
		// Binds while running as another phone, then returns to this one, so the screen sees an
		// account bound elsewhere.
		usePhone("358000000000001");
		ts.weidota().player_bind_phone();
		usePhone(null);
		BindPhoneActivity bind = start(BindPhoneActivity.class);
		assertEquals("已绑定到其他手机", text(bind, R.id.BindPhoneCurrentAccountStatus));
		assertFalse(bind.findViewById(R.id.BindPhoneReleaseBind).isEnabled());
		assertFalse(bind.findViewById(R.id.BindPhoneToggleAccountProtection).isEnabled());
		try {
			ts.weidota().player_release_bind();
			fail("released the binding from another phone");
		} catch (WeiDotaException e) {
			assertEquals("只有绑定的手机才能解除绑定", e.getMessage());
		}
		// The refused release leaves the other phone's IMEI stored.
		assertEquals("358000000000001", secret.getString("phone"));
	}
}
