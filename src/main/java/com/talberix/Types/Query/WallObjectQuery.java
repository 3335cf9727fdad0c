package com.talberix.Types.Query;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.Tile;
import net.runelite.api.WallObject;

public class WallObjectQuery extends ObjectQuery<WallObject, WallObjectQuery>
{
    @Override
    protected List<WallObject> getObjects()
    {
        List<WallObject> objects = new ArrayList<>();
        
        for (Tile tile : getTiles())
        {
            if (tile == null || tile.getWallObject() == null)
            {
                continue;
            }
            
            objects.add(tile.getWallObject());
        }
        
        return objects;
    }

    @Override
    protected int getObjectId(WallObject object)
    {
        return object.getId();
    }
}
