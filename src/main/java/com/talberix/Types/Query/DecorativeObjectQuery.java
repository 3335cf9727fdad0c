package com.talberix.Types.Query;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.DecorativeObject;
import net.runelite.api.Tile;

public class DecorativeObjectQuery extends ObjectQuery<DecorativeObject, DecorativeObjectQuery>
{
    @Override
    protected List<DecorativeObject> getObjects()
    {
        // Each tile holds at most one decorative object; tiles without one are skipped.
        List<DecorativeObject> objects = new ArrayList<>();
        
        for (Tile tile : getTiles())
        {
            if (tile == null || tile.getDecorativeObject() == null)
            {
                continue;
            }
            
            objects.add(tile.getDecorativeObject());
        }
        
        return objects;
    }

    @Override
    protected int getObjectId(DecorativeObject object)
    {
        return object.getId();
    }
}
