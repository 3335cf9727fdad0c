/*
 * Keeps a list of drawing commands (outlines, fills, filled-and-outlined highlights, outlined
 * text, world paths) and replays every one of them on each overlay render. Commands stay queued
 * from frame to frame until a clear call removes them. Queue methods add a command and, when given
 * a script id, also record it under that id, so clearScriptDrawings can later remove just that
 * group. Shapes and text positions are fixed in canvas coordinates when queued, while paths keep
 * world points and are projected again each frame. Both collections are concurrent, so queuing or
 * clearing from another thread does not break a render loop in progress.
 */
package com.talberix.Utility;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.GameObject;
import net.runelite.api.NPC;
import net.runelite.api.Perspective;
import net.runelite.api.TileObject;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared instance per injector, so every caller that injects it adds to the same queue.
 */
@Singleton
public class DrawingOverlay extends Overlay
{
    private static final Logger log = LoggerFactory.getLogger(DrawingOverlay.class);

    @Inject
    private Client client;

    /**
     * A deferred drawing step. Its render runs on every frame for as long as it stays queued, so
     * it must not change its own state.
     */
    private interface DrawCommand
    {
        void render(Graphics2D graphics);
    }

    /**
     * Draws the shape's outline with whatever stroke the graphics context currently has.
     */
    private static class OutlineDrawCommand implements DrawCommand
    {
        private final Shape shape;
        private final Color color;

        OutlineDrawCommand(Shape shape, Color color)
        {
            this.shape = shape;
            this.color = color;
        }

        @Override
        public void render(Graphics2D graphics)
        {
            if (shape != null)
            {
                graphics.setColor(color);
                graphics.draw(shape);
            }
        }
    }

    private static class FillDrawCommand implements DrawCommand
    {
        private final Shape shape;
        private final Color color;

        FillDrawCommand(Shape shape, Color color)
        {
            this.shape = shape;
            this.color = color;
        }

        @Override
        public void render(Graphics2D graphics)
        {
            if (shape != null)
            {
                graphics.setColor(color);
                graphics.fill(shape);
            }
        }
    }

    /**
     * Fills first and outlines second, so the outline stays visible on top of a translucent fill.
     */
    private static class HighlightDrawCommand implements DrawCommand
    {
        private final Shape shape;
        private final Color fillColor;
        private final Color outlineColor;

        HighlightDrawCommand(Shape shape, Color fillColor, Color outlineColor)
        {
            this.shape = shape;
            this.fillColor = fillColor;
            this.outlineColor = outlineColor;
        }

        @Override
        public void render(Graphics2D graphics)
        {
            if (shape != null)
            {
                graphics.setColor(fillColor);
                graphics.fill(shape);
                graphics.setColor(outlineColor);
                graphics.draw(shape);
            }
        }
    }

    private static class TextDrawCommand implements DrawCommand
    {
        private final Point location;
        private final String text;
        private final Color color;

        TextDrawCommand(Point location, String text, Color color)
        {
            this.location = location;
            this.text = text;
            this.color = color;
        }

        @Override
        public void render(Graphics2D graphics)
        {
            if (location != null && text != null)
            {
                AffineTransform originalTransform = graphics.getTransform();

                // Black outline: the text drawn offset by one pixel in each diagonal direction
                graphics.setColor(Color.BLACK);
                graphics.drawString(text, location.x + 1, location.y + 1);
                graphics.drawString(text, location.x - 1, location.y - 1);
                graphics.drawString(text, location.x + 1, location.y - 1);
                graphics.drawString(text, location.x - 1, location.y + 1);

                // The coloured pass must come after the four black passes so it sits on top,
                // leaving a one-pixel dark rim that keeps the text readable on any background.
                graphics.setColor(color);
                graphics.drawString(text, location.x, location.y);

                graphics.setTransform(originalTransform);
            }
        }
    }

    /**
     * Stores world points instead of screen points, so each frame projects the path again and it
     * follows camera and player movement. It draws in two passes: connecting lines first, then a
     * dot at each visible point on top of them.
     */
    private static class PathDrawCommand implements DrawCommand
    {
        private final List<WorldPoint> path;
        private final Color lineColor;
        private final Color pointColor;
        private final int lineThickness;
        private final int pointSize;
        private final Client client;

