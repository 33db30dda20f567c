// Stand-in for the Youmi points manager: no offers here, so no points go to the user id.
package net.youmi.android.appoffers;

public class YoumiPointsManager {
	public static void setUserID(String id) {
	}
}
