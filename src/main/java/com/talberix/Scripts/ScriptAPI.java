package com.talberix.Scripts;

import com.talberix.GodlikePlugin;
import com.talberix.Input.InputManager;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.GameObject;
import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.callback.ClientThread;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

@Singleton
public class ScriptAPI {
    // Injected dependencies
    @Inject
    private Client client;

    @Inject
    private ClientThread clientThread;

    @Inject
    private GodlikePlugin plugin;

    @Inject
    private InputManager inputManager;

    @Inject
    private ScriptManager scriptManager;

    // Cache for already imported classes
    private final Map<String, Class<?>> importedClassCache = new HashMap<>();

    /**
     * Logs a message to the client
     * @param scriptName The name of the script
     * @param message The message to log
     */
    public void log(String scriptName, String message) {
        // The script name becomes a prefix, for example "[myScript] hello".
        scriptManager.logInfo("[" + scriptName + "] " + message);
    }

    /**
     * Logs a warning message to the client
     * @param scriptName The name of the script
     * @param message The message to log
     */
    public void logWarning(String scriptName, String message) {
        scriptManager.logWarning("[" + scriptName + "] " + message);
    }

    /**
     * Logs an error message to the client
     * @param scriptName The name of the script
     * @param message The message to log
     */
    public void logError(String scriptName, String message) {
        scriptManager.logError("[" + scriptName + "] " + message);
    }

    /**
     * Logs a debug message to the client
     * @param scriptName The name of the script
     * @param message The message to log
     */
    public void logDebug(String scriptName, String message) {
        scriptManager.logDebug("[" + scriptName + "] " + message);
    }

