/*
 * Clears the game cache, then tells the user through the foreground activity: a toast when it is
 * MainActivity, otherwise an alert whose confirmation finishes that activity. DONE is returned in
 * every case, even with no foreground activity.
 */
package com.fensabex.weidotaclient;

import android.app.Activity;

import com.fensabex.util.UIHelper;

class InvalidateCacheCommandExecutor extends CommandExecutor {

	@Override
	public int execute(String[] arguments,String pid) {
		GameClient.clearGameCache();
		final Activity activity=GameActivity.getForegroundActivity();
		if(activity!=null){
			if(MainActivity.class.isInstance(activity)){
				UIHelper.showToast(activity, "系统更新了游戏信息，自动刷新...");
			}
			else{
				// The alert is built inside runOnUiThread so it is created on the UI thread.
				activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						UIHelper.showAlert(activity, "系统信息", "系统更新了游戏信息，点击确定返回英雄信息。", new Runnable(){
							@Override
							public void run() {
								activity.finish();
							}
						});
					}
					
				});
			}
		}
		return DONE;
	}

}
