// Stand-in for the Youmi earned points order: the points one user earned on the offers wall.
package net.youmi.android.appoffers;

public class EarnedPointsOrder {
	private String orderId;
	private int channelId;
	private String userId;
	private int status;
	private String message;
	private int points;
	private long time;

	public EarnedPointsOrder(String orderId, int channelId, String userId, int status, String message, int points, long time) {
		this.orderId = orderId;
		this.channelId = channelId;
		this.userId = userId;
		this.status = status;
		this.message = message;
		this.points = points;
		this.time = time;
	}

	public String getOrderId() {
		return orderId;
	}

	public int getChannelId() {
		return channelId;
	}

	public String getUserId() {
		return userId;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public int getPoints() {
		return points;
	}

	public long getTime() {
		return time;
	}
}
