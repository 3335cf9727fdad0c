/*
 * Pairs each kind of scene entity that can be highlighted with a default AWT color.
 */
package com.talberix.Types;

import java.awt.Color;

public enum GameObjectHighlight
{
	NPC(Color.RED),
	PLAYER(Color.BLUE),
	GAME_OBJECT(Color.GREEN),
	WALL_OBJECT(Color.YELLOW),
	DECORATIVE_OBJECT(Color.ORANGE),
	GROUND_OBJECT(Color.MAGENTA),
	GROUND_ITEM(Color.CYAN);

	/**
	 * Fixed per constant when the enum loads, and read back only through getDefaultColor.
	 */
	private final Color defaultColor;

	GameObjectHighlight(Color defaultColor)
	{
		this.defaultColor = defaultColor;
	}

	public Color getDefaultColor()
	{
		return defaultColor;
	}
}
