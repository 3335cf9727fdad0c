package com.talberix.Scripts.api;

import com.talberix.GodlikeConfig;
import com.talberix.Input.InputManager;
import com.talberix.Scripts.ScriptManager;

import java.awt.Canvas;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Shape;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Actor;
import net.runelite.api.Client;
import net.runelite.api.GameObject;
import net.runelite.api.MenuEntry;
import net.runelite.api.NPC;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.Tile;
import net.runelite.api.TileObject;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.widgets.Widget;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scripting API for the Godlike plugin.
 * This class provides a collection of methods that can be used by scripts
 * to interact with the game.
 */
@Singleton
public class ScriptAPI {
    private static final Logger log = LoggerFactory.getLogger(ScriptAPI.class);
    private static final String CLASS_NAME = "ScriptAPI";
    private final Random random = new Random();
    
    @Inject
    private EventBus eventBus;
    
    @Inject
    private Robot robot;
    
    @Inject
    private Client client;
    
    @Inject
    private ClientThread clientThread;
    
    @Inject
    private GodlikeConfig config;
    
    @Inject
    private InputManager inputManager;
    
    /**
     * Reference to the script manager to get executor and manage futures
     */
    @Inject
    private ScriptManager scriptManager;
    
    /**
     * Gets the current executor
     * @return The current executor
     */
    private Executor getExecutor() {
        return scriptManager.getExecutor();
    }
    
