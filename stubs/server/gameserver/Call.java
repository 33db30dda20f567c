// Stand-in for the game's server: one API request (func, pid and the arguments by name).
package gameserver;

import org.json.JSONObject;

import java.util.Map;

public class Call {
	public final String func;
	public final State state;
	private final Map<String, String> params;

	Call(State state, Map<String, String> params) {
		this.state = state;
		this.params = params;
		this.func = params.get("func");
	}

	/** The argument as sent, or null when it is missing. */
	public String str(String name) {
		return params.get(name);
	}

	/** The argument, or "" when it is missing. */
	public String text(String name) {
		String v = str(name);
		return v == null ? "" : v;
	}

	/** A whole-number argument; missing or empty is 0. */
	public long lnum(String name) throws GameError {
		String v = text(name).trim();
		if (v.length() == 0)
			return 0;
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			throw new GameError("参数" + name + "不是数字：" + v);
		}
	}

	public int num(String name) throws GameError {
		return (int) lnum(name);
	}

	/** true for "1" or "true". */
	public boolean bool(String name) {
		String v = text(name);
		return v.equals("1") || v.equalsIgnoreCase("true");
	}

	/** An argument sent as a JSON object (e.g. an Item), or null when it is missing. */
	public JSONObject obj(String name) throws Exception {
		String v = str(name);
		return v == null || v.length() == 0 ? null : new JSONObject(v);
	}

	public String pid() {
		return text("pid");
	}

	/** The logged-in hero of the pid; error 1002 when there is none. */
	public Hero hero() throws GameError {
		Hero h = state.hero(pid());
		if (h == null)
			throw new GameError(1002, "英雄不存在");
		return h;
	}
}
