package com.talberix.Types.Query;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.Player;

public class PlayerQuery extends ActorQuery<Player, PlayerQuery>
{
    @Override
    protected List<Player> getObjects()
    {
        List<Player> objects = new ArrayList<>();
        for (Player player : client.getPlayers())
        {
            if (player == null)
            {
                continue;
            }
            
            objects.add(player);
        }
        return objects;
    }

    @Override
    protected int getObjectId(Player object)
    {
        return object.getId();
    }
}