    /**
     * Pauses the current thread for a random duration between min and max milliseconds
     *
     * @param min Minimum delay in milliseconds
     * @param max Maximum delay in milliseconds
     */
    public void randomDelay(int min, int max) {
        if (max == 0) return;
        if (min >= max) {
            min = max;
        }
        try {
            Thread.sleep(random.nextInt(max - min + 1) + min);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Pauses the current thread for a random duration between min and max milliseconds asynchronously
     *
     * @param min Minimum delay in milliseconds
     * @param max Maximum delay in milliseconds
     * @return A CompletableFuture that completes when the delay is finished
     */
    public CompletableFuture<Void> randomDelayAsync(int min, int max) {
        return scriptManager.createFuture(() -> {
            randomDelay(min, max);
        });
    }
    
    /**
     * Gets a local point in standard mode representing a valid mouse click point
     * on the client's canvas for a TileObject
     *
     * @param object The TileObject to get a click point for
     * @return The click point, or null if not available
     */
    public Point getClickPoint(TileObject object) {
        if (object == null) return null;
        
        if (object instanceof GameObject) {
            GameObject gameObject = (GameObject) object;
            Shape clickbox = gameObject.getClickbox();
            if (clickbox != null) {
                return new Point((int) clickbox.getBounds().getCenterX(), (int) clickbox.getBounds().getCenterY());
            }
        }
        
        LocalPoint localPoint = object.getLocalLocation();
        return getClickPoint(localPoint);
    }
    
    /**
     * Gets a local point in standard mode representing a valid mouse click point
     * on the client's canvas for an Actor
     *
     * @param actor The Actor to get a click point for
     * @return The click point, or null if not available
     */
    public Point getClickPoint(Actor actor) {
        if (actor == null) return null;
        
        Shape clickbox = actor.getConvexHull();
        if (clickbox != null) {
            return new Point((int) clickbox.getBounds().getCenterX(), (int) clickbox.getBounds().getCenterY());
        }
        
        LocalPoint localPoint = actor.getLocalLocation();
        return localPoint != null ? getClickPoint(localPoint) : null;
    }
    
    /**
     * Gets a random point within the bounds of a widget in standard mode
     * 
     * @param widget the widget to get the click point for
     * @return the random point, or null if the widget is null or hidden
     */
    public Point getClickPoint(Widget widget) {
        if (widget == null || widget.isHidden()) {
            return null;
        }
        
        Rectangle bounds = widget.getBounds();
        if (bounds == null) {
            return null;
        }
        
        // Get a random point within the widget's bounds
        int x = bounds.x + random.nextInt(Math.max(1, bounds.width));
        int y = bounds.y + random.nextInt(Math.max(1, bounds.height));
        
        return new Point(x, y);
    }
    
    /**
     * Gets a local point in standard mode representing a valid mouse click point
     * on the client's canvas for a LocalPoint
     *
     * @param localPoint The LocalPoint to get a click point for
     * @return The click point, or null if not available
     */
    public Point getClickPoint(LocalPoint localPoint) {
        if (localPoint == null) return null;
        
        Point canvasPoint = Perspective.localToCanvas(client, localPoint, client.getPlane());
        if (canvasPoint == null) return null;
        
        return new Point(canvasPoint.getX(), canvasPoint.getY());
    }
    
    /**
     * Gets the click point for a world point
     *
     * @param worldPoint The world point to convert
     * @return The click point, or null if not on screen
     */
    public Point getClickPoint(WorldPoint worldPoint) {
        if (worldPoint == null) {
            log.error("Cannot convert null world point to click point");
            return null;
        }
        
        LocalPoint localPoint = LocalPoint.fromWorld(client, worldPoint);
        if (localPoint == null) {
            log.error("Cannot convert world point to local point: {}", worldPoint);
            return null;
        }
        
        return getClickPoint(localPoint);
    }
    
    /**
     * Gets the cursor position relative to the client canvas
     * 
     * @return The cursor position, or null if cannot be retrieved
     */
    public Point getCursorPoint() {
        try {
            PointerInfo pointerInfo = MouseInfo.getPointerInfo();
            if (pointerInfo == null) {
                log.error("MouseInfo.getPointerInfo() returned null");
                return null;
            }
            
            java.awt.Point mousePos = pointerInfo.getLocation();
            if (mousePos == null) {
                log.error("PointerInfo.getLocation() returned null");
                return null;
            }
            
            Canvas canvas = client.getCanvas();
            if (canvas == null) {
                log.error("Client canvas is null");
                return null;
            }
            
            java.awt.Point canvasPos;
            try {
                canvasPos = canvas.getLocationOnScreen();
                if (canvasPos == null) {
                    log.error("Canvas location is null");
                    return null;
                }
            } catch (Exception e) {
                log.error("Failed to get canvas location: {}", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                return null;
            }
            
            return new Point(
                    mousePos.x - canvasPos.x,
                    mousePos.y - canvasPos.y
            );
        } catch (Exception e) {
            log.error("Error getting cursor position: {}", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            return null;
        }
    }
    
    /**
     * Gets the world point of the tile the cursor is hovering over
     * 
     * @return The world point of the hovered tile, or null if cannot be determined
     */
    public WorldPoint getCursorTile() {
        try {
            Point cursorPoint = getCursorPoint();
            if (cursorPoint == null) {
                return null;
            }
            
            Scene scene = client.getScene();
            if (scene == null) {
                return null;
            }
            
            Player localPlayer = client.getLocalPlayer();
            if (localPlayer == null) {
                return null;
            }
            
            int plane = client.getPlane();
            Tile[][][] tiles = scene.getTiles();
            if (tiles == null) {
                return null;
            }
            
            // Iterate through all tiles on the current plane
            for (int x = 0; x < 104; x++) {
                for (int y = 0; y < 104; y++) {
                    Tile tile = tiles[plane][x][y];
                    if (tile == null) {
                        continue;
                    }
                    
                    LocalPoint localPoint = tile.getLocalLocation();
                    if (localPoint == null) {
                        continue;
                    }
                    
                    Polygon poly = Perspective.getCanvasTilePoly(client, localPoint);
                    if (poly != null && poly.contains(cursorPoint.getX(), cursorPoint.getY())) {
                        return tile.getWorldLocation();
                    }
                }
            }
            
            return null;
        } catch (Exception e) {
            log.error("Error getting cursor tile: {}", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            return null;
        }
    }
    
    /**
     * Generic async click method for NPCs with specified mouse button
     * 
     * @param npc The NPC to click on
     * @param button The mouse button to use for clicking
     * @return A CompletableFuture that completes when the click action is finished
     */
    public CompletableFuture<Void> clickNpc(NPC npc, InputManager.MouseButton button) {
        if (npc == null) {
            return CompletableFuture.completedFuture(null);
        }
        
        CompletableFuture<Void> trackedFuture = new CompletableFuture<>();
        
        clientThread.invoke(() -> {
            Point point = getClickPoint(npc);
            if (point != null) {
                log.info("Clicking NPC: {} at {}", npc.getName(), point);
                inputManager.click(button, point)
                        .thenAccept(v -> {
                            if (!trackedFuture.isDone()) {
                                trackedFuture.complete(null);
                            }
                        });
            } else {
                log.warn("Click point is null for NPC: {}", npc.getName());
                if (!trackedFuture.isDone()) {
                    trackedFuture.complete(null);
                }
            }
        });

        return scriptManager.registerFuture(trackedFuture);
    }
    
    /**
     * Generic async click method for game objects with specified mouse button
     * 
     * @param object The GameObject to click on
     * @param button The mouse button to use for clicking
     * @return A CompletableFuture that completes when the click action is finished
     */
    public CompletableFuture<Void> clickObject(GameObject object, InputManager.MouseButton button) {
        if (object == null) {
            return CompletableFuture.completedFuture(null);
        }
        
        CompletableFuture<Void> trackedFuture = new CompletableFuture<>();
        
        clientThread.invoke(() -> {
            Point point = getClickPoint(object);
            if (point != null) {
                log.info("Clicking game object: at {}", point);
                inputManager.click(button, point)
                        .thenAccept(v -> {
                            if (!trackedFuture.isDone()) {
                                trackedFuture.complete(null);
                            }
                        });
            } else {
                log.warn("Click point is null for game object");
                if (!trackedFuture.isDone()) {
                    trackedFuture.complete(null);
                }
            }
        });
        
        return scriptManager.registerFuture(trackedFuture);
    }
    
    /**
     * Generic async click method for tile objects with specified mouse button
     * 
     * @param object The TileObject to click on
     * @param button The mouse button to use for clicking
     * @return A CompletableFuture that completes when the click action is finished
     */
    public CompletableFuture<Void> clickTileObject(TileObject object, InputManager.MouseButton button) {
        if (object == null) {
            return CompletableFuture.completedFuture(null);
        }
        
        CompletableFuture<Void> trackedFuture = new CompletableFuture<>();
        
        clientThread.invoke(() -> {
            Point point = getClickPoint(object);
            if (point != null) {
                log.info("Clicking tile object: at {}", point); 
                inputManager.click(button, point)
                        .thenAccept(v -> {
                            if (!trackedFuture.isDone()) {
                                trackedFuture.complete(null);
                            }
                        });
            } else {
                log.warn("Click point is null for tile object");
                if (!trackedFuture.isDone()) {
                    trackedFuture.complete(null);
                }
            }
        });
        
        return scriptManager.registerFuture(trackedFuture);
    }
    
    /**
     * Generic async click method for players with specified mouse button
     * 
     * @param player The Player to click on
     * @param button The mouse button to use for clicking
     * @return A CompletableFuture that completes when the click action is finished
     */
    public CompletableFuture<Void> clickPlayer(Player player, InputManager.MouseButton button) {
        if (player == null) {
            return CompletableFuture.completedFuture(null);
        }
        
        CompletableFuture<Void> trackedFuture = new CompletableFuture<>();
        
        clientThread.invoke(() -> {
            Point point = getClickPoint(player);
            if (point != null) {
                log.info("Clicking player: {} at {}", player.getName(), point);
                inputManager.click(button, point)
                        .thenAccept(v -> {
                            if (!trackedFuture.isDone()) {
                                trackedFuture.complete(null);
                            }
                        });
            } else {
                log.warn("Click point is null for player: {}", player.getName());
                if (!trackedFuture.isDone()) {
                    trackedFuture.complete(null);
                }
            }
        });
        
        return scriptManager.registerFuture(trackedFuture);
    }
    
    /**
     * Generic async click method for widgets with specified mouse button
     * 
     * @param widget The Widget to click on
     * @param button The mouse button to use for clicking
     * @return A CompletableFuture that completes when the click action is finished
     */
    public CompletableFuture<Void> clickWidget(Widget widget, InputManager.MouseButton button) {
        if (widget == null) {
            return CompletableFuture.completedFuture(null);
        }
        
        CompletableFuture<Void> trackedFuture = new CompletableFuture<>();
        
        clientThread.invoke(() -> {
            Point point = getClickPoint(widget);
            if (point != null) {
                log.info("Clicking widget: {} at {}", widget.getName(), point);
                inputManager.click(button, point)
                        .thenAccept(v -> {
                            if (!trackedFuture.isDone()) {
                                trackedFuture.complete(null);
                            }
                        });
            } else {
                log.warn("Click point is null for widget: {}", widget.getName());
                if (!trackedFuture.isDone()) {
                    trackedFuture.complete(null);
                }
            }
        });
        
        return scriptManager.registerFuture(trackedFuture);
    }
    
    // Convenience methods that use the generic methods above
    
    public CompletableFuture<Void> clickNpc(NPC npc) {
        return clickNpc(npc, InputManager.MouseButton.LEFT);
    }    
    public CompletableFuture<Void> rightClickNpc(NPC npc) {
        return clickNpc(npc, InputManager.MouseButton.RIGHT);
    }
    
    public CompletableFuture<Void> clickObject(GameObject object) {
        return clickObject(object, InputManager.MouseButton.LEFT);
    }
    
    public CompletableFuture<Void> rightClickObject(GameObject object) {
        return clickObject(object, InputManager.MouseButton.RIGHT);
    }

    public CompletableFuture<Void> clickTileObject(TileObject object) {
        return clickTileObject(object, InputManager.MouseButton.LEFT);
    }
    
    public CompletableFuture<Void> rightClickTileObject(TileObject object) {
        return clickTileObject(object, InputManager.MouseButton.RIGHT);
    }
    
    public CompletableFuture<Void> clickPlayer(Player player) {
        return clickPlayer(player, InputManager.MouseButton.LEFT);
    }
    
    public CompletableFuture<Void> rightClickPlayer(Player player) {
        return clickPlayer(player, InputManager.MouseButton.RIGHT);
    }
    
    public CompletableFuture<Void> clickWidget(Widget widget) {
        return clickWidget(widget, InputManager.MouseButton.LEFT);
    }
    
    public CompletableFuture<Void> rightClickWidget(Widget widget) {
        return clickWidget(widget, InputManager.MouseButton.RIGHT);
    }
    
    // Menu option selection using menu entries directly
    
    /**
     * Selects a menu option by index directly using menu entries
     * 
     * @param optionIndex The index of the menu option to select
     * @return A CompletableFuture that completes when the selection is finished
     */
    public CompletableFuture<Void> selectMenuOption(int optionIndex) {
        if (!client.isMenuOpen()) {
            return CompletableFuture.completedFuture(null);
        }
        
        MenuEntry[] menuEntries = client.getMenuEntries();
        if (menuEntries == null || optionIndex >= menuEntries.length) {
            return CompletableFuture.completedFuture(null);
        }
        
        MenuEntry entry = menuEntries[optionIndex];
        Widget widget = entry.getWidget();
        
        if (widget != null) {
            return clickWidget(widget);
        }
        
        return CompletableFuture.completedFuture(null);
    }
    
    /**
     * Selects a menu option by its text directly using menu entries
     * 
     * @param optionText The text of the menu option to select
     * @return A CompletableFuture that completes when the selection is finished
     */
    public CompletableFuture<Void> selectMenuOption(String optionText) {
        if (optionText == null) {
            return CompletableFuture.completedFuture(null);
        }
        
        if (!client.isMenuOpen()) {
            return CompletableFuture.completedFuture(null);
        }
        
        MenuEntry[] menuEntries = client.getMenuEntries();
        if (menuEntries == null) {
            return CompletableFuture.completedFuture(null);
        }
        
        for (MenuEntry entry : menuEntries) {
            String option = entry.getOption();
            String target = entry.getTarget();

            if ((option != null && option.toLowerCase().contains(optionText.toLowerCase())) ||
                    (target != null && target.toLowerCase().contains(optionText.toLowerCase()))) {
                Widget widget = entry.getWidget();
                if (widget != null) {
                    return clickWidget(widget);
                }
            }
        }
        
        return CompletableFuture.completedFuture(null);
    }
}