    /**
     * Injects the API into the Rhino script context
     * @param context The Rhino context
     * @param scope The script scope
     * @param scriptName The name of the script
     */
    public void injectInto(Context context, Scriptable scope, String scriptName) {
        // Add our API as a global object
        scope.put("godlikeAPI", scope, this);

        // Add direct references to important objects for easier access
        scope.put("client", scope, Context.javaToJS(client, scope));
        scope.put("clientThread", scope, Context.javaToJS(clientThread, scope));
        scope.put("plugin", scope, Context.javaToJS(plugin, scope));
        scope.put("inputManager", scope, Context.javaToJS(inputManager, scope));
        scope.put("scriptManager", scope, Context.javaToJS(scriptManager, scope));

        // Add script name for logging
        scope.put("scriptName", scope, scriptName);

        // Set up Java packages with a JavaScript-friendly approach
        try {
            String packageImportCode =
                    "function importPackage(packageName) {\n" +
                            "  Packages[packageName] = Packages[packageName] || {};\n" +
                            "  return Packages[packageName];\n" +
                            "}\n" +
                            "var runelite = importPackage('net.runelite');\n" +
                            "var rlapi = importPackage('net.runelite.api');\n" +
                            "var rlclient = importPackage('net.runelite.client');\n" +
                            "var java = importPackage('java');\n" +
                            "var awt = importPackage('java.awt');\n" +
                            "var swing = importPackage('javax.swing');\n" +
                            "var util = importPackage('java.util');\n";

            // The source name and starting line given here appear in Rhino error messages. This is
            // the only evaluation that is caught; an exception from any later evaluateString
            // propagates out of injectInto.
            context.evaluateString(scope, packageImportCode, "package-imports", 1, null);
        } catch (Exception e) {
            logError(scriptName, "Error setting up Java packages: " + e.getMessage());
        }

        // Import common classes directly
        importClass(context, scope, "java.awt.Point");
        importClass(context, scope, "java.awt.Rectangle");
        importClass(context, scope, "java.awt.Color");
        importClass(context, scope, "java.util.ArrayList");
        importClass(context, scope, "java.util.HashMap");

        // Import common RuneLite classes
        importClass(context, scope, "net.runelite.api.coords.LocalPoint");
        importClass(context, scope, "net.runelite.api.coords.WorldPoint");
        importClass(context, scope, "net.runelite.api.Player");
        importClass(context, scope, "net.runelite.api.NPC");
        importClass(context, scope, "net.runelite.api.GameObject");
        // Order matters: both java.awt.Point and this class bind the bare name "Point", and the
        // later put wins, so scripts see net.runelite.api.Point under that name.
        importClass(context, scope, "net.runelite.api.Point");

        // Import common Godlike classes
        importClass(context, scope, "com.talberix.Input.InputManager");

        // Add direct logging functions
        String logFunctionScript =
                "function log(message) { " +
                        "  godlikeAPI.log(scriptName, message); " +
                        "  return message; " +
                        "}";
        // The log helpers look up scriptName and godlikeAPI when they are called, and return the
        // message so calls can be chained.
        context.evaluateString(scope, logFunctionScript, "log-function", 1, null);

        // Add log level functions
        String extraLogFunctions =
                "function logWarning(message) { godlikeAPI.logWarning(scriptName, message); return message; }\n" +
                        "function logError(message) { godlikeAPI.logError(scriptName, message); return message; }\n" +
                        "function logDebug(message) { godlikeAPI.logDebug(scriptName, message); return message; }\n";
        context.evaluateString(scope, extraLogFunctions, "log-extra-functions", 1, null);

        // Create a simplified 'context' object bundling the injected objects
        String contextScript =
                "var context = {" +
                        "  client: client," +
                        "  clientThread: clientThread," +
                        "  plugin: plugin," +
                        "  inputManager: inputManager," +
                        "  scriptManager: scriptManager," +
                        "  scriptName: scriptName," +
                        "  api: godlikeAPI" +
                        "};\n";
        // This runs at once and reads the globals put above, so it must stay after those scope.put
        // calls.
        context.evaluateString(scope, contextScript, "context-object", 1, null);

        // Add function to help with client thread
        String runOnClientThreadScript =
                "function runOnClientThread(fn) {\n" +
                        "  clientThread.invoke(new java.lang.Runnable({\n" +
                        "    run: fn\n" +
                        "  }));\n" +
                        "}\n";
        // The JS wrapper passes fn as the Runnable's run method and returns nothing to the script.
        context.evaluateString(scope, runOnClientThreadScript, "client-thread-helper", 1, null);

        // Add helper function for importing classes dynamically
        String importFunctionScript =
                "function importJavaClass(className) {\n" +
                        "  return godlikeAPI.importClass(className);\n" +
                        "}\n";
        context.evaluateString(scope, importFunctionScript, "import-function", 1, null);

        // Enhanced Java language support
        String rhinoScript =
                "// Define a more flexible import system\n" +
                        "var JavaImporter = function(packages) {\n" +
                        "  var importer = {};\n" +
                        "  var p = packages || [];\n" +
                        "  for (var i = 0; i < p.length; i++) {\n" +
                        "    importPackage(p[i]);\n" +
                        "  }\n" +
                        "  return importer;\n" +
                        "};\n" +
                        "\n" +
                        "// Simple wrapper for class creation\n" +
                        "function defineClass(classBody) {\n" +
                        "  return new JavaAdapter(java.lang.Object, classBody);\n" +
                        "}\n";
        // defineClass builds a Rhino JavaAdapter over java.lang.Object. createBot below calls it
        // when invoked, so it must be defined before any script calls createBot.
        context.evaluateString(scope, rhinoScript, "enhanced-java-support", 1, null);

        // Add game-specific helper functions
        String runeliteHelpers =
                "// Get the closest NPC matching a name or ID\n" +
                        "function findNPC(nameOrId) {\n" +
                        "  return godlikeAPI.findNearestNPC(nameOrId);\n" +
                        "}\n" +
                        "\n" +
                        "// Get the closest GameObject matching a name or ID\n" +
                        "function findGameObject(nameOrId) {\n" +
                        "  return godlikeAPI.findNearestGameObject(nameOrId);\n" +
                        "}\n" +
                        "\n" +
                        "// Get the current player position as WorldPoint\n" +
                        "function getWorldLocation() {\n" +
                        "  return godlikeAPI.getPlayerWorldLocation();\n" +
                        "}\n" +
                        "\n" +
                        "// Click on a game object by ID\n" +
                        "function clickObject(objectId) {\n" +
                        "  return godlikeAPI.clickGameObject(objectId);\n" +
                        "}\n" +
                        "\n" +
                        "// Click on an NPC by ID or name\n" +
                        "function clickNPC(npcNameOrId) {\n" +
                        "  return godlikeAPI.clickNPC(npcNameOrId);\n" +
                        "}\n" +
                        "\n" +
                        "// Get the player's current skill levels\n" +
                        "function getSkillLevels() {\n" +
                        "  return godlikeAPI.getSkillLevels();\n" +
                        "}\n" +
                        "\n" +
                        "// Check if player is moving\n" +
                        "function isMoving() {\n" +
                        "  return godlikeAPI.isPlayerMoving();\n" +
                        "}\n" +
                        "\n" +
                        "// Get nearby players\n" +
                        "function getNearbyPlayers() {\n" +
                        "  return godlikeAPI.getNearbyPlayers();\n" +
                        "}\n";
        context.evaluateString(scope, runeliteHelpers, "runelite-helpers", 1, null);

        // Add utility functions for scripts
        String utilityFunctions =
                "// Sleep for the specified number of milliseconds\n" +
                        "function sleep(ms) {\n" +
                        "  java.lang.Thread.sleep(ms);\n" +
                        "}\n" +
                        "\n" +
                        "// Format a number with commas (e.g. 1,234,567)\n" +
                        "function formatNumber(num) {\n" +
                        "  return new java.text.DecimalFormat('#,###').format(num);\n" +
                        "}\n" +
                        "\n" +
                        "// Get random int between min and max (inclusive)\n" +
                        "function getRandomInt(min, max) {\n" +
                        "  return Math.floor(Math.random() * (max - min + 1)) + min;\n" +
                        "}\n" +
                        "\n" +
                        "// Check if there's text in the game chat matching a pattern\n" +
                        "function chatContains(pattern) {\n" +
                        "  return godlikeAPI.chatContains(pattern);\n" +
                        "}\n";
        // sleep blocks whichever thread runs it, including the client thread when it is called
        // inside runOnClientThread. In getRandomInt, min=1 and max=6 give floor(random*6)+1, so
        // the result is 1 to 6 with both ends included.
        context.evaluateString(scope, utilityFunctions, "utility-functions", 1, null);

        // Add an example implementation
        String exampleClassScript =
                "// Example of how to create a custom class in JavaScript\n" +
                        "function createBot(name) {\n" +
                        "  return defineClass({\n" +
                        "    name: name,\n" +
                        "    isRunning: false,\n" +
                        "    start: function() {\n" +
                        "      this.isRunning = true;\n" +
                        "      log('Bot ' + this.name + ' started');\n" +
                        "      return this;\n" +
                        "    },\n" +
                        "    stop: function() {\n" +
                        "      this.isRunning = false;\n" +
                        "      log('Bot ' + this.name + ' stopped');\n" +
                        "      return this;\n" +
                        "    },\n" +
                        "    toString: function() {\n" +
                        "      return 'Bot[name=' + this.name + ', running=' + this.isRunning + ']';\n" +
                        "    }\n" +
                        "  });\n" +
                        "}\n";
        context.evaluateString(scope, exampleClassScript, "class-example", 1, null);
    }

