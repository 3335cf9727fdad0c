// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.api;

import java.util.List;

public interface Tile
{
	GameObject[] getGameObjects();

	DecorativeObject getDecorativeObject();

	WallObject getWallObject();

	GroundObject getGroundObject();

	List<TileItem> getGroundItems();
}
