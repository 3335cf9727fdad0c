package com.talberix.Types;

import lombok.Value;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

/**
 * An entry of the object browser that the overlay highlights: what it is and which tile it stands on.
 */
@Value
public class HighlightedObject
{
	int id;
	String name;
	GameObjectHighlight type;
	WorldPoint worldLocation;
	LocalPoint localLocation;
}
