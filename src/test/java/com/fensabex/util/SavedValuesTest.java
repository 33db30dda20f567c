/*
 * Checks that SavedValues persists a list, a string with spaces and symbols, and an int: values
 * written through one instance are read back through a second instance made by freshSavedValues.
 */
package com.fensabex.util;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SavedValuesTest {

	@Test
	public void keepsValuesAcrossANewInstance() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SavedValues sv = freshSavedValues(app);
		ArrayList<String> users = new ArrayList<String>();
		users.add("小黑");
		sv.set("HistoryUsersList三区", users);
		sv.set("三区LoginActivity.HeroPass", "密码 with spaces/+=");
		sv.set("APP_GUIDE", 1);

		// The new instance has to reload the values from storage, not from the first instance's
		// memory.
		sv = freshSavedValues(app);
		assertEquals(users, sv.get("HistoryUsersList三区", ArrayList.class));
		assertEquals("密码 with spaces/+=", sv.getString("三区LoginActivity.HeroPass"));
		assertEquals(1, sv.getInt("APP_GUIDE"));
	}
}
