/*
 * Shows the command's arguments, joined by newlines, as a toast posted to the foreground
 * activity's UI thread.
 */
package com.fensabex.weidotaclient;

import android.app.Activity;

import com.fensabex.util.UIHelper;

class ShowToastCommandExecutor extends CommandExecutor {
@Override
public int execute(String[] arguments, String pid)
{
final Activity activity = GameActivity.getForegroundActivity();
// Returns FAIL without showing anything when no activity is in the foreground.
if (activity == null) return FAIL;
final StringBuffer msg = new StringBuffer();
for(String s : arguments) {
if (msg.length() > 0) msg.append("\n");
msg.append(s);
}
activity.runOnUiThread(new Runnable() { public void run() {
UIHelper.showToast(activity, msg.toString());
}});

return DONE;
}
}
