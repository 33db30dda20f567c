/*
 * Robolectric tests of the options menu that game screens share, run through a light game screen
 * or the screen whose behaviour is checked. Each test first creates the hero 小鱼 and keeps his pid
 * for the server records it later checks. Tests cover the debug items, clearing the icon cache,
 * dropping a stale icon download, feedback and share records, the help page and the version check
 * in the about dialog. Private static fields of the feedback and share services and of GameClient
 * are set or read by reflection, and any value changed this way is put back in a finally block.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.fensabex.util.SavedValues;
import com.umeng.fb.UMFeedbackService;
import com.umeng.socialize.controller.UMSocialService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/** The options menu of every game screen (jobs G1-G7 and clearing the cache). */
@RunWith(RobolectricTestRunner.class)
public class GameActivityMenuTest {
	@Rule
	public final TestSupport ts = TestSupport.inline();
	private String pid;

	@Before
	public void logIn() throws Exception {
		pid = ts.hero("小鱼", 2).pid;
	}

	/** Any game screen will do: the help screen is the lightest. */
	private static GameActivity open() {
		// HelpActivity is used only as a GameActivity with its options menu.
		return start(HelpActivity.class);
	}

	private static void choose(GameActivity screen, int item) {
		// The item is clicked through the shadow, then the main looper runs the work it posted.
		shadowOf(screen).clickMenuItem(item);
		idle();
	}

