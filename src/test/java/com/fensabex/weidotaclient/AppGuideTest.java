/*
 * Walks the first-start flow. LoginActivity starts AppGuide and finishes; AppGuide moves through
 * its ViewFlipper one page per click; the click after the last page stores APP_GUIDE as 1,
 * finishes, and starts LoginActivity, which then stays open and shows the name login button.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import com.fensabex.util.SavedValues;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppGuideTest {
	@Rule
	public final TestSupport ts = new TestSupport();

	@Test
	public void firstStartShowsTheGuideOnceThenLogin() {
		LoginActivity login = start(LoginActivity.class);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(AppGuide.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());

		AppGuide guide = start(AppGuide.class, next);
		ViewFlipper flipper = (ViewFlipper) guide.findViewById(R.id.viewFlipper);
		// Each click advances one page, and starting at 1 checks pages 1 to count-1; the guide
		// must stay open until the extra click made after the last page.
		for (int page = 1; page < flipper.getChildCount(); page++) {
			flipper.performClick();
			assertEquals(page, flipper.getDisplayedChild());
		}
		assertFalse(guide.isFinishing());
		flipper.performClick();
		assertTrue(guide.isFinishing());
		assertEquals(1, SavedValues.instance().getInt("APP_GUIDE"));
		next = shadowOf(guide).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		login = start(LoginActivity.class, next);
		assertFalse(login.isFinishing());
		assertEquals(View.VISIBLE, login.findViewById(R.id.btnLoginByHeroName).getVisibility());
	}
}
