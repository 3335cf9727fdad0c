package com.talberix.Types.Query;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.GroundObject;
import net.runelite.api.Tile;

public class GroundObjectQuery extends ObjectQuery<GroundObject, GroundObjectQuery>
{
    @Override
    protected List<GroundObject> getObjects()
    {
        // Each tile holds at most one ground object; tiles without one are skipped.
        List<GroundObject> objects = new ArrayList<>();
        
        for (Tile tile : getTiles())
        {
            if (tile == null || tile.getGroundObject() == null)
            {
                continue;
            }
            
            objects.add(tile.getGroundObject());
        }
        
        return objects;
    }

    @Override
    protected int getObjectId(GroundObject object)
    {
        return object.getId();
    }
}
