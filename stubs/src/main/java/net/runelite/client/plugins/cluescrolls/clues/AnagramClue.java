// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.plugins.cluescrolls.clues;

import net.runelite.api.coords.WorldPoint;
import net.runelite.client.plugins.cluescrolls.ClueScrollPlugin;

public class AnagramClue
{
	private final WorldPoint location;

	public AnagramClue(WorldPoint location)
	{
		this.location = location;
	}

	public WorldPoint getLocation(ClueScrollPlugin plugin)
	{
		return location;
	}
}
