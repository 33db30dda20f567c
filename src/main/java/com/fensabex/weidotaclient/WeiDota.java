/*
 * Turns each game action into an HTTP form POST and the JSON answer into the value classes nested
 * below. Every public API method passes its own name and its argument pairs to call. call finds
 * that method's generic return type by reflection and hands the "result" value to fromJson; object
 * arguments go the other way through toJson. One shared instance, made by getInstance, holds the
 * server URL read from SavedValues when it is created and the login pid, which setPid writes back
 * to SavedValues so it outlives the process. Calls block on the network, and every failure
 * surfaces as a WeiDotaException.
 */
package com.fensabex.weidotaclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;

import com.fensabex.util.MyUtil;
import com.fensabex.util.SavedValues;

/**
 * The game-server client. Every API method is one POST to SERVER + "api.php" with the fields
 * func, pid and its arguments by name; the answer {"error":0,"result":...} is turned into the
 * method's return type by fromJson, {"error":N,"message":...} into a WeiDotaException.
 */
@SuppressWarnings("unchecked")
public class WeiDota {
	/**
	 * SavedValues key under which the login pid is stored.
	 */
	private static final String SV_PID = "WeiDota.pid";
	/**
	 * Created once, lazily, inside the synchronized getInstance.
	 */
	private static WeiDota instance = null;

	/** Base URL of the game server, ending in "/". */
	public String SERVER;
	/**
	 * Null until a login or a saved value supplies it; call sends it as an empty pid then.
	 */
	private String pid;
	/** The app, for the phone's identity (GameClient.getImei) that every call carries as "imei". */
	private static Context app;

	/**
	 * Reads the saved game server and pid once; SERVER is null when no server has been saved, and
	 * it is public so callers can change it later.
	 */
	private WeiDota() {
		GameServerInfo gs = (GameServerInfo) SavedValues.instance().get("GameServer", GameServerInfo.class);
		SERVER = gs != null ? gs.url : null;
		pid = SavedValues.instance().getString(SV_PID, null);
	}

	/**
	 * app is replaced by the application context on every call. SavedValues.instance(context) must
	 * run before the constructor, which uses the no-argument SavedValues.instance().
	 */
	public static synchronized WeiDota getInstance(Context context) {
		app = context.getApplicationContext();
		if (instance == null) {
			SavedValues.instance(context);
			instance = new WeiDota();
		}
		return instance;
	}

	public String getPid() {
		return pid;
	}

	/**
	 * Saved at once, so an instance made after a restart starts with this pid.
	 */
	public void setPid(String pid) {
		this.pid = pid;
		SavedValues.instance().set(SV_PID, pid);
	}

	// ---- static helpers ----

	public static String getSkillIconName(String skillName) {
		// Null or "" gives the empty drawable; "Blink" gives "skills/Blink.png", a path for
		// icon_url.
		return (skillName == null || skillName.equals("")) ? "@drawable/empty" : "skills/" + skillName + ".png";
	}

	/** A drawable name ("@drawable/...") for IconView. */
	public static String getEffectIconName(String effectName) {
		// Each known effect matches by its name or by its numeric code; anything else, null
		// included, gives the empty drawable.
		if ("晕眩".equals(effectName) || "101".equals(effectName))
			return "@drawable/effect_stun";
		if ("妖术".equals(effectName) || "100".equals(effectName))
			return "@drawable/effect_hex";
		return "@drawable/empty";
	}

	public static String getItemIconName(Item item) {
		return item.icon();
	}

	public static int exp_to_lv(int exp) {
		return Player.exp_to_lv(exp);
	}

	/** Download URL of an icon: SERVER + "icons/" + name, each path part URL-encoded. */
	public static String icon_url(String iconName) {
		StringBuilder url = new StringBuilder(instance != null && instance.SERVER != null ? instance.SERVER : "");
		url.append("icons");
		for (String part : iconName.split("/"))
			url.append('/').append(enc(part).replace("+", "%20"));
		return url.toString();
	}

	/** The highest level l with base * l * (l - 1) <= value (level 1 starts at 0). */
	private static int level(int value, int base) {
		// Counts up from level 1. For base 50 and value 100: 50*2*1 = 100 <= 100 gives 2, then
		// 50*3*2 = 300 > 100 stops, so 2; value 99 gives 1, and any negative value gives 1. The
		// long cast keeps the product from overflowing int.
		int l = 1;
		while ((long) base * (l + 1) * l <= value)
			l++;
		return l;
	}

	/**
	 * UnsupportedEncodingException is an IOException, and UTF-8 is always available, so it is
	 * rethrown unchecked instead of being declared.
	 */
	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// ---- transport and conversion ----

