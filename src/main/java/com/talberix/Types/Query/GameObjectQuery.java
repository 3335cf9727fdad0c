package com.talberix.Types.Query;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.GameObject;
import net.runelite.api.Tile;

public class GameObjectQuery extends ObjectQuery<GameObject, GameObjectQuery>
{
    @Override
    protected List<GameObject> getObjects()
    {
        List<GameObject> objects = new ArrayList<>();
        
        for (Tile tile : getTiles())
        {
            if (tile == null || tile.getGameObjects() == null)
            {
                continue;
            }
            
            // A tile's game-object array can hold null entries, which are skipped.
            for (GameObject object : tile.getGameObjects())
            {
                if (object == null)
                {
                    continue;
                }
                
                objects.add(object);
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
