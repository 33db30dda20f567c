// Stand-in for the game's server: an error that the server answers as {"error":code,"message":...}.
package gameserver;

public class GameError extends Exception {
	public final int code;

	public GameError(int code, String message) {
		super(message);
		this.code = code;
	}

	/** A plain refusal (code 1000) with the message the client shows. */
	public GameError(String message) {
		this(1000, message);
	}
}
