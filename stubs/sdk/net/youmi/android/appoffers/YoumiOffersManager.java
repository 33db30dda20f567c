// Stand-in for the Youmi offers wall: no offers here, so it reports no earned points; the app's notifier is kept for an order to be handed in.
package net.youmi.android.appoffers;

import android.content.Context;

public class YoumiOffersManager {
	private static EarnedPointsNotifier earnedPointsNotifier;

	public static void init(Context context, String id, String secret) {
	}

	public static void showOffers(Context context, int type, EarnedPointsNotifier notifier) {
		earnedPointsNotifier = notifier;
		notifier.onEarnedPoints(context, null);
	}

	/** The notifier the app gave to showOffers, which is told of earned points orders. */
	public static EarnedPointsNotifier getEarnedPointsNotifier() {
		return earnedPointsNotifier;
	}

	public static void checkStatus(Context context, CheckStatusNotifier notifier) {
		notifier.onCheckStatusResponse(context, false, false, false);
	}
}
