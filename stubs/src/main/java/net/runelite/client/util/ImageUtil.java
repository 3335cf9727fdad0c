// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class ImageUtil
{
	/**
	 * Reads an image resource beside the class; a missing or unreadable one is an error.
	 */
	public static BufferedImage loadImageResource(Class<?> c, String path)
	{
		try (InputStream in = c.getResourceAsStream(path))
		{
			if (in == null)
			{
				throw new IllegalArgumentException("No image resource " + path);
			}
			return ImageIO.read(in);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Unreadable image resource " + path, e);
		}
	}
}
