package com.talberix.Scripts;

import com.talberix.GodlikePlugin;
import com.talberix.Input.InputManager;
import com.talberix.Scripts.api.GameAPI;
import com.talberix.Scripts.api.JavaScriptIntegration;
import com.talberix.Scripts.api.ScriptLogger;
import com.talberix.Scripts.api.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.task.Schedule;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to manage the JavaScript (Rhino engine) scripts.
 */
@Singleton
public class ScriptManager 
{
    private static final Logger log = LoggerFactory.getLogger(ScriptManager.class);
    /**
     * Resolved once at class load from user.home, e.g. "<home>/.runelite/scripts".
     */
    public static final String SCRIPTS_DIR = System.getProperty("user.home") + File.separator + ".runelite" + File.separator + "scripts";
    
    // Version property
    private String version = "unknown";
    
    // Flag to track Rhino availability
    private boolean rhinoAvailable = false;

    @Inject
    private Client client;

    @Inject
    private ClientThread clientThread;
    
    @Inject
    private GodlikePlugin plugin;

    @Inject
    private InputManager inputManager;
    
    @Inject
    private ScriptLogger logger;
    
    @Inject
    private ThreadUtils threadUtils;
    
    @Inject
    private GameAPI gameAPI;
    
    @Inject
    private JavaScriptIntegration jsIntegration;
    
    // Map to store script contexts
    private final Map<String, ScriptContext> scriptContexts = new ConcurrentHashMap<>();
    
    // Executor for file watching
    private ExecutorService watcherService;
    private WatchService watchService;
    private boolean isWatching = false;
    
    // Executor for script execution
    private ExecutorService scriptExecutor;
    
    // Track the currently running script
    private String currentlyRunningScript = null;
    
    // Console panel reference
    private ScriptConsolePanel consolePanel;

