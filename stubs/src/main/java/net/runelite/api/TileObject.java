// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.api;

import java.awt.Polygon;
import net.runelite.api.coords.WorldPoint;

public interface TileObject
{
	int getId();

	WorldPoint getWorldLocation();

	Point getCanvasLocation();

	Polygon getCanvasTilePoly();
}
