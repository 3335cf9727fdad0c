// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.api;

import java.awt.Canvas;
import java.awt.Polygon;
import net.runelite.api.coords.LocalPoint;

/**
 * Maps local points to the stand-in canvas, which shows the scene top-down: TILE_SIZE pixels a
 * tile, north up, the local player (or the scene centre) in the middle of the canvas.
 */
public class Perspective
{
	public static final int LOCAL_TILE_SIZE = 128;
	public static final int TILE_SIZE = 32;

	public static Point localToCanvas(Client client, LocalPoint point, int plane)
	{
		if (point == null || plane != client.getPlane())
		{
			return null;
		}
		Canvas canvas = client.getCanvas();
		LocalPoint centre = viewCentre(client);
		int x = canvas.getWidth() / 2 + (point.getX() - centre.getX()) * TILE_SIZE / LOCAL_TILE_SIZE;
		int y = canvas.getHeight() / 2 - (point.getY() - centre.getY()) * TILE_SIZE / LOCAL_TILE_SIZE;
		return new Point(x, y);
	}

	public static Polygon getCanvasTilePoly(Client client, LocalPoint point)
	{
		Point c = localToCanvas(client, point, client.getPlane());
		if (c == null)
		{
			return null;
		}
		int h = TILE_SIZE / 2;
		return new Polygon(
			new int[] {c.getX() - h, c.getX() + h, c.getX() + h, c.getX() - h},
			new int[] {c.getY() - h, c.getY() - h, c.getY() + h, c.getY() + h}, 4);
	}

	/**
	 * The local point shown at a canvas pixel; the inverse of localToCanvas.
	 */
	public static LocalPoint canvasToLocal(Client client, int canvasX, int canvasY)
	{
		Canvas canvas = client.getCanvas();
		LocalPoint centre = viewCentre(client);
		return new LocalPoint(
			centre.getX() + Math.floorDiv((canvasX - canvas.getWidth() / 2) * LOCAL_TILE_SIZE, TILE_SIZE),
			centre.getY() - Math.floorDiv((canvasY - canvas.getHeight() / 2) * LOCAL_TILE_SIZE, TILE_SIZE));
	}

	private static LocalPoint viewCentre(Client client)
	{
		Player player = client.getLocalPlayer();
		LocalPoint centre = player != null ? player.getLocalLocation() : null;
		return centre != null ? centre : LocalPoint.fromScene(LocalPoint.SCENE_SIZE / 2, LocalPoint.SCENE_SIZE / 2);
	}
}
