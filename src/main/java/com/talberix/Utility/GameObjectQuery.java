/*
 * Gathers every non-null game object from each tile returned by getTiles, as candidates for the
 * inherited id and name filters.
 */
package com.talberix.Utility;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.Client;
import net.runelite.api.GameObject;
import net.runelite.api.Tile;

public class GameObjectQuery extends ObjectQuery<GameObject, GameObjectQuery>
{
	@Override
	protected List<GameObject> getObjects(Client client)
	{
		List<GameObject> objects = new ArrayList<>();
		for (Tile tile : getTiles(client))
		{
			if (tile != null && tile.getGameObjects() != null)
			{
				// A tile's array can hold several objects, and its null slots are dropped before
				// filtering.
				for (GameObject object : tile.getGameObjects())
				{
				 	if (object != null)
					{
						objects.add(object);
					}
				}
			}
		}
		return objects;
	}

	@Override
	protected int getObjectId(GameObject object)
	{
		return object.getId();
	}
}
