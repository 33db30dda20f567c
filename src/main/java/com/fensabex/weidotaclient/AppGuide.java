/*
 * Pages through the guide pages held in the layout's ViewFlipper, with a row of dots marking the
 * current page. Taps on the flipper and leftward swipes go forward, rightward swipes go back. Each
 * move sets the slide animations for its direction, then refreshes the dots. Going forward from
 * the last page records the guide as seen in SavedValues, opens LoginActivity and closes this
 * activity.
 */
package com.fensabex.weidotaclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.fensabex.util.SavedValues;

/**
 * First-run guide: a few tip pages, turned by a tap or a swipe. Going on from the last page saves
 * APP_GUIDE, so LoginActivity shows the guide no more, and returns to LoginActivity.
 */
public class AppGuide extends Activity {
	private ViewFlipper flipper;
	private LinearLayout points;
	private GestureDetector gestures;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_guide);
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		points = (LinearLayout) findViewById(R.id.layout_point);
		// One dot per flipper child, so a page added to the layout gets its dot with no other
		// change.
		for (int i = 0; i < flipper.getChildCount(); i++) {
			ImageView point = new ImageView(this);
			point.setPadding(5, 5, 5, 5);
			points.addView(point);
		}
		showPoints();
		gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// Flings with under 50 px of horizontal travel, or with no start event, are not
				// taken, so the views receive them.
				if (e1 == null || Math.abs(e2.getX() - e1.getX()) < 50)
					return false;
				if (e2.getX() < e1.getX())
					next();
				else
					previous();
				return true;
			}
		});
		flipper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next();
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A swipe turns the page; anything else reaches the views (a tap on a page turns it too).
		if (gestures.onTouchEvent(ev))
			return true;
		return super.dispatchTouchEvent(ev);
	}

	private void next() {
		// On the last page, forward ends the guide instead of letting showNext wrap round to the
		// first page.
		if (flipper.getDisplayedChild() == flipper.getChildCount() - 1) {
			finishGuide();
			return;
		}
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		flipper.showNext();
		showPoints();
	}

	private void previous() {
		// Back from the first page does nothing.
		if (flipper.getDisplayedChild() == 0)
			return;
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
		flipper.showPrevious();
		showPoints();
	}

	/**
	 * Shows the chosen dot image at the displayed page index and the normal image at every other
	 * index.
	 */
	private void showPoints() {
		for (int i = 0; i < points.getChildCount(); i++) {
			((ImageView) points.getChildAt(i)).setImageResource(i == flipper.getDisplayedChild()
					? R.drawable.app_tips_point_choose : R.drawable.app_tips_point_normal);
		}
	}

	private void finishGuide() {
		SavedValues.instance(this).set("APP_GUIDE", 1);
		Intent in = new Intent();
		in.setClass(this, LoginActivity.class);
		startActivity(in);
		// finish takes the guide off the back stack, so Back from LoginActivity does not return
		// here.
		finish();
	}
}
