// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.api.coords;

import java.util.Objects;
import net.runelite.api.Client;

/**
 * A point in the loaded scene, in local units (128 a tile, 64 being the middle of a tile).
 */
public final class LocalPoint
{
	public static final int SCENE_SIZE = 104;

	private final int x;
	private final int y;

	public LocalPoint(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public static LocalPoint fromScene(int sceneX, int sceneY)
	{
		return new LocalPoint((sceneX << 7) + 64, (sceneY << 7) + 64);
	}

	/**
	 * null when the point is on another plane or outside the loaded scene.
	 */
	public static LocalPoint fromWorld(Client client, WorldPoint world)
	{
		if (world == null || world.getPlane() != client.getPlane())
		{
			return null;
		}
		int sceneX = world.getX() - client.getBaseX();
		int sceneY = world.getY() - client.getBaseY();
		if (sceneX < 0 || sceneY < 0 || sceneX >= SCENE_SIZE || sceneY >= SCENE_SIZE)
		{
			return null;
		}
		return fromScene(sceneX, sceneY);
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getSceneX()
	{
		return x >> 7;
	}

	public int getSceneY()
	{
		return y >> 7;
	}

	public int distanceTo(LocalPoint other)
	{
		return (int) Math.hypot(other.x - x, other.y - y);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof LocalPoint && ((LocalPoint) o).x == x && ((LocalPoint) o).y == y;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(x, y);
	}

	@Override
	public String toString()
	{
		return "LocalPoint(x=" + x + ", y=" + y + ")";
	}
}
