package com.talberix.Scripts.api;

import com.talberix.GodlikeConfig;
import com.talberix.Input.InputManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.GameObject;
import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.TileObject;
import net.runelite.api.widgets.Widget;
import net.runelite.client.callback.ClientThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Builder DSL for writing scripts in a readable way.
 * Supports method chaining and composition of actions.
 * Script actions are chained as asynchronous futures.
 * 
 * <p>This builder provides utilities for:
 * <ul>
 * <li><b>Control flow:</b> ifThen, ifThenElse, whileLoop, tryCatch</li>
 * <li><b>Inter-step communication:</b> context store/recall, transform</li>
 * <li><b>Reading game data:</b> with transformations and error handling</li>
 * </ul>
 */
@Singleton
public class ScriptBuilder {
    private static final Logger log = LoggerFactory.getLogger(ScriptBuilder.class);
    
    @Inject
    private ScriptAPI scriptAPI;
    
    @Inject
    private ClientThread clientThread;
    
    @Inject
    private ScriptTemplate scriptTemplate;
    
    @Inject
    private InputManager inputManager;
    
    @Inject
    private GodlikeConfig config;
    
    private Random random = new Random();
    
    /**
     * Execution context that persists data between script steps.
     */
    public static class ScriptContext {
        private boolean shouldBreakLoop = false;
        private Exception lastException = null;
        private int loopCount = 0;
        private Object result = null;
        private Map<String, Object> variables = new HashMap<>();
        
        // Control flow state
        public void setShouldBreakLoop(boolean shouldBreakLoop) {
            this.shouldBreakLoop = shouldBreakLoop;
        }
        
        public boolean shouldBreakLoop() {
            return shouldBreakLoop;
        }
        
        public void setLastException(Exception exception) {
            this.lastException = exception;
        }
        
        public Exception getLastException() {
            return lastException;
        }
        
        public void incrementLoopCount() {
            this.loopCount++;
        }
        
        public int getLoopCount() {
            return loopCount;
        }
        
        // Result storage
        public void setResult(Object result) {
            this.result = result;
        }
        
        /**
         * Gets the result as Object (unsafe).
         */
        public Object getResult() {
            return result;
        }
        
        /**
         * Gets the result with type safety.
         * @param type Expected type of result
         * @return Result cast to type T, or null if type mismatch
         */
        public <T> T getResult(Class<T> type) {
            if (result == null) return null;
            if (type.isInstance(result)) {
                return type.cast(result);
            }
            return null;
        }
        
        /**
         * Gets result as String.
         */
        public String getResultAsString() {
            return getResult(String.class);
        }
        
        /**
         * Gets result as Integer.
         */
        public Integer getResultAsInt() {
            return getResult(Integer.class);
        }
        
        /**
         * Gets result as Boolean.
         */
        public Boolean getResultAsBoolean() {
            return getResult(Boolean.class);
        }
        
        /**
         * Gets result as NPC.
         */
        public NPC getResultAsNPC() {
            return getResult(NPC.class);
        }
        
        /**
         * Gets result as Player.
         */
        public Player getResultAsPlayer() {
            return getResult(Player.class);
        }
        
        /**
         * Gets result as GameObject.
         */
        public GameObject getResultAsGameObject() {
            return getResult(GameObject.class);
        }
        
        /**
         * Gets result as TileObject.
         */
        public TileObject getResultAsTileObject() {
            return getResult(TileObject.class);
        }
        
        /**
         * Gets result as Widget.
         */
        public Widget getResultAsWidget() {
            return getResult(Widget.class);
        }
        
        /**
         * Gets result as Point.
         */
        public Point getResultAsPoint() {
            return getResult(Point.class);
        }
        
        /**
         * Gets result as List.
         */
        @SuppressWarnings("unchecked")
        public <T> List<T> getResultAsList() {
            if (result instanceof List) {
                return (List<T>) result;
            }
            return null;
        }
        
        // Variable storage (key-value)
        public void set(String name, Object value) {
            variables.put(name, value);
        }
        
        /**
         * Gets variable as Object (unsafe).
         */
        public Object get(String name) {
            return variables.get(name);
        }
        
        /**
         * Gets variable with type safety.
         * @param name Variable name
         * @param type Expected type
         * @return Variable cast to type T, or null if not found or type mismatch
         */
        public <T> T get(String name, Class<T> type) {
            Object value = variables.get(name);
            if (value == null) return null;
            if (type.isInstance(value)) {
                return type.cast(value);
            }
            return null;
        }
        
        /**
         * Gets variable as String.
         */
        public String getString(String name) {
            return get(name, String.class);
        }
        
        /**
         * Gets variable as Integer.
         */
        public Integer getInt(String name) {
            return get(name, Integer.class);
        }
        
        /**
         * Gets variable as Boolean.
         */
        public Boolean getBoolean(String name) {
            return get(name, Boolean.class);
        }
        
        /**
         * Gets variable as NPC.
         */
        public NPC getNPC(String name) {
            return get(name, NPC.class);
        }
        