	@Test
	public void theDebugItemsAreHiddenOnOrdinaryPhonesAndDoTheirWork() throws Exception {
		GameActivity screen = open();
		// A popup menu's empty menu gives the screen something to inflate its items into.
		Menu menu = new PopupMenu(screen, null).getMenu();
		screen.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.miDebugMenu).isVisible());
		// The clear-cache item sits in the debug submenu even while that submenu is hidden.
		assertNotNull(menu.findItem(R.id.miDebugMenu).getSubMenu().findItem(R.id.miClearAllCache));
		assertTrue(menu.findItem(R.id.miAbout).isVisible());

		choose(screen, R.id.miUseDebugServer);
		assertEquals("http://devdota.game.example/", ts.weidota().SERVER);
		assertTrue(toast().contains("http://devdota.game.example/"));
		choose(screen, R.id.miUseProductServer);
		assertEquals("http://dota.game.example/", ts.weidota().SERVER);
		// The client points back at the test server so that later calls in this test reach it.
		ts.weidota().SERVER = ts.server.url();

		choose(screen, R.id.miDownloadLatestDev);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().endsWith("/WeiDotaClient.apk"));

		choose(screen, R.id.miTestSomething);
		// The test item stores a fixed string under TestString.
		assertEquals("test string", SavedValues.instance().getString("TestString"));
	}

	@Test
	public void anIconDownloadedIntoTheCacheIsClearedAfterTheConfirmation() throws Exception {
		// The settings screen shows the hero's icon, which only the game server has.
		GameActivity screen = start(PlayerInfoSetUpActivity.class);
		final IconView icon = (IconView) screen.findViewById(R.id.currentHeroIcon);
		// The icon view's second child becomes visible once the downloaded image is shown.
		waitFor(() -> icon.getChildAt(1).getVisibility() == View.VISIBLE);
		File cache = new File(Environment.getExternalStorageDirectory(), "WeiDotaClient/IconCache");
		// The downloaded icon is kept under its own path in the cache folder on external storage.
		assertTrue(new File(cache, "heros/heilong.png").isFile());

		choose(screen, R.id.miClearAllCache);
		assertEquals("确定要清除缓存吗？", title());
		clickDialog(R.id.positiveButton);
		assertTrue(toast().contains("清除缓存成功"));
		assertFalse(cache.exists());
		// Clearing the cache also drops the cached hero data.
		assertEquals(null, GameClient.me());
	}

	@Test
	public void anIconDownloadThatEndsAfterTheViewGotAnotherIconIsDropped() throws Exception {
		// A view reused at once, as a list's row or an item slot is.
		IconView icon = new IconView(open(), "heros/jiansheng.png");
		// The view gets another icon before the download for the first one ends.
		icon.setIcon("@drawable/no_item");
		ImageView image = (ImageView) icon.getChildAt(1);
		Drawable shown = image.getDrawable();
		waitFor(() -> new File(Environment.getExternalStorageDirectory(), "WeiDotaClient/IconCache/heros/jiansheng.png").isFile());
		// A short sleep and a looper run give the download's finishing step the chance to run.
		Thread.sleep(200);
		idle();
		// The drawable is the same object, so the late download did not replace the newer icon.
		assertSame(shown, image.getDrawable());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void feedbackCarriesTheServerAndTheHero() throws Exception {
		GameActivity screen = open();
		choose(screen, R.id.miFeedback);
		// The feedback dialog is answered with one line of text.
		answer("打不过肉山");

		Field kept = UMFeedbackService.class.getDeclaredField("feedbacks");
		kept.setAccessible(true);
		List<String> feedbacks = (List<String>) kept.get(null);
		// The sent text adds the local hero as pid and name, and an admin link built from the
		// server address and the pid.
		assertEquals("打不过肉山 {本机服=" + pid + " 小鱼} {管理=" + ts.server.url() + "admin.php?get_player=1&pid=" + pid + "}",
				feedbacks.get(feedbacks.size() - 1));
	}

	@Test
	public void aShareIsRecordedOnTheServerACancelledOneIsNot() throws Exception {
		GameActivity screen = open();
		Field code = UMSocialService.class.getDeclaredField("code");
		code.setAccessible(true);
		code.setInt(null, 40000); // the user cancels the share
		try {
			choose(screen, R.id.miShare);
		} finally {
			// Put back in finally so that a failing click does not leave the cancel code set for
			// other tests.
			code.setInt(null, 200);
		}
		// A cancelled share leaves no record on the server.
		assertEquals(0, ts.state().list("social_shares").length());

		choose(screen, R.id.miShare);
		assertEquals("开始分享", ShadowToast.getTextOfLatestToast());
		JSONArray shares = ts.state().list("social_shares");
		assertEquals(1, shares.length());
		assertEquals(pid, shares.getJSONObject(0).getString("pid"));
		// A completed share is recorded with the hero's pid and SINA as the platform.
		assertEquals("SINA", shares.getJSONObject(0).getString("platform"));
	}

	@Test
	public void helpShowsTheServersHelpPageForThisHero() throws Exception {
		GameActivity screen = open();
		choose(screen, R.id.miHelp);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
		HelpActivity help = start(HelpActivity.class, next);
		assertEquals("新手帮助", text(help, R.id.headbarMainTitle));
		WebView page = (WebView) help.findViewById(R.id.PaypalWebView);
		// The help page is the server's FAQ page, with the hero's pid in the query.
		assertEquals(ts.server.url() + "faq.php?pid=" + pid, shadowOf(page).getLastLoadedUrl());
		// The web view does not save passwords.
		assertFalse(page.getSettings().getSavePassword());
	}

	@Test
	public void aboutShowsTheVersionAndTheCheckOffersANewerOne() throws Exception {
		// The update check runs once the home screen has started.
		MainActivity main = start(MainActivity.class);
		choose(main, R.id.miAbout);
		Dialog about = ShadowDialog.getLatestDialog();
		// The about dialog shows the installed version, 1.0.0.
		assertEquals("游戏版本：1.0.0", text(about, R.id.tvAboutDialogGameVersion));
		assertEquals(View.VISIBLE, about.findViewById(R.id.icon).getVisibility());

		about.findViewById(R.id.btnAboutDialogCheckVersion).performClick();
		idle();
		// With the server at the same version, the check reports that the game is up to date.
		assertTrue(toast().contains("你的游戏是最新版本。"));

		// Versions compare part by part as numbers: an installed 1.10.0 is newer than 1.9.0.
		PackageInfo installed = shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName());
		Field saved = GameClient.class.getDeclaredField("savedVersionName");
		saved.setAccessible(true);
		installed.versionName = "1.10.0";
		// The version name the client cached is cleared, so the check reads the changed one.
		saved.set(GameClient.getInstance(), null);
		try {
			ts.state().table("version").put("ver", "1.9.0");
			about.findViewById(R.id.btnAboutDialogCheckVersion).performClick();
			idle();
			// Compared part by part, 10 is more than 9, so no update dialog opens and the about
			// dialog stays the latest; a plain string comparison would have put "1.9.0" after
			// "1.10.0".
			assertEquals("关于：DotA圣剑传说", title());
		} finally {
			installed.versionName = "1.0.0";
			saved.set(GameClient.getInstance(), null);
		}

		// A newer server version with one change-log entry makes the check offer an update.
		ts.state().table("version").put("ver", "1.0.1").put("updates", new JSONArray().put("新增彩票"));
		about.findViewById(R.id.btnAboutDialogCheckVersion).performClick();
		idle();
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("发现了更新的游戏版本！", text(update, R.id.title));
		assertTrue(text(update, R.id.message).startsWith("最新游戏版本：1.0.1\n更新日志：\n新增彩票"));
		update.findViewById(R.id.positiveButton).performClick();
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The update's positive button opens the download address from the server's version entry.
		assertEquals(ts.state().catalogue.getJSONObject("version").getString("url"), download.getDataString());
	}
}
