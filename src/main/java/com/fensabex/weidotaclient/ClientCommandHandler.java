/*
 * Polls the server every 30 seconds for commands addressed to this client and runs them. A single
 * lazily created instance registers six executors by command name and starts the polling timer in
 * its constructor. Each poll fetches the commands newer than the last recorded time, runs the
 * known ones, and moves that time forward.
 */
package com.fensabex.weidotaclient;

import android.app.Activity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ClientCommandHandler {
	private static final long INTERVAL = 30 * 1000;
	private Timer timer;
	private TimerTask timerTask;
	private static ClientCommandHandler instance;
	private Map<String, CommandExecutor> commandExecutors = new HashMap<String, CommandExecutor>();

	private ClientCommandHandler() {
		commandExecutors.put("alert", new ShowAlertCommandExecutor());
		commandExecutors.put("alert_refresh", new ShowAlertAndRefreshCommandExecutor());
		commandExecutors.put("invalidate_cache", new InvalidateCacheCommandExecutor());
		commandExecutors.put("logout", new LogoutCommandExecutor());
		commandExecutors.put("set_server", new SetServerCommandExecutor());
		commandExecutors.put("toast", new ShowToastCommandExecutor());
		timerTask = new TimerTask() {
			@Override
			public void run() {
				GameActivity foreground = GameActivity.getForegroundActivity();
				if(foreground!=null) {
					// Exceptions are caught because an uncaught one in a TimerTask would end the
					// Timer thread and stop all later polling.
					try {
						getCommandAndExecute(foreground);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		timer = new Timer();
		timer.schedule(timerTask, INTERVAL, INTERVAL);
	}
	
	public static ClientCommandHandler getInstance() {
		if(instance == null) {
			instance = new ClientCommandHandler();
		}
		return instance;
	}
	
	protected void getCommandAndExecute(Activity activity) throws WeiDota.WeiDotaException {
		WeiDota weidota = WeiDota.getInstance(activity);
		// Polling is skipped until a player id is set.
		if(weidota.getPid()==null || weidota.getPid().equals("")) return;
		List<WeiDota.ClientCommand> clientCommands = weidota.get_commands(GlobalValue.getLastClientCommandTime());
		if(!clientCommands.isEmpty()) {
			for(Iterator<WeiDota.ClientCommand> i = clientCommands.iterator(); i.hasNext();) {
				WeiDota.ClientCommand cc = i.next();
				if(cc.command!=null) {
					// Unknown command names find no executor and are skipped.
					CommandExecutor commandExecutor = getCommandExecutor(cc.command);
					if(commandExecutor != null) {
						commandExecutor.execute(cc.arguments, cc.pid);
					}
					// The time advances for every command with a name, run or not, so the next
					// poll won't fetch it again.
					GlobalValue.setLastClientCommandTime(cc.time);
				}
			}
		}
	}

	private CommandExecutor getCommandExecutor(String command) {
		if(commandExecutors.containsKey(command)) {
			return commandExecutors.get(command);
		} else {
			return null;
		}
	}
}