	/**
	 * Posts func with the name/value pairs nv and converts "result" to func's declared return
	 * type (void methods get the raw JSON value).
	 */
	private Object call(String func, Object... nv) throws WeiDotaException {
		// The answer's target type is the return type of the public method named func. The last
		// match wins, so overloads must share a return type; a name that matches no method, or a
		// void method, leaves void and the raw JSON value is returned.
		Type type = void.class;
		for (Method m : WeiDota.class.getMethods())
			if (m.getName().equals(func))
				type = m.getGenericReturnType();
		// The server's error is built inside try but thrown after it, so the catch below cannot
		// rewrap it as -1.
		WeiDotaException e;
		try {
			// Every request starts with func, pid and imei. For player_buy("x", true) the body is
			// func=player_buy&pid=…&imei=…&itemName=x&useScore=1.
			StringBuilder body = new StringBuilder("func=" + func + "&pid=" + enc(pid == null ? "" : pid) + "&imei=" + enc(GameClient.getImei(app)));
			// nv holds name, value, name, value… pairs, read two at a time.
			for (int i = 0; i < nv.length; i += 2) {
				Object v = nv[i + 1];
				// A null value leaves its field out of the request entirely, so the server sees it
				// as absent.
				if (v == null)
					continue;
				// Booleans go as 1 or 0; objects, lists and arrays go as JSON text made by toJson.
				if (v instanceof Boolean)
					v = (Boolean) v ? 1 : 0;
				else if (!(v instanceof String || v instanceof Number))
					v = toJson(v);
				body.append('&').append(nv[i]).append('=').append(enc(v.toString()));
			}
			// 15 s to connect and 30 s to read; a timeout raises an exception that the catch turns
			// into error -1.
			HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "api.php").openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 is thrown as an IOException and reported through the catch
			// as a network error.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + c.getResponseCode());
			InputStream in = c.getInputStream();
			byte[] bytes = MyUtil.readAll(in);
			in.close();
			c.disconnect();
			JSONObject answer = new JSONObject(new String(bytes, "UTF-8"));
			int error = answer.getInt("error");
			// error 0 means success; any other code becomes a WeiDotaException carrying the
			// server's message, or "错误" followed by the code when the answer has none.
			if (error == 0) {
				Object result = answer.opt("result");
				return type == void.class ? result : fromJson(result, type);
			}
			e = new WeiDotaException(error, answer.optString("message", "错误" + error));
		} catch (Exception ex) {
			e = new WeiDotaException(-1, "网络错误：" + ex.getLocalizedMessage());
		}
		throw e;
	}

	/**
	 * JSON value to Java type: objects by public field names (a "class" key names a subclass
	 * nested here, e.g. "AttackRecord"), lists/arrays from arrays, Map values as String/Double/
	 * Boolean. Absent keys keep the field's initial value; absent lists become empty.
	 */
	static Object fromJson(Object json, Type type) throws Exception {
		// JSON null and a missing value both become Java null, so a primitive target then fails at
		// unboxing or at Field.set.
		if (json == null || json == JSONObject.NULL)
			return null;
		// For a generic type such as List<Friend> the checks below use the raw class; its type
		// arguments are read further down.
		Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
		// Any JSON value converts to a String through toString, numbers included.
		if (c == String.class)
			return json.toString();
		// Numbers are true when not 0; strings are true only for "true" or "1".
		if (c == boolean.class || c == Boolean.class)
			return json instanceof Boolean ? json : json instanceof Number ? ((Number) json).doubleValue() != 0
					: "true".equals(json) || "1".equals(json);
		// A char takes the first character of the text, or '\0' when it is empty.
		if (c == char.class)
			return json.toString().length() > 0 ? json.toString().charAt(0) : '\0';
		// A string is parsed as a Double first, so "12" converts to an int 12 and non-numeric text
		// throws. Numeric types other than int, long and float receive a Double.
		if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
			Number n = json instanceof Number ? (Number) json : Double.valueOf(json.toString());
			if (c == int.class || c == Integer.class) return n.intValue();
			if (c == long.class || c == Long.class) return n.longValue();
			if (c == float.class || c == Float.class) return n.floatValue();
			return n.doubleValue();
		}
		// Untyped values: numbers become Double, objects become Maps and arrays become Lists,
		// recursively.
		if (c == Object.class) {
			if (json instanceof Number) return ((Number) json).doubleValue();
			if (json instanceof JSONObject) return fromJson(json, Map.class);
			return json instanceof JSONArray ? fromJson(json, List.class) : json;
		}
		// Java arrays get one element per JSON element, each converted to the component type.
		if (c.isArray()) {
			JSONArray a = (JSONArray) json;
			Object r = Array.newInstance(c.getComponentType(), a.length());
			for (int i = 0; i < a.length(); i++)
				Array.set(r, i, fromJson(a.get(i), c.getComponentType()));
			return r;
		}
		Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
		// Lists are built as Vectors whose elements take the declared type argument, or Object
		// when the list type is raw.
		if (List.class.isAssignableFrom(c)) {
			JSONArray a = (JSONArray) json;
			Vector<Object> r = new Vector<Object>(a.length());
			for (int i = 0; i < a.length(); i++)
				r.add(fromJson(a.get(i), args == null ? Object.class : args[0]));
			return r;
		}
		JSONObject o = (JSONObject) json;
		// Maps become HashMaps whose values take the second type argument, or Object when the map
		// type is raw.
		if (Map.class.isAssignableFrom(c)) {
			Map<String, Object> r = new HashMap<String, Object>();
			for (Iterator<String> k = o.keys(); k.hasNext();) {
				String key = k.next();
				r.put(key, fromJson(o.get(key), args == null ? Object.class : args[1]));
			}
			return r;
		}
		// A "class" key selects WeiDota$<name>, but only when that class is a subtype of the
		// wanted one. {"class":"AttackRecord","time":120} wanted as Record yields an AttackRecord
		// with time 120.
		if (o.has("class")) {
			Class<?> sub = Class.forName(WeiDota.class.getName() + "$" + o.getString("class"));
			if (c.isAssignableFrom(sub))
				c = sub;
		}
		// newInstance needs a public no-argument constructor on the chosen class.
		Object r = c.newInstance();
		// getFields also returns inherited public fields, so a subclass gets its base class fields
		// filled too.
		for (Field f : c.getFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			// Keys without a matching public field are ignored. Only fields declared exactly as
			// List get an empty Vector when absent, so code reading such a list after decoding
			// never sees null; arrays and Vector fields stay null.
			if (o.has(f.getName()))
				f.set(r, fromJson(o.get(f.getName()), f.getGenericType()));
			else if (f.getType() == List.class && f.get(r) == null)
				f.set(r, new Vector<Object>());
		}
		return r;
	}

	/** Java object to JSON (public fields by name), for object arguments. */
	static Object toJson(Object v) throws Exception {
		// Strings, numbers and booleans pass through unchanged; null becomes JSONObject.NULL.
		if (v == null)
			return JSONObject.NULL;
		if (v instanceof String || v instanceof Number || v instanceof Boolean)
			return v;
		// Collections are turned into arrays and so written as JSON arrays in their iteration
		// order.
		if (v instanceof Collection)
			v = ((Collection<?>) v).toArray();
		if (v.getClass().isArray()) {
			JSONArray a = new JSONArray();
			for (int i = 0; i < Array.getLength(v); i++)
				a.put(toJson(Array.get(v, i)));
			return a;
		}
		// Any other object becomes a JSON object of its public non-static fields, each converted
		// recursively.
		JSONObject o = new JSONObject();
		for (Field f : v.getClass().getFields())
			if (!Modifier.isStatic(f.getModifiers()))
				o.put(f.getName(), toJson(f.get(v)));
		return o;
	}

	// ---- API ----

	public void accept_friend(String apply_pid, int friend_result) throws WeiDotaException {
		call("accept_friend", "apply_pid", apply_pid, "friend_result", friend_result);
	}

	public void add_friend(String friend_pid) throws WeiDotaException {
		call("add_friend", "friend_pid", friend_pid);
	}

	public VersionInfo check_version() throws WeiDotaException {
		return (VersionInfo) call("check_version");
	}

	public List<Friend> delete_friend(String friend_pid) throws WeiDotaException {
		return (List<Friend>) call("delete_friend", "friend_pid", friend_pid);
	}

	/** Fetches the announces newer than time (newest first) and puts the old ones after them. */
	public List<GameAnnounce> get_announce(List<GameAnnounce> old, int time) throws WeiDotaException {
		// The server's list is a Vector, so the old announces can be appended after the new ones.
		List<GameAnnounce> r = (List<GameAnnounce>) call("get_announce", "time", time);
		if (old != null)
			r.addAll(old);
		return r;
	}

	public List<ClientCommand> get_commands(int after_time) throws WeiDotaException {
		return (List<ClientCommand>) call("get_commands", "after_time", after_time);
	}

	public SelfUnionInfo get_current_union() throws WeiDotaException {
		return (SelfUnionInfo) call("get_current_union");
	}

	public List<Friend> get_friends() throws WeiDotaException {
		return (List<Friend>) call("get_friends");
	}

	public List<GameServerInfo> get_game_servers() throws WeiDotaException {
		return (List<GameServerInfo>) call("get_game_servers");
	}

	public List<Host> get_hosts(String type) throws WeiDotaException {
		return (List<Host>) call("get_hosts", "type", type);
	}

	/**
	 * A null union is left out of the request, so this sends the same request as get_hosts(type).
	 */
	public List<Host> get_hosts(String type, String union) throws WeiDotaException {
		return (List<Host>) call("get_hosts", "type", type, "union", union);
	}

	public Vector<String> get_icons(String type) throws WeiDotaException {
		return (Vector<String>) call("get_icons", "type", type);
	}

	public List<KillRankEntry> get_killings() throws WeiDotaException {
		return (List<KillRankEntry>) call("get_killings");
	}

	public List<Ranking> get_rankings() throws WeiDotaException {
		return (List<Ranking>) call("get_rankings");
	}

	public List<Host> get_recent_replays(String mode) throws WeiDotaException {
		return (List<Host>) call("get_recent_replays", "mode", mode);
	}

	public ShuaSugameInfo get_shua_info() throws WeiDotaException {
		return (ShuaSugameInfo) call("get_shua_info");
	}

	public SoloSearchResult get_special_boss(int id) throws WeiDotaException {
		return (SoloSearchResult) call("get_special_boss", "id", id);
	}

	public List<UnionInfo> get_unions() throws WeiDotaException {
		return (List<UnionInfo>) call("get_unions");
	}

	public List<Boss> list_bosses() throws WeiDotaException {
		return (List<Boss>) call("list_bosses");
	}

	public List<Item> list_shop() throws WeiDotaException {
		return (List<Item>) call("list_shop");
	}

	public List<Skill> list_skills() throws WeiDotaException {
		return (List<Skill>) call("list_skills");
	}

	public List<SubGameInfo> list_subgames() throws WeiDotaException {
		return (List<SubGameInfo>) call("list_subgames");
	}

	public List<Task> list_tasks() throws WeiDotaException {
		return (List<Task>) call("list_tasks");
	}

	/** Logs in by hero name and password; the answer is the pid, which is kept. */
	public void login(String heroName, String heroPass) throws WeiDotaException {
		// String.valueOf turns a numeric pid from the server into text before it is saved.
		setPid(String.valueOf(call("login", "heroName", heroName, "heroPass", heroPass)));
	}

	/** Logs in by sina id; error 1001 when no hero belongs to it. */
	public void login_sina_id(String sina_id) throws WeiDotaException {
		setPid(String.valueOf(call("login_sina_id", "sina_id", sina_id)));
	}

	public void player_accept_task(String taskName) throws WeiDotaException {
		call("player_accept_task", "taskName", taskName);
	}

	public SelfUnionInfo player_accept_union_member(String target_pid) throws WeiDotaException {
		return (SelfUnionInfo) call("player_accept_union_member", "target_pid", target_pid);
	}

	public Player player_attend55(long ffid, String strategy, int pos) throws WeiDotaException {
		return (Player) call("player_attend55", "ffid", ffid, "strategy", strategy, "pos", pos);
	}

	public void player_attend_union(String unionid) throws WeiDotaException {
		call("player_attend_union", "unionid", unionid);
	}

	public void player_bind_phone() throws WeiDotaException {
		call("player_bind_phone");
	}

	public void player_bird_change_icon(String icon) throws WeiDotaException {
		call("player_bird_change_icon", "icon", icon);
	}

	public Player player_bird_change_name(String target_pid, String oldName, String newName) throws WeiDotaException {
		return (Player) call("player_bird_change_name", "target_pid", target_pid, "oldName", oldName, "newName", newName);
	}

	public Player player_bird_random_points(int usePoints) throws WeiDotaException {
		return (Player) call("player_bird_random_points", "usePoints", usePoints);
	}

	public Player player_bird_random_skill() throws WeiDotaException {
		return (Player) call("player_bird_random_skill");
	}

	public SoloSearchResult player_bird_solo_search(int lv) throws WeiDotaException {
		return (SoloSearchResult) call("player_bird_solo_search", "lv", lv);
	}

	public Player player_buy(String itemName, boolean useScore) throws WeiDotaException {
		// useScore is sent as 1 or 0.
		return (Player) call("player_buy", "itemName", itemName, "useScore", useScore);
	}

	public BuyLotteryResult player_buy_lottery() throws WeiDotaException {
		return (BuyLotteryResult) call("player_buy_lottery");
	}

	public Player player_challenge_union(String unionid, String strategy) throws WeiDotaException {
		return (Player) call("player_challenge_union", "unionid", unionid, "strategy", strategy);
	}

	public void player_change_icon(String icon) throws WeiDotaException {
		call("player_change_icon", "icon", icon);
	}

	public Player player_change_name(String target_pid, String oldName, String newName) throws WeiDotaException {
		return (Player) call("player_change_name", "target_pid", target_pid, "oldName", oldName, "newName", newName);
	}

	public String player_change_password(String newPass) throws WeiDotaException {
		return (String) call("player_change_password", "newPass", newPass);
	}

	public Player player_change_skill_group(int skillGroup) throws WeiDotaException {
		return (Player) call("player_change_skill_group", "skillGroup", skillGroup);
	}

	public SelfUnionInfo player_change_union_name(String unionid, String oldName, String newName) throws WeiDotaException {
		return (SelfUnionInfo) call("player_change_union_name", "unionid", unionid, "oldName", oldName, "newName", newName);
	}

	public ChatSendResult player_chat_query(int after_cid, String unionid, String serverName) throws WeiDotaException {
		return (ChatSendResult) call("player_chat_query", "after_cid", after_cid, "unionid", unionid, "serverName", serverName);
	}

	public ChatSendResult player_chat_send(String name, String icon, String said, int msg_type, int after_cid, String unionid, String serverName) throws WeiDotaException {
		// Null arguments such as unionid or serverName are left out of the request.
		return (ChatSendResult) call("player_chat_send", "name", name, "icon", icon, "said", said, "msg_type", msg_type,
				"after_cid", after_cid, "unionid", unionid, "serverName", serverName);
	}

	public SelfUnionInfo player_contribute_gold(String unionid, int gold) throws WeiDotaException {
		return (SelfUnionInfo) call("player_contribute_gold", "unionid", unionid, "gold", gold);
	}

	public Player player_create_union(String name) throws WeiDotaException {
		return (Player) call("player_create_union", "name", name);
	}

	public void player_delete_me() throws WeiDotaException {
		call("player_delete_me");
	}

	public void player_delete_union() throws WeiDotaException {
		call("player_delete_union");
	}

	public void player_do_url_task(String taskName) throws WeiDotaException {
		call("player_do_url_task", "taskName", taskName);
	}

	public void player_employ_for_55(long ffid, String friendPid) throws WeiDotaException {
		call("player_employ_for_55", "ffid", ffid, "friendPid", friendPid);
	}

	public Player player_exit_host(String mode) throws WeiDotaException {
		return (Player) call("player_exit_host", "mode", mode);
	}

	public void player_exit_union() throws WeiDotaException {
		call("player_exit_union");
	}

	public FightResult player_fight(int oppoType, String oppoPid, String fightType, String weiboName, String weiboIcon, int weiboFollowers, int seq, String serverId) throws WeiDotaException {
		return (FightResult) call("player_fight", "oppoType", oppoType, "oppoPid", oppoPid, "fightType", fightType,
				"weiboName", weiboName, "weiboIcon", weiboIcon, "weiboFollowers", weiboFollowers, "seq", seq, "serverId", serverId);
	}

	public void player_finish_task(String taskName) throws WeiDotaException {
		call("player_finish_task", "taskName", taskName);
	}

	public List<Message> player_friend_receive_message(String friendPid) throws WeiDotaException {
		return (List<Message>) call("player_friend_receive_message", "friendPid", friendPid);
	}

	public void player_friend_send_message(String name, String icon, String said, int msgType, String receivePid) throws WeiDotaException {
		call("player_friend_send_message", "name", name, "icon", icon, "said", said, "msgType", msgType, "receivePid", receivePid);
	}

	public FightResult player_get_55_result(long ffid) throws WeiDotaException {
		return (FightResult) call("player_get_55_result", "ffid", ffid);
	}

	public BindStatus player_get_bind_status() throws WeiDotaException {
		return (BindStatus) call("player_get_bind_status");
	}

	public Host player_get_current_55(String mode) throws WeiDotaException {
		return (Host) call("player_get_current_55", "mode", mode);
	}

	public DailyRewardInfo player_get_daily_reward() throws WeiDotaException {
		return (DailyRewardInfo) call("player_get_daily_reward");
	}

	public LadderInfo player_get_ladder() throws WeiDotaException {
		return (LadderInfo) call("player_get_ladder");
	}

	public PlayerLotteryInfo player_get_lottery_info() throws WeiDotaException {
		return (PlayerLotteryInfo) call("player_get_lottery_info");
	}

	public Player player_get_other_player_info(String target_pid, String mode) throws WeiDotaException {
		return (Player) call("player_get_other_player_info", "target_pid", target_pid, "mode", mode);
	}

	public SelfUnionInfo player_get_union_members() throws WeiDotaException {
		return (SelfUnionInfo) call("player_get_union_members");
	}

	public DailyRewardInfo player_get_union_reward() throws WeiDotaException {
		return (DailyRewardInfo) call("player_get_union_reward");
	}

	public void player_heidian_ready(long ffid) throws WeiDotaException {
		call("player_heidian_ready", "ffid", ffid);
	}

	public HostChatSendResult player_host_chat_query(int after_cid, int ffid) throws WeiDotaException {
		return (HostChatSendResult) call("player_host_chat_query", "after_cid", after_cid, "ffid", ffid);
	}

	public HostChatSendResult player_host_chat_send(String name, String said, int after_cid, int ffid) throws WeiDotaException {
		return (HostChatSendResult) call("player_host_chat_send", "name", name, "said", said, "after_cid", after_cid, "ffid", ffid);
	}

	public Player player_host_subgame(SubGameInfo subgame, String strategy) throws WeiDotaException {
		// The SubGameInfo is sent as JSON text in the "subgame" field, through toJson.
		return (Player) call("player_host_subgame", "subgame", subgame, "strategy", strategy);
	}

	public void player_kick_player(String target_pid, String mode) throws WeiDotaException {
		call("player_kick_player", "target_pid", target_pid, "mode", mode);
	}

	public SelfUnionInfo player_kick_union_member(String target_pid) throws WeiDotaException {
		return (SelfUnionInfo) call("player_kick_union_member", "target_pid", target_pid);
	}

	public Player player_learn_skill(String skillId) throws WeiDotaException {
		return (Player) call("player_learn_skill", "skillId", skillId);
	}

	public Player player_main() throws WeiDotaException {
		return (Player) call("player_main");
	}

	public Player player_move_item(int fromPos, int toPos) throws WeiDotaException {
		return (Player) call("player_move_item", "fromPos", fromPos, "toPos", toPos);
	}

	public String[] player_name_to_pid(String name, String serverName) throws WeiDotaException {
		// Both overloads return String[], so the method lookup in call converts either answer the
		// same way.
		return (String[]) call("player_name_to_pid", "name", name, "serverName", serverName);
	}

	public String[] player_name_to_pid(String name, int bird, String serverName) throws WeiDotaException {
		return (String[]) call("player_name_to_pid", "name", name, "bird", bird, "serverName", serverName);
	}

	/** Creates a hero; returns its pid. */
	public String player_new(String sina_id, String name, String pass, String icon, int heroType, String inviteCode) throws WeiDotaException {
		return (String) call("player_new", "sina_id", sina_id, "name", name, "pass", pass, "icon", icon, "heroType", heroType,
				"inviteCode", inviteCode);
	}

	public SelfUnionInfo player_reject_union_member(String target_pid) throws WeiDotaException {
		return (SelfUnionInfo) call("player_reject_union_member", "target_pid", target_pid);
	}

	public void player_release_bind() throws WeiDotaException {
		call("player_release_bind");
	}

	/** Returns the new password. */
	public String player_reset_password(String heroName) throws WeiDotaException {
		return (String) call("player_reset_password", "heroName", heroName);
	}

	public Player player_sell(Item item) throws WeiDotaException {
		// The item is sent whole as JSON text, through toJson.
		return (Player) call("player_sell", "item", item);
	}

	/** Returns the new protection mask. */
	public int player_set_account_protection(int option, boolean enable) throws WeiDotaException {
		// call finds the int return type, so fromJson returns an Integer and the cast and unboxing
		// hold.
		return (Integer) call("player_set_account_protection", "option", option, "enable", enable);
	}

	public SelfUnionInfo player_set_union_title(String target_pid, int title) throws WeiDotaException {
		return (SelfUnionInfo) call("player_set_union_title", "target_pid", target_pid, "title", title);
	}

	public void player_social_share(String platform) throws WeiDotaException {
		call("player_social_share", "platform", platform);
	}

	public SoloSearchResult player_solo_search(int lv, boolean reset) throws WeiDotaException {
		// reset is sent as 1 or 0.
		return (SoloSearchResult) call("player_solo_search", "lv", lv, "reset", reset);
	}

	public void player_start_host(String mode) throws WeiDotaException {
		call("player_start_host", "mode", mode);
	}

	public SelfUnionInfo player_trans_union_pre(String target_pid) throws WeiDotaException {
		return (SelfUnionInfo) call("player_trans_union_pre", "target_pid", target_pid);
	}

	public void player_update_union_announce(String announce) throws WeiDotaException {
		call("player_update_union_announce", "announce", announce);
	}

	public ShopResult player_upgrade(String itemName, int lv, int pos) throws WeiDotaException {
		return (ShopResult) call("player_upgrade", "itemName", itemName, "lv", lv, "pos", pos);
	}

	public Player player_use_item(String itemName, int lv, int pos) throws WeiDotaException {
		return (Player) call("player_use_item", "itemName", itemName, "lv", lv, "pos", pos);
	}

	public Player player_use_status_points(int addInt, int addStr, int addAgi) throws WeiDotaException {
		return (Player) call("player_use_status_points", "addInt", addInt, "addStr", addStr, "addAgi", addAgi);
	}

	public SearchFriendResult search_player(String name) throws WeiDotaException {
		return (SearchFriendResult) call("search_player", "name", name);
	}

	public SeigeDefendersInfo seige_get_defenders() throws WeiDotaException {
		return (SeigeDefendersInfo) call("seige_get_defenders");
	}

	public ShuaSugameInfo set_shua_info(int subgameid) throws WeiDotaException {
		return (ShuaSugameInfo) call("set_shua_info", "subgameid", subgameid);
	}

	public List<Boss.BossStat> stat_boss(String bossNames) throws WeiDotaException {
		return (List<Boss.BossStat>) call("stat_boss", "bossNames", bossNames);
	}

	/** Returns the player's new total score. */
	public int submit_earned_points_order(String orderId, int channelId, String userId, int status, String message, int points, long time) throws WeiDotaException {
		// Same Integer path as player_set_account_protection; time goes as a plain long number.
		return (Integer) call("submit_earned_points_order", "orderId", orderId, "channelId", channelId, "userId", userId,
				"status", status, "message", message, "points", points, "time", time);
	}

	// ---- types ----

	public static class WeiDotaException extends Exception {
		/** 1001 = no hero for that sina id, 1002 = not logged in, -1 = network. */
		public int error;

		/**
		 * error holds the server's code, or -1 for a failure inside call itself.
		 */
		public WeiDotaException(int error, String message) {
			super(message);
			this.error = error;
		}
	}

	/**
	 * The hero as the server sends it, filled by fromJson from its public field names.
	 */
	public static class Player implements Serializable {
		/**
		 * Indexed by type - 1, so type 1 maps to the first entry.
		 */
		private static final String[] TYPES = { "力量", "敏捷", "智力" };
		public String name, icon;
		public int type, lv, gold, score, honor;
		/** [exp into this level, exp this level needs] */
		public int[] exp;
		public int base_blood, max_blood, blood, base_mana, max_mana, mana;
		public int base_strength, strength, base_agility, agility, base_intelligence, intelligence;
		public int[] base_damage, damage;
		public double base_armor, armor, armor_effect;
		public int magic_resist, unused_status_points, get_daily_reward_time, skill_group;
		/** Equipment slots are positions 1..equip_size, inventory slots the next inv_size. */
		public int equip_size, inv_size;
		/** Fight points used today, of max_fight_count. */
		public int fight_count, max_fight_count;
		public List<Skill> skills;
		/** All owned items, equipped and in the inventory. */
		public List<Item> items;
		public UnionInfo union;
		public Player bird;

		/**
		 * Types outside 1..3 give an empty string, not an exception.
		 */
		public String type_str() {
			return type >= 1 && type <= 3 ? TYPES[type - 1] : "";
		}

		/** Milliseconds between attacks: 1.7 s sped up by agility percent. */
		public int attack_interval() {
			// Agility 70 gives 1700 / 1.7 = 1000 ms; agility 0 keeps the full 1700 ms.
			return (int) (1700 / (1 + agility / 100.0));
		}

		/**
		 * Keeps items in list order whose pos is an equipment slot or -3, as Item.equiped decides.
		 */
		public List<Item> equip_items() {
			List<Item> r = new Vector<Item>();
			for (Item item : items)
				if (item.equiped(this))
					r.add(item);
			return r;
		}

		public int left_fight_count() {
			return max_fight_count - fight_count;
		}

		public int inv_size() {
			return inv_size;
		}

		/**
		 * With equip_size 6 and inv_size 10, inventory positions are 7..16; the first without an
		 * item is returned, or -1 when all are taken.
		 */
		public int free_inv_pos() {
			return free_pos(equip_size + 1, equip_size + inv_size);
		}

		public int free_equip_pos() {
			return free_pos(1, equip_size);
		}

		/**
		 * Returns the lowest position in from..to that no item occupies, scanning all items for
		 * each position; -1 when every one is taken or the range is empty.
		 */
		private int free_pos(int from, int to) {
			for (int pos = from; pos <= to; pos++) {
				boolean used = false;
				for (Item item : items)
					used |= item.pos == pos;
				if (!used)
					return pos;
			}
			return -1;
		}

		/** Hero level of a total exp: level l starts at 50 * l * (l - 1). */
		public static int exp_to_lv(int exp) {
			// exp 100 gives level 2 and exp 99 gives level 1, as traced in level.
			return level(exp, 50);
		}
	}

	public static class Skill implements Serializable {
		public String id, name, desc;
		/** milliseconds */
		public int cooldown;
		public int manacost, lvreq;
		/** ultimate */
		public boolean sign;
	}

	/**
	 * An item in the shop or owned by the hero; pos tells which.
	 */
	public static class Item implements Serializable {
		public String id, name, desc, icon;
		public int lv, maxlv;
		/** experience of a tiered item, -1 = not tiered */
		public int quality = -1;
		/** 0 = shop (not owned), 1..equip_size equipped, then inventory, -3 special equipped slot */
		public int pos;
		/** -1 = not for sale for gold / score */
		public int price = -1, score = -1;
		public boolean shopenable;
		/** consumable: used at once when bought */
		public boolean using;
		public boolean unique, disabled;

		public String title() {
			// Only items with more than one level show it, such as "Sword Lv3".
			return maxlv > 1 ? name + " Lv" + lv : name;
		}

		public String icon() {
			// Without an explicit icon, the path is built from the item name.
			return icon != null ? icon : "items/" + name + ".png";
		}

		public boolean is_using_item() {
			return using;
		}

		/** Half the gold price. */
		public int sell_price() {
			// Integer halving rounds down: 301 gives 150; an item with no gold price sells for 0.
			return price > 0 ? price / 2 : 0;
		}

		public int quality_lv() {
			// quality 50 gives tier 2, since 25*2*1 = 50; quality -1 gives tier 1.
			return level(quality, 25);
		}

		/** Quality at which tier lv starts. */
		public static int quality_of_lv(int lv) {
			// Inverse of quality_lv: tier 2 starts at 50, tier 3 at 150.
			return 25 * lv * (lv - 1);
		}

		public boolean unique() {
			return unique;
		}

		public boolean disabled() {
			return disabled;
		}

		public boolean in_shop() {
			return pos == 0;
		}

		public int upgrade_succ_rate() {
			// 10 points less per level, never below 10: lv 3 gives 70, lv 9 and up give 10.
			return Math.max(10, 100 - 10 * lv);
		}

		public int upgrade_price() {
			// Items without a gold price are valued at 1000, so lv 2 costs 2000.
			return (price > 0 ? price : 1000) * lv;
		}

		public boolean in_inv(Player p) {
			// Inventory positions follow directly after the equipment slots.
			return pos > p.equip_size && pos <= p.equip_size + p.inv_size;
		}

		public boolean equiped(Player p) {
			// Position -3 counts as equipped even though it lies outside 1..equip_size.
			return (pos >= 1 && pos <= p.equip_size) || pos == -3;
		}
	}

	public static class ShopResult implements Serializable {
		public Player me;
		public boolean upgrade_fail;
	}

	public static class FightResult implements Serializable {
		public Arena arena;
		/** The hero after a 5v5 replay, or null. */
		public Player me;
		/** The whole hero (with its bird) after a 1v1 fight. */
		public Player new_me;
		/** 1 win, 3 draw, else loss */
		public int result;
		public int get_exp, get_gold, get_score, get_honor;
		public boolean get_holy_sword, inventory_full;
		public List<Item> drop_items;
		public List<String> messages;

		/** The hero after the fight; the server sends the whole hero also when its bird fought. */
		public Player get_new_me(boolean bird) {
			return new_me;
		}
	}

	/**
	 * left and right list each team; result and duration describe the whole fight.
	 */
	public static class Arena implements Serializable {
		public Player firstLeft, firstRight;
		public List<Player> left, right;
		public List<ActiveAbility> leftAruas, rightAruas;
		public List<Record> progress;
		/** 1 left wins, 2 right wins, 3 draw */
		public int result;
		/** milliseconds */
		public int duration;
		public MarkBoard markboard;
	}

	/** Fight record; the JSON key "class" names the subclass. time: ms (1v1) or 10 ms ticks (5v5). */
	public static class Record implements Serializable {
		public int time;
	}

	public static class AttackRecord extends Record {
		/** 1 = left attacks, 2 = right attacks */
		public int direction;
		public int left_index, right_index;
		public PlayerState left, right;
		public List<PlayerState> lefts, rights;
		public ActiveAbility magic;
		public Damage damage;
		public int magic_dir;
	}

	public static class InitialRecord extends Record {
		/** 0 = left side */
		public int direction;
		public int index;
		public PlayerState state;
	}

	public static class ReviveRecord extends Record {
		public int direction;
		public int index;
		public PlayerState state;
	}

	public static class KillRecord extends Record {
		public String victim, killer;
	}

	public static class TextRecord extends Record {
		public String text;
		/** sound id, 0 = none */
		public int type;
	}

	/** Fighter snapshot; Integer.MAX_VALUE in a number or a null damage = unchanged. */
	public static class PlayerState implements Serializable {
		/**
		 * Decoded from each record's left, right or state fields.
		 */
		public int max_blood, blood, max_mana, mana, strength, agility, intelligence;
		public int[] damage;
		public double armor;
		public List<ActiveAbility> activeAbilities;
		public List<String> effects;
	}

	public static class ActiveAbility implements Serializable {
		/** '$' skill, '#' item, '@' effect */
		public char type;
		public String name;

		/**
		 * Skills and effects go through the static name helpers; items use the item path.
		 */
		public String icon() {
			if (type == '$')
				return getSkillIconName(name);
			return type == '#' ? "items/" + name + ".png" : getEffectIconName(name);
		}

		@Override
		public boolean equals(Object o) {
			// Two abilities are equal when type and name match.
			return o instanceof ActiveAbility && ((ActiveAbility) o).type == type && String.valueOf(name).equals(((ActiveAbility) o).name);
		}

		@Override
		public int hashCode() {
			// Built from the same type and name as equals, so equal abilities hash alike in sets
			// and maps.
			return type + String.valueOf(name).hashCode();
		}

		/** "$name", "#name" or "@name" is an ability; anything else is null. */
		public static ActiveAbility ofString(String s) {
			// "#Sword" gives type '#' and name "Sword"; a lone "$" is too short and gives null.
			if (s == null || s.length() < 2 || "$#@".indexOf(s.charAt(0)) < 0)
				return null;
			ActiveAbility aa = new ActiveAbility();
			aa.type = s.charAt(0);
			aa.name = s.substring(1);
			return aa;
		}
	}

	public static class Damage implements Serializable {
		public boolean missed;
		public int physical, magical;

		public int totalDamage() {
			// Physical and magical damage added together.
			return physical + magical;
		}
	}

	public static class MarkBoard implements Serializable {
		public List<Mark> left, right;

		/** Left team first. */
		public List<Mark> marks() {
			// The copy leaves both source lists unchanged.
			List<Mark> r = new Vector<Mark>(left);
			r.addAll(right);
			return r;
		}

		public static class Mark implements Serializable {
			public String icon, name, strategy;
			public int lv, kill, dead, help, get_exp, get_honor;

			public String chineseStrategy() {
				return chinese(strategy);
			}
		}
	}

	/**
	 * Maps the server's strategy code to its display text; unknown or null codes give "".
	 */
	private static String chinese(String strategy) {
		if ("rou".equals(strategy)) return "肉盾";
		if ("dps".equals(strategy)) return "DPS";
		if ("magic".equals(strategy)) return "法力";
		return "help".equals(strategy) ? "辅助" : "";
	}

	public static class SoloSearchResult implements Serializable {
		public String pid, hero_name, hero_icon;
	}

	public static enum RankType {
		WIN, LEVEL, GOLD, LADDER, HONOR, BIRD, GODDESS
	}

	public static class Ranking implements Serializable {
		public List<RankEntry> entries;
		/** <= 0 = not ranked */
		public int myrank;

		public List<RankEntry> getRankEntries() {
			return entries;
		}

		public int getMyRank() {
			return myrank;
		}
	}

	/** Ranking entry; the JSON key "class" names the subclass. */
	public static class RankEntry implements Serializable {
		public String hero_icon, hero_name;
		public int type;
	}

	public static class WinRankEntry extends RankEntry {
		public int win, total;
	}

	public static class LevelRankEntry extends RankEntry {
		public int level, exp;
	}

	public static class GoldRankEntry extends RankEntry {
		public int gold;
	}

	public static class LadderRankEntry extends RankEntry {
		public int level;
	}

	public static class HonorRankEntry extends RankEntry {
		public int honor;
	}

	public static class BirdRankEntry extends RankEntry {
		public int level;
	}

	public static class GoddessRankEntry extends RankEntry {
		public float time;
	}

	public static class KillRankEntry implements Serializable {
		public String server_name, hero_name, hero_icon;
		public int mark, type, total_killed;
	}

	public static class LadderInfo implements Serializable {
		public int myrank;
		public List<LadderPlayer> ladder;
	}

	public static class LadderPlayer implements Serializable {
		public String pid, name, icon;
		public int type, ladder, lv;
	}

	public static class Host implements Serializable {
		public long ffid;
		/** -1 = not a sub-game */
		public int sgid = -1;
		/** pid of the creator */
		public String creater;
		public String type;
		public int minlv = -1, maxlv = -1;
		public int count, leftcount, rightcount;
		public String leftname, rightname;
		public String leftUnionName = "", rightUnionName = "";
		/** epoch seconds, 0 = not started; game_time in seconds */
		public int start_time, game_time;
		public List<TextRecord> text_replay;
		public List<PlayerInfo> players;

		public int max_player_count() {
			// "super" holds 20, "subgame" 5, every other type 10.
			return "super".equals(type) ? 20 : "subgame".equals(type) ? 5 : 10;
		}

		public boolean started() {
			// Compares epoch seconds from MyUtil.time; a start_time of 0 never counts as started.
			return start_time > 0 && MyUtil.time() >= start_time;
		}

		public boolean finished() {
			// Finished once game_time seconds have passed since the start.
			return started() && MyUtil.time() >= start_time + game_time;
		}

		public static class PlayerInfo implements Serializable, Comparable<PlayerInfo> {
			public String pid, hero_name, hero_icon, strategy;
			/** 1..5 left (1 captain), 6..10 right (6 captain) */
			public int real_order;
			/** > 0 ready */
			public int status;
			public int exp;

			public String chineseStrategy() {
				return chinese(strategy);
			}

			public int compareTo(PlayerInfo o) {
				// Orders by seat, each side's captain first; seats are small, so the subtraction
				// cannot overflow.
				return real_order - o.real_order;
			}
		}
	}

	public static class HostChatSendResult implements Serializable {
		public int last_cid;
		public List<HostChatEntry> recent;
	}

	public static class HostChatEntry implements Serializable {
		public String name, said;
	}

	public static class SubGameInfo implements Serializable {
		public int id;
		public String name;
		public int hreq, lvreq, cost_gold;
		public Player[] monsters;
		public Item[] drop;
	}

	public static class SeigeDefendersInfo implements Serializable {
		/** keys HeroName, HeroIcon, HeroHp (Double 0..1), Pid */
		public List<Map<String, Object>> defenders;
		public String union_name;
	}

	public static class ShuaSugameInfo implements Serializable {
		public String effectTime;
		/** -1 = off */
		public int subgameid = -1;
	}

	public static class UnionInfo implements Serializable {
		public String unionid, name, icon, createrName, createrPid, announce;
		public int exp, count, max_count;

		/** Union level l starts at exp 500 * l * (l - 1). */
		public static int exp_to_lv(int exp) {
			// exp 3000 gives level 3: 500*3*2 = 3000 is reached, 500*4*3 = 6000 is not.
			return level(exp, 500);
		}

		public static int lv_to_exp(int lv) {
			// Inverse of exp_to_lv: level 3 starts at 3000.
			return 500 * lv * (lv - 1);
		}
	}

	public static class SelfUnionInfo implements Serializable {
		/** null = not in a union */
		public UnionInfo ui;
		/** epoch seconds of the last union reward */
		public int GDRT;
		public List<UnionMember> members;
	}

	public static class UnionMember implements Serializable {
		public String pid, hero_name, hero_icon;
		/** <= 0 applicant, > 0 member, 10..14 officer */
		public int status;
		public int exp, honor;
	}

	public static class ChatSendResult implements Serializable {
		public int last_cid;
		public List<ChatEntry> recent;
	}

	public static class ChatEntry implements Serializable {
		public String name, icon, said;
		public int msg_type, mark;
	}

	public static class Friend implements Serializable {
		public String pid, name, icon;
		public int lv, type;
	}

	public static class Message implements Serializable {
		public String send_pid, send_name, send_icon, send_msg, receive_pid;
		/** 1 = friend request */
		public int type;
		/** "yyyy-MM-dd HH:mm:ss" */
		public String time;
	}

	public static class SearchFriendResult implements Serializable {
		/** "0" = not found */
		public String pid;
		public String name;
		public int lv;
	}

	public static class Boss implements Serializable {
		public String name, icon, killed_by;
		public int lv, kill_exp, kill_gold, kill_score;
		/** epoch seconds; dead until then */
		public int revive_time;
		/** heroes this boss killed */
		public int kill_count;

		public boolean isDead() {
			// Dead while revive_time lies in the future.
			return revive_time > MyUtil.time();
		}

		public int kills() {
			return kill_count;
		}

		public void update(BossStat stat) {
			// Copies all three live fields from a stat_boss answer onto the boss.
			revive_time = stat.revive_time;
			killed_by = stat.killed_by;
			kill_count = stat.kill_count;
		}

		public static class BossStat implements Serializable {
			public String killed_by;
			public int revive_time, kill_count;
		}
	}

	public static class Task implements Serializable {
		public String name, desc;
		/** URL of a URL task */
		public String arg;
		public int minlv, fnumber, number;
		/** epoch seconds, 0 = not yet */
		public int accept_time, close_time, open_url_time;
		public int reward_gold, reward_exp, reward_score;
		public String reward_item;

		public boolean isUrlTask() {
			// Only an arg beginning with "http" makes a URL task; null arg means an ordinary task.
			return arg != null && arg.startsWith("http");
		}

		public int openUrlTime() {
			return open_url_time;
		}

		public String reward_desc() {
			// Gold 100 and exp 50 give "金币+100 经验+50"; trim drops the leading space, and no reward
			// gives "".
			StringBuilder s = new StringBuilder();
			if (reward_gold > 0) s.append(" 金币+").append(reward_gold);
			if (reward_exp > 0) s.append(" 经验+").append(reward_exp);
			if (reward_score > 0) s.append(" 积分+").append(reward_score);
			if (reward_item != null) s.append(" ").append(reward_item);
			return s.toString().trim();
		}

		public boolean accepted() {
			return accept_time > 0;
		}

		public boolean closed() {
			return close_time > 0;
		}

		public boolean finished() {
			// With number 0 a task counts as finished at once.
			return fnumber >= number;
		}

		public String icon() {
			return isUrlTask() ? "@drawable/url_task" : "@drawable/task";
		}
	}

	public static class PlayerLotteryInfo implements Serializable {
		public int free, price;
	}

	public static class BuyLotteryResult implements Serializable {
		public Item item;
		public PlayerLotteryInfo lotteryInfo;
		public Player me;
	}

	public static class DailyRewardInfo implements Serializable {
		public String festival_message;
		public int reward_gold, reward_exp;
	}

	public static class BindStatus implements Serializable {
		/** 0 unbound, 1 bound to this phone, 2 bound to another */
		public int status;
		/** bit 1 critical-op protection, bit 2 single login */
		public int accprot;
	}

	public static class GameAnnounce implements Serializable, Comparable<GameAnnounce> {
		public int time;
		public String content;

		/** Newest first. */
		public int compareTo(GameAnnounce o) {
			// Both times are epoch seconds, so the subtraction cannot overflow.
			return o.time - time;
		}
	}

	public static class ClientCommand implements Serializable {
		public String command, pid;
		public String[] arguments;
		public int time;
	}

	public static class VersionInfo implements Serializable {
		public String ver, url;
		public List<String> updates;

		public String concatUpdates() {
			StringBuilder s = new StringBuilder();
			// Joins with newlines and no trailing one: ["a","b"] gives "a\nb"; an absent list is
			// decoded as empty and gives "".
			for (String u : updates)
				s.append(s.length() > 0 ? "\n" : "").append(u);
			return s.toString();
		}
	}

	public static class GameServerInfo implements Serializable {
		public String name, url;

		/**
		 * fromJson builds objects with newInstance, which needs this no-argument constructor.
		 */
		public GameServerInfo() {
		}

		public GameServerInfo(String name, String url) {
			this.name = name;
			this.url = url;
		}
	}

	public static class HistoryUserInfo implements Serializable {
		public String name, pass;

		public HistoryUserInfo(String name, String pass) {
			this.name = name;
			this.pass = pass;
		}
	}
}
