// Stand-in for the Sina Weibo SDK's sign-in dialog callback, with the four methods the app overrides.
package com.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener {
	public void onComplete(Bundle values);

	public void onWeiboException(WeiboException e);

	public void onError(DialogError e);

	public void onCancel();
}