    /**
     * The executor is created even when scripts are disabled. In that case rhinoAvailable stays
     * false and runScript returns before submitting anything.
     */
    public void init() 
    {
        // Initialize the script executor
        scriptExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Script-Execution-Thread");
            // Daemon, so a script blocked in a long call does not keep the JVM alive on exit.
            t.setDaemon(true);
            return t;
        });
        
        // Load version information
        loadVersion();
        
        // Create scripts directory if it doesn't exist and scripts are enabled
        if (plugin.getConfig().enableScripts()) {
            createScriptsDirectory();
            
            // Initialize the Rhino engine in a safe way
            logInfo("Testing Rhino JavaScript engine...");
            // initializeRhinoEngine catches its own exceptions; this outer catch only guards
            // anything that escapes.
            try {
                initializeRhinoEngine();
            } catch (Exception e) {
                logError("Rhino test threw an exception: " + e.getMessage());
            }
            
            // Load script files
            loadScripts();
            
            // Scripts are loaded either way; without Rhino they can be listed but runScript
            // refuses them.
            if (rhinoAvailable) {
                logInfo("Script Manager initialized with " + scriptContexts.size() + " scripts (with full JVM access enabled)");
            } else {
                logWarning("Script Manager initialized with " + scriptContexts.size() + " scripts (JavaScript engine is not available - scripts can be loaded but not executed)");
            }
            
            // Start file watcher if auto-reload is enabled
            if (plugin.getConfig().autoReloadScripts()) {
                startFileWatcher();
            }
        } else {
            logInfo("Script Manager initialized (scripts disabled)");
        }
    }
    
    /**
     * Create the scripts directory if it doesn't exist
     */
    private void createScriptsDirectory() {
        File scriptsDir = new File(SCRIPTS_DIR);
        if (!scriptsDir.exists()) {
            boolean created = scriptsDir.mkdirs();
            if (created) {
                logInfo("Created scripts directory at: " + scriptsDir.getAbsolutePath());
            } else {
                logWarning("Failed to create scripts directory at: " + scriptsDir.getAbsolutePath());
            }
        } else {
            logInfo("Using scripts directory: " + scriptsDir.getAbsolutePath());
        }
    }
    
    /**
     * Initialize the Rhino engine in a safe way
     */
    private void initializeRhinoEngine() {
        try {
            // Print some diagnostic information
            logInfo("Java version: " + System.getProperty("java.version"));
            logInfo("Java VM name: " + System.getProperty("java.vm.name"));
            logInfo("OS name: " + System.getProperty("os.name"));
            logInfo("OS arch: " + System.getProperty("os.arch"));
            logInfo("User dir: " + System.getProperty("user.dir"));
            
            logInfo("Testing Rhino JavaScript engine...");
            
            // Test that Rhino is working by running a simple script
            Context testContext = Context.enter();
            // Each enter must be paired with an exit on the same thread, even when evaluation
            // throws.
            try {
                Scriptable testScope = testContext.initStandardObjects();
                
                // Run a simple test script
                Object result = testContext.evaluateString(testScope, "1 + 1", "test", 1, null);
                logInfo("JavaScript test successful: 1 + 1 = " + Context.toString(result));
                
                // Test a more complex script with function
                testContext.evaluateString(testScope, "function testFunction() { return 'Hello from JavaScript!'; }", "test", 1, null);
                // The previous evaluation defined testFunction as a global in testScope, so it is
                // read back from there.
                Object functionObj = testScope.get("testFunction", testScope);
                if (functionObj instanceof Function) {
                    Function function = (Function) functionObj;
                    Object callResult = function.call(testContext, testScope, testScope, new Object[0]);
                    logInfo("JavaScript function test successful: " + Context.toString(callResult));
                }
            } finally {
                // Always exit the context
                Context.exit();
            }
            
            // Create an example script to demonstrate Rhino capabilities
            createRhinoExampleScript();
            
            // If we got here, Rhino is available
            rhinoAvailable = true;
            // Reached only after both test evaluations succeed; rhinoAvailable gates every later
            // run, stop and loop.
            logInfo("Rhino JavaScript engine initialized successfully");
        } catch (Exception e) {
            rhinoAvailable = false;
            logError("Failed to initialize Rhino: " + e.getMessage());
            
            // Print more details about the exception
            StringBuilder stackInfo = new StringBuilder();
            StackTraceElement[] stackTrace = e.getStackTrace();
            // Logs at most 10 frames: a 40-frame trace prints its first 10.
            for (int i = 0; i < Math.min(stackTrace.length, 10); i++) {
                stackInfo.append("\n    at ").append(stackTrace[i].toString());
            }
            logError("Detailed exception info: " + stackInfo.toString());
            
            // Check if Rhino library is available
            if (e.getMessage() != null && e.getMessage().contains("ClassNotFoundException")) {
                logError("Rhino library not found. Make sure you have the correct dependency in your pom.xml:");
                logError("<dependency>\n    <groupId>org.mozilla</groupId>\n    <artifactId>rhino</artifactId>\n    <version>1.7.14</version>\n</dependency>");
            }
            
            // Check whether the Rhino Context class can be loaded
            try {
                Class.forName("org.mozilla.javascript.Context");
                logInfo("Rhino Context class is available");
            } catch (ClassNotFoundException ex) {
                logError("Rhino Context class not found - check your dependencies");
            }
        }
    }
    
    /**
     * Load all scripts from the scripts directory
     */
    private void loadScripts() {
        File scriptsDirectory = new File(SCRIPTS_DIR);
        if (!scriptsDirectory.exists() || !scriptsDirectory.isDirectory()) {
            logWarning("Scripts directory does not exist: " + scriptsDirectory.getAbsolutePath());
            return;
        }

        File[] scriptFiles = scriptsDirectory.listFiles((dir, name) -> name.endsWith(".js"));
        // listFiles returns null on an I/O error, handled the same as no files.
        if (scriptFiles == null || scriptFiles.length == 0) {
            logInfo("No JavaScript scripts found in: " + scriptsDirectory.getAbsolutePath());
            return;
        }

        for (File scriptFile : scriptFiles) {
            try {
                // The key is the file name minus ".js", e.g. "bot.js" becomes "bot"; the filter
                // above guarantees the suffix.
                String scriptName = scriptFile.getName();
                // Remove extension
                String scriptKey = scriptName.substring(0, scriptName.length() - 3);

                String content = Files.readString(scriptFile.toPath(), StandardCharsets.UTF_8);
                long lastModified = scriptFile.lastModified();
                
                // Store the script content
                if (scriptContexts.containsKey(scriptKey)) {
                    // An existing entry is updated in place, so a running script keeps its flag
                    // and wrapper.
                    ScriptContext context = scriptContexts.get(scriptKey);
                    context.setContent(content, lastModified);
                } else {
                    scriptContexts.put(scriptKey, new ScriptContext(scriptKey, content, lastModified));
                }

                logInfo("Successfully loaded script: " + scriptName);
            } catch (IOException e) {
                logError("Error loading script: " + scriptFile.getName() + " - " + e.getMessage());
            }
        }
        
        // Update console panel if it exists
        if (consolePanel != null) {
            consolePanel.updateScriptsList();
        }
    }

    /**
     * Run a script with full JVM access
     */
    public synchronized void runScript(String scriptName) {
        ScriptContext context = scriptContexts.get(scriptName);
        if (context == null) {
            logError("Script not found: " + scriptName);
            return;
        }
        
        if (context.isRunning()) {
            logWarning("Script is already running: " + scriptName);
            return;
        }
        
        // Check if another script is running
        if (currentlyRunningScript != null) {
            // Only one script may run at a time. The slot is claimed below, before start-up is
            // submitted, so a second request made during start-up is refused here.
            logWarning("Cannot run script: " + scriptName + ". Another script is already running: " + currentlyRunningScript);
            return;
        }
        
        // Check if Rhino is available
        if (!rhinoAvailable) {
            logError("Cannot run script '" + scriptName + "': JavaScript engine is not available on this system. " +
                     "Scripts can still be loaded but cannot be executed.");
            return;
        }

        currentlyRunningScript = scriptName;
        // Execute the script in a Rhino script engine with full access
        scriptExecutor.submit(() -> {
            // The whole start-up runs on the single script thread, where the wrapper's context is
            // bound.
            try {
                // Create a new wrapper for this script execution
                ScriptEngineWrapper wrapper = new ScriptEngineWrapper(scriptName);
                
                try {
                    logInfo("Successfully created JavaScript context for script: " + scriptName);
                    
                    // Add the runtime context
                    injectRuntimeContext(wrapper.getContext(), wrapper.getScope(), scriptName);
                    
                    // Get the script content
                    String scriptContent = context.getContent();

                    // Evaluate the script
                    wrapper.getContext().evaluateString(wrapper.getScope(), scriptContent, scriptName, 1, null);
                    
                    // Call the init function if it exists
                    try {
                        // Run init in background thread
                        callScriptFunctionSync(wrapper.getContext(), wrapper.getScope(), "init");
                    } catch (Exception e) {
                        logError("Error in init: " + e.getMessage());
                    }
                    
                    // Run initSync on client thread
                    try {
                        // Called from the script thread, invoke queues the task for the client
                        // thread rather than running it, so initSync can run after start() below
                        // has already returned.
                        clientThread.invoke(() -> {
                            Context syncContext = null;
                            try {
                                // The wrapper's context is entered on the script thread and a
                                // Rhino context is bound to the thread that entered it, so the
                                // client thread enters its own and reuses only the shared scope.
                                syncContext = Context.enter();
                                callScriptFunctionSync(syncContext, wrapper.getScope(), "initSync");
                            } catch (Exception e) {
                                logError("Error in initSync: " + e.getMessage());
                            } finally {
                                if (syncContext != null) {
                                    Context.exit();
                                }
                            }
                        });
                    } catch (Exception e) {
                        logError("Error scheduling initSync: " + e.getMessage());
                    }
                    
                    // Call the start function if it exists
                    try {
                        // Run start in background thread
                        callScriptFunctionSync(wrapper.getContext(), wrapper.getScope(), "start");
                    } catch (Exception e) {
                        logError("Error in start: " + e.getMessage());
                    }
                    
                    // Run startSync on client thread
                    try {
                        clientThread.invoke(() -> {
                            Context syncContext = null;
                            try {
                                syncContext = Context.enter();
                                callScriptFunctionSync(syncContext, wrapper.getScope(), "startSync");
                            } catch (Exception e) {
                                logError("Error in startSync: " + e.getMessage());
                            } finally {
                                if (syncContext != null) {
                                    Context.exit();
                                }
                            }
                        });
                    } catch (Exception e) {
                        logError("Error scheduling startSync: " + e.getMessage());
                    }
                    
                    // Mark the script as running and set the wrapper
                    clientThread.invoke(() -> {
                        // This runnable is queued after initSync and startSync, so the client
                        // thread runs them first; only then is the script marked running and
                        // visible to loopRunningScripts.
                        context.setRunning(true);
                        context.setEngineWrapper(wrapper);
                        currentlyRunningScript = scriptName;
                        
                        // Update console panel
                        if (consolePanel != null) {
                            consolePanel.updateScriptRunningState();
                        }
                        
                        logInfo("Script started: " + scriptName);
                    });
                    
                } catch (Exception e) {
                    // Exits the context on this same thread before the outer catch logs the
                    // failure.
                    wrapper.cleanup();
                    throw e;
                }
            } catch (Exception e) {
                clientThread.invoke(() -> currentlyRunningScript = null);
                logError("Error running script: " + scriptName + " - " + e.getMessage());
                // Print full stack trace for debugging
                log.error("Full stack trace for script error:", e);
            }
        });
    }
    
    /**
     * Stop a running script
     */
    public void stopScript(String scriptName) {
        ScriptContext context = scriptContexts.get(scriptName);
        if (context == null || !context.isRunning()) {
            logWarning("Script is not running: " + scriptName);
            return;
        }
        
        // Check if Rhino is available
        if (!rhinoAvailable) {
            // If Rhino isn't available, we can still mark the script as not running
            context.setRunning(false);
            currentlyRunningScript = null;
            
            // Update console panel
            if (consolePanel != null) {
                consolePanel.updateScriptRunningState();
            }
            
            logWarning("Script '" + scriptName + "' marked as stopped (JavaScript engine is not available)");
            return;
        }

        scriptExecutor.submit(() -> {
            try {
                ScriptEngineWrapper wrapper = context.getEngineWrapper();
                if (wrapper != null) {
                    // Call stopSync on client thread
                    try {
                        // Called from the script thread, so stopSync is queued and can run after
                        // stop() and cleanup below have finished. Like initSync, it runs in a
                        // context of the client thread's own, sharing only the scope.
                        clientThread.invoke(() -> {
                            Context syncContext = null;
                            try {
                                syncContext = Context.enter();
                                callScriptFunctionSync(syncContext, wrapper.getScope(), "stopSync");
                            } catch (Exception e) {
                                logError("Error during script synchronous stopping: " + e.getMessage());
                            } finally {
                                if (syncContext != null) {
                                    Context.exit();
                                }
                            }
                        });
                    } catch (Exception e) {
                        logError("Error during script synchronous stopping: " + e.getMessage());
                    }
                    
                    // Call the stop function if it exists
                    try {
                        // stop() runs on the script thread, the same thread on which the wrapper's
                        // context was entered.
                        callScriptFunctionSync(wrapper.getContext(), wrapper.getScope(), "stop");
                    } catch (Exception e) {
                        logError("Error during script stopping: " + e.getMessage());
                    }
                    
                    // Clean up resources
                    context.cleanup();
                }
                
                // Mark the script as not running
                clientThread.invoke(() -> {
                    // isRunning was already cleared by context.cleanup(); this only releases the
                    // single-script slot.
                    currentlyRunningScript = null;
                    // Update console panel
                    if (consolePanel != null) {
                        consolePanel.updateScriptRunningState();
                    }
                    logInfo("Script stopped: " + scriptName);
                });
            } catch (Exception e) {
                clientThread.invoke(() -> {
                    context.setRunning(false);
                    currentlyRunningScript = null;
                    // Update console panel
                    if (consolePanel != null) {
                        consolePanel.updateScriptRunningState();
                    }
                    logError("Error stopping script: " + scriptName + " - " + e.getMessage());
                });
            }
        });
    }
    
    /**
     * Inject a runtime context to the script
     */
    private void injectRuntimeContext(Context context, Scriptable scope, String scriptName) {
        // Failures are logged, not thrown, so the script is still evaluated without the injected
        // objects.
        try {
            // Use the JavaScriptIntegration to inject the runtime context
            jsIntegration.injectInto(context, scope, scriptName);
            logInfo("Runtime context injected for script: " + scriptName);
        } catch (Exception e) {
            logError("Error injecting runtime context: " + e.getMessage());
        }
    }

    /**
     * Helper method to call a script function asynchronously on the script executor
     */
    private void callScriptFunction(Context context, Scriptable scope, String functionName) {
        // Runs later on the script thread and enters a context there; the context argument is not
        // the one used for the call.
        scriptExecutor.submit(() -> {
            Context newContext = null;
            try {
                // Need to enter a context in this new thread
                newContext = Context.enter();
                
                Object functionObj = scope.get(functionName, scope);
                if (functionObj instanceof Function) {
                    Function function = (Function) functionObj;
                    function.call(newContext, scope, scope, new Object[0]);
                }
            } catch (Exception e) {
                logError("Error calling function '" + functionName + "': " + e.getMessage());
            } finally {
                // Always exit the context
                if (newContext != null) {
                    Context.exit();
                }
            }
        });
    }
    
    /**
     * Helper method to call a script function with arguments
     */
    private void callScriptFunctionWithArgs(Context context, Scriptable scope, String functionName, Object[] args) {
        // Same as callScriptFunction but passes args to the function; args is used as given.
        scriptExecutor.submit(() -> {
            Context newContext = null;
            try {
                // Need to enter a context in this new thread
                newContext = Context.enter();
                
                Object functionObj = scope.get(functionName, scope);
                if (functionObj instanceof Function) {
                    Function function = (Function) functionObj;
                    function.call(newContext, scope, scope, args);
                }
            } catch (Exception e) {
                logError("Error calling function '" + functionName + "' with args: " + e.getMessage());
            } finally {
                // Always exit the context
                if (newContext != null) {
                    Context.exit();
                }
            }
        });
    }

    /**
     * Helper method to call a script function directly (already in the correct thread)
     */
    private void callScriptFunctionSync(Context context, Scriptable scope, String functionName) {
        try {
            // Hooks are optional: a missing or non-function name is skipped. Script errors are
            // logged here and never rethrown, so the try/catch blocks around each call only see
            // failures from scheduling.
            Object functionObj = scope.get(functionName, scope);
            if (functionObj instanceof Function) {
                Function function = (Function) functionObj;
                function.call(context, scope, scope, new Object[0]);
            }
        } catch (Exception e) {
            logError("Error calling function '" + functionName + "': " + e.getMessage());
        }
    }

    /**
     * Fires every 2 seconds off the client thread; each running script gets loop() on the script
     * thread and loopSync() on the client thread.
     */
    @Schedule(period = 2, unit = ChronoUnit.SECONDS, asynchronous = true)
    public void loopRunningScripts() {
        if (scriptContexts.isEmpty() || !rhinoAvailable) return;

        // ConcurrentHashMap iteration tolerates entries added or removed by the watcher during the
        // loop.
        for (ScriptContext context : scriptContexts.values()) {
            if (context.isRunning()) {
                try {
                    // Call loop on background thread
                    ScriptEngineWrapper wrapper = context.getEngineWrapper();
                    if (wrapper != null) {
                        // The executor has a single thread, so loop() waits behind any start-up,
                        // stop or earlier loop still running and never overlaps them.
                        scriptExecutor.submit(() -> {
                            Context loopContext = null;
                            try {
                                loopContext = Context.enter();
                                callScriptFunctionSync(loopContext, wrapper.getScope(), "loop");
                            } catch (Exception e) {
                                logError("Error in script loop: " + context.getName() + " - " + e.getMessage());
                            } finally {
                                if (loopContext != null) {
                                    Context.exit();
                                }
                            }
                        });
                    }
                    
                    // Run loopSync on client thread
                    clientThread.invokeLater(() -> {
                        try {
                            // Re-checked because the script may stop between queueing and
                            // execution, and the wrapper is then null.
                            if (context.isRunning()) {
                                ScriptEngineWrapper wrapperSync = context.getEngineWrapper();
                                if (wrapperSync != null) {
                                    Context syncContext = null;
                                    try {
                                        syncContext = Context.enter();
                                        callScriptFunctionSync(syncContext, wrapperSync.getScope(), "loopSync");
                                    } finally {
                                        if (syncContext != null) {
                                            Context.exit();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logError("Error in script sync loop: " + context.getName() + " - " + e.getMessage());
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions from getEngineWrapper, submit or invokeLater land here;
                    // failures inside the queued tasks are logged by those tasks.
                    logError("Error in script loop: " + context.getName() + " - " + e.getMessage());
                    // Detect the specific error message and handle it
                    if (e.getMessage() != null && e.getMessage().contains("Context has been entered without exit")) {
                        logError("JavaScript engine error detected for script: " + context.getName());
                        // Stop the script to recover from the error
                        try {
                            // stopScript only queues the stop, so the script can still get one
                            // more tick before it ends.
                            stopScript(context.getName());
                        } catch (Exception stopError) {
                            // If stopping fails, just mark it as not running
                            context.setRunning(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reload all scripts
     */
    public void reloadScripts()
    {
        // Stop all running scripts
        List<String> scriptsToStop = new ArrayList<>();
        // Names are collected before stopping so the map is not iterated while stops change state.
        for (ScriptContext context : scriptContexts.values()) {
            if (context.isRunning()) {
                scriptsToStop.add(context.getName());
            }
        }
        
        // Each stop is only queued, so loadScripts below runs before the scripts have actually
        // stopped.
        for (String scriptName : scriptsToStop) {
            stopScript(scriptName);
        }
        
        // Reload script contents
        loadScripts();
    }
    
    /**
     * Log information to the logger and console panel
     */
    public void logInfo(String message) {
        // Until setConsolePanel is called, messages reach only the SLF4J log.
        log.info(message);
        // Also log to console panel
        if (consolePanel != null) {
            consolePanel.logInfo(message);
        }
    }
    
    /**
     * Log warning to the logger and console panel
     */
    public void logWarning(String message) {
        log.warn(message);
        // Also log to console panel
        if (consolePanel != null) {
            consolePanel.logWarning(message);
        }
    }
    
    /**
     * Log error to the logger and console panel
     */
    public void logError(String message) {
        log.error(message);
        // Also log to console panel
        if (consolePanel != null) {
            consolePanel.logError(message);
        }
    }
    
    /**
     * Log debug information to the console
     */
    public void logDebug(String message) {
        log.debug(message);
        // Also log to console panel
        if (consolePanel != null) {
            consolePanel.logDebug(message);
        }
    }

    /**
     * Get the list of available scripts
     */
    public List<String> getAvailableScripts() {
        // A copy of the keys, in no particular order; later map changes do not affect it.
        return new ArrayList<>(scriptContexts.keySet());
    }
    
    /**
     * Check if a script is running
     */
    public boolean isScriptRunning(String scriptName) {
        ScriptContext context = scriptContexts.get(scriptName);
        // Unknown names report false.
        return context != null && context.isRunning();
    }
    
    /**
     * Start watching the scripts directory for changes
     */
    private void startWatchingScriptDirectory() {
        if (isWatching) {
            return;
        }
        
        try {
            Path scriptsPath = Paths.get(SCRIPTS_DIR);
            watchService = FileSystems.getDefault().newWatchService();
            
            // Only direct entries of the scripts directory are reported, not subdirectories.
            // Registering a missing directory throws and lands in the IOException catch.
            scriptsPath.register(watchService, 
                StandardWatchEventKinds.ENTRY_CREATE, 
                StandardWatchEventKinds.ENTRY_DELETE, 
                StandardWatchEventKinds.ENTRY_MODIFY);
            
            // Set only after registration succeeds, so a failed setup can be retried.
            isWatching = true;
            
            // Start a thread to handle file change events
            watcherService = Executors.newSingleThreadExecutor();
            // The default thread factory makes a non-daemon thread; it ends when watchService is
            // closed.
            watcherService.submit(this::watchScriptFiles);
            
            logInfo("Watching scripts directory for changes");
        } catch (IOException e) {
            logError("Error setting up file watcher: " + e.getMessage());
        }
    }
    
    /**
     * Watch script files for changes
     */
    private void watchScriptFiles() {
        try {
            while (isWatching) {
                // Blocks until an event arrives. After shutdown closes the service this throws
                // ClosedWatchServiceException, which ends the thread through the generic catch
                // below.
                WatchKey key = watchService.take();
                
                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    
                    // OVERFLOW means events were dropped; the periodic checkScriptChanges picks up
                    // what was missed.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    
                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    // The event context is the file name relative to the watched directory.
                    Path filename = ev.context();
                    
                    if (!filename.toString().endsWith(".js")) {
                        continue;
                    }
                    
                    String scriptName = filename.toString();
                    scriptName = scriptName.substring(0, scriptName.length() - 3); // Remove .js extension
                    
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        logInfo("New script detected: " + filename);
                        handleScriptCreated(scriptName);
                    } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                        logInfo("Script deleted: " + filename);
                        handleScriptDeleted(scriptName);
                    } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                        logInfo("Script modified: " + filename);
                        handleScriptModified(scriptName);
                    }
                }
                
                // Without reset the key gets no further events; false means the directory is no
                // longer watchable, so the thread ends.
                boolean valid = key.reset();
                if (!valid) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the executor that owns this thread.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logError("Error in file watcher: " + e.getMessage());
        }
    }
    
    /**
     * Handle script creation
     */
    private void handleScriptCreated(String scriptName) {
        // A known name whose file was replaced by a rename is a modification of that script.
        if (scriptContexts.containsKey(scriptName)) {
            handleScriptModified(scriptName);
            return;
        }
        try {
            // The file may already be gone when the event is handled.
            File scriptFile = new File(SCRIPTS_DIR + File.separator + scriptName + ".js");
            if (scriptFile.exists()) {
                String content = Files.readString(scriptFile.toPath(), StandardCharsets.UTF_8);
                long lastModified = scriptFile.lastModified();
                
                scriptContexts.put(scriptName, new ScriptContext(scriptName, content, lastModified));
                
                // Update console panel
                if (consolePanel != null) {
                    consolePanel.updateScriptsList();
                }
            }
        } catch (IOException e) {
            logError("Error loading new script: " + e.getMessage());
        }
    }
    
    /**
     * Handle script deletion
     */
    private void handleScriptDeleted(String scriptName) {
        ScriptContext context = scriptContexts.get(scriptName);
        if (context != null) {
            if (context.isRunning()) {
                // The stop is queued while the entry is removed at once; the queued task keeps its
                // own reference to the context.
                stopScript(scriptName);
            }
            
            scriptContexts.remove(scriptName);
            
            // Update console panel
            if (consolePanel != null) {
                consolePanel.updateScriptsList();
            }
        }
    }
    
    /**
     * Handle script modification
     */
    private void handleScriptModified(String scriptName) {
        try {
            File scriptFile = new File(SCRIPTS_DIR + File.separator + scriptName + ".js");
            if (!scriptFile.exists()) {
                return;
            }
            
            ScriptContext context = scriptContexts.get(scriptName);
            if (context != null) {
                long lastModified = scriptFile.lastModified();
                // Strictly newer only, so when the watcher and the 5-second poll both report one
                // save, the file is reread once.
                if (lastModified > context.getLastModified()) {
                    String content = Files.readString(scriptFile.toPath(), StandardCharsets.UTF_8);
                    context.setContent(content, lastModified);
                    
                    // If auto-reload is enabled and the script is running, restart it
                    if (plugin.getConfig().autoReloadScripts() && context.isRunning()) {
                        logInfo("Auto-reloading script: " + scriptName);
                        // stopScript only queues the stop on the script thread and returns
                        // straight away, so the run is queued behind it there and then behind
                        // the stop's release of the single-script slot on the client thread.
                        stopScript(scriptName);
                        scriptExecutor.submit(() -> clientThread.invoke(() -> runScript(scriptName)));
                    }
                }
            } else {
                // If the script doesn't exist in our map yet, add it
                handleScriptCreated(scriptName);
            }
        } catch (IOException e) {
            logError("Error handling script modification: " + e.getMessage());
        }
    }
    
    /**
     * Check for script changes periodically
     */
    @Schedule(period = 5, unit = ChronoUnit.SECONDS, asynchronous = true)
    public void checkScriptChanges() {
        // Polling backup to the watcher, every 5 seconds; it also catches changes lost to
        // OVERFLOW.
        if (!plugin.getConfig().enableScripts() || !plugin.getConfig().autoReloadScripts()) {
            return;
        }
        
        File scriptsDirectory = new File(SCRIPTS_DIR);
        if (!scriptsDirectory.exists() || !scriptsDirectory.isDirectory()) {
            return;
        }
        
        // Get all script files
        File[] scriptFiles = scriptsDirectory.listFiles((dir, name) -> name.endsWith(".js"));
        // null means the directory could not be listed, so the pass is skipped rather than
        // treating every script as deleted. An empty array still removes all entries.
        if (scriptFiles == null) {
            return;
        }
        
        // Check for new or modified scripts
        Set<String> currentScripts = new HashSet<>();
        for (File scriptFile : scriptFiles) {
            String scriptName = scriptFile.getName();
            scriptName = scriptName.substring(0, scriptName.length() - 3); // Remove .js extension
            currentScripts.add(scriptName);
            
            if (!scriptContexts.containsKey(scriptName)) {
                // New script
                logInfo("Detected new script: " + scriptName);
                handleScriptCreated(scriptName);
            } else {
                // Existing script - check if modified
                long lastModified = scriptFile.lastModified();
                ScriptContext context = scriptContexts.get(scriptName);
                if (lastModified > context.getLastModified()) {
                    logInfo("Detected modified script: " + scriptName);
                    handleScriptModified(scriptName);
                }
            }
        }
        
        // Check for deleted scripts
        List<String> scriptsToRemove = new ArrayList<>();
        // Names are collected first because handleScriptDeleted removes entries from the map.
        for (String scriptName : scriptContexts.keySet()) {
            if (!currentScripts.contains(scriptName)) {
                scriptsToRemove.add(scriptName);
            }
        }
        
        for (String scriptName : scriptsToRemove) {
            logInfo("Detected deleted script: " + scriptName);
            handleScriptDeleted(scriptName);
        }
    }

    /**
     * Clean up resources when shutting down
     */
    public void shutdown() {
        // Stop the file watcher
        isWatching = false;
        if (watchService != null) {
            try {
                // Closing the service wakes the watcher thread blocked in take() and ends it.
                watchService.close();
            } catch (IOException e) {
                logError("Error closing watch service: " + e.getMessage());
            }
        }
        if (watcherService != null) {
            watcherService.shutdown();
        }
        
        // Stop scripts properly
        for (ScriptContext context : scriptContexts.values()) {
            if (context.isRunning()) {
                try {
                    // Run stop function for the script if it exists
                    stopScript(context.getName());
                } catch (Exception e) {
                    logError("Error stopping script during shutdown: " + context.getName() + " - " + e.getMessage());
                    // Force cleanup
                    context.cleanup();
                    context.setRunning(false);
                }
            }
        }
        
        // Clear references
        currentlyRunningScript = null;
        // Cleared before the queued stop tasks run; those tasks hold their own context references.
        scriptContexts.clear();
        
        // Shutdown executor
        if (scriptExecutor != null) {
            try {
                // shutdown still runs tasks already queued, such as the stops above, but does not
                // wait for them.
                scriptExecutor.shutdown();
                logInfo("Script executor shutdown");
            } catch (Exception e) {
                logError("Error shutting down script executor: " + e.getMessage());
            }
        }
        
        logInfo("Script Manager shutdown complete");
    }

    /**
     * Start the file watcher for script changes
     */
    private void startFileWatcher() {
        // Prevents a second watch service and watcher thread if called twice.
        if (isWatching) {
            return;
        }
        
        startWatchingScriptDirectory();
    }
    
    /**
     * Memory management routine for long-running scripts
     */
    @Schedule(period = 30, unit = ChronoUnit.SECONDS, asynchronous = true)
    public void performMemoryManagement() {
        // Runs every 30 seconds off the client thread, and only when Rhino is available.
        if (!rhinoAvailable) {
            return;
        }
        
        // Check if any script is running and perform cleanup if needed
        boolean hasRunningScripts = false;
        for (ScriptContext context : scriptContexts.values()) {
            if (context.isRunning()) {
                // System.gc is requested once for each running script, and the JVM may ignore it.
                hasRunningScripts = true;
                // Force garbage collection
                System.gc();
            }
        }
        
        if (hasRunningScripts) {
            logDebug("Performed memory management for running scripts");
        }
    }

    /**
     * Load version information from properties file
     */
    private void loadVersion() {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("version.properties")) {
            if (is != null) {
                Properties props = new Properties();
                props.load(is);
                // A file without a version key leaves "unknown".
                version = props.getProperty("version", "unknown");
                logInfo("Plugin version: " + version);
            } else {
                logWarning("Could not find version.properties");
            }
        } catch (IOException e) {
            logError("Failed to load version: " + e.getMessage());
        }
    }

    /**
     * Create an example Rhino script if it doesn't exist
     */
    private void createRhinoExampleScript() {
        // Every failure is caught here, so a problem writing the example never clears
        // rhinoAvailable.
        try {
            File scriptsDir = new File(SCRIPTS_DIR);
            if (!scriptsDir.exists()) {
                boolean created = scriptsDir.mkdirs();
                if (!created) {
                    logError("Failed to create scripts directory for example script");
                    return;
                }
            }
            
            File exampleFile = new File(scriptsDir, "rhino_example.js");
            // Written only when absent, so edits to an existing example are never overwritten.
            if (!exampleFile.exists()) {
                String exampleContent =
                    "// Rhino Example Script - Demonstrates JavaScript integration with Java\n" +
                    "// This script shows how to use JavaScript with access to Java objects\n" +
                    "\n" +
                    "// IMPORTANT: Threading Model\n" +
                    "// -------------------------------\n" +
                    "// - init, start, loop, stop - Run in a background thread, DON'T directly access client\n" +
                    "// - initSync, startSync, loopSync, stopSync - Run on the client thread, SAFE to access client\n" +
                    "// - For client interaction from background methods, use runOnClientThread(function() {...})\n" +
                    "\n" +
                    "// Available API functions:\n" +
                    "// - log(message) - Log an informational message\n" +
                    "// - logWarning(message) - Log a warning message\n" +
                    "// - logError(message) - Log an error message\n" +
                    "// - logDebug(message) - Log a debug message\n" +
                    "// - runOnClientThread(function) - Run a function on the client thread\n" +
                    "// - client, clientThread, plugin, inputManager, scriptManager, scriptName, logger, gameAPI, threadUtils - injected objects\n" +
                    "\n" +
                    "// Function called when the script is first loaded (BACKGROUND THREAD)\n" +
                    "function init() {\n" +
                    "    log('Rhino example script initialized (background thread)');\n" +
                    "    logDebug('This is a debug message');\n" +
                    "    \n" +
                    "    // Example of doing work that doesn't need client access\n" +
                    "    var result = performCalculation(5, 10);\n" +
                    "    log('Calculation result: ' + result);\n" +
                    "    \n" +
                    "    // The script's own name is injected too\n" +
                    "    log('Script name: ' + scriptName);\n" +
                    "}\n" +
                    "\n" +
                    "// Function called when the script is first loaded (CLIENT THREAD)\n" +
                    "function initSync() {\n" +
                    "    log('Rhino example script initialized (client thread)');\n" +
                    "    \n" +
                    "    // Safe to access client here\n" +
                    "    var player = client.getLocalPlayer();\n" +
                    "    if (player) {\n" +
                    "        log('Player name: ' + player.getName());\n" +
                    "    } else {\n" +
                    "        log('Player not loaded yet');\n" +
                    "    }\n" +
                    "    \n" +
                    "    // The client is also held by the injected context object\n" +
                    "    var clientFromAPI = context.client;\n" +
                    "    log('Client interface available: ' + (clientFromAPI != null));\n" +
                    "}\n" +
                    "\n" +
                    "// Function called when the script starts running (BACKGROUND THREAD)\n" +
                    "function start() {\n" +
                    "    log('Rhino example script started (background thread)');\n" +
                    "    \n" +
                    "    // Access Java objects through the context\n" +
                    "    // The Java objects are automatically converted to JavaScript objects\n" +
                    "    \n" +
                    "    // Create a Java StringBuilder using JavaScript\n" +
                    "    var StringBuilder = java.lang.StringBuilder;\n" +
                    "    var sb = new StringBuilder();\n" +
                    "    sb.append('Hello from JavaScript! ');\n" +
                    "    sb.append('Current time: ');\n" +
                    "    \n" +
                    "    // Get the current time using Java's Date class\n" +
                    "    var Date = java.util.Date;\n" +
                    "    var now = new Date();\n" +
                    "    sb.append(now.toString());\n" +
                    "    \n" +
                    "    log(sb.toString());\n" +
                    "    \n" +
                    "    // Example of how to access client from a background thread\n" +
                    "    // We must use runOnClientThread:\n" +
                    "    runOnClientThread(function() {\n" +
                    "        // Now it's safe to access the client\n" +
                    "        var player = client.getLocalPlayer();\n" +
                    "        if (player) {\n" +
                    "            log('Player name from background thread: ' + player.getName());\n" +
                    "        } else {\n" +
                    "            log('Player not loaded yet');\n" +
                    "        }\n" +
                    "    });\n" +
                    "}\n" +
                    "\n" +
                    "// Function called when the script starts running (CLIENT THREAD)\n" +
                    "function startSync() {\n" +
                    "    log('Rhino example script started (client thread)');\n" +
                    "    \n" +
                    "    // Safe to access client directly here\n" +
                    "    var worldType = client.getWorldType();\n" +
                    "    log('Current world type: ' + worldType);\n" +
                    "}\n" +
                    "\n" +
                    "// Function called periodically while the script is running (BACKGROUND THREAD)\n" +
                    "function loop() {\n" +
                    "    // This runs every 2 seconds in a background thread\n" +
                    "    // Do any CPU-intensive work here that doesn't need client access\n" +
                    "    \n" +
                    "    // Example of accessing client safely from background thread\n" +
                    "    runOnClientThread(function() {\n" +
                    "        var fps = client.getFPS();\n" +
                    "        log('Current FPS: ' + fps);\n" +
                    "    });\n" +
                    "}\n" +
                    "\n" +
                    "// Function called periodically while the script is running (CLIENT THREAD)\n" +
                    "function loopSync() {\n" +
                    "    // This runs on the client thread - safe to access game state\n" +
                    "    var player = client.getLocalPlayer();\n" +
                    "    if (player) {\n" +
                    "        var hp = player.getHealthRatio();\n" +
                    "        if (hp < 50) {\n" +
                    "            log('Warning: Health is low!');\n" +
                    "        }\n" +
                    "    }\n" +
                    "}\n" +
                    "\n" +
                    "// Function called when the script is stopped (BACKGROUND THREAD)\n" +
                    "function stop() {\n" +
                    "    log('Rhino example script stopping (background thread)');\n" +
                    "    // Clean up any resources that don't need client access\n" +
                    "}\n" +
                    "\n" +
                    "// Function called when the script is stopped (CLIENT THREAD)\n" +
                    "function stopSync() {\n" +
                    "    log('Rhino example script stopping (client thread)');\n" +
                    "    // Clean up any resources that need client access\n" +
                    "}\n" +
                    "\n" +
                    "// Helper function example\n" +
                    "function performCalculation(a, b) {\n" +
                    "    return a * b;\n" +
                    "}\n";
                
                // Written before loadScripts runs in init, so the example is picked up on the
                // first load.
                Files.writeString(exampleFile.toPath(), exampleContent, StandardCharsets.UTF_8);
                logInfo("Created Rhino example script: " + exampleFile.getAbsolutePath());
            }
        } catch (Exception e) {
            logError("Error creating example script: " + e.getMessage());
        }
    }

    /**
     * Get the plugin version
     */
    public String getVersion() {
        return version;
    }
    
    /**
     * null when no script holds the single-run slot.
     */
    public String getCurrentlyRunningScript() {
        return currentlyRunningScript;
    }
    
    // Inner class to represent a script context
    private class ScriptContext {
        /**
         * Per-file state keyed by the file name without ".js". The running flag and wrapper are
         * set together on the client thread at start and cleared together by cleanup.
         */
        private final String name;
        private String content;
        private long lastModified;
        private boolean isRunning;
        private ScriptEngineWrapper engineWrapper;
        
        public ScriptContext(String name, String content, long lastModified) {
            this.name = name;
            this.content = content;
            this.lastModified = lastModified;
            this.isRunning = false;
        }
        
        /**
         * Only content and timestamp change; the running flag and wrapper are kept, so a running
         * script keeps the old code until restarted.
         */
        public void setContent(String content, long lastModified) {
            this.content = content;
            this.lastModified = lastModified;
        }
        
        public void setRunning(boolean running) {
            this.isRunning = running;
        }
        
        /**
         * No-op unless the script is running and has a wrapper; the call itself is queued on the
         * script thread.
         */
        public void executeFunction(String functionName) {
            if (isRunning && engineWrapper != null) {
                callScriptFunction(engineWrapper.getContext(), engineWrapper.getScope(), functionName);
            }
        }
        
        public void executeFunction(String functionName, Object... args) {
            if (isRunning && engineWrapper != null) {
                callScriptFunctionWithArgs(engineWrapper.getContext(), engineWrapper.getScope(), functionName, args);
            }
        }
        
        /**
         * Must run on the thread that built the wrapper. It also clears isRunning, and the normal
         * stop path relies on that because it never calls setRunning(false) itself.
         */
        public void cleanup() {
            // Clean up Rhino resources
            if (engineWrapper != null) {
                engineWrapper.cleanup();
                engineWrapper = null;
            }
            
            // Mark as not running
            isRunning = false;
        }
        
        public String getName() {
            return name;
        }
        
        public String getContent() {
            return content;
        }
        
        public long getLastModified() {
            return lastModified;
        }
        
        public boolean isRunning() {
            return isRunning;
        }
        
        public ScriptEngineWrapper getEngineWrapper() {
            return engineWrapper;
        }
        
        public void setEngineWrapper(ScriptEngineWrapper engineWrapper) {
            this.engineWrapper = engineWrapper;
        }
    }
    
    // Wrapper for the script engine to hold thread-specific resources
    private class ScriptEngineWrapper {
        /**
         * Holds one script's Rhino context and scope for its whole run; loop, stop and sync hooks
         * reuse this scope.
         */
        private final Context context;
        private final Scriptable scope;
        private final String scriptName;
        
        public ScriptEngineWrapper(String scriptName) {
            // Context.enter binds the context to the calling thread, so the wrapper must be built
            // on the script executor thread. It stays entered there until cleanup, and the
            // optimization level of -1 makes Rhino interpret scripts instead of compiling them to
            // classes.
            this.scriptName = scriptName;
            
            // Enter a context - this must be done in the current thread
            this.context = Context.enter();
            
            // Run in interpreted mode
            this.context.setOptimizationLevel(-1);
            
            // Create a scope with standard objects
            this.scope = context.initStandardObjects();
        }
        
        public void cleanup() {
            // Context.exit acts on the calling thread's current context, not on the field, so
            // cleanup must run on the thread that constructed this wrapper.
            try {
                // Exit the context
                Context.exit();
            } catch (Exception e) {
                logError("Error closing context for script '" + scriptName + "': " + e.getMessage());
            }
        }
        
        public Context getContext() {
            return context;
        }
        
        public Scriptable getScope() {
            return scope;
        }
        
        public String getScriptName() {
            return scriptName;
        }
    }

    /**
     * Set the console panel reference
     */
    public void setConsolePanel(ScriptConsolePanel consolePanel) {
        this.consolePanel = consolePanel;
    }

    public ScriptConsolePanel getConsolePanel() {
        return consolePanel;
    }
}
