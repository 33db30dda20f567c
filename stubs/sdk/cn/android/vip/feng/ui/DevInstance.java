// Stand-in for the Mumayi offers wall: no offers here, so the score only changes through addScore, and the wall's settings and listener have nothing to act on.
package cn.android.vip.feng.ui;

import android.content.Context;

import cn.android.vip.feng.ui.utils.DevListener;

public class DevInstance {
	private static DevInstance instance;

	private int defaultScore;
	private Integer score;

	public static synchronized DevInstance getInstance() {
		if (instance == null)
			instance = new DevInstance();
		return instance;
	}

	/** Opens the wall, which has no offers to show. */
	public static void loadFuns() {
	}

	public void initialize(Context context, String appKey, String channel) {
	}

	public void setDownProgressStyle(int style) {
	}

	public void setOnDevListener(DevListener listener) {
	}

	public void setNotificationIcon(int icon) {
	}

	public void setOpenIntegralWall(boolean open) {
	}

	public void setScoreRemind(boolean remind) {
	}

	public void openFunsByAnyClick(boolean open) {
	}

	public void setSocreUnit(String unit) {
	}

	public void setScoreParam(float param) {
	}

	/** The score of a user who has neither earned nor spent any. */
	public void setDefalutScore(int score) {
		defaultScore = score;
	}

	public synchronized int getScore() {
		return score == null ? defaultScore : score;
	}

	public synchronized void addScore(int points) {
		score = getScore() + points;
	}

	public void setListSkin(String skin) {
	}

	public void finalize(Context context) {
	}
}