        /**
         * Gets variable as Player.
         */
        public Player getPlayer(String name) {
            return get(name, Player.class);
        }
        
        /**
         * Gets variable as GameObject.
         */
        public GameObject getGameObject(String name) {
            return get(name, GameObject.class);
        }
        
        /**
         * Gets variable as TileObject.
         */
        public TileObject getTileObject(String name) {
            return get(name, TileObject.class);
        }
        
        /**
         * Gets variable as Widget.
         */
        public Widget getWidget(String name) {
            return get(name, Widget.class);
        }
        
        /**
         * Gets variable as Point.
         */
        public Point getPoint(String name) {
            return get(name, Point.class);
        }
        
        /**
         * Gets variable as List.
         */
        @SuppressWarnings("unchecked")
        public <T> List<T> getList(String name) {
            Object value = variables.get(name);
            if (value instanceof List) {
                return (List<T>) value;
            }
            return null;
        }
        
        /**
         * Checks if a variable exists.
         */
        public boolean has(String name) {
            return variables.containsKey(name);
        }
        
        /**
         * Removes a variable.
         */
        public void remove(String name) {
            variables.remove(name);
        }
        
        /**
         * Resets all state (called at start of each script).
         */
        public void reset() {
            shouldBreakLoop = false;
            lastException = null;
            loopCount = 0;
            result = null;
            variables.clear();
        }
    }
    
    private CompletableFuture<Void> lastAction = CompletableFuture.completedFuture(null);
    private ScriptContext context = new ScriptContext();

    /**
     * Starts a new script builder.
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder start() {
        this.lastAction = CompletableFuture.completedFuture(null);
        this.context.reset();
        return this;
    }

    /**
     * Executes a code snippet on the RuneLite client thread and waits for the result.
     * The function is executed on the client thread and waits for completion before continuing.
     * 
     * @param function Function to execute on client thread (can return a result)
     * @param <T> Type of result returned by the function
     * @return ScriptBuilder for chaining
     */
    public <T> ScriptBuilder onClientThread(Supplier<T> function) {
        lastAction = lastAction.thenCompose(v -> {
            CompletableFuture<Void> future = new CompletableFuture<>();
            clientThread.invoke(() -> {
                try {
                    T result = function.get();
                    // Store result in context
                    context.setResult(result);
                    future.complete(null);
                } catch (Exception e) {
                    context.setLastException(e);
                    log.error("Error in client thread action", e);
                    future.completeExceptionally(e);
                }
            });
            return future;
        });
        return this;
    }

