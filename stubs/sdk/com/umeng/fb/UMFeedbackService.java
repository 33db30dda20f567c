// Stand-in for the Umeng feedback SDK: a form that takes the user's feedback and keeps it with the contact and remark maps, no network.
package com.umeng.fb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.fb.helper.FeedBackListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMFeedbackService {
	private static FeedBackListener feedBackListener;
	private static Map<String, String> contactMap = new HashMap<String, String>();
	private static Map<String, String> remarkMap = new HashMap<String, String>();
	private static final List<String> feedbacks = new ArrayList<String>();

	public static void setFeedBackListener(FeedBackListener listener) {
		feedBackListener = listener;
	}

	public static void setContactMap(Map<String, String> map) {
		contactMap = map;
	}

	public static void setRemarkMap(Map<String, String> map) {
		remarkMap = map;
	}

	/** No replies ever come to the stand-in, so there is nothing to tell of. */
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	/** Shows the feedback form; on submit the listener fills in the maps and the feedback is kept. */
	public static void openUmengFeedbackSDK(Context context) {
		final Activity activity = (Activity) context;
		if (feedBackListener != null)
			feedBackListener.onResetFB(activity, contactMap, remarkMap);
		final EditText etFeedback = new EditText(activity);
		etFeedback.setHint("请输入您的意见和建议");
		new AlertDialog.Builder(activity)
			.setTitle("意见反馈")
			.setView(etFeedback)
			.setPositiveButton("提交", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (feedBackListener != null)
						feedBackListener.onSubmitFB(activity);
					synchronized (feedbacks) {
						feedbacks.add(etFeedback.getText().toString() + " " + contactMap + " " + remarkMap);
					}
					Toast.makeText(activity, "谢谢您的反馈！", Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}
}