    /**
     * Import a Java class into the script environment
     * @param className The full class name to import
     * @return The imported class
     */
    public Class<?> importClass(String className) {
        try {
            // Returns null when no Rhino Context is bound to the calling thread. Failures are
            // logged under the fixed name "script", not under the caller's script name.
            Context cx = Context.getCurrentContext();
            if (cx == null) {
                logError("script", "No active JavaScript context");
                return null;
            }

            Scriptable scope = cx.initStandardObjects();
            return importClass(cx, scope, className);
        } catch (Exception e) {
            logError("script", "Failed to import class: " + e.getMessage());
            return null;
        }
    }

    /**
     * Implementation of class import with Rhino context
     */
    private Class<?> importClass(Context cx, Scriptable scope, String className) {
        try {
            // A class already imported is taken from the cache, and still bound in this scope below
            Class<?> clazz = importedClassCache.get(className);
            if (clazz == null) {
                // Import the class
                clazz = Class.forName(className);
            }

            // Extract the class name without package for easy access
            String simpleName = className;
            if (className.contains(".")) {
                // Only the part after the last dot is bound in scope, for example
                // "net.runelite.api.NPC" becomes "NPC". Classes with the same simple name
                // overwrite each other.
                simpleName = className.substring(className.lastIndexOf('.') + 1);
            }

            // Add to scope
            Object javaClassObj = Context.javaToJS(clazz, scope);
            scope.put(simpleName, scope, javaClassObj);

            // Cache the import
            importedClassCache.put(className, clazz);

            return clazz;
        } catch (ClassNotFoundException e) {
            logError("script", "Could not import class: " + className + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Run a function on the client thread
     * @param function The function to run
     * @param scope The script scope
     * @return The result of the function
     */
    public Object runOnClientThread(final Function function, final Scriptable scope) {
        final Object[] result = new Object[1];

        // The lambda enters its own Rhino Context because Rhino binds a Context to one thread, so
        // the caller's Context cannot be used here. The caller waits for it to run; if the call
        // throws, the error is logged and result[0] stays null.
        CompletableFuture.runAsync(() -> {
            try {
                Context cx = Context.enter();
                try {
                    result[0] = function.call(cx, scope, scope, new Object[0]);
                } finally {
                    // Every Context.enter must be paired with an exit on the same thread, even
                    // when the call throws.
                    Context.exit();
                }
            } catch (Exception e) {
                logError("script", "Error in client thread function: " + e.getMessage());
            }
        }, clientThread::invoke).join();

        return result[0];
    }

    /**
     * Checks if the game chat contains the specified text
     * @param pattern The text pattern to search for
     * @return true if the pattern is found in the chat
     */
    public boolean chatContains(String pattern) {
        if (!client.isClientThread()) {
            final boolean[] result = new boolean[1];
            // The nested call runs on the client thread, where isClientThread() is true, so it
            // does not redirect again.
            CompletableFuture.runAsync(() -> {
                result[0] = chatContains(pattern);
            }, clientThread::invoke).join();
            return result[0];
        }

        // Chat history is not searched yet; this always returns false
        return false;
    }

    /**
     * Gets the player's current location in scene coordinates
     * @return The scene point of the player
     */
    public Point getPlayerLocation() {
        if (!client.isClientThread()) {
            final Point[] result = new Point[1];
            CompletableFuture.runAsync(() -> {
                result[0] = getPlayerLocation();
            }, clientThread::invoke).join();
            return result[0];
        }

        // This returns scene coordinates, not world coordinates. It returns null when there is no
        // local player or no local location.
        if (client.getLocalPlayer() != null) {
            LocalPoint localPoint = client.getLocalPlayer().getLocalLocation();
            if (localPoint != null) {
                return new Point(localPoint.getSceneX(), localPoint.getSceneY());
            }
        }
        return null;
    }

    /**
     * Gets the player's current world location
     * @return The world point of the player
     */
    public WorldPoint getPlayerWorldLocation() {
        if (!client.isClientThread()) {
            final WorldPoint[] result = new WorldPoint[1];
            CompletableFuture.runAsync(() -> {
                result[0] = getPlayerWorldLocation();
            }, clientThread::invoke).join();
            return result[0];
        }

        if (client.getLocalPlayer() != null) {
            return client.getLocalPlayer().getWorldLocation();
        }
        return null;
    }

    /**
     * Gets the current RuneLite world number
     * @return The world number
     */
    public int getWorldNumber() {
        // Unlike the other getters, this one reads the client without moving to the client thread.
        return client.getWorld();
    }

    /**
     * Finds the nearest NPC with the given name or ID
     * @param nameOrId The NPC name or ID to search for
     * @return The nearest matching NPC or null if none found
     */
    public NPC findNearestNPC(final Object nameOrId) {
        if (!client.isClientThread()) {
            final NPC[] result = new NPC[1];
            CompletableFuture.runAsync(() -> {
                result[0] = findNearestNPC(nameOrId);
            }, clientThread::invoke).join();
            return result[0];
        }

        final List<NPC> npcs = client.getNpcs();
        if (npcs == null || npcs.isEmpty()) {
            return null;
        }

        final WorldPoint playerLocation = client.getLocalPlayer().getWorldLocation();

        // Handle NPC ID
        if (nameOrId instanceof Number) {
            // Rhino passes JS numbers as Double, so intValue truncates, for example 3010.0 becomes
            // 3010.
            final int id = ((Number) nameOrId).intValue();
            return npcs.stream()
                    .filter(npc -> npc.getId() == id)
                    .min((a, b) -> {
                        int distA = a.getWorldLocation().distanceTo(playerLocation);
                        int distB = b.getWorldLocation().distanceTo(playerLocation);
                        return Integer.compare(distA, distB);
                    })
                    .orElse(null);
        }

        // Handle NPC name
        if (nameOrId instanceof String) {
            final String name = (String) nameOrId;
            return npcs.stream()
                    .filter(npc -> npc.getName() != null && npc.getName().equalsIgnoreCase(name))
                    .min((a, b) -> {
                        int distA = a.getWorldLocation().distanceTo(playerLocation);
                        int distB = b.getWorldLocation().distanceTo(playerLocation);
                        return Integer.compare(distA, distB);
                    })
                    .orElse(null);
        }

        // Any argument that is neither a Number nor a String, including null, finds nothing.
        return null;
    }

    /**
     * Finds the nearest game object with the given ID
     * @param id The object ID to search for
     * @return The nearest matching game object or null if none found
     */
    public GameObject findNearestGameObject(final int id) {
        if (!client.isClientThread()) {
            final GameObject[] result = new GameObject[1];
            CompletableFuture.runAsync(() -> {
                result[0] = findNearestGameObject(id);
            }, clientThread::invoke).join();
            return result[0];
        }

        // Scene tiles are not searched yet; this always returns null
        return null;
    }

    /**
     * Clicks on a game object with the given ID
     * @param objectId The object ID to click on
     * @return true if the operation was successful
     */
    public boolean clickGameObject(final int objectId) {
        if (!client.isClientThread()) {
            final boolean[] result = new boolean[1];
            CompletableFuture.runAsync(() -> {
                result[0] = clickGameObject(objectId);
            }, clientThread::invoke).join();
            return result[0];
        }

        GameObject object = findNearestGameObject(objectId);
        if (object != null) {
            // A null canvas location means nothing is clicked and the method returns false.
            net.runelite.api.Point clickPoint = object.getCanvasLocation();
            if (clickPoint != null) {
                inputManager.click(InputManager.MouseButton.LEFT, clickPoint.getX(), clickPoint.getY());
                return true;
            }
        }
        return false;
    }

    /**
     * Clicks on an NPC with the given name or ID
     * @param nameOrId The NPC name or ID to click on
     * @return true if the operation was successful
     */
    public boolean clickNPC(final Object nameOrId) {
        if (!client.isClientThread()) {
            final boolean[] result = new boolean[1];
            CompletableFuture.runAsync(() -> {
                result[0] = clickNPC(nameOrId);
            }, clientThread::invoke).join();
            return result[0];
        }

        NPC npc = findNearestNPC(nameOrId);
        if (npc != null) {
            // A null tile polygon means nothing is clicked and the method returns false.
            Polygon tilePoly = npc.getCanvasTilePoly();
            if (tilePoly != null) {
                Rectangle bounds = tilePoly.getBounds();
                // The click goes to the centre of the polygon's bounding box, for example x=100
                // and width=41 give 100+20=120.
                int x = bounds.x + bounds.width / 2;
                int y = bounds.y + bounds.height / 2;
                inputManager.click(InputManager.MouseButton.LEFT, x, y);
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the player's current skill levels
     * @return A map of skill names to their current levels
     */
    public Map<String, Integer> getSkillLevels() {
        if (!client.isClientThread()) {
            final Map<String, Integer>[] result = new Map[1];
            CompletableFuture.runAsync(() -> {
                result[0] = getSkillLevels();
            }, clientThread::invoke).join();
            return result[0];
        }

        // Placeholder implementation: skills are not read yet, so the map stays empty
        Map<String, Integer> skillLevels = new HashMap<>();

        return skillLevels;
    }

    /**
     * Checks if the player is currently moving
     * @return true if the player is moving
     */
    public boolean isPlayerMoving() {
        if (!client.isClientThread()) {
            final boolean[] result = new boolean[1];
            CompletableFuture.runAsync(() -> {
                result[0] = isPlayerMoving();
            }, clientThread::invoke).join();
            return result[0];
        }

        Player player = client.getLocalPlayer();
        // Moving means a pose other than the idle one, such as walking or running, whatever the
        // player is animating. A missing local player gives false.
        return player != null && player.getPoseAnimation() != player.getIdlePoseAnimation();
    }

    /**
     * Gets a list of nearby players
     * @return A list of nearby players
     */
    public List<Player> getNearbyPlayers() {
        if (!client.isClientThread()) {
            final List<Player>[] result = new List[1];
            CompletableFuture.runAsync(() -> {
                result[0] = getNearbyPlayers();
            }, clientThread::invoke).join();
            return result[0];
        }

        List<Player> players = client.getPlayers();
        // Missing players or a missing local player yield an empty mutable list, never null.
        if (players == null) return new ArrayList<>();

        final Player localPlayer = client.getLocalPlayer();
        if (localPlayer == null) return new ArrayList<>();

        final WorldPoint playerLocation = localPlayer.getWorldLocation();
        return players.stream()
                .filter(p -> p != localPlayer)
                .filter(p -> p.getWorldLocation().distanceTo(playerLocation) <= 15)
                .collect(Collectors.toList());
    }

    /**
     * Handles script exceptions by logging the full stack trace
     * to the RuneLite client for better debugging
     */
    public void handleScriptException(String scriptName, Exception e) {
        // getMessage may be null, in which case "null" is logged.
        logError(scriptName, "Script exception: " + e.getMessage());

        // Log some useful stack trace information
        StringBuilder stackTrace = new StringBuilder();
        // This is the Java stack of the exception, and each frame is indented by four spaces on
        // its own line.
        for (StackTraceElement element : e.getStackTrace()) {
            stackTrace.append("    at ").append(element.toString()).append("\n");
        }

        logError(scriptName, "Stack trace:\n" + stackTrace);
    }

    // Getters for core components

    public Client getClient() {
        return client;
    }

    public ClientThread getClientThread() {
        return clientThread;
    }

    public GodlikePlugin getPlugin() {
        return plugin;
    }

    public InputManager getInputManager() {
        return inputManager;
    }

    public ScriptManager getScriptManager() {
        return scriptManager;
    }
}
