/*
 * Prepares a Rhino scope so that a script can reach the plugin's services. injectInto first puts
 * Java objects and the script name into the scope as globals. It then evaluates short JavaScript
 * sources that define log helpers, a global context object, and wrapper functions over threadUtils
 * and gameAPI. The order matters because each evaluated source refers to those globals; the caller
 * supplies the Context and scope.
 */
package com.talberix.Scripts.api;

import com.talberix.GodlikePlugin;
import com.talberix.Input.InputManager;
import com.talberix.Scripts.ScriptManager;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Handles integration of Java objects and methods with JavaScript contexts.
 * Responsible for making Java services available to JavaScript.
 */
@Singleton
public class JavaScriptIntegration {

    /**
     * Each injected service below is handed to scripts as a global of the same name in
     * addCoreObjectsToScope.
     */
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

    @Inject
    private ScriptLogger logger;

    @Inject
    private GameAPI gameAPI;

    @Inject
    private ThreadUtils threadUtils;

    /**
     * Sets up the JavaScript context with all required Java objects and methods.
     */
    public void injectInto(Context context, Scriptable scope, String scriptName) {
        // Order matters: the later steps evaluate JavaScript that names logger, scriptName and the
        // other globals, so running createContextObject first would fail with a ReferenceError for
        // client.
        addCoreObjectsToScope(scope, scriptName);
        addLoggingFunctionsToScope(context, scope);
        // The context object copies the current values of the globals; reassigning a global such
        // as scriptName afterwards does not change context.scriptName.
        createContextObject(context, scope);
        addUtilityFunctions(context, scope);
    }

    /**
     * logger, gameAPI and threadUtils go in as plain Java objects, the other five services are
     * wrapped with Context.javaToJS, and scriptName is a plain string that the log helpers read on
     * every call.
     */
    private void addCoreObjectsToScope(Scriptable scope, String scriptName) {
        // Core Java objects
        scope.put("logger", scope, logger);
        scope.put("gameAPI", scope, gameAPI);
        scope.put("threadUtils", scope, threadUtils);

        // Wrap objects for JavaScript access
        scope.put("client", scope, Context.javaToJS(client, scope));
        scope.put("clientThread", scope, Context.javaToJS(clientThread, scope));
        scope.put("plugin", scope, Context.javaToJS(plugin, scope));
        scope.put("inputManager", scope, Context.javaToJS(inputManager, scope));
        scope.put("scriptManager", scope, Context.javaToJS(scriptManager, scope));

        // Script metadata
        scope.put("scriptName", scope, scriptName);
    }

    /**
     * Each helper forwards scriptName and the message to the matching ScriptLogger method and
     * returns the message, so var x = log("hi") both logs "[name] hi" and sets x to "hi".
     */
    private void addLoggingFunctionsToScope(Context context, Scriptable scope) {
        String logFunctionScript =
                "function log(message) { " +
                        "  logger.log(scriptName, message); " +
                        "  return message; " +
                        "}";

        // The third argument names the source in Rhino error messages, the fourth is its starting
        // line, and the security domain is null.
        context.evaluateString(scope, logFunctionScript, "log-function", 1, null);

        // Extended logging functions
        String extraLogFunctions =
                "function logWarning(message) { logger.logWarning(scriptName, message); return message; }\n" +
                        "function logError(message) { logger.logError(scriptName, message); return message; }\n" +
                        "function logDebug(message) { logger.logDebug(scriptName, message); return message; }\n";

        context.evaluateString(scope, extraLogFunctions, "log-extra-functions", 1, null);
    }

    private void createContextObject(Context context, Scriptable scope) {
        String contextScript =
                "var context = {" +
                        "  client: client," +
                        "  clientThread: clientThread," +
                        "  plugin: plugin," +
                        "  inputManager: inputManager," +
                        "  scriptManager: scriptManager," +
                        "  scriptName: scriptName," +
                        "  logger: logger," +
                        "  gameAPI: gameAPI," +
                        "  threadUtils: threadUtils" +
                        "};\n";

        context.evaluateString(scope, contextScript, "context-object", 1, null);
    }

    /**
     * runOnClientThread wraps fn, with this as its scope (the top-level scope when the helper is
     * called as a plain function), in a Runnable from ThreadUtils.wrapJavaScriptFunction. It
     * passes that Runnable to the one-argument overload, which runs it at once on the client
     * thread or queues it otherwise. The helper returns nothing, and any errors are logged under
     * the name script.
     */
    private void addUtilityFunctions(Context context, Scriptable scope) {
        // Client thread helper functions that use ThreadUtils
        String runOnClientThreadScript =
                "function runOnClientThread(fn) {\n" +
                        "  threadUtils.runOnClientThread(threadUtils.wrapJavaScriptFunction(fn, this, logger));\n" +
                        "}\n";

        context.evaluateString(scope, runOnClientThreadScript, "client-thread-helper", 1, null);

        // Advanced utility functions
        String advancedUtilityFunctions =
                "// Safely run code that accesses client data on the client thread\n" +
                        "function safeClientAccess(fn) {\n" +
                        "  return threadUtils.safeExecuteOnClientThread(fn, this, logger);\n" +
                        "}\n";

        // Waits for fn on the client thread and returns its result, or null if it failed.
        context.evaluateString(scope, advancedUtilityFunctions, "advanced-utility-functions", 1, null);

        // Other utility functions
        String utilityFunctions =
                "// Sleep for the specified number of milliseconds\n" +
                        "function sleep(ms) {\n" +
                        "  java.lang.Thread.sleep(ms);\n" +
                        "}\n\n" +

                        "// Format a number with commas (e.g. 1,234,567)\n" +
                        "function formatNumber(num) {\n" +
                        "  return new java.text.DecimalFormat('#,###').format(num);\n" +
                        "}\n\n" +

                        "// Get random int between min and max (inclusive)\n" +
                        "function getRandomInt(min, max) {\n" +
                        "  return Math.floor(Math.random() * (max - min + 1)) + min;\n" +
                        "}\n\n" +

                        "// Check if there's text in the game chat matching a pattern\n" +
                        "function chatContains(pattern) {\n" +
                        "  return gameAPI.chatContains(pattern);\n" +
                        "}\n" +

                        "// Get the player's current location\n" +
                        "function getPlayerLocation() {\n" +
                        "  return gameAPI.getPlayerLocation();\n" +
                        "}\n\n" +

                        "// Get the current world number\n" +
                        "function getWorldNumber() {\n" +
                        "  return gameAPI.getWorldNumber();\n" +
                        "}\n\n" +

                        "// Check if player is logged in\n" +
                        "function isLoggedIn() {\n" +
                        "  return gameAPI.isLoggedIn();\n" +
                        "}\n\n" +

                        "// Get player's combat level\n" +
                        "function getCombatLevel() {\n" +
                        "  return gameAPI.getCombatLevel();\n" +
                        "}\n";

        // getRandomInt(1, 6) floors Math.random() * 6 to 0..5 and adds 1, giving 1 to 6;
        // formatNumber groups digits with the default locale's separators; chatContains treats its
        // pattern as a regular expression; sleep blocks whichever thread calls it.
        context.evaluateString(scope, utilityFunctions, "utility-functions", 1, null);
    }
}
