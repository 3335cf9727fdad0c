// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.api;

import java.awt.Polygon;
import java.awt.Shape;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

public interface Actor
{
	String getName();

	int getCombatLevel();

	int getAnimation();

	int getPoseAnimation();

	int getIdlePoseAnimation();

	int getHealthRatio();

	int getHealthScale();

	WorldPoint getWorldLocation();

	LocalPoint getLocalLocation();

	Polygon getCanvasTilePoly();

	Shape getConvexHull();
}
