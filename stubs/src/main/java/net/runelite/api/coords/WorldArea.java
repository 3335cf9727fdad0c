// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.api.coords;

import net.runelite.api.Client;
import net.runelite.api.Scene;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;

/**
 * A rectangle of tiles. One host variant asks a WorldView whether it can move, the other the
 * Client; both answer from the loaded scene: every tile the area would move onto must be in the
 * scene and hold no game or wall object.
 */
public class WorldArea
{
	private final int x;
	private final int y;
	private final int width;
	private final int height;
	private final int plane;

	public WorldArea(int x, int y, int width, int height, int plane)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.plane = plane;
	}

	public boolean canTravelInDirection(WorldView view, int dx, int dy)
	{
		return canTravel(view.getScene(), view.getBaseX(), view.getBaseY(), dx, dy);
	}

	public boolean canTravelInDirection(Client client, int dx, int dy)
	{
		return canTravel(client.getScene(), client.getBaseX(), client.getBaseY(), dx, dy);
	}

	private boolean canTravel(Scene scene, int baseX, int baseY, int dx, int dy)
	{
		Tile[][][] tiles = scene.getTiles();
		for (int tx = x + dx; tx < x + dx + width; tx++)
		{
			for (int ty = y + dy; ty < y + dy + height; ty++)
			{
				int sx = tx - baseX;
				int sy = ty - baseY;
				if (sx < 0 || sy < 0 || sx >= LocalPoint.SCENE_SIZE || sy >= LocalPoint.SCENE_SIZE)
				{
					return false;
				}
				Tile tile = tiles[plane][sx][sy];
				if (tile != null && (tile.getWallObject() != null || tile.getGameObjects().length > 0))
				{
					return false;
				}
			}
		}
		return true;
	}
}
