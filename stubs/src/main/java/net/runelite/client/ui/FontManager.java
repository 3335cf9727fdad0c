// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.ui;

import java.awt.Font;

public class FontManager
{
	private static final Font RUNESCAPE_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 14);

	public static Font getRunescapeFont()
	{
		return RUNESCAPE_FONT;
	}

	public static Font getRunescapeBoldFont()
	{
		return RUNESCAPE_FONT.deriveFont(Font.BOLD);
	}
}
