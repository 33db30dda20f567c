// Stand-in for the Mumayi offers wall: no offers here, so the score only changes through addScore; settings are kept.
package cn.android.vip.feng.ui;

import android.content.Context;

import cn.android.vip.feng.ui.utils.DevListener;

public class DevInstance {
	private static DevInstance instance;

	private String appKey;
	private String channel;
	private int downProgressStyle;
	private DevListener devListener;
	private int notificationIcon;
	private boolean openIntegralWall;
	private boolean scoreRemind;
	private boolean openByAnyClick;
	private String scoreUnit;
	private float scoreParam;
	private int defaultScore;
	private Integer score;
	private String listSkin;

	public static synchronized DevInstance getInstance() {
		if (instance == null)
			instance = new DevInstance();
		return instance;
	}

	/** Opens the wall, which has no offers to show. */
	public static void loadFuns() {
	}

	public void initialize(Context context, String appKey, String channel) {
		this.appKey = appKey;
		this.channel = channel;
	}

	public void setDownProgressStyle(int style) {
		downProgressStyle = style;
	}

	public void setOnDevListener(DevListener listener) {
		devListener = listener;
	}

	public void setNotificationIcon(int icon) {
		notificationIcon = icon;
	}

	public void setOpenIntegralWall(boolean open) {
		openIntegralWall = open;
	}

	public void setScoreRemind(boolean remind) {
		scoreRemind = remind;
	}

	public void openFunsByAnyClick(boolean open) {
		openByAnyClick = open;
	}

	public void setSocreUnit(String unit) {
		scoreUnit = unit;
	}

	public void setScoreParam(float param) {
		scoreParam = param;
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
		listSkin = skin;
	}

	public void finalize(Context context) {
		devListener = null;
	}
}