    /**
     * Executes a code snippet on the RuneLite client thread (void version).
     * The action is executed on the client thread and waits for completion before continuing.
     * 
     * @param action Action to execute on client thread
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder onClientThread(Runnable action) {
        return onClientThread(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Waits for the ClientThread via invoke.
     * Useful to ensure the client is in a good state before actions.
     * 
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder waitForClientThread() {
        lastAction = lastAction.thenCompose(v -> {
            CompletableFuture<Void> future = new CompletableFuture<>();
            clientThread.invoke(() -> {
                future.complete(null);
            });
            return future;
        });
        return this;
    }

    // ===== BASIC INTERACTION ACTIONS =====

    /**
     * Clicks on an NPC.
     * @param npc NPC to click
     * @param button Mouse button (default: LEFT)
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder clickNpc(NPC npc, InputManager.MouseButton button) {
        lastAction = lastAction.thenCompose(v -> scriptAPI.clickNpc(npc, button));
        return this;
    }

    /**
     * Clicks on an NPC with left mouse button.
     * @param npc NPC to click
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder clickNpc(NPC npc) {
        return clickNpc(npc, InputManager.MouseButton.LEFT);
    }

    /**
     * Right-clicks on an NPC.
     * @param npc NPC to right-click
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder rightClickNpc(NPC npc) {
        return clickNpc(npc, InputManager.MouseButton.RIGHT);
    }

    /**
     * Clicks on an NPC from supplier.
     * @param npcSupplier Supplier that returns the NPC
     * @param button Mouse button
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder clickNpc(Supplier<NPC> npcSupplier, InputManager.MouseButton button) {
        lastAction = lastAction.thenCompose(v -> {
            NPC npc = npcSupplier.get();
            if (npc == null) {
                log.warn("NPC supplier returned null");
                return CompletableFuture.completedFuture(null);
            }
            return scriptAPI.clickNpc(npc, button);
        });
        return this;
    }

    /**
     * Clicks on an NPC from supplier with left mouse button.
     * @param npcSupplier Supplier that returns the NPC
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder clickNpc(Supplier<NPC> npcSupplier) {
        return clickNpc(npcSupplier, InputManager.MouseButton.LEFT);
    }

    /**
     * Right-clicks on an NPC from supplier.
     * @param npcSupplier Supplier that returns the NPC
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder rightClickNpc(Supplier<NPC> npcSupplier) {
        return clickNpc(npcSupplier, InputManager.MouseButton.RIGHT);
    }

    /**
     * Clicks on a game object.
     * @param object GameObject to click
     * @param button Mouse button (default: LEFT)
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder clickObject(GameObject object, InputManager.MouseButton button) {
        lastAction = lastAction.thenCompose(v -> scriptAPI.clickObject(object, button));
        return this;
    }

    /**
     * Clicks on a game object with left mouse button.
     * @param object GameObject to click
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder clickObject(GameObject object) {
        return clickObject(object, InputManager.MouseButton.LEFT);
    }

    /**
     * Right-clicks on a game object.
     * @param object GameObject to right-click
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder rightClickObject(GameObject object) {
        return clickObject(object, InputManager.MouseButton.RIGHT);
    }

    /**
     * Clicks on a tile object (wall object, decorative object, etc.).
     * @param object TileObject to click
     * @param button Mouse button (default: LEFT)
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder clickTileObject(TileObject object, InputManager.MouseButton button) {
        lastAction = lastAction.thenCompose(v -> scriptAPI.clickTileObject(object, button));
        return this;
    }

    /**
     * Clicks on a tile object with left mouse button.
     * @param object TileObject to click
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder clickTileObject(TileObject object) {
        return clickTileObject(object, InputManager.MouseButton.LEFT);
    }

    /**
     * Right-clicks on a tile object.
     * @param object TileObject to right-click
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder rightClickTileObject(TileObject object) {
        return clickTileObject(object, InputManager.MouseButton.RIGHT);
    }

    /**
     * Clicks on a player.
     * @param player Player to click
     * @param button Mouse button (default: LEFT)
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder clickPlayer(Player player, InputManager.MouseButton button) {
        lastAction = lastAction.thenCompose(v -> scriptAPI.clickPlayer(player, button));
        return this;
    }

    /**
     * Clicks on a player with left mouse button.
     * @param player Player to click
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder clickPlayer(Player player) {
        return clickPlayer(player, InputManager.MouseButton.LEFT);
    }

    /**
     * Right-clicks on a player.
     * @param player Player to right-click
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder rightClickPlayer(Player player) {
        return clickPlayer(player, InputManager.MouseButton.RIGHT);
    }

    /**
     * Clicks on a widget.
     * @param widget Widget to click
     * @param button Mouse button (default: LEFT)
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder clickWidget(Widget widget, InputManager.MouseButton button) {
        lastAction = lastAction.thenCompose(v -> scriptAPI.clickWidget(widget, button));
        return this;
    }

    /**
     * Clicks on a widget with left mouse button.
     * @param widget Widget to click
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder clickWidget(Widget widget) {
        return clickWidget(widget, InputManager.MouseButton.LEFT);
    }

    /**
     * Right-clicks on a widget.
     * @param widget Widget to right-click
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder rightClickWidget(Widget widget) {
        return clickWidget(widget, InputManager.MouseButton.RIGHT);
    }

    /**
     * Selects a menu option from the context menu.
     * Assumes the menu with the option to select is already open.
     * @param optionText Text of the option to select
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder selectMenuOption(String optionText) {
        lastAction = lastAction.thenCompose(v -> scriptAPI.selectMenuOption(optionText));
        return this;
    }

    /**
     * Selects a menu option from the context menu by index.
     * Assumes the menu with the option to select is already open.
     * @param optionIndex Index of the option to select
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder selectMenuOption(int optionIndex) {
        lastAction = lastAction.thenCompose(v -> scriptAPI.selectMenuOption(optionIndex));
        return this;
    }

    // ===== UTILITY ACTIONS =====

    /**
     * Finds the nearest NPC matching the given IDs and stores it in the context result.
     * Use ifThen or compute to use the result.
     * 
     * @param npcIds NPC IDs to search for
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder findNearestNpc(int... npcIds) {
        return onClientThread(() -> scriptAPI.findNearestNPC(npcIds));
    }

    /**
     * Gets NPCs matching the given IDs and stores them in the context result.
     * Use ifThen or compute to use the result.
     * 
     * @param npcIds NPC IDs to search for
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder getNpcs(int... npcIds) {
        return onClientThread(() -> scriptAPI.getNPCs(npcIds));
    }

    /**
     * Finds the nearest player matching the given IDs and stores it in the context result.
     * Use ifThen or compute to use the result.
     * 
     * @param playerIds Player IDs to search for
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder findNearestPlayer(int... playerIds) {
        return onClientThread(() -> scriptAPI.findNearestPlayer(playerIds));
    }

    /**
     * Gets players matching the given IDs and stores them in the context result.
     * Use ifThen or compute to use the result.
     * 
     * @param playerIds Player IDs to search for
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder getPlayers(int... playerIds) {
        return onClientThread(() -> scriptAPI.getPlayers(playerIds));
    }

    /**
     * Adds a delay before the next action.
     * @param millis Delay in milliseconds
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder delay(long millis) {
        lastAction = lastAction.thenCompose(v -> {
            CompletableFuture<Void> delayFuture = new CompletableFuture<>();
            new Thread(() -> {
                try {
                    Thread.sleep(millis);
                    delayFuture.complete(null);
                } catch (InterruptedException e) {
                    delayFuture.completeExceptionally(e);
                }
            }).start();
            return delayFuture;
        });
        return this;
    }

    /**
     * Adds a random delay between minMillis and maxMillis.
     * @param minMillis Minimum delay (inclusive)
     * @param maxMillis Maximum delay (exclusive)
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder randomDelay(long minMillis, long maxMillis) {
        long randomDelay = minMillis + (long)(random.nextDouble() * (maxMillis - minMillis));
        return delay(randomDelay);
    }

    /**
     * Executes a custom action after the previous one.
     * @param action Runnable to execute
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder then(Runnable action) {
        lastAction = lastAction.thenRun(action);
        return this;
    }

    /**
     * Computes a value and stores it in the context result.
     * This is a more explicit alternative to then() when you want to make it clear
     * that you're computing a result.
     * 
     * @param function Function that computes the result
     * @param <T> Type of result
     * @return ScriptBuilder for chaining
     */
    public <T> ScriptBuilder compute(Supplier<T> function) {
        lastAction = lastAction.thenRun(() -> {
            try {
                T result = function.get();
                context.setResult(result);
            } catch (Exception e) {
                context.setLastException(e);
                log.error("Error in compute action", e);
            }
        });
        return this;
    }

