/*
 * Shows the command's arguments, one per line, in an alert on the foreground activity, titled as
 * addressed to everyone when pid is null and to this player otherwise.
 */
package com.fensabex.weidotaclient;

import android.app.Activity;

import com.fensabex.util.UIHelper;

class ShowAlertCommandExecutor extends CommandExecutor {
@Override
public int execute(String[] arguments, final String pid)
{
final Activity activity = GameActivity.getForegroundActivity();
// With no foreground activity the message is dropped and FAIL is returned.
if (activity == null) return FAIL;
final StringBuffer msg = new StringBuffer();
for(String s : arguments) {
if (msg.length() > 0) msg.append("\n");
msg.append(s);
}
activity.runOnUiThread(new Runnable() { public void run() {
UIHelper.showAlert(activity, pid == null ? "管理员对大家说：" : "管理员对你说：", msg.toString());
}});

return DONE;
}
}
