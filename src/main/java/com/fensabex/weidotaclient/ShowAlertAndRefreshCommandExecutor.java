/*
 * Shows an administrator message from a server command, then clears the cached player so that it
 * gets loaded again.
 */
package com.fensabex.weidotaclient;

import android.app.Activity;

import com.fensabex.util.UIHelper;

class ShowAlertAndRefreshCommandExecutor extends CommandExecutor {
@Override
public int execute(String[] arguments, final String pid)
{
final Activity activity = GameActivity.getForegroundActivity();
if (activity == null) return FAIL;
final StringBuffer msg = new StringBuffer();
// Joins the arguments with newlines, then adds a blank line before the hint.
for(String s : arguments) {
if (msg.length() > 0) msg.append("\n");
msg.append(s);
}
msg.append("\n");
// On MainActivity the refresh happens by itself; on any other screen the player is told to return
// to the home screen.
if (MainActivity.class.isInstance(activity)) {
msg.append("\n英雄信息已经失效！将自动刷新玩家信息。");
} else {
msg.append("\n英雄信息已经失效！请返回首页，游戏将自动刷新玩家信息。");
}
activity.runOnUiThread(new Runnable() { public void run() {
UIHelper.showAlert(
activity,
pid == null ? "管理员对大家说：" : "管理员对你说：",
msg.toString(),
new Runnable() { public void run() {
// Clears the cached player by passing null to updateMe, inside the Runnable handed to showAlert.
GameClient.getInstance().updateMe(null);
}});

}});
return DONE;
}
}