    // ===== CONTROL FLOW =====

    /**
     * Executes actions conditionally based on a predicate.
     * If the predicate returns true, the thenActions are executed.
     * 
     * @param predicate Condition to check
     * @param thenActions Actions to execute if predicate is true
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder ifThen(BooleanSupplier predicate, Consumer<ScriptBuilder> thenActions) {
        lastAction = lastAction.thenCompose(v -> {
            CompletableFuture<Void> branchFuture = new CompletableFuture<>();
            if (predicate.getAsBoolean()) {
                ScriptBuilder branchBuilder = new ScriptBuilder();
                branchBuilder.scriptAPI = scriptAPI;
                branchBuilder.clientThread = clientThread;
                branchBuilder.scriptTemplate = scriptTemplate;
                branchBuilder.inputManager = inputManager;
                branchBuilder.config = config;
                branchBuilder.context = this.context; // Share context
                thenActions.accept(branchBuilder);
                // A failing branch fails this step too, so the error reaches the chain
                branchBuilder.execute().thenRun(() -> branchFuture.complete(null)).exceptionally(error -> {
                    branchFuture.completeExceptionally(error);
                    return null;
                });
            } else {
                branchFuture.complete(null);
            }
            return branchFuture;
        });
        return this;
    }

    /**
     * Executes actions conditionally based on a predicate with if/then/else.
     * 
     * @param predicate Condition to check
     * @param thenActions Actions to execute if predicate is true
     * @param elseActions Actions to execute if predicate is false
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder ifThenElse(BooleanSupplier predicate, 
                                     Consumer<ScriptBuilder> thenActions,
                                     Consumer<ScriptBuilder> elseActions) {
        lastAction = lastAction.thenCompose(v -> {
            CompletableFuture<Void> branchFuture = new CompletableFuture<>();
            ScriptBuilder branchBuilder = new ScriptBuilder();
            branchBuilder.scriptAPI = scriptAPI;
            branchBuilder.clientThread = clientThread;
            branchBuilder.scriptTemplate = scriptTemplate;
            branchBuilder.inputManager = inputManager;
            branchBuilder.config = config;
            branchBuilder.context = this.context; // Share context
            
            if (predicate.getAsBoolean()) {
                thenActions.accept(branchBuilder);
            } else {
                elseActions.accept(branchBuilder);
            }
            // A failing branch fails this step too, so the error reaches the chain
            branchBuilder.execute().thenRun(() -> branchFuture.complete(null)).exceptionally(error -> {
                branchFuture.completeExceptionally(error);
                return null;
            });
            return branchFuture;
        });
        return this;
    }

    /**
     * Repeats actions while a condition is true (finite loop).
     * The loop continues until the condition becomes false, breakLoop() is called, or maxIterations is reached.
     * 
     * @param predicate Condition to check before each iteration
     * @param loopActions Actions to execute in each iteration
     * @param maxIterations Maximum number of iterations (to prevent infinite loops)
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder whileLoop(BooleanSupplier predicate, 
                                    Consumer<ScriptBuilder> loopActions,
                                    int maxIterations) {
        lastAction = lastAction.thenCompose(v -> {
            CompletableFuture<Void> loopFuture = new CompletableFuture<>();
            // The shared context also counts for an enclosing loop, whose count and break flag
            // are put back when this loop ends.
            int outerLoopCount = context.loopCount;
            boolean outerShouldBreakLoop = context.shouldBreakLoop;
            context.loopCount = 0;
            context.shouldBreakLoop = false;
            
            executeLoop(predicate, loopActions, maxIterations, loopFuture);
            return loopFuture.whenComplete((result, error) -> {
                context.loopCount = outerLoopCount;
                context.shouldBreakLoop = outerShouldBreakLoop;
            });
        });
        return this;
    }

    /**
     * Internal method to execute the loop iteratively.
     */
    private void executeLoop(BooleanSupplier predicate,
                            Consumer<ScriptBuilder> loopActions,
                            int maxIterations,
                            CompletableFuture<Void> loopFuture) {
        // Check conditions before each iteration
        if (!context.shouldBreakLoop && 
            context.loopCount < maxIterations && 
            predicate.getAsBoolean()) {
            
            context.incrementLoopCount();
            ScriptBuilder iterationBuilder = new ScriptBuilder();
            iterationBuilder.scriptAPI = scriptAPI;
            iterationBuilder.clientThread = clientThread;
            iterationBuilder.scriptTemplate = scriptTemplate;
            iterationBuilder.inputManager = inputManager;
            iterationBuilder.config = config;
            iterationBuilder.context = this.context; // Share context
            
            loopActions.accept(iterationBuilder);
            // The next iteration starts on a fresh stack, as an iteration of synchronous steps is
            // already complete here; a failing iteration fails the loop.
            iterationBuilder.execute().whenCompleteAsync((result, error) -> {
                if (error != null) {
                    loopFuture.completeExceptionally(error);
                } else {
                    executeLoop(predicate, loopActions, maxIterations, loopFuture);
                }
            });
        } else {
            // Loop ended
            loopFuture.complete(null);
        }
    }

