// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.ui;

import java.awt.Color;

public class ColorScheme
{
	public static final Color DARKER_GRAY_COLOR = new Color(30, 30, 30);
	public static final Color DARK_GRAY_COLOR = new Color(40, 40, 40);
	public static final Color LIGHT_GRAY_COLOR = new Color(165, 165, 165);
}