        PathDrawCommand(List<WorldPoint> path, Color lineColor, Color pointColor, int lineThickness, int pointSize, Client client)
        {
            this.path = path;
            this.lineColor = lineColor;
            this.pointColor = pointColor;
            this.lineThickness = lineThickness;
            this.pointSize = pointSize;
            this.client = client;
        }

        @Override
        public void render(Graphics2D graphics)
        {
            if (path == null)
            {
                log.info("Path is null");
                return;
            }

            if (path.isEmpty())
            {
                log.info("Path is empty");
                return;
            }

            if (client == null)
            {
                log.info("Client is null");
                return;
            }

            // Saves the stroke so the thickness set here can be undone at the end. The colour is
            // not restored.
            Stroke originalStroke = graphics.getStroke();
            graphics.setStroke(new BasicStroke(lineThickness));
            graphics.setColor(lineColor);

            // Joins each visible point to the previous visible one. If A, B and C are queued and B
            // cannot be projected, one line runs straight from A to C.
            net.runelite.api.Point lastPoint = null;

            for (WorldPoint worldPoint : path)
            {
                LocalPoint lp = LocalPoint.fromWorld(client, worldPoint);
                if (lp == null)
                {
                    // Diagnostic only: logs where the point lies relative to the player when it
                    // cannot be placed in the loaded scene, then skips it. Without a player, as
                    // while loading, it is skipped unlogged.
                    if (client.getLocalPlayer() == null)
                    {
                        continue;
                    }
                    WorldPoint playerLocation = client.getLocalPlayer().getWorldLocation();
                    int distance = worldPoint.distanceTo(playerLocation);
                    int playerRegionX = playerLocation.getRegionX();
                    int playerRegionY = playerLocation.getRegionY();
                    int pointRegionX = worldPoint.getRegionX();
                    int pointRegionY = worldPoint.getRegionY();
                    boolean sameRegion = (playerRegionX == pointRegionX && playerRegionY == pointRegionY);
                    
                    log.info("Local point is null - Point: {}, Player: {}, Distance: {}, Point Plane: {}, Player Plane: {}, Same Region: {}", 
                        worldPoint,
                        playerLocation,
                        distance,
                        worldPoint.getPlane(),
                        playerLocation.getPlane(),
                        sameRegion);
                    continue;
                }
                // Projects the tile's position at the client's current plane to canvas pixels. A
                // null result means it cannot be shown on screen, and the point is skipped without
                // breaking the chain.
                net.runelite.api.Point point = Perspective.localToCanvas(client, lp, client.getPlane());
                if (point == null)
                {
                    log.info("Point is null");
                    continue;
                }

                if (lastPoint != null)
                {
                    graphics.drawLine(lastPoint.getX(), lastPoint.getY(), point.getX(), point.getY());
                }

                lastPoint = point;
            }

            // Second pass over the same points, so every dot is painted over the lines.
            graphics.setColor(pointColor);
            for (WorldPoint worldPoint : path)
            {
                LocalPoint lp = LocalPoint.fromWorld(client, worldPoint);
                if (lp == null)
                {
                    if (client.getLocalPlayer() == null)
                    {
                        continue;
                    }
                    WorldPoint playerLocation = client.getLocalPlayer().getWorldLocation();
                    int distance = worldPoint.distanceTo(playerLocation);
                    int playerRegionX = playerLocation.getRegionX();
                    int playerRegionY = playerLocation.getRegionY();
                    int pointRegionX = worldPoint.getRegionX();
                    int pointRegionY = worldPoint.getRegionY();
                    boolean sameRegion = (playerRegionX == pointRegionX && playerRegionY == pointRegionY);
                    
                    log.info("Local point is null - Point: {}, Player: {}, Distance: {}, Point Plane: {}, Player Plane: {}, Same Region: {}", 
                        worldPoint,
                        playerLocation,
                        distance,
                        worldPoint.getPlane(),
                        playerLocation.getPlane(),
                        sameRegion);
                    continue;
                }
                net.runelite.api.Point point = Perspective.localToCanvas(client, lp, client.getPlane());
                if (point == null)
                {
                    log.info("Point is null");
                    continue;
                }

                // Centres the dot on the point. With pointSize 5, integer division gives 5 / 2 =
                // 2, so the oval's box starts 2 pixels left of and above the point and is 5 pixels
                // wide.
                graphics.fillOval(point.getX() - pointSize / 2, point.getY() - pointSize / 2, pointSize, pointSize);
            }

            // Restores the stroke so later commands in the queue are not drawn with this path's
            // line thickness.
            graphics.setStroke(originalStroke);
        }
    }

