/*
 * Gathers the single ground object of each tile from getTiles as candidates for the inherited id
 * and name filters.
 */
package com.talberix.Utility;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.Client;
import net.runelite.api.GroundObject;
import net.runelite.api.Tile;

public class GroundObjectQuery extends ObjectQuery<GroundObject, GroundObjectQuery>
{
	@Override
	protected List<GroundObject> getObjects(Client client)
	{
		List<GroundObject> objects = new ArrayList<>();
		for (Tile tile : getTiles(client))
		{
			// Tiles that are null or have no ground object add nothing to the list.
			if (tile != null && tile.getGroundObject() != null)
			{
				objects.add(tile.getGroundObject());
			}
		}
		return objects;
	}

	@Override
	protected int getObjectId(GroundObject object)
	{
		return object.getId();
	}
}
