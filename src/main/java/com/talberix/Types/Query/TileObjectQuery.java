/*
 * Base query for scene objects that implement TileObject. It takes names from the client's object
 * definitions and positions directly from the object itself.
 */
package com.talberix.Types.Query;

import net.runelite.api.ObjectComposition;
import net.runelite.api.Point;
import net.runelite.api.TileObject;
import net.runelite.api.coords.LocalPoint;

public abstract class TileObjectQuery<T extends TileObject, Q extends TileObjectQuery<T, Q>> extends LocatableQuery<T, Q>
{
    @Override
    protected String getObjectName(T object)
    {
        ObjectComposition composition = client.getObjectDefinition(object.getId());
        // A missing definition yields an empty name instead of null.
        return composition != null ? composition.getName() : "";
    }

    @Override
    protected LocalPoint getLocalLocation(T object)
    {
        return object.getLocalLocation();
    }

    @Override
    protected Point getCanvasLocation(T object)
    {
        return object.getCanvasLocation();
    }

}
