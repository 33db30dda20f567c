// Stand-in for the game's server: the leaderboards, built from the heroes the server holds.
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Rankings extends Area {
	/** Entries per ranking, and the river fights a hero needs for the win ranking. */
	static final int SIZE = 50, MIN_SOLO = 100;

	/** The rankings WIN, LEVEL, GOLD, LADDER, HONOR, BIRD, GODDESS (WeiDota.Ranking each). */
	public Object get_rankings(Call c) throws Exception {
		final Hero me = c.hero();
		final State state = c.state;
		final JSONArray ladder = Fights.ladder(state, null);
		JSONArray out = new JSONArray();
		for (final String type : new String[] { "WIN", "LEVEL", "GOLD", "LADDER", "HONOR", "BIRD", "GODDESS" }) {
			List<Hero> heroes = new ArrayList<Hero>();
			for (Hero h : state.heroes.values())
				if (type.equals("WIN") ? h.secret.optInt("solo_total") >= MIN_SOLO
						: type.equals("LADDER") ? Fights.rank(ladder, h.pid) > 0
						: type.equals("HONOR") ? h.player.optInt("honor") > 0
						: type.equals("BIRD") ? !h.player.isNull("bird")
						: type.equals("GODDESS") ? h.secret.has("guard_time") : true)
					heroes.add(h);
			Collections.sort(heroes, new Comparator<Hero>() {
				public int compare(Hero a, Hero b) {
					double d = measure(b) - measure(a);
					return d > 0 ? 1 : d < 0 ? -1 : 0;
				}

				double measure(Hero h) {
					JSONObject p = h.player;
					if (type.equals("WIN"))
						return h.secret.optInt("solo_win") / (double) h.secret.optInt("solo_total");
					if (type.equals("LEVEL"))
						return p.optInt("total_exp");
					if (type.equals("GOLD"))
						return p.optInt("gold");
					if (type.equals("LADDER"))
						return -Fights.rank(ladder, h.pid);
					if (type.equals("HONOR"))
						return p.optInt("honor");
					if (type.equals("BIRD"))
						return p.optJSONObject("bird").optInt("total_exp");
					return Fights.guardTime(state, h);
				}
			});
			JSONArray entries = new JSONArray();
			for (int i = 0; i < heroes.size() && i < SIZE; i++)
				entries.put(entry(state, type, heroes.get(i)));
			out.put(new JSONObject().put("type", type).put("myrank", heroes.indexOf(me) + 1).put("entries", entries));
		}
		return out;
	}

	private static JSONObject entry(State state, String type, Hero h) throws Exception {
		JSONObject p = type.equals("BIRD") ? h.player.getJSONObject("bird") : h.player;
		JSONObject e = new JSONObject().put("hero_name", p.getString("name")).put("hero_icon", p.optString("icon")).put("type", p.getInt("type"));
		if (type.equals("WIN"))
			return e.put("class", "WinRankEntry").put("win", h.secret.optInt("solo_win")).put("total", h.secret.optInt("solo_total"));
		if (type.equals("LEVEL"))
			return e.put("class", "LevelRankEntry").put("level", p.getInt("lv")).put("exp", p.getInt("total_exp"));
		if (type.equals("GOLD"))
			return e.put("class", "GoldRankEntry").put("gold", p.getInt("gold"));
		if (type.equals("LADDER"))
			return e.put("class", "LadderRankEntry").put("level", p.getInt("lv"));
		if (type.equals("HONOR"))
			return e.put("class", "HonorRankEntry").put("honor", p.getInt("honor"));
		if (type.equals("BIRD"))
			return e.put("class", "BirdRankEntry").put("level", p.getInt("lv"));
		// hours guarded, to a tenth
		return e.put("class", "GoddessRankEntry").put("time", Math.round(Fights.guardTime(state, h) / 360.0) / 10.0);
	}
}