    /**
     * Breaks the current loop (must be called within a whileLoop body).
     * Sets the shouldBreakLoop flag which will be checked by executeLoop.
     * 
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder breakLoop() {
        lastAction = lastAction.thenRun(() -> {
            context.setShouldBreakLoop(true);
        });
        return this;
    }

    /**
     * Executes actions in a try/catch structure.
     * If an exception occurs in tryActions, catchHandler is executed.
     * 
     * @param tryActions Actions to execute in try
     * @param catchHandler Function that receives the exception and returns actions for catch
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder tryCatch(Consumer<ScriptBuilder> tryActions,
                                  Function<Exception, Consumer<ScriptBuilder>> catchHandler) {
        lastAction = lastAction.thenCompose(v -> {
            CompletableFuture<Void> future = new CompletableFuture<>();
            ScriptBuilder tryBuilder = new ScriptBuilder();
            tryBuilder.scriptAPI = scriptAPI;
            tryBuilder.clientThread = clientThread;
            tryBuilder.scriptTemplate = scriptTemplate;
            tryBuilder.inputManager = inputManager;
            tryBuilder.config = config;
            tryBuilder.context = this.context; // Share context
            tryActions.accept(tryBuilder);
            
            tryBuilder.execute().handle((result, throwable) -> {
                // A failed step comes wrapped by the future; the handler gets what the step threw
                if (throwable instanceof CompletionException && throwable.getCause() != null) {
                    throwable = throwable.getCause();
                }
                if (throwable != null && throwable instanceof Exception) {
                    Exception ex = (Exception) throwable;
                    context.setLastException(ex);
                    
                    ScriptBuilder catchBuilder = new ScriptBuilder();
                    catchBuilder.scriptAPI = scriptAPI;
                    catchBuilder.clientThread = clientThread;
                    catchBuilder.scriptTemplate = scriptTemplate;
                    catchBuilder.inputManager = inputManager;
                    catchBuilder.config = config;
                    catchBuilder.context = this.context; // Share context
                    Consumer<ScriptBuilder> catchActions = catchHandler.apply(ex);
                    catchActions.accept(catchBuilder);
                    catchBuilder.execute().thenRun(() -> future.complete(null)).exceptionally(error -> {
                        future.completeExceptionally(error);
                        return null;
                    });
                } else {
                    future.complete(null);
                }
                return null;
            }).exceptionally(error -> {
                // The catch handler itself threw
                future.completeExceptionally(error);
                return null;
            });
            return future;
        });
        return this;
    }

    // ===== INTER-STEP COMMUNICATION =====

    /**
     * Stores a named variable in the context.
     * 
     * @param name Variable name
     * @param value Value to store
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder store(String name, Object value) {
        lastAction = lastAction.thenRun(() -> {
            context.set(name, value);
        });
        return this;
    }

    /**
     * Stores the current result in a named variable.
     * 
     * @param name Variable name
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder storeResult(String name) {
        lastAction = lastAction.thenRun(() -> {
            context.set(name, context.getResult());
        });
        return this;
    }

    /**
     * Retrieves a variable from the context and sets it as the current result.
     * 
     * @param name Variable name
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder recall(String name) {
        lastAction = lastAction.thenRun(() -> {
            context.setResult(context.get(name));
        });
        return this;
    }

    /**
     * Clears the current result.
     * 
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder clearResult() {
        lastAction = lastAction.thenRun(() -> {
            context.setResult(null);
        });
        return this;
    }

    // ===== GAME DATA READING WITH TRANSFORMATIONS =====

    /**
     * Transforms the current result using a function.
     * The result is transformed and stored in the context result.
     * 
     * @param transformer Function to apply to the current result
     * @param <T> Input type
     * @param <R> Output type
     * @return ScriptBuilder for chaining
     */
    @SuppressWarnings("unchecked")
    public <T, R> ScriptBuilder transform(Function<T, R> transformer) {
        lastAction = lastAction.thenRun(() -> {
            T input = (T) context.getResult();
            if (input != null) {
                R output = transformer.apply(input);
                context.setResult(output);
            }
        });
        return this;
    }

