/*
 * Checks how points from two offers walls reach the hero. Points waiting in DevInstance are
 * credited when MainActivity starts. A Youmi order handed to the earned-points notifier is
 * credited once per order id. Both tests compare the hero's score in the server record with toasts
 * and GameClient.me().
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

import cn.android.vip.feng.ui.DevInstance;
import com.fensabex.weidotaclient.payment.AlixDemo;
import gameserver.Hero;
import gameserver.State;
import net.youmi.android.appoffers.EarnedPointsOrder;
import net.youmi.android.appoffers.YoumiOffersManager;

/** Points earned on the offers walls (job $2): the walls' stand-ins report none unless a test hands some in. */
@RunWith(RobolectricTestRunner.class)
public class OffersWallTest {
	@Rule
	public final TestSupport ts = TestSupport.inline();
	private Hero hero;

	@Before
	public void logIn() throws Exception {
		hero = ts.hero("蓝胖", 3);
	}

	@Test
	public void pointsLeftOnTheMumayiWallAreCreditedWhenTheHomeScreenStarts() throws Exception {
		// The walls start once per process: this test is a fresh start.
		Field started = OffersWallManager.class.getDeclaredField("youmiOffersWallInitialized");
		started.setAccessible(true);
		// Resetting the static flag lets MainActivity set the walls up again and collect the 30
		// points, leaving DevInstance at 0.
		started.set(null, false);
		DevInstance.getInstance().addScore(30);

		start(MainActivity.class);
		assertEquals(30, hero.player.getInt("score"));
		assertEquals(0, DevInstance.getInstance().getScore());
		assertTrue(toast().contains("恭喜你获得了30点积分！"));
	}

	@Test
	public void anOrderFromTheYoumiWallIsCreditedOnce() throws Exception {
		AlixDemo screen = start(AlixDemo.class);
		click(screen, R.id.DownloadFreeSoftwareButton);
		assertTrue(toast().contains("下载体验后可能要过会儿才能获得积分"));

		EarnedPointsOrder order = new EarnedPointsOrder("youmi-1", 1, hero.pid, 1, "安装应用", 50, State.now());
		// The order is for this hero's pid and worth 50 points; idle() lets the credit and the
		// reload finish.
		YoumiOffersManager.getEarnedPointsNotifier().onEarnedPoints(screen, Arrays.asList(order));
		idle();
		assertEquals(50, hero.player.getInt("score"));
		assertEquals(50, GameClient.me().score);
		assertTrue(toast().contains("恭喜你获得了50点积分！安装应用"));

		// Sending the same order id youmi-1 again is refused by the server, so the score stays 50.
		YoumiOffersManager.getEarnedPointsNotifier().onEarnedPoints(screen, Arrays.asList(order));
		assertEquals(50, hero.player.getInt("score"));
		assertTrue(toast().contains("提交积分失败：订单号重复：youmi-1"));
	}
}
