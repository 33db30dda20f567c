/*
 * Tests the Weibo friend challenge screen. With an access token set, the screen shows a random
 * friend's name, and tapping it starts ShowFightActivity with opponent type 3 and that name.
 * Without a token, it shows a toast and finishes. The inline TestSupport rule and the @Before give
 * every test the hero 微博侠. The Weibo singleton's token is cleared after each test, so tests don't
 * see one another's sign-in.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import org.robolectric.RobolectricTestRunner;

/** WB1: challenge a random Sina Weibo friend (a screen that is reached by its intent alone). */
@RunWith(RobolectricTestRunner.class)
public class WeiboFriendsActivityTest {
	@Rule
	public final TestSupport ts = TestSupport.inline();

	@Before
	public void logIn() throws Exception {
		ts.hero("微博侠", 1);
	}

	@After
	public void signOut() {
		// Weibo.getInstance() is shared across tests, so a token left here would make a later test
		// start signed in.
		Weibo.getInstance().setAccessToken(null);
	}

	/** Signs in to the Weibo stand-in as that account, as the login screen does. */
	private static void signIn(Activity host, String account) {
		// When authorization completes, the listener stores a token built from the returned
		// access_token, as the login screen does.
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
		// answer(account) completes the pending authorization as that account, which runs
		// onComplete above.
		answer(account);
	}

	@Test
	public void findsARandomFriendAndChallengesHim() throws Exception {
		// HelpActivity only serves as the host activity that authorize needs.
		Activity host = start(HelpActivity.class);
		signIn(host, "微博好友甲");
		// Each sign-in overwrites the token, so the screen sees the second account, and the friend
		// shown must not be that account itself.
		signIn(host, "微博侠的微博");
		WeiboFriendsActivity screen = start(WeiboFriendsActivity.class);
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
		// Cleared here too, so the start state does not depend on which test ran before.
		Weibo.getInstance().setAccessToken(null);
		WeiboFriendsActivity screen = start(WeiboFriendsActivity.class);
		assertTrue(screen.isFinishing());
		assertTrue(toast().contains("没有新浪微博登录，无法挑战微博好友。。。"));
	}
}
