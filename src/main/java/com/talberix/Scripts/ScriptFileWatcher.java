package com.talberix.Scripts;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.callback.ClientThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ScriptFileWatcher implements Runnable {
    
    private static final Logger log = LoggerFactory.getLogger(ScriptFileWatcher.class);
    /**
     * Resolved once when the class loads, from user.home: <home>/.runelite/scripts.
     */
    public static final String SCRIPTS_DIR = System.getProperty("user.home") + File.separator + ".runelite" + File.separator + "scripts";
    private static final String THREAD_NAME = "ScriptFileWatcher";
    
    @Inject
    private ClientThread clientThread;
    
    @Inject
    private ScriptRegistry scriptRegistry; // Inject ScriptRegistry
    
    @Inject
    private ScriptLifecycleManager lifecycleManager; // Inject Lifecycle Manager
    
    private ExecutorService watcherExecutor;
    private WatchService watchService;
    /**
     * running is written by start and stop on one thread and by the watcher loop on another;
     * volatile makes each change visible to the other.
     */
    private volatile boolean running = false;
    private Path scriptsPath;
    
    /**
     * Initializes the watch service but does not start the thread.
     * 
     * @return true if initialization succeeded, false otherwise
     */
    public boolean initialize() {
        try {
            scriptsPath = Paths.get(SCRIPTS_DIR);
            File scriptsDirFile = scriptsPath.toFile();
            if (!scriptsDirFile.exists()) {
                if (!scriptsDirFile.mkdirs()) {
                    log.error("Failed to create scripts directory at: {}. File watcher cannot start.", scriptsDirFile.getAbsolutePath());
                    return false;
                }
                log.info("Created scripts directory at: {}", scriptsDirFile.getAbsolutePath());
            } else {
                log.info("Using existing scripts directory: {}", scriptsDirFile.getAbsolutePath());
            }

            // Initialize the watch service
            watchService = FileSystems.getDefault().newWatchService();
            // Only the directory itself is registered. The watch is not recursive, so changes
            // inside subdirectories are not reported.
            scriptsPath.register(
                watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY
            );

            // Executor created but task not submitted yet
            watcherExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, THREAD_NAME));
            
            log.info("Script file watcher initialized for directory: {}", SCRIPTS_DIR);
            return true;
        } catch (IOException e) {
            log.error("Failed to initialize file watcher service for directory {}: {}", SCRIPTS_DIR, e.getMessage(), e);
            // Clean up partially initialized state
            if (watchService != null) {
                // A failed close is ignored here, so the original IOException stays the one
                // reported.
                try { watchService.close(); } catch (IOException ioe) { /* ignore */ }
                watchService = null;
            }
            if (watcherExecutor != null) {
                watcherExecutor.shutdownNow();
                watcherExecutor = null;
            }
            return false;
        }
    }

    /**
     * Starts the file watching thread.
     */
    public void start() {
        if (running) {
            log.warn("File watcher is already running.");
            return;
        }
        if (watcherExecutor == null || watchService == null) {
            log.error("File watcher cannot start, initialization failed or not called.");
            return;
        }

        // running is set before submitting, so the loop condition sees true when the task starts.
        running = true;
        watcherExecutor.submit(this); // Start the actual watching loop
        log.info("Script file watcher started.");
    }
    
    /**
     * Stops the file watcher service and releases its resources.
     */
    public void stop() {
        if (!running) {
            log.debug("File watcher is not running.");
            return;
        }
        // Clearing running before closing lets run treat the resulting ClosedWatchServiceException
        // as a requested stop and log it only at debug level.
        running = false;
        
        if (watchService != null) {
            try {
                watchService.close();
                 log.debug("WatchService closed.");
            } catch (IOException e) {
                log.warn("Error closing watch service: {}", e.getMessage(), e);
            } finally {
                watchService = null;
            }
        }

        if (watcherExecutor != null) {
            log.debug("Shutting down watcher executor...");
            watcherExecutor.shutdown();
            try {
                // Wait a short time for graceful shutdown
                if (!watcherExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    log.warn("Watcher executor did not terminate gracefully, forcing shutdown.");
                    watcherExecutor.shutdownNow();
                } else {
                     log.debug("Watcher executor terminated gracefully.");
                }
            } catch (InterruptedException e) {
                log.warn("Interrupted while waiting for watcher executor termination.");
                watcherExecutor.shutdownNow(); // Force shutdown on interrupt
                Thread.currentThread().interrupt();
            } finally {
                 watcherExecutor = null;
            }
        }
        
        log.info("Script file watcher stopped.");
    }

    @Override
    public void run() {
        log.debug("File watcher thread started.");
        while (running) {
            WatchKey key;
            try {
                // take blocks until an event arrives. stop closes the service, which makes take
                // throw ClosedWatchServiceException and ends the loop.
                key = watchService.take(); // Wait for a key
            } catch (InterruptedException | ClosedWatchServiceException e) {
                if (running) { // If interrupted while we should be running, log it
                    log.warn("File watcher loop interrupted or service closed unexpectedly.", e);
                } else {
                    log.debug("File watcher loop exiting due to stop request.");
                }
                // running stays as it is, so an unexpected exit reaches stop() below
                break;
            } catch (Exception e) {
                 log.error("Unexpected error in watchService.take()", e);
                 break; // Stop on unexpected error, cleaned up by stop() below
            }

            // Check if a script was running when the event occurred
            boolean scriptCurrentlyRunning = lifecycleManager.isScriptRunning();

            // This check runs on the watcher thread. Each handler checks again on the client
            // thread, because the state can change before the queued task runs.
            if (scriptCurrentlyRunning) {
                // Discard the pending events while a script is running
                log.debug("Script is currently running, skipping file change event processing.");
                // Draining the key discards these events rather than deferring them, so a JAR
                // changed while a script runs is not picked up later.
                key.pollEvents();
            } else {
                // Process each event
                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    Path changedPath = ev.context();
                    String changedFileName = changedPath.toString();

                    // Only process JAR files in the main scripts directory root
                    if (!changedFileName.toLowerCase().endsWith(".jar")) {
                         log.trace("Ignoring non-JAR file change: {}", changedFileName);
                         continue; // Skip to next event
                    }

                    // The suffix match is case-insensitive and the last four characters are
                    // dropped whatever their case, e.g. "Miner.JAR" becomes "Miner".
                    String jarName = changedFileName.substring(0, changedFileName.length() - 4);
                    // The event context is relative to the watched directory, so it has to be
                    // resolved against scriptsPath.
                    File changedFile = scriptsPath.resolve(changedPath).toFile();

                    log.debug("Detected file event: {} for {}", kind.name(), changedFileName);

                    // Queue task based on event kind
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        handleScriptCreated(jarName, changedFile);
                    } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                        handleScriptDeleted(jarName);
                    } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                        // Modification triggers unload + load
                        if (changedFile.exists()) {
                            // A MODIFY event can arrive for a file that is already gone; the else
                            // branch treats that as a deletion.
                            handleScriptModified(jarName, changedFile);
                        } else {
                            log.debug("Treating MODIFY event for non-existent file {} as DELETE.", changedFileName);
                            handleScriptDeleted(jarName);
                        }
                    } else if (kind == StandardWatchEventKinds.OVERFLOW) {
                         log.warn("File watcher overflow detected. Manual reload might be necessary.");
                    }
                }
            }

            // Reset the key - if invalid, stop watching this directory
            boolean valid = key.reset();
            // reset must be called before this key delivers further events; false means the
            // directory can no longer be watched.
            if (!valid) {
                 log.warn("Watch key became invalid (directory likely inaccessible). Stopping watcher.");
                 break;
            }
        }
        log.debug("File watcher thread finished.");
         // If loop exited unexpectedly, ensure stop is called to clean up
         if (running) {
            stop();
         }
    }
    
    private void handleScriptCreated(String jarName, File jarFile) {
        log.info("New JAR detected: {}. Processing on client thread.", jarName);
        // Registry and lifecycle state are only touched inside tasks handed to the client thread;
        // the watcher thread only queues work.
        clientThread.invoke(() -> {
            // Check condition HERE, on the client thread
            if (lifecycleManager.isScriptRunning()) {
                log.warn("Script creation detected for {}, but cannot process while another script is running.", jarName);
                return;
            }
            // Double check file exists before loading
            if (jarFile.exists() && jarFile.isFile()) {
                 scriptRegistry.loadScriptsFromJar(jarName, jarFile);
            } else {
                 log.warn("File {} reported as created, but does not exist or is not a file.", jarFile.getName());
            }
        });
    }
    
    private void handleScriptDeleted(String jarName) {
        log.info("JAR deletion detected: {}. Processing on client thread.", jarName);
        clientThread.invoke(() -> {
            // Check condition HERE, on the client thread
            if (lifecycleManager.isScriptRunning()) {
                String runningScript = lifecycleManager.getCurrentlyRunningScript();
                if (runningScript != null) {
                    ScriptContext context = scriptRegistry.getScriptContext(runningScript);
                    // The running script is stopped before its JAR's entries are removed, so the
                    // registry never drops the context of a script that is still running.
                    if (context != null && context.getJarFileName().equals(jarName)) {
                         log.warn("Running script {} belongs to deleted JAR {}. Stopping script.", runningScript, jarName);
                         lifecycleManager.stopScript(); // Stop the running script first
                         scriptRegistry.removeScriptsByJar(jarName); // Then remove from registry
                    } else {
                         // Running script belongs to a different JAR, proceed with removal
                         log.warn("Script deletion detected for {}, but cannot process fully while another script ({}) is running.", jarName, runningScript);
                         // Deletion still removes the entries when a script from another JAR is
                         // running; only creation and modification wait until no script runs.
                         scriptRegistry.removeScriptsByJar(jarName); // Still remove from registry
                    }
                } else {
                    // If a script is reported running but has no name, nothing is removed and this
                    // JAR's scripts stay registered.
                    log.warn("Script deletion detected for {}, but cannot process while another script is running (race condition?).", jarName);
                }
               
            } else {
                // No script running, safe to remove
                scriptRegistry.removeScriptsByJar(jarName);
            }
        });
    }
    
    private void handleScriptModified(String jarName, File jarFile) {
         log.info("JAR modification detected: {}. Processing on client thread.", jarName);
         clientThread.invoke(() -> {
             // Check condition HERE, on the client thread
             if (lifecycleManager.isScriptRunning()) {
                 log.warn("Script modification detected for {}, but cannot process while another script is running.", jarName);
                 return;
             }
             // Double check file exists before removing/loading
             if (jarFile.exists() && jarFile.isFile()) {
                  // Logic similar to reload: remove old, load new
                  scriptRegistry.removeScriptsByJar(jarName);
                  scriptRegistry.loadScriptsFromJar(jarName, jarFile);
             } else {
                  log.warn("File {} reported as modified, but does not exist or is not a file. Treating as delete.", jarFile.getName());
                  scriptRegistry.removeScriptsByJar(jarName); // Just remove if modified event is for non-existent file
             }
         });
     }
}
