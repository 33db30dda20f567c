/*
 * Handles a forced-logout command: with no foreground activity it returns RETRY, otherwise it logs
 * off and shows a toast on that activity's UI thread, then returns DONE.
 */
package com.fensabex.weidotaclient;

import android.app.Activity;

import com.fensabex.util.UIHelper;

class LogoutCommandExecutor extends CommandExecutor {

	@Override
	public int execute(String[] arguments, String pid) {
		int result = DONE;
		final Activity fore = GameActivity.getForegroundActivity();
		if (fore == null) {
			result = RETRY;
		} else {
			fore.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GameClient.loginOff(fore);
					UIHelper.showToast(fore, "你被系统强制登出了，请重新登录！");
				}
			});
		}
		return result;
	}
	
}
