// Stand-in for the Youmi callback on the offers wall's status, with the two methods the app overrides.
package net.youmi.android.appoffers;

import android.content.Context;

public interface CheckStatusNotifier {
	public void onCheckStatusResponse(Context context, boolean isAppInvalid, boolean isInTestMode, boolean isDeviceInvalid);

	public void onCheckStatusConnectionFailed(Context context);
}
