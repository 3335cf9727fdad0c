/*
 * Lists the client's non-null players for filtering, matching ids against each player's getId
 * value.
 */
package com.talberix.Utility;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.Client;
import net.runelite.api.Player;

public class PlayerQuery extends ActorQuery<Player, PlayerQuery>
{
	@Override
	protected List<Player> getObjects(Client client)
	{
		List<Player> players = new ArrayList<>();

		for (Player player : client.getPlayers())
		{
			// Null entries in the player collection are skipped before filters run.
			if (player == null) continue;
			players.add(player);
		}
		return players;
	}

	@Override
	protected int getObjectId(Player player)
	{
		return player.getId();
	}
}
