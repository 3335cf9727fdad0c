// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.api;

import java.awt.Shape;

public interface GameObject extends TileObject
{
	Renderable getRenderable();

	Shape getConvexHull();
}
