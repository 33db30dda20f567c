/*
 * Tests the WeiDota client against the game state kept by the TestSupport rule: it makes a hero,
 * logs in with a wrong and then the right password, loads the logged-in hero, and checks the error
 * texts and codes the screens rely on. Each test takes its WeiDota from ts.weidota() and compares
 * results with ts.state(). The last test checks how GameCacheValue tells its registered runners.
 */
package com.fensabex.weidotaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensabex.weidotaclient.WeiDota.Player;
import com.fensabex.weidotaclient.WeiDota.WeiDotaException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeiDotaTest {
	@Rule
	public final TestSupport ts = new TestSupport();

	@Test
	public void makesAHeroLogsInAndLoadsIt() throws Exception {
		WeiDota weidota = ts.weidota();
		// player_new returns the new hero's pid, which ts.state().hero(pid) and later getPid() are
		// checked against.
		String pid = weidota.player_new(null, "小黑", "secret", "heros/xiaohei.png", 2, null);
		assertEquals("小黑", ts.state().hero(pid).player.getString("name"));
		try {
			weidota.login("小黑", "wrong");
			fail("logged in with a wrong password");
		} catch (WeiDotaException e) {
			assertEquals("密码错误", e.getMessage());
		}
		// player_main needs a login first; the second test shows that without one it fails with
		// error 1002.
		weidota.login("小黑", "secret");
		assertEquals(pid, weidota.getPid());
		Player me = weidota.player_main();
		assertEquals("小黑", me.name);
		assertEquals("heros/xiaohei.png", me.icon);
		assertEquals(2, me.type);
		assertEquals(1, me.lv);
		assertEquals(ts.state().hero(pid).player.getInt("max_blood"), me.max_blood);
		assertTrue(me.base_agility > me.base_strength);
	}

	@Test
	public void answersTheErrorsTheScreensRelyOn() throws Exception {
		WeiDota weidota = ts.weidota();
		// The hero is made directly through TestSupport, so player_new with the same name must hit
		// the duplicate check.
		ts.newHero("小黑", 1);
		try {
			weidota.player_new(null, "小黑", "x", "heros/heilong.png", 3, null);
			fail("made a second hero of one name");
		} catch (WeiDotaException e) {
			// The actual message is passed as the assertion message, so a failure shows the text
			// that came back.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Duplicate entry"));
		}
		try {
			weidota.player_main();
			fail("loaded a hero without logging in");
		} catch (WeiDotaException e) {
			assertEquals(1002, e.error);
		}
		try {
			weidota.login_sina_id("42");
			fail("logged in with an unknown sina id");
		} catch (WeiDotaException e) {
			assertEquals(1001, e.error);
		}
	}

	@Test
	public void aCachedValueTellsEveryRunnerThoughOneStopsListeningWhenTold() throws Exception {
		final GameCacheValue v = GameCacheValue.get("WeiDotaTest.value", Integer.class);
		final int[] told = new int[2];
		v.register(new Runnable() {
			public void run() {
				// The expected counts imply each runner also runs once on register: runner one
				// sees 0 there, then 1 at set(1) and deregisters itself, so told[0] ends at 2,
				// while runner two runs at register, set(1) and set(2), so told[1] ends at 3.
				if (told[0]++ > 0)
					v.deregister(this);
			}
		});
		v.register(() -> told[1]++);
		v.set(1);
		v.set(2);
		assertEquals(2, told[0]);
		assertEquals(3, told[1]);
	}
}
