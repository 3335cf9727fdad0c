// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.ui.overlay;

import java.awt.Color;
import java.awt.Graphics2D;
import net.runelite.api.Point;

public class OverlayUtil
{
	/**
	 * Draws text with a one-pixel black shadow, its baseline at the point.
	 */
	public static void renderTextLocation(Graphics2D graphics, Point location, String text, Color color)
	{
		graphics.setColor(Color.BLACK);
		graphics.drawString(text, location.getX() + 1, location.getY() + 1);
		graphics.setColor(color);
		graphics.drawString(text, location.getX(), location.getY());
	}
}
