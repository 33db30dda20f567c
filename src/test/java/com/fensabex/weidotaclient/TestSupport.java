package com.fensabex.weidotaclient;

import android.content.Context;

import com.fensabex.util.SavedValues;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import gameserver.GameServer;
import gameserver.State;

/**
 * The one shared test helper. As a rule ({@code @Rule public final TestSupport ts = new TestSupport();})
 * it starts a fresh stand-in game server for each test, makes it the chosen game server (as the
 * login screen's server choice does) and stops it afterwards; it can make heroes and log them in.
 */
public class TestSupport extends ExternalResource {
	/** The password of every hero that newHero makes. */
	public static final String PASS = "123456";
	public GameServer server;

	@Override
	protected void before() throws Throwable {
		Context app = RuntimeEnvironment.getApplication();
		// Saved values are static: start each test from none, on this test's application.
		Field instance = SavedValues.class.getDeclaredField("instance"), memCache = SavedValues.class.getDeclaredField("memCache");
		instance.setAccessible(true);
		memCache.setAccessible(true);
		instance.set(null, null);
		((Map<?, ?>) memCache.get(null)).clear();
		SavedValues.instance(app);
		GameCacheValue.setContext(app);
		server = new GameServer().start();
		GameClient.getInstance().setGameServer(new WeiDota.GameServerInfo(state().catalogue.getString("server_name"), server.url()));
		weidota().SERVER = server.url();
		weidota().setPid(null);
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** What the server holds: heroes by pid, lists ("commands", "announces"...), the catalogue. */
	public State state() {
		return server.state;
	}

	public WeiDota weidota() {
		return WeiDota.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Makes a hero of that type (1 strength, 2 agility, 3 intelligence) through player_new: its pid. */
	public String newHero(String name, int type) throws Exception {
		return weidota().player_new(null, name, PASS, "heros/heilong.png", type, null);
	}

	/** Logs the hero in through login, as the login screen does: its pid, now WeiDota's. */
	public String login(String name) throws Exception {
		weidota().login(name, PASS);
		return weidota().getPid();
	}
}
