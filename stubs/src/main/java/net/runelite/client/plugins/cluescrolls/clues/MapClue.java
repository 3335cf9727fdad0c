// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.plugins.cluescrolls.clues;

import net.runelite.api.coords.WorldPoint;
import net.runelite.client.plugins.cluescrolls.ClueScrollPlugin;

public class MapClue
{
	private final WorldPoint location;

	public MapClue(WorldPoint location)
	{
		this.location = location;
	}

	public WorldPoint getLocation(ClueScrollPlugin plugin)
	{
		return location;
	}
}
