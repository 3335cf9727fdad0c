// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.api;

public enum GameState
{
	UNKNOWN(-1),
	STARTING(0),
	LOGIN_SCREEN(10),
	LOGGING_IN(20),
	LOADING(25),
	LOGGED_IN(30),
	CONNECTION_LOST(40),
	HOPPING(45);

	private final int state;

	GameState(int state)
	{
		this.state = state;
	}

	public int getState()
	{
		return state;
	}
}
