/*
 * Handles a server command that points the client at a new server URL, probing it first and
 * putting the old URL back if the probe fails.
 */
package com.fensabex.weidotaclient;

import android.app.Activity;

import com.fensabex.util.UIHelper;

// set local dynamic server url
class SetServerCommandExecutor extends CommandExecutor {
@Override
public int execute(String[] arguments, String pid)
{
final Activity fore = GameActivity.getForegroundActivity();
// With no foreground activity yet it returns RETRY rather than FAIL.
if (fore == null) return RETRY;

if (arguments.length == 0) return FAIL;
String server = arguments[0];
if (server == null
|| !server.toLowerCase().startsWith("http://")
|| !server.endsWith("/")) return FAIL;

String orig_server = WeiDota.getInstance(fore).SERVER;
WeiDota.getInstance(fore).SERVER = server;
WeiDota weidota = WeiDota.getInstance(fore);
boolean fail;
try {
// get_commands(0) serves as the probe; on WeiDotaException the previous SERVER value is restored,
// and FAIL is returned after the toast.
weidota.get_commands(0);
fail = false;
} catch (WeiDota.WeiDotaException e) {
WeiDota.getInstance(fore).SERVER = orig_server;
fail = true;
}
final String toast;
if (fail) {
toast = "系统强制切换服务器到" + server + "，但是访问新服务器失败！";
} else {
toast = "成功切换服务器到" + server;
}
fore.runOnUiThread(new Runnable() { public void run() {
UIHelper.showToast(fore, toast);
}});
return fail ? FAIL : DONE;
}
}
