package com.talberix.Types.Query;

import java.awt.Rectangle;
import java.awt.Shape;

import net.runelite.api.Actor;
import net.runelite.api.Point;
import net.runelite.api.coords.LocalPoint;

public abstract class ActorQuery<T extends Actor, Q extends ActorQuery<T, Q>>
        extends LocatableQuery<T, Q>
{
    @Override
    protected String getObjectName(T object)
    {
        return object.getName();
    }

    @Override
    protected LocalPoint getLocalLocation(T object)
    {
        return object.getLocalLocation();
    }

    /**
     * Canvas point is the middle of the hull's bounding box, e.g. x=100, y=50, w=31, h=20 gives
     * (115, 60); odd sizes round down.
     */
    @Override
    protected Point getCanvasLocation(T object)
    {
        Shape convexHull = object.getConvexHull();
        if (convexHull == null)
        {
            return null;
        }

        Rectangle bounds = convexHull.getBounds();

        return new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
    }
}
