/*
 * Gathers at most one decorative object per tile from getTiles, giving the inherited id and name
 * filters their candidates.
 */
package com.talberix.Utility;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.Client;
import net.runelite.api.DecorativeObject;
import net.runelite.api.Tile;

public class DecorativeObjectQuery extends ObjectQuery<DecorativeObject, DecorativeObjectQuery>
{
	@Override
	protected List<DecorativeObject> getObjects(Client client)
	{
		List<DecorativeObject> objects = new ArrayList<>();
		for (Tile tile : getTiles(client))
		{
			// Null tiles and empty slots are skipped so the filter lambdas never receive null.
			if (tile != null && tile.getDecorativeObject() != null)
			{
				objects.add(tile.getDecorativeObject());
			}
		}
		return objects;
	}

	@Override
	protected int getObjectId(DecorativeObject object)
	{
		return object.getId();
	}
}
