package com.talberix;

import com.talberix.Types.HighlightedObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.util.function.Supplier;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.Perspective;
import net.runelite.api.Point;
import net.runelite.api.coords.LocalPoint;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.ui.overlay.OverlayUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overlay that renders tile highlights for game objects in the browser panel.
 */
public class GameObjectBrowserOverlay extends Overlay
{
	private static final Logger log = LoggerFactory.getLogger(GameObjectBrowserOverlay.class);

	private final Client client;
	private final GodlikePlugin plugin;
	private final GodlikeConfig config;

	// Object browser highlight suppliers
	private final Supplier<HighlightedObject> hoveredObjectSupplier;
	private final Supplier<HighlightedObject> selectedObjectSupplier;

	// Constants for rendering
	private static final Color HOVER_BORDER_COLOR = Color.YELLOW;
	private static final Color HOVER_FILL_COLOR = new Color(255, 255, 0, 50);
	private static final Color SELECT_BORDER_COLOR = Color.GREEN;
	private static final Color SELECT_FILL_COLOR = new Color(0, 255, 0, 50);
	private static final Color TEXT_COLOR = Color.WHITE;
	private static final Color TEXT_OUTLINE_COLOR = Color.BLACK;

	@Inject
	public GameObjectBrowserOverlay(
		Client client,
		GodlikePlugin plugin,
		GodlikeConfig config,
		Supplier<HighlightedObject> hoveredObjectSupplier,
		Supplier<HighlightedObject> selectedObjectSupplier)
	{
		this.client = client;
		this.plugin = plugin;
		this.config = config;
		this.hoveredObjectSupplier = hoveredObjectSupplier;
		this.selectedObjectSupplier = selectedObjectSupplier;

		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_SCENE);
		setPriority(0.75f);
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		// Only render if highlighting is enabled
		if (!config.enableObjectBrowser())
		{
			return null;
		}

		// Render hovered object highlight
		HighlightedObject hoveredObject = hoveredObjectSupplier.get();
		if (hoveredObject != null)
		{
			renderHighlightedObject(graphics, hoveredObject, HOVER_BORDER_COLOR, HOVER_FILL_COLOR, config.showObjectIds());
		}

		// Render selected object highlight
		HighlightedObject selectedObject = selectedObjectSupplier.get();
		if (selectedObject != null)
		{
			renderHighlightedObject(graphics, selectedObject, SELECT_BORDER_COLOR, SELECT_FILL_COLOR, false);
		}

		return null;
	}

	/**
	 * Renders a highlighted object with the given highlight color.
	 */
	private void renderHighlightedObject(Graphics2D graphics, HighlightedObject object, Color borderColor, Color fillColor, boolean showId)
	{
		LocalPoint localPoint = object.getLocalLocation();
		if (localPoint == null)
		{
			return;
		}

		// Get a polygon representing the tile area
		Polygon tilePolygon = Perspective.getCanvasTilePoly(client, localPoint);
		if (tilePolygon != null)
		{
			// Fill
			graphics.setColor(fillColor);
			graphics.fill(tilePolygon);

			// Border
			graphics.setColor(borderColor);
			graphics.setStroke(new BasicStroke(2));
			graphics.draw(tilePolygon);

			// Draw ID text at center if requested
			if (showId)
			{
				String text = String.valueOf(object.getId());
				Point canvasPoint = Perspective.localToCanvas(client, localPoint, object.getWorldLocation().getPlane());
				if (canvasPoint != null)
				{
					OverlayUtil.renderTextLocation(graphics, canvasPoint, text, TEXT_COLOR);
				}
			}
		}
	}
}