    /**
     * Transforms the current result using a function and stores it in a variable.
     * 
     * @param transformer Function to apply to the current result
     * @param storeName Name of the variable to store the result
     * @param <T> Input type
     * @param <R> Output type
     * @return ScriptBuilder for chaining
     */
    @SuppressWarnings("unchecked")
    public <T, R> ScriptBuilder transform(Function<T, R> transformer, String storeName) {
        lastAction = lastAction.thenRun(() -> {
            T input = (T) context.getResult();
            if (input != null) {
                R output = transformer.apply(input);
                context.set(storeName, output);
            }
        });
        return this;
    }

    /**
     * Transforms the current result only if it's of the expected type.
     * Type-safe version that checks the type before transforming.
     * 
     * @param expectedType Expected type of the input result
     * @param transformer Function to apply to the current result
     * @param <T> Input type
     * @param <R> Output type
     * @return ScriptBuilder for chaining
     */
    public <T, R> ScriptBuilder transform(Class<T> expectedType, Function<T, R> transformer) {
        lastAction = lastAction.thenRun(() -> {
            Object currentResult = context.getResult();
            if (currentResult != null && expectedType.isInstance(currentResult)) {
                T input = expectedType.cast(currentResult);
                R output = transformer.apply(input);
                context.setResult(output);
            }
        });
        return this;
    }

    /**
     * Transforms the current result only if it's of the expected type and stores it in a variable.
     * Type-safe version that checks the type before transforming.
     * 
     * @param expectedType Expected type of the input result
     * @param transformer Function to apply to the current result
     * @param storeName Name of the variable to store the result
     * @param <T> Input type
     * @param <R> Output type
     * @return ScriptBuilder for chaining
     */
    public <T, R> ScriptBuilder transform(Class<T> expectedType, Function<T, R> transformer, String storeName) {
        lastAction = lastAction.thenRun(() -> {
            Object currentResult = context.getResult();
            if (currentResult != null && expectedType.isInstance(currentResult)) {
                T input = expectedType.cast(currentResult);
                R output = transformer.apply(input);
                context.set(storeName, output);
            }
        });
        return this;
    }

    // ===== DEBUGGING =====

    /**
     * Logs the current result for debugging purposes.
     * 
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder debugResult() {
        return debugResult(Level.DEBUG);
    }

    /**
     * Logs the current result at the specified level.
     * 
     * @param level Log level (TRACE, DEBUG, INFO, WARN, ERROR)
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder debugResult(Level level) {
        lastAction = lastAction.thenRun(() -> {
            Object result = context.getResult();
            String message = result == null 
                ? "Current result: null" 
                : String.format("Current result: %s (type: %s)", 
                    result, result.getClass().getSimpleName());
            logAtLevel(level, message);
        });
        return this;
    }

    /**
     * Logs a variable from the context for debugging purposes.
     * 
     * @param variableName Name of the variable to log
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder debug(String variableName) {
        return debug(variableName, Level.DEBUG);
    }

    /**
     * Logs a variable from the context at the specified level.
     * 
     * @param variableName Name of the variable to log
     * @param level Log level (TRACE, DEBUG, INFO, WARN, ERROR)
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder debug(String variableName, Level level) {
        lastAction = lastAction.thenRun(() -> {
            Object value = context.get(variableName);
            String message = value == null 
                ? String.format("Variable '%s': null", variableName)
                : String.format("Variable '%s': %s (type: %s)", 
                    variableName, value, value.getClass().getSimpleName());
            logAtLevel(level, message);
        });
        return this;
    }

    /**
     * Helper method to log at the specified level.
     */
    private void logAtLevel(Level level, String message) {
        switch (level) {
            case TRACE:
                log.trace(message);
                break;
            case DEBUG:
                log.debug(message);
                break;
            case INFO:
                log.info(message);
                break;
            case WARN:
                log.warn(message);
                break;
            case ERROR:
                log.error(message);
                break;
            default:
                log.debug(message); // Fallback to debug
                break;
        }
    }

    // ===== EXECUTION =====

    /**
     * Returns the future of the chained actions.
     * 
     * @return Future that completes when the entire action chain is finished (succeeds or fails)
     */
    public CompletableFuture<Void> execute() {
        return lastAction;
    }

