// Stand-in for the game's server: a small HTTP server on 127.0.0.1 answering what WeiDota sends.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST /api.php (form fields func, pid and the arguments by name) answers {"error":0,"result":...}
 * or {"error":N,"message":"..."}; GET /faq.php?pid= a help page; GET /icons/NAME a placeholder PNG.
 * State lives in memory (State). The catalogue, gameserver/catalogue.json, is one JSON object:
 * "server_name"; "icons": {"hero_icons": [names], "bird_icons": [...]}; and one array per kind
 * ("items", "skills", "bosses", "monsters", "subgames", "tasks"...) whose entries carry the field
 * names of the WeiDota type they stand for (Item, Skill, Boss...), so areas answer with copies of
 * them (State.catalogue(kind), State.find(kind, field, value)).
 */
public class GameServer implements HttpHandler {
	/** The areas of API calls, one line each. */
	final Area[] areas = {
		new Accounts(),
		new Settings(),
		new Home(),
		new Skills(),
		new Shop(),
		new Tasks(),
		new Friends(),
		new Chat(),
		new Unions(),
		new Fights(), new Rankings(), new Bird(),
		new Misc(),
		new Teams(),
	};

	public final State state;
	private final Map<String, Object[]> funcs = new HashMap<String, Object[]>();
	private HttpServer http;

	public GameServer() {
		try {
			state = new State(new JSONObject(new String(read(GameServer.class.getResourceAsStream("catalogue.json")), "UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException("catalogue.json", e);
		}
		for (Area area : areas)
			for (Method m : area.getClass().getDeclaredMethods())
				if (java.lang.reflect.Modifier.isPublic(m.getModifiers()) && m.getParameterTypes().length == 1
						&& m.getParameterTypes()[0] == Call.class)
					if (funcs.put(m.getName(), new Object[] { area, m }) != null)
						throw new IllegalStateException("two areas answer " + m.getName());
	}

	public GameServer start() throws IOException {
		return start(0);
	}

	/** Listens on 127.0.0.1:port (0 = a free port). */
	public GameServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
		state.url = url();
		return this;
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> params = new LinkedHashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), params);
			parse(new String(read(ex.getRequestBody()), "UTF-8"), params);
			String path = ex.getRequestURI().getPath();
			if (path.equals("/api.php"))
				answer(ex, 200, "application/json; charset=utf-8", api(params).toString().getBytes("UTF-8"));
			else if (path.equals("/faq.php"))
				answer(ex, 200, "text/html; charset=utf-8", faq(params.get("pid")).getBytes("UTF-8"));
			// Typed as plain bytes: for image/png the Java runtime's URL.getContent() hands back an image
			// object where a phone hands back the stream that IconView reads.
			else if (path.startsWith("/icons/") && path.length() > 7)
				answer(ex, 200, "application/octet-stream", read(GameServer.class.getResourceAsStream("placeholder.png")));
			else
				answer(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			answer(ex, 500, "text/plain", e.toString().getBytes("UTF-8"));
		}
	}

	/** Runs one API call: the answer object. */
	JSONObject api(Map<String, String> params) throws Exception {
		synchronized (state) {
			try {
				Object[] f = funcs.get(params.get("func"));
				if (f == null)
					throw new GameError("未知的调用：" + params.get("func"));
				Object result = ((Method) f[1]).invoke(f[0], new Call(state, params));
				return new JSONObject().put("error", 0).put("result", JSONObject.wrap(result));
			} catch (InvocationTargetException e) {
				if (!(e.getCause() instanceof GameError)) {
					e.getCause().printStackTrace();
					return new JSONObject().put("error", 500).put("message", "服务器出错：" + e.getCause());
				}
				GameError g = (GameError) e.getCause();
				return new JSONObject().put("error", g.code).put("message", g.getMessage());
			} catch (GameError g) {
				return new JSONObject().put("error", g.code).put("message", g.getMessage());
			}
		}
	}

	private String faq(String pid) {
		Hero h = state.hero(pid);
		return "<html><head><meta charset=\"utf-8\"><title>帮助</title></head><body><h1>游戏帮助</h1>"
				+ (h == null ? "" : "<p>" + h.player.optString("name") + "，你好！</p>")
				+ "<p>打怪、挑战英雄和BOSS可以获得经验和金币；升级后把属性点加到力量、敏捷或智力上。</p>"
				+ "<p>在商店用金币或积分购买装备；每天可以领取一次奖励。</p></body></html>";
	}

	private static void parse(String form, Map<String, String> into) throws IOException {
		if (form == null || form.length() == 0)
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void answer(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
