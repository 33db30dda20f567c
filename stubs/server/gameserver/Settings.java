// Stand-in for the game's server: the hero's settings (icon, password, name, auto-run instance) and the phone binding.
package gameserver;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The phone is the "imei" field that the client sends with every call. A hero's secrets hold
 * "phone" (the bound phone, "" when unbound), "accprot" (bit 1 critical-action protection, bit 2
 * single-phone login), "shua" (the auto-run instance id, -1 off) and "shua_time" (when it was set).
 */
public class Settings extends Area {
	static final int ICON_PRICE = 20000, RENAME_SCORE = 10000;
	/** How long an auto-run setting lasts. */
	static final int SHUA_SECONDS = 86400;

	static String phone(Hero h) {
		return h.secret.optString("phone", "");
	}

	static int accprot(Hero h) {
		return h.secret.optInt("accprot", 0);
	}

	/** True when the caller's phone is the one the hero is bound to. */
	static boolean onBoundPhone(Call c, Hero h) {
		return phone(h).length() > 0 && phone(h).equals(c.text("imei"));
	}

	/** Refuses a critical action from another phone while critical-action protection is on. */
	public static void critical(Call c, Hero h) throws GameError {
		if ((accprot(h) & 1) != 0 && !onBoundPhone(c, h))
			throw new GameError("帐号开启了关键操作保护，只有绑定的手机才能进行该操作");
	}

	/** Refuses a login from another phone while single-phone login is on. */
	public static void singlePhoneLogin(Call c, Hero h) throws GameError {
		if ((accprot(h) & 2) != 0 && !onBoundPhone(c, h))
			throw new GameError("该帐号开启了登录限制，只有绑定的手机才能登录");
	}

	public Object player_change_icon(Call c) throws Exception {
		Hero h = c.hero();
		critical(c, h);
		if (c.text("icon").length() == 0)
			throw new GameError("没有选择头像");
		if (h.player.getInt("gold") < ICON_PRICE)
			throw new GameError("金币不足，更换头像需要" + ICON_PRICE + "金币");
		h.player.put("gold", h.player.getInt("gold") - ICON_PRICE).put("icon", c.text("icon"));
		return null;
	}

	public Object player_change_password(Call c) throws Exception {
		Hero h = c.hero();
		critical(c, h);
		if (c.text("newPass").length() == 0)
			throw new GameError("密码不能为空");
		h.secret.put("pass", c.text("newPass"));
		return "密码修改成功，请使用新密码登录";
	}

	public Object player_change_name(Call c) throws Exception {
		Hero h = c.hero();
		critical(c, h);
		String newName = c.text("newName").trim();
		if (!h.pid.equals(c.text("target_pid")) || !h.player.getString("name").equals(c.text("oldName")))
			throw new GameError("英雄名字已经改变，请刷新后再试");
		if (newName.length() == 0)
			throw new GameError("英雄名字不能为空");
		if (c.state.heroByName(newName) != null)
			throw new GameError("Duplicate entry '" + newName + "' for key 'name'");
		if (h.player.getInt("score") < RENAME_SCORE)
			throw new GameError("积分不足，改名需要" + RENAME_SCORE + "积分");
		h.player.put("score", h.player.getInt("score") - RENAME_SCORE).put("name", newName);
		return h.player;
	}

	private static JSONObject shuaInfo(Hero h) throws Exception {
		int id = h.secret.optInt("shua", -1);
		String effect = "未开启自动刷本";
		if (id != -1) {
			long until = (h.secret.getInt("shua_time") + (long) SHUA_SECONDS) * 1000;
			effect = "有效期至：" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(until));
		}
		return new JSONObject().put("subgameid", id).put("effectTime", effect);
	}

	public Object get_shua_info(Call c) throws Exception {
		Hero h = c.hero();
		if (h.secret.optInt("shua", -1) != -1 && h.secret.getInt("shua_time") + SHUA_SECONDS <= State.now())
			h.secret.put("shua", -1);
		return shuaInfo(h);
	}

	/** subgameid: an instance of the catalogue's "subgames", or -1 to turn auto-run off. */
	public Object set_shua_info(Call c) throws Exception {
		Hero h = c.hero();
		int id = c.num("subgameid");
		if (id != -1 && c.state.find("subgames", "id", id) == null)
			throw new GameError("没有这个副本：" + id);
		h.secret.put("shua", id).put("shua_time", State.now());
		return shuaInfo(h);
	}

	public Object player_get_bind_status(Call c) throws Exception {
		Hero h = c.hero();
		int status = phone(h).length() == 0 ? 0 : onBoundPhone(c, h) ? 1 : 2;
		return new JSONObject().put("status", status).put("accprot", accprot(h));
	}

	public Object player_bind_phone(Call c) throws Exception {
		Hero h = c.hero();
		if (c.text("imei").length() == 0)
			throw new GameError("无法识别该手机");
		if (phone(h).length() > 0)
			throw new GameError(onBoundPhone(c, h) ? "帐号已经绑定到该手机" : "帐号已经绑定到其他手机");
		h.secret.put("phone", c.text("imei")).put("accprot", 0);
		return null;
	}

	public Object player_release_bind(Call c) throws Exception {
		Hero h = c.hero();
		if (phone(h).length() == 0)
			throw new GameError("帐号没有绑定手机");
		if (!onBoundPhone(c, h))
			throw new GameError("只有绑定的手机才能解除绑定");
		h.secret.put("phone", "").put("accprot", 0);
		return null;
	}

	/** option 0: critical-action protection (bit 1), 1: single-phone login (bit 2). The new mask. */
	public Object player_set_account_protection(Call c) throws Exception {
		Hero h = c.hero();
		int option = c.num("option");
		if (option != 0 && option != 1)
			throw new GameError("没有这个保护选项：" + option);
		if (!onBoundPhone(c, h))
			throw new GameError("只有绑定的手机才能修改帐号保护");
		int bit = option == 0 ? 1 : 2;
		int mask = c.bool("enable") ? accprot(h) | bit : accprot(h) & ~bit;
		h.secret.put("accprot", mask);
		return mask;
	}
}
