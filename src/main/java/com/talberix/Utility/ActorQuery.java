/*
 * Base for actor queries: subclasses supply the numeric id, while name matching uses the actor's
 * own name.
 */
package com.talberix.Utility;

import net.runelite.api.Actor;

public abstract class ActorQuery<T extends Actor, Q extends ActorQuery<T, Q>> extends BaseQuery<T, Q>
{
	@Override
	protected abstract int getObjectId(T actor);

	@Override
	protected String getObjectName(T actor)
	{
		return actor.getName();
	}
}
