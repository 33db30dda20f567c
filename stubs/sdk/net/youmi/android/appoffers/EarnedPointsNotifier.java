// Stand-in for the Youmi callback that tells of earned points orders, with the method the app overrides.
package net.youmi.android.appoffers;

import android.content.Context;

import java.util.List;

public interface EarnedPointsNotifier {
	public void onEarnedPoints(Context context, List points);
}
