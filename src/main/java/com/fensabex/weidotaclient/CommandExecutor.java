/*
 * Base for server-sent commands; execute returns DONE, FAIL or RETRY.
 */
package com.fensabex.weidotaclient;

abstract class CommandExecutor {
	public static final int DONE = 0;
	public static final int FAIL = 1;
	public static final int RETRY = 2;

	public abstract int execute(String[] arguments, String sender_pid);
}