    /**
     * Gets the result of the last executed action.
     * Should be called after execute().get() or execute().thenAccept(...).
     * 
     * @return The result, or null if no result was set
     */
    public Object getResult() {
        return context.getResult();
    }

    /**
     * Gets the execution context.
     * 
     * @return The execution context
     */
    public ScriptContext getContext() {
        return context;
    }
    
    /**
     * Appends a reusable template to the execution chain of this builder.
     *
     * @param templateName Name of the template to retrieve
     * @return The current ScriptBuilder instance
     */
    public ScriptBuilder appendTemplate(String templateName) {
        Consumer<ScriptBuilder> template = scriptTemplate.getTemplate(templateName);
        
        if (template == null) {
            log.error("Template not found: {}", templateName);
            return this;
        }
        
        template.accept(this);
        return this;
    }

    // ===== PRIMITIVE INPUT ACTIONS =====

    /**
     * Moves the mouse to the specified point.
     * @param point Target point
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder mouseMove(Point point) {
        lastAction = lastAction.thenCompose(v -> inputManager.mouseMove(point));
        return this;
    }

    /**
     * Moves the mouse to the specified coordinates.
     * @param x X coordinate
     * @param y Y coordinate
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder mouseMove(int x, int y) {
        lastAction = lastAction.thenCompose(v -> inputManager.mouseMove(x, y));
        return this;
    }

    /**
     * Gets the current mouse position and stores it in the context result.
     * Use ifThen or compute to use the result.
     * 
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder getMousePosition() {
        lastAction = lastAction.thenRun(() -> {
            Point position = inputManager.getMousePosition();
            context.setResult(position);
        });
        return this;
    }

    /**
     * Performs a left mouse click at the current position.
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder leftClick() {
        lastAction = lastAction.thenRun(() -> inputManager.leftClick());
        return this;
    }

    /**
     * Performs a left click at the point.
     * @param point Target point
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder leftClick(Point point) {
        lastAction = lastAction.thenCompose(v -> inputManager.leftClick(point));
        return this;
    }

    /**
     * Performs a left click at the coordinates.
     * @param x X coordinate
     * @param y Y coordinate
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder leftClick(int x, int y) {
        lastAction = lastAction.thenCompose(v -> inputManager.leftClick(x, y));
        return this;
    }

    /**
     * Performs a right mouse click at the current position.
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder rightClick() {
        lastAction = lastAction.thenRun(() -> inputManager.rightClick());
        return this;
    }

    /**
     * Performs a right click at the point.
     * @param point Target point
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder rightClick(Point point) {
        lastAction = lastAction.thenCompose(v -> inputManager.rightClick(point));
        return this;
    }

    /**
     * Performs a right click at the coordinates.
     * @param x X coordinate
     * @param y Y coordinate
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder rightClick(int x, int y) {
        lastAction = lastAction.thenCompose(v -> inputManager.rightClick(x, y));
        return this;
    }

    /**
     * Performs a middle mouse click at the current position.
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder middleClick() {
        lastAction = lastAction.thenRun(() -> inputManager.middleClick());
        return this;
    }

    /**
     * Performs a middle click at the point.
     * @param point Target point
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder middleClick(Point point) {
        lastAction = lastAction.thenCompose(v -> inputManager.middleClick(point));
        return this;
    }

    /**
     * Performs a middle click at the coordinates.
     * @param x X coordinate
     * @param y Y coordinate
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder middleClick(int x, int y) {
        lastAction = lastAction.thenCompose(v -> inputManager.middleClick(x, y));
        return this;
    }

    /**
     * Performs a left double click at the current position.
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder leftDoubleClick() {
        lastAction = lastAction.thenRun(() -> inputManager.leftDoubleClick());
        return this;
    }

    /**
     * Performs a left double click at the point.
     * @param point Target point
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder leftDoubleClick(Point point) {
        lastAction = lastAction.thenCompose(v -> inputManager.leftDoubleClick(point));
        return this;
    }

    /**
     * Performs a right double click at the current position.
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder rightDoubleClick() {
        lastAction = lastAction.thenRun(() -> inputManager.rightDoubleClick());
        return this;
    }

    /**
     * Performs a right double click at the point.
     * @param point Target point
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder rightDoubleClick(Point point) {
        lastAction = lastAction.thenCompose(v -> inputManager.rightDoubleClick(point));
        return this;
    }

    /**
     * Presses the left mouse button (without releasing).
     * Enables drag and drop operations.
     * @param point Position where to press
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder leftPress(Point point) {
        lastAction = lastAction.thenCompose(v -> inputManager.leftPress(point));
        return this;
    }

    /**
     * Releases the left mouse button at the given point.
     * @param point Position where to release
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder leftRelease(Point point) {
        lastAction = lastAction.thenCompose(v -> inputManager.leftRelease(point));
        return this;
    }

    /**
     * Presses the right mouse button (without releasing).
     * Enables drag and drop operations.
     * @param point Position where to press
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder rightPress(Point point) {
        lastAction = lastAction.thenCompose(v -> inputManager.rightPress(point));
        return this;
    }

    /**
     * Releases the right mouse button at the given point.
     * @param point Position where to release
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder rightRelease(Point point) {
        lastAction = lastAction.thenCompose(v -> inputManager.rightRelease(point));
        return this;
    }

    /**
     * Presses a keyboard key (without releasing).
     * @param keyCode Key code (java.awt.event.KeyEvent.VK_*)
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder keyPress(int keyCode) {
        lastAction = lastAction.thenRun(() -> inputManager.keyPress(keyCode));
        return this;
    }

    /**
     * Releases a keyboard key.
     * @param keyCode Key code (java.awt.event.KeyEvent.VK_*)
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder keyRelease(int keyCode) {
        lastAction = lastAction.thenRun(() -> inputManager.keyRelease(keyCode));
        return this;
    }

    /**
     * Presses and releases a keyboard key.
     * @param keyCode Key code (java.awt.event.KeyEvent.VK_*)
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder keyStroke(int keyCode) {
        lastAction = lastAction.thenRun(() -> inputManager.keyStroke(keyCode));
        return this;
    }

    // ===== INPUT SEQUENCES =====

    /**
     * Presses a key combination: holds the modifier, strokes the key, then releases the modifier.
     * @param modifierKey Modifier key code (java.awt.event.KeyEvent.VK_*)
     * @param keyCode Key code (java.awt.event.KeyEvent.VK_*)
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder keyboardShortcut(int modifierKey, int keyCode) {
        lastAction = lastAction.thenCompose(v -> inputManager.keyPressWithDelay(modifierKey,
                        config.getModifierKeyDelayMin(), config.getModifierKeyDelayMax())
                .thenCompose(v2 -> inputManager.keyPressWithDelay(keyCode,
                        config.getKeyPressDelayMin(), config.getKeyPressDelayMax()))
                .thenCompose(v2 -> inputManager.keyReleaseWithDelay(keyCode,
                        config.getKeyPressDelayMin(), config.getKeyPressDelayMax()))
                .thenCompose(v2 -> inputManager.keyReleaseAsync(modifierKey)));
        return this;
    }

    /**
     * Drags from one point to another while holding the given mouse button.
     * @param from Position where to press
     * @param to Position where to release
     * @param button Mouse button to hold
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder dragAndDrop(Point from, Point to, InputManager.MouseButton button) {
        lastAction = lastAction.thenCompose(v -> inputManager.mouseMove(from)
                .thenCompose(v2 -> {
                    if (button == InputManager.MouseButton.LEFT) {
                        return inputManager.leftPress(from);
                    }
                    if (button == InputManager.MouseButton.RIGHT) {
                        return inputManager.rightPress(from);
                    }
                    return inputManager.middlePress(from);
                })
                .thenCompose(v2 -> inputManager.randomDelayAsync(config.getPreClickDelayMin(),
                        config.getPreClickDelayMax()))
                .thenCompose(v2 -> inputManager.mouseMove(to))
                .thenCompose(v2 -> inputManager.randomDelayAsync(config.getPreClickDelayMin(),
                        config.getPreClickDelayMax()))
                .thenCompose(v2 -> {
                    if (button == InputManager.MouseButton.LEFT) {
                        return inputManager.leftRelease(to);
                    }
                    if (button == InputManager.MouseButton.RIGHT) {
                        return inputManager.rightRelease(to);
                    }
                    return inputManager.middleRelease(to);
                })
                .thenCompose(v2 -> inputManager.randomDelayAsync(config.getPostClickDelayMin(),
                        config.getPostClickDelayMax())));
        return this;
    }

    /**
     * Drags from one point to another with the left mouse button.
     * @param from Position where to press
     * @param to Position where to release
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder dragAndDrop(Point from, Point to) {
        return dragAndDrop(from, to, InputManager.MouseButton.LEFT);
    }

    // ===== HUMAN TYPING BEHAVIOR ACTIONS =====

    /**
     * Types a text string using regular keyboard events.
     * For more human-like behavior, use typeHuman() instead.
     * 
     * @param text Text to type
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder typeString(String text) {
        lastAction = lastAction.thenCompose(v -> inputManager.typeString(text));
        return this;
    }

    /**
     * Types a text string with human-like behavior.
     * 
     * <p>For plain typing, use typeString() instead.
     * 
     * @param text Text to type
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder typeHuman(String text) {
        lastAction = lastAction.thenCompose(v -> inputManager.typeHuman(text));
        return this;
    }

    /**
     * Types a text string with human-like behavior and custom error probability.
     * 
     * @param text Text to type
     * @param errorProbability Probability of error (0.0 to 1.0)
     * @return ScriptBuilder for chaining
     */
    public ScriptBuilder typeHuman(String text, double errorProbability) {
        lastAction = lastAction.thenCompose(v -> inputManager.typeHuman(text, errorProbability));
        return this;
    }

}
