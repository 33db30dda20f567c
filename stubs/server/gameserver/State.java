// Stand-in for the game's server: everything the server holds, in memory.
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class State {
	/** The catalogue (catalogue.json, see GameServer). Read it, don't change it. */
	public final JSONObject catalogue;
	/** The heroes by pid. */
	public final Map<String, Hero> heroes = new LinkedHashMap<String, Hero>();
	/** Other game servers this one knows, {name, url} each (get_game_servers lists them after itself). */
	public final JSONArray servers = new JSONArray();
	/** This server's base URL, "http://127.0.0.1:PORT/" once started. */
	public String url;
	private final Map<String, JSONArray> lists = new HashMap<String, JSONArray>();
	private final Map<String, JSONObject> tables = new HashMap<String, JSONObject>();
	private int lastId = 10000;

	State(JSONObject catalogue) {
		this.catalogue = catalogue;
	}

	public static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** A new id, unique on this server (pids, fight ids, unions, chat entries...). */
	public synchronized int nextId() {
		return ++lastId;
	}

	public synchronized Hero hero(String pid) {
		return pid == null ? null : heroes.get(pid);
	}

	public synchronized Hero heroByName(String name) {
		return heroBy("name", name);
	}

	/** The hero whose Player field (or, failing that, secret field) {@code field} equals value. */
	public synchronized Hero heroBy(String field, String value) {
		for (Hero h : heroes.values())
			if (value != null && value.equals(h.player.has(field) ? h.player.optString(field) : h.secret.optString(field, null)))
				return h;
		return null;
	}

	/** A named list kept by the server (e.g. "announces", "commands", "chat"), made empty on first use. */
	public synchronized JSONArray list(String name) {
		JSONArray a = lists.get(name);
		if (a == null)
			lists.put(name, a = new JSONArray());
		return a;
	}

	/** A named table of objects by key (e.g. "unions" by id), made empty on first use. */
	public synchronized JSONObject table(String name) {
		JSONObject t = tables.get(name);
		if (t == null)
			tables.put(name, t = new JSONObject());
		return t;
	}

	/** The catalogue's list of a kind ("items", "skills", "bosses"...); empty when it has none. */
	public JSONArray catalogue(String kind) {
		JSONArray a = catalogue.optJSONArray(kind);
		return a == null ? new JSONArray() : a;
	}

	/** A fresh copy of the catalogue entry of that kind whose field equals value, or null. */
	public JSONObject find(String kind, String field, Object value) throws Exception {
		JSONArray a = catalogue(kind);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			if (String.valueOf(value).equals(o.optString(field)))
				return new JSONObject(o.toString());
		}
		return null;
	}
}
