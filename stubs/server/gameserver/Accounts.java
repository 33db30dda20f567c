// Stand-in for the game's server: accounts (making heroes, logging in, servers, icons).
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Random;

public class Accounts extends Area {
	private final Random random = new Random();

	public Object player_new(Call c) throws Exception {
		String name = c.text("name").trim(), sina = c.text("sina_id");
		int type = c.num("heroType");
		if (name.length() == 0)
			throw new GameError("英雄名字不能为空");
		if (c.text("pass").length() == 0)
			throw new GameError("必须输入英雄密码");
		if (type < 1 || type > 3)
			throw new GameError("英雄类型不对：" + type);
		if (c.state.heroByName(name) != null)
			throw new GameError("Duplicate entry '" + name + "' for key 'name'");
		if (sina.length() > 0 && c.state.heroBy("sina_id", sina) != null)
			throw new GameError("Duplicate entry '" + sina + "' for key 'sina_id'");
		String icon = c.text("icon");
		if (icon.length() == 0)
			icon = c.state.catalogue.getJSONObject("icons").getJSONArray("hero_icons").getString(0);
		String pid = String.valueOf(c.state.nextId());
		Hero h = Hero.create(pid, name, icon, type);
		h.secret.put("pass", c.text("pass")).put("sina_id", sina).put("created", State.now());
		Hero inviter = c.state.heroByName(c.text("inviteCode").trim());
		if (inviter != null)
			h.secret.put("invited_by", inviter.pid);
		c.state.heroes.put(pid, h);
		return pid;
	}

	public Object login(Call c) throws Exception {
		Hero h = c.state.heroByName(c.text("heroName").trim());
		if (h == null)
			throw new GameError("英雄不存在");
		if (!h.secret.getString("pass").equals(c.text("heroPass")))
			throw new GameError("密码错误");
		Settings.singlePhoneLogin(c, h);
		return h.pid;
	}

	public Object login_sina_id(Call c) throws Exception {
		String sina = c.text("sina_id");
		Hero h = sina.length() == 0 ? null : c.state.heroBy("sina_id", sina);
		if (h == null)
			throw new GameError(1001, "这个新浪微博帐号还没有英雄");
		Settings.singlePhoneLogin(c, h);
		return h.pid;
	}

	public Object player_reset_password(Call c) throws Exception {
		Hero h = c.state.heroByName(c.text("heroName").trim());
		if (h == null)
			throw new GameError("英雄不存在");
		if (!Settings.onBoundPhone(c, h))
			throw new GameError("只有绑定的特权手机才能重置密码");
		String pass = String.valueOf(100000 + random.nextInt(900000));
		h.secret.put("pass", pass);
		return pass;
	}

	public Object get_game_servers(Call c) throws Exception {
		JSONArray list = new JSONArray().put(new JSONObject().put("name", c.state.catalogue.getString("server_name")).put("url", c.state.url));
		for (int i = 0; i < c.state.servers.length(); i++)
			list.put(c.state.servers.get(i));
		return list;
	}

	public Object get_icons(Call c) throws Exception {
		JSONArray icons = c.state.catalogue.getJSONObject("icons").optJSONArray(c.text("type"));
		if (icons == null)
			throw new GameError("没有这类头像：" + c.text("type"));
		return icons;
	}

	public Object player_main(Call c) throws Exception {
		return c.hero().player;
	}
}
