package com.fensabex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.view.ViewGroup;
import android.widget.LinearLayout;

@RunWith(RobolectricTestRunner.class)
public class CustomBoardTest {

	@Test
	public void showsTheAnnounceBoard() {
		CustomBoard board = Robolectric.buildActivity(CustomBoard.class).setup().get();
		ViewGroup content = (ViewGroup) board.findViewById(android.R.id.content);
		assertEquals(LinearLayout.class, content.getChildAt(0).getClass());
	}
}