    /**
     * Draws one scene tile as a lightly filled polygon with a solid outline.
     */
    private static class TileDrawCommand implements DrawCommand
    {
        private final WorldPoint wp;
        private final LocalPoint lp;
        private final Color color;
        private final Client client;

        TileDrawCommand(WorldPoint point, Color color, Client client)
        {
            this.wp = point;
            // The world point is turned into a local point once, here. If that fails, lp stays
            // null and render draws nothing for this command.
            this.lp = LocalPoint.fromWorld(client, point);
            // Logs the failed conversion only when a local player exists to measure against.
            if (this.lp == null && client.getLocalPlayer() != null)
            {
                WorldPoint playerLocation = client.getLocalPlayer().getWorldLocation();
                int distance = point.distanceTo(playerLocation);
                int playerRegionX = playerLocation.getRegionX();
                int playerRegionY = playerLocation.getRegionY();
                int pointRegionX = point.getRegionX();
                int pointRegionY = point.getRegionY();
                boolean sameRegion = (playerRegionX == pointRegionX && playerRegionY == pointRegionY);
                
                log.info("TileDrawCommand - Local point is null - Point: {}, Player: {}, Distance: {}, Point Plane: {}, Player Plane: {}, Same Region: {}", 
                    point,
                    playerLocation,
                    distance,
                    point.getPlane(),
                    playerLocation.getPlane(),
                    sameRegion);
            }
            this.color = color;
            this.client = client;
        }

        TileDrawCommand(LocalPoint point, Color color, Client client)
        {
            this.lp = point;
            this.wp = WorldPoint.fromLocal(client, point);
            this.color = color;
            this.client = client;
        }

        @Override
        public void render(Graphics2D graphics)
        {
            if (lp != null && client != null)
            {
                // The tile polygon is computed again each frame and is null when the tile cannot
                // be projected onto the canvas.
                Polygon poly = Perspective.getCanvasTilePoly(client, lp);
                if (poly == null)
                {
                    return;
                }

                // The fill keeps the colour's RGB but uses a fixed alpha of 50 out of 255, about
                // 20 percent, whatever alpha the given colour had. The outline then uses the
                // colour unchanged.
                graphics.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 50));
                graphics.fill(poly);

