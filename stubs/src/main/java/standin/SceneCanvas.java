// Stand-in for the host client (not its source): the game canvas, drawn top-down.
package standin;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import javax.swing.Timer;
import net.runelite.api.Actor;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.TileItem;
import net.runelite.api.TileObject;
import net.runelite.api.coords.LocalPoint;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paints the scene as plain shapes (tiles, objects, items, NPCs, players, with labels), then
 * every overlay, ten times a second.
 */
class SceneCanvas extends Canvas
{
	private static final Logger log = LoggerFactory.getLogger(SceneCanvas.class);

	private final World world;
	private final OverlayManager overlayManager;
	/**
	 * Repaints ten times a second on the Swing timer, where the real client draws its scene every
	 * game frame, so overlays here refresh only at this rate.
	 */
	private final Timer timer = new Timer(100, e -> repaint());

	SceneCanvas(World world, OverlayManager overlayManager)
	{
		this.world = world;
		this.overlayManager = overlayManager;
		setPreferredSize(new Dimension(765, 503));
		MouseAdapter tracker = new MouseAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				world.setMouse(e.getPoint());
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				world.setMouse(null);
			}
		};
		addMouseMotionListener(tracker);
		addMouseListener(tracker);
		world.attach(this);
		timer.start();
	}

	void stop()
	{
		timer.stop();
	}

	@Override
	public void update(Graphics g)
	{
		paint(g);
	}

	@Override
	public void paint(Graphics g)
	{
		if (getWidth() <= 0 || getHeight() <= 0)
		{
			return;
		}
		BufferedImage frame = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = frame.createGraphics();
		drawScene(g2);
		// Each overlay gets a copy of the graphics at the canvas origin, with its layer and
		// position ignored, while RuneLite's renderer draws overlays layer by layer and places
		// positioned ones.
		for (Overlay overlay : overlayManager.getOverlays())
		{
			Graphics2D og = (Graphics2D) g2.create();
			try
			{
				overlay.render(og);
			}
			catch (RuntimeException e)
			{
				log.warn("Overlay failed to render", e);
			}
			og.dispose();
		}
		g2.dispose();
		g.drawImage(frame, 0, 0, null);
	}

	private void drawScene(Graphics2D g)
	{
		g.setColor(new Color(34, 60, 30));
		g.fillRect(0, 0, getWidth(), getHeight());
		for (World.SceneTile tile : world.tilesOnPlane())
		{
			Polygon poly = Perspective.getCanvasTilePoly(world, LocalPoint.fromWorld(world, tile.location));
			if (poly == null || !poly.intersects(0, 0, getWidth(), getHeight()))
			{
				continue;
			}
			g.setColor(new Color(44, 74, 38));
			g.draw(poly);
			// Everything on the tile is drawn inside the tile's own square
			Rectangle r = poly.getBounds();
			fillObject(g, r, tile.getGroundObject(), new Color(90, 80, 60), 2);
			fillObject(g, r, tile.getDecorativeObject(), new Color(150, 110, 60), 8);
			tile.gameObjects.forEach(o -> fillObject(g, r, o, Color.GRAY, 4));
			if (tile.getWallObject() != null)
			{
				g.setColor(new Color(120, 70, 30));
				g.fillRect(r.x, r.y, 6, r.height);
				label(g, r, String.valueOf(tile.getWallObject().getId()));
			}
			for (TileItem item : tile.getGroundItems())
			{
				g.setColor(Color.RED);
				g.fillRect(r.x + r.width - 10, r.y + 2, 8, 8);
				label(g, r, item.getId() + " x" + item.getQuantity());
			}
		}
		world.getNpcs().forEach(n -> drawActor(g, n, Color.YELLOW));
		for (Player p : world.getPlayers())
		{
			drawActor(g, p, p == world.getLocalPlayer() ? Color.CYAN : Color.WHITE);
		}
	}

	private void fillObject(Graphics2D g, Rectangle r, TileObject object, Color color, int inset)
	{
		if (object == null)
		{
			return;
		}
		g.setColor(color);
		g.fillRect(r.x + inset, r.y + inset, r.width - 2 * inset, r.height - 2 * inset);
		label(g, r, String.valueOf(object.getId()));
	}

	private void drawActor(Graphics2D g, Actor actor, Color color)
	{
		Polygon poly = actor.getCanvasTilePoly();
		if (poly == null)
		{
			return;
		}
		Rectangle r = poly.getBounds();
		g.setColor(color);
		g.fillOval(r.x + 6, r.y + 6, r.width - 12, r.height - 12);
		label(g, r, actor.getName());
	}

	private static void label(Graphics2D g, Rectangle r, String text)
	{
		if (text != null)
		{
			g.setColor(Color.WHITE);
			g.drawString(text, r.x, r.y + r.height + 10);
		}
	}
}
