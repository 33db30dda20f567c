// Stand-in for the game's server: one area of API calls.
package gameserver;

/**
 * Each public method {@code public Object func_name(Call c) throws Exception} of a subclass answers
 * the API call of that name; its result (JSONObject, JSONArray, String, number, boolean, List,
 * null) becomes "result". Add a new area as one line in GameServer's list.
 */
public abstract class Area {
}
