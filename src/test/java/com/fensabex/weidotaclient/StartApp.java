package com.fensabex.weidotaclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the app, as a phone starts it when the user taps its icon on a fresh install:
 * the stand-in game server runs on 127.0.0.1 and is the chosen game server, the launcher's
 * MAIN/LAUNCHER intent opens LoginActivity, and what each screen shows is printed: the first-run
 * guide, then, after going through it, the login screen. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Rule
	public final TestSupport ts = new TestSupport();

	@Test
	public void start() {
		System.out.println("Game server: " + ts.server.url());
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		if (screen.isFinishing()) {
			Intent next = shadowOf(screen).getNextStartedActivity();
			screen = Robolectric.buildActivity(AppGuide.class, next).setup().get();
			show(screen);
			// The user taps through the guide's pages.
			ViewFlipper pages = (ViewFlipper) screen.findViewById(R.id.viewFlipper);
			while (!screen.isFinishing())
				pages.performClick();
			next = shadowOf(screen).getNextStartedActivity();
			screen = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		}
		shadowOf(Looper.getMainLooper()).idle();
		show(screen);
	}

	/** Prints the screen: its texts, fields and buttons, and the toast over it. */
	static void show(Activity screen) {
		System.out.println("==== " + screen.getClass().getSimpleName());
		ViewFlipper pages = (ViewFlipper) screen.findViewById(R.id.viewFlipper);
		if (pages != null)
			System.out.println("首次运行引导：第" + (pages.getDisplayedChild() + 1) + "/" + pages.getChildCount() + "页（点击翻页）");
		print(screen.getWindow().getDecorView());
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast.getView() != null)
			System.out.println("提示: " + ((TextView) toast.getView().findViewById(R.id.text)).getText());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof Button)
			System.out.println("[" + ((Button) v).getText() + "]");
		else if (v instanceof EditText)
			System.out.println("<" + ((EditText) v).getText() + ">");
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
