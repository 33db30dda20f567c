package com.fensabex.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SavedValuesTest {

	/** As at a new start of the app: no singleton and an empty memory cache. */
	private static SavedValues freshInstance(Context app) throws Exception {
		Field instance = SavedValues.class.getDeclaredField("instance"), memCache = SavedValues.class.getDeclaredField("memCache");
		instance.setAccessible(true);
		memCache.setAccessible(true);
		instance.set(null, null);
		((Map<?, ?>) memCache.get(null)).clear();
		return SavedValues.instance(app);
	}

	@Test
	public void keepsValuesAcrossANewInstance() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SavedValues sv = freshInstance(app);
		ArrayList<String> users = new ArrayList<String>();
		users.add("小黑");
		sv.set("HistoryUsersList三区", users);
		sv.set("三区LoginActivity.HeroPass", "密码 with spaces/+=");
		sv.set("APP_GUIDE", 1);

		sv = freshInstance(app);
		assertEquals(users, sv.get("HistoryUsersList三区", ArrayList.class));
		assertEquals("密码 with spaces/+=", sv.getString("三区LoginActivity.HeroPass"));
		assertEquals(1, sv.getInt("APP_GUIDE"));
	}
}
