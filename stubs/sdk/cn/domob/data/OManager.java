// Stand-in for the Domob offers wall: no offers here, so no points are ever earned; the listeners are kept and told.
package cn.domob.data;

import android.content.Context;

public class OManager {
	public interface CheckPointsListener {
		public void onCheckPointsSucess(int point, int consumed);

		public void onCheckPointsFailed(OErrorInfo errorInfo);
	}

	public interface ConsumeListener {
		public void onConsumeSucess(int point, int consumed, ConsumeStatus status);

		public void onConsumeFailed(OErrorInfo errorInfo);
	}

	public interface AddWallListener {
		public void onAddWallSucess();

		public void onAddWallFailed(OErrorInfo errorInfo);

		public void onAddWallClose();
	}

	public enum ConsumeStatus {
		SUCCEED, OUT_OF_POINT, ORDER_REPEAT
	}

	private int point = 0;
	private int consumed = 0;
	private CheckPointsListener checkPointsListener;
	private ConsumeListener consumeListener;
	private AddWallListener addWallListener;

	public OManager(Context context, String publisherId, String userId) {
	}

	public void setCheckPointsListener(CheckPointsListener listener) {
		checkPointsListener = listener;
	}

	public void setConsumeListener(ConsumeListener listener) {
		consumeListener = listener;
	}

	public void setAddWallListener(AddWallListener listener) {
		addWallListener = listener;
	}

	public void checkPoints() {
		// Answers at once on the caller's thread with a balance that stays zero, where the Domob
		// SDK fetches the points from its server before answering.
		checkPointsListener.onCheckPointsSucess(point, consumed);
	}

	public void consumePoints(int points) {
		ConsumeStatus status = ConsumeStatus.OUT_OF_POINT;
		if (points <= point - consumed) {
			consumed += points;
			status = ConsumeStatus.SUCCEED;
		}
		consumeListener.onConsumeSucess(point, consumed, status);
	}

	/** Opens the wall, which has no offers to show. */
	public void loadOfferWall() {
		addWallListener.onAddWallSucess();
	}
}