                graphics.setColor(color);
                graphics.draw(poly);
            }
        }
    }

    /**
     * Every add copies the backing array. In return, the render loop iterates over a snapshot, so
     * adds or clears from other threads during a frame cannot raise
     * ConcurrentModificationException.
     */
    private final List<DrawCommand> drawQueue = new CopyOnWriteArrayList<>();
    /**
     * Maps a script id to the same command instances it added to drawQueue, so removeAll can find
     * exactly those entries. The command classes do not override equals, so the match is by
     * identity.
     */
    private final Map<String, List<DrawCommand>> scriptDrawings = new ConcurrentHashMap<>();

    /**
     * A dynamic overlay on the layer above the scene draws directly in canvas coordinates over the
     * game world. That is why queued shapes and points are canvas positions.
     */
    @Inject
    public DrawingOverlay()
    {
        setPosition(OverlayPosition.DYNAMIC);
        setLayer(OverlayLayer.ABOVE_SCENE);
        setPriority(0.75f);
    }

    /**
     * Returns null because a dynamic overlay reports no size of its own.
     */
    @Override
    public Dimension render(Graphics2D graphics)
    {
        renderDrawQueue(graphics);
        return null;
    }

    public void queueOutline(Shape shape, Color color, String scriptId)
    {
        // A null shape is ignored, so nothing empty is queued or tracked.
        if (shape == null)
            return;
        
        OutlineDrawCommand command = new OutlineDrawCommand(shape, color);
        drawQueue.add(command);
        
        // Without a script id, the command is reachable only through clearDrawQueue.
        if (scriptId != null)
        {
            // computeIfAbsent creates the id's list once and reuses it afterwards. Repeated calls
            // with the same id add to one group.
            scriptDrawings.computeIfAbsent(scriptId, k -> new CopyOnWriteArrayList<>()).add(command);
        }
    }

    public void queueOutline(Shape shape, Color color)
    {
        queueOutline(shape, color, null);
    }

    public void queueFill(Shape shape, Color color, String scriptId)
    {
        if (shape == null)
            return;

        FillDrawCommand command = new FillDrawCommand(shape, color);
        drawQueue.add(command);
        
        if (scriptId != null)
        {
            scriptDrawings.computeIfAbsent(scriptId, k -> new CopyOnWriteArrayList<>()).add(command);
        }
    }

    public void queueFill(Shape shape, Color color)
    {
        queueFill(shape, color, null);
    }

    /**
     * The convex hull is taken now, in current screen coordinates. The outline stays where the NPC
     * was when queued, even after it moves, until it is cleared. A null npc throws
     * NullPointerException here.
     */
    public void queueNpcOutline(NPC npc, Color color, String scriptId)
    {
        Shape hull = npc.getConvexHull();
        if (hull != null)
        {
            queueOutline(hull, color, scriptId);
        }
    }

    public void queueNpcOutline(NPC npc, Color color)
    {
        queueNpcOutline(npc, color, null);
    }

    /**
     * opacity replaces fillColor's alpha and must be between 0 and 255, or the Color constructor
     * throws IllegalArgumentException. For example, 64 gives a fill of about 25 percent.
     */
    public void queueNpcHighlight(NPC npc, Color fillColor, Color outlineColor, int opacity, String scriptId)
    {
        Shape hull = npc.getConvexHull();
        if (hull != null)
        {
            Color fill = new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), opacity);
            HighlightDrawCommand command = new HighlightDrawCommand(hull, fill, outlineColor);
            drawQueue.add(command);
            
            if (scriptId != null)
            {
                scriptDrawings.computeIfAbsent(scriptId, k -> new CopyOnWriteArrayList<>()).add(command);
            }
        }
    }

    public void queueNpcHighlight(NPC npc, Color fillColor, Color outlineColor, int opacity)
    {
        queueNpcHighlight(npc, fillColor, outlineColor, opacity, null);
    }

    /**
     * A GameObject is outlined by its model's convex hull. Any other tile object falls back to the
     * polygon of the tile it stands on. If the chosen shape is null, nothing is queued.
     */
    public void queueTileObject(TileObject tileObject, Color color, String scriptId)
    {
        if (tileObject instanceof GameObject)
        {
            Shape hull = ((GameObject) tileObject).getConvexHull();
            if (hull != null)
            {
                queueOutline(hull, color, scriptId);
            }
        }
        else
        {
            if (tileObject.getCanvasTilePoly() != null)
            {
                queueOutline(tileObject.getCanvasTilePoly(), color, scriptId);
            }
        }
    }

    public void queueTileObject(TileObject tileObject, Color color)
    {
        queueTileObject(tileObject, color, null);
    }

    /**
     * Picks the shape the same way as queueTileObject, then adds a single highlight command with
     * opacity applied to the fill.
     */
    public void queueTileObjectHighlight(TileObject tileObject, Color fillColor, Color outlineColor, int opacity, String scriptId)
    {
        Shape shape = null;
        if (tileObject instanceof GameObject)
        {
            shape = ((GameObject) tileObject).getConvexHull();
        }
        else
        {
            if (tileObject.getCanvasTilePoly() != null)
            {
                shape = tileObject.getCanvasTilePoly();
            }
        }
        if (shape != null)
        {
            Color fill = new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), opacity);
            HighlightDrawCommand command = new HighlightDrawCommand(shape, fill, outlineColor);
            drawQueue.add(command);
            
            if (scriptId != null)
            {
                scriptDrawings.computeIfAbsent(scriptId, k -> new CopyOnWriteArrayList<>()).add(command);
            }
        }
    }

    public void queueTileObjectHighlight(TileObject tileObject, Color fillColor, Color outlineColor, int opacity)
    {
        queueTileObjectHighlight(tileObject, fillColor, outlineColor, opacity, null);
    }

    /**
     * point is in canvas pixels and marks the left end of the text baseline, as with drawString. A
     * null point or null text is ignored.
     */
    public void queueText(Point point, String text, Color color, String scriptId)
    {
        if (point == null || text == null)
            return;

        TextDrawCommand command = new TextDrawCommand(point, text, color);
        drawQueue.add(command);
        
        if (scriptId != null)
        {
            scriptDrawings.computeIfAbsent(scriptId, k -> new CopyOnWriteArrayList<>()).add(command);
        }
    }

    public void queueText(Point point, String text, Color color)
    {
        queueText(point, text, color, null);
    }

    /**
     * The checks here mirror those in PathDrawCommand.render. The caller's list is stored without
     * copying, so later changes to it show up in the drawing.
     */
    public void queuePath(List<WorldPoint> path, Color lineColor, Color pointColor, int lineThickness, int pointSize, String scriptId)
    {
        if (path == null)
        {
            log.info("Path is null");
            return;
        }

        if (path.isEmpty())
        {
            log.info("Path is empty");
            return;
        }

        if (client == null)
        {
            log.info("Client is null");
            return;
        }

        PathDrawCommand command = new PathDrawCommand(path, lineColor, pointColor, lineThickness, pointSize, client);
        drawQueue.add(command);
        // Tile commands are only tracked per script, they are not added to the draw queue
        ArrayList<TileDrawCommand> drawTileCommands = new ArrayList<>();
        for (WorldPoint point : path)
        {
            // Each tile command converts its point to a local point immediately, so points outside
            // the loaded scene are logged at queue time.
            drawTileCommands.add(new TileDrawCommand(point, pointColor, client));
        }
        
        // With an id, the group gets the path command plus one tile command per point, so a
        // 3-point path adds 4 entries. Clearing the id removes the path from the queue, and the
        // tile commands are simply dropped.
        if (scriptId != null)
        {
            scriptDrawings.computeIfAbsent(scriptId, k -> new CopyOnWriteArrayList<>()).add(command);
            scriptDrawings.computeIfAbsent(scriptId, k -> new CopyOnWriteArrayList<>()).addAll(drawTileCommands);
        }
    }

    /**
     * Uses defaults of a 2-pixel line and 5-pixel dots.
     */
    public void queuePath(List<WorldPoint> path, Color lineColor, Color pointColor)
    {
        queuePath(path, lineColor, pointColor, 2, 5, null);
    }

    public void queuePath(List<WorldPoint> path)
    {
        queuePath(path, Color.CYAN, Color.WHITE, 2, 5, null);
    }

    /**
     * Commands render in the order they were queued, so later ones paint over earlier ones.
     */
    public void renderDrawQueue(Graphics2D graphics)
    {
        if (drawQueue.isEmpty())
            return;

        for (DrawCommand command : drawQueue)
        {
            command.render(graphics);
        }
    }

    /**
     * Clears the script map as well, so no group is left pointing at commands that are gone.
     */
    public void clearDrawQueue()
    {
        drawQueue.clear();
        scriptDrawings.clear();
    }

    /**
     * remove detaches the id's group in one step. removeAll then drops every queue entry in that
     * group and leaves other scripts' drawings untouched.
     */
    public void clearScriptDrawings(String scriptId)
    {
        if (scriptId == null)
            return;

        List<DrawCommand> commands = scriptDrawings.remove(scriptId);
        if (commands != null)
        {
            drawQueue.removeAll(commands);
        }
    }
}
