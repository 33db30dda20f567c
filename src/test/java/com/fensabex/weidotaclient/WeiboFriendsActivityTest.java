package com.fensabex.weidotaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.weibo.net.AccessToken;
import com.weibo.net.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** WB1: challenge a random Sina Weibo friend (a screen that is reached by its intent alone). */
@RunWith(RobolectricTestRunner.class)
public class WeiboFriendsActivityTest {
	@Rule
	public final TestSupport ts = new TestSupport();

	@Before
	public void logIn() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ts.newHero("微博侠", 1);
		ts.login("微博侠");
		GameClient.getInstance().updateMe(ts.weidota().player_main());
	}

	@After
	public void signOut() {
		Weibo.getInstance().setAccessToken(null);
	}

	/** Signs in to the Weibo stand-in as that account, as the login screen does. */
	private static void signIn(Activity host, String account) {
		Weibo.getInstance().authorize(host, new WeiboDialogListener() {
			public void onComplete(Bundle values) {
				Weibo.getInstance().setAccessToken(new AccessToken(values.getString("access_token"), "secret"));
			}

			public void onWeiboException(WeiboException e) {
			}

			public void onError(DialogError e) {
			}

			public void onCancel() {
			}
		}, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(account);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void findsARandomFriendAndChallengesHim() throws Exception {
		Activity host = Robolectric.buildActivity(HelpActivity.class).setup().get();
		signIn(host, "微博好友甲");
		signIn(host, "微博侠的微博");
		WeiboFriendsActivity screen = Robolectric.buildActivity(WeiboFriendsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView name = (TextView) screen.findViewById(R.id.tvWeiboFriendName);
		String friend = name.getText().toString();
		assertFalse(friend.equals("") || friend.equals("？？？？") || friend.equals("微博侠的微博"));

		name.performClick();
		Intent fight = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShowFightActivity.class.getName(), fight.getComponent().getClassName());
		assertEquals(3, fight.getIntExtra(ShowFightActivity.EXTRA_OPPONENT_TYPE, 0));
		assertEquals(friend, fight.getStringExtra(ShowFightActivity.EXTRA_OPPONENT_WEIBO_NAME));
	}

	@Test
	public void withoutAWeiboSignInItSaysSoAndCloses() throws Exception {
		Weibo.getInstance().setAccessToken(null);
		WeiboFriendsActivity screen = Robolectric.buildActivity(WeiboFriendsActivity.class).setup().get();
		assertTrue(screen.isFinishing());
		assertTrue(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString()
				.contains("没有新浪微博登录，无法挑战微博好友。。。"));
	}
}
