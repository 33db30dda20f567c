// Stand-in for the Youmi points manager: keeps the user id the points go to.
package net.youmi.android.appoffers;

public class YoumiPointsManager {
	private static String userId;

	public static void setUserID(String id) {
		userId = id;
	}
}
