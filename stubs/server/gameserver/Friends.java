// Stand-in for the game's server: friends, friend requests and private messages between heroes.
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/**
 * Friendships are kept both ways in the table "friends" (pid -> {friend pid: since}), pending
 * requests in "friend_requests" (pid -> {applicant pid: time}); messages (WeiDota.Message plus
 * "read") in the list "friend_messages", oldest first. A request is also a message of type 1.
 */
public class Friends extends Area {
	static final int REQUEST = 1;

	public Object search_player(Call c) throws Exception {
		Hero h = c.state.heroByName(c.text("name").trim());
		if (h == null)
			return new JSONObject().put("pid", "0");
		return new JSONObject().put("pid", h.pid).put("name", h.player.getString("name")).put("lv", h.player.getInt("lv"));
	}

	public Object add_friend(Call c) throws Exception {
		Hero me = c.hero(), other = target(c, "friend_pid");
		if (other == me)
			throw new GameError("不能加自己为好友");
		if (friendsOf(c.state, me.pid).has(other.pid))
			throw new GameError(other.player.getString("name") + "已经是你的好友了");
		c.state.table("friend_requests").put(other.pid, requestsTo(c.state, other.pid).put(me.pid, State.now()));
		message(c.state, me, other.pid, "请求加你为好友", REQUEST);
		return null;
	}

	public Object accept_friend(Call c) throws Exception {
		Hero me = c.hero(), other = target(c, "apply_pid");
		JSONObject requests = requestsTo(c.state, me.pid);
		if (!requests.has(other.pid))
			throw new GameError("没有" + other.player.getString("name") + "的好友申请");
		requests.remove(other.pid);
		if (c.num("friend_result") == 1) {
			c.state.table("friends").put(me.pid, friendsOf(c.state, me.pid).put(other.pid, State.now()));
			c.state.table("friends").put(other.pid, friendsOf(c.state, other.pid).put(me.pid, State.now()));
		}
		return null;
	}

	public Object get_friends(Call c) throws Exception {
		return list(c.state, c.hero().pid);
	}

	public Object delete_friend(Call c) throws Exception {
		Hero me = c.hero(), other = target(c, "friend_pid");
		if (friendsOf(c.state, me.pid).remove(other.pid) == null)
			throw new GameError(other.player.getString("name") + "不是你的好友");
		friendsOf(c.state, other.pid).remove(me.pid);
		return list(c.state, me.pid);
	}

	public Object player_friend_send_message(Call c) throws Exception {
		Hero me = c.hero();
		if (c.str("receivePid") == null)
			throw new GameError("请选择一个好友进行对话");
		Hero to = target(c, "receivePid");
		if (c.text("said").trim().length() == 0)
			throw new GameError("消息不能为空");
		JSONObject m = message(c.state, me, to.pid, c.text("said"), c.num("msgType"));
		if (c.str("name") != null)
			m.put("send_name", c.str("name"));
		if (c.str("icon") != null)
			m.put("send_icon", c.str("icon"));
		return null;
	}

	/** The messages to me not yet received (only those from friendPid when it is given), oldest first; they count as read. */
	public Object player_friend_receive_message(Call c) throws Exception {
		Hero me = c.hero();
		String from = c.str("friendPid");
		JSONArray all = c.state.list("friend_messages"), out = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.getJSONObject(i);
			if (me.pid.equals(m.getString("receive_pid")) && !m.optBoolean("read")
					&& (from == null || from.equals(m.getString("send_pid")))) {
				m.put("read", true);
				out.put(m);
			}
		}
		return out;
	}

	private static Hero target(Call c, String field) throws GameError {
		Hero h = c.state.hero(c.str(field));
		if (h == null)
			throw new GameError("玩家不存在");
		return h;
	}

	private static JSONObject friendsOf(State s, String pid) {
		JSONObject f = s.table("friends").optJSONObject(pid);
		return f == null ? new JSONObject() : f;
	}

	private static JSONObject requestsTo(State s, String pid) {
		JSONObject r = s.table("friend_requests").optJSONObject(pid);
		return r == null ? new JSONObject() : r;
	}

	/** My friends as WeiDota.Friend, type = the hero's type (it colours the name). */
	private static JSONArray list(State s, String pid) throws Exception {
		JSONArray out = new JSONArray();
		for (Iterator<String> it = friendsOf(s, pid).keys(); it.hasNext();) {
			Hero f = s.hero(it.next());
			if (f != null)
				out.put(new JSONObject().put("pid", f.pid).put("name", f.player.getString("name"))
						.put("icon", f.player.optString("icon")).put("lv", f.player.getInt("lv")).put("type", f.player.getInt("type")));
		}
		return out;
	}

	private static JSONObject message(State s, Hero from, String to, String said, int type) throws Exception {
		JSONObject m = new JSONObject().put("send_pid", from.pid).put("send_name", from.player.getString("name"))
				.put("send_icon", from.player.optString("icon")).put("send_msg", said).put("type", type).put("receive_pid", to)
				.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		s.list("friend_messages").put(m);
		return m;
	}
}
