/*
 * Tests the AlixDemo shop together with MobileSecurePayer, whose static answer decides every
 * payment. Buying the first pack checks the ten listed products and returns the title shown after
 * the click. An unpaid order must leave the hero's score at 0. Because answer is static, @After
 * sets it back to UNPAID for later tests.
 */
package com.fensabex.weidotaclient.payment;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.fensabex.weidotaclient.R;
import com.fensabex.weidotaclient.TestSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlixDemoTest {
	@Rule
	public final TestSupport ts = new TestSupport();

	@After
	public void unpaidAgain() {
		MobileSecurePayer.answer = MobileSecurePayer.UNPAID;
	}

	private String buyFirstPack() throws Exception {
		AlixDemo shop = start(AlixDemo.class);
		ListView list = (ListView) shop.findViewById(R.id.ProductListView);
		// populateItems makes the ListView build its child views, so getChildAt(0) below has a row
		// to read.
		shadowOf(list).populateItems();
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("800万金币", ((ProductListAdapter.ProductDetail) list.getAdapter().getItem(9)).subject);
		assertEquals("1000积分", ((TextView) list.getChildAt(0).findViewById(R.id.subject)).getText().toString());
		assertEquals("10元", ((TextView) list.getChildAt(0).findViewById(R.id.price)).getText().toString());
		shadowOf(list).performItemClick(0);
		// The payer answers through a Handler message, so pending work must run before the title
		// is read.
		idle();
		return title();
	}

	@Test
	public void aPackIsNotGrantedWithoutPayment() throws Exception {
		String pid = ts.newHero("小黑", 1);
		ts.login("小黑");
		assertEquals("支付未完成", buyFirstPack());
		// A score of 0 shows the 1000积分 pack was not granted.
		assertEquals(0, ts.state().hero(pid).player.getInt("score"));

		MobileSecurePayer.answer = MobileSecurePayer.PAID;
		assertEquals("支付成功", buyFirstPack());
	}
}
