package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.fensabex.util.CustomBoard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Screens that nothing in the app starts, opened by their intents: the inner web page, the server choice, the board. */
@RunWith(RobolectricTestRunner.class)
public class InnerWebActivityTest {
	@Rule
	public final TestSupport ts = new TestSupport();

	@Test
	public void showsTheGivenPageAndClosesWhenLeft() throws Exception {
		// No hero is needed: the page is open to anyone.
		Activity from = start(CustomBoard.class);
		InnerWebActivity.open(from, ts.server.url() + "faq.php?pid=");
		Intent open = shadowOf(from).getNextStartedActivity();
		ActivityController<InnerWebActivity> page = controller(InnerWebActivity.class, open);
		WebView web = (WebView) page.get().findViewById(R.id.wvInnerWeb);
		assertEquals(ts.server.url() + "faq.php?pid=", shadowOf(web).getLastLoadedUrl());
		assertFalse(web.getSettings().getSavePassword()); // a password typed there is not kept
		assertFalse(page.get().isFinishing());
		page.pause().stop();
		assertTrue(page.get().isFinishing());
	}

	@Test
	public void theServerChoiceAndTheBoardShowTheirLayouts() throws Exception {
		assertNotNull(start(SelectGameServerActivity.class).findViewById(R.id.tvHeroName));
		Activity board = start(CustomBoard.class);
		assertTrue(((android.view.ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);
	}
}
