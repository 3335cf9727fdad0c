package com.talberix.Scripts.api;

import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;

/**
 * Abstract base class for scripts that provides access to the system logger, script name, client, and clientThread.
 * Scripts extending this class should use the protected logger methods and fields to log messages.
 */
public abstract class ScriptBase implements Script {
    /**
     * All fields stay null until the loader calls the setters, which happens after construction.
     */
    protected ScriptLogger logger;
    protected String scriptName;
    protected Client client;
    protected ClientThread clientThread;
    protected GameAPI gameAPI;
    protected ThreadUtils threadUtils;

    public String getScriptName() {
        return scriptName;
    }

    /**
     * The script's configuration interface; null when it has none.
     */
    public Class<? extends ScriptConfig> getConfigClass() {
        return null;
    }

    public void setConfig(ScriptConfig config) {
    }

    public void onConfigChanged() {
    }

    @Override
    public void setScriptLogger(ScriptLogger logger) {
        this.logger = logger;
    }

    @Override
    public void setScriptName(String name) {
        this.scriptName = name;
    }
    
    @Override
    public void setClient(Client client) {
        this.client = client;
    }
    
    @Override
    public void setClientThread(ClientThread clientThread) {
        this.clientThread = clientThread;
    }
    
    @Override
    public void setGameAPI(GameAPI gameAPI) {
        this.gameAPI = gameAPI;
    }
    
    @Override
    public void setThreadUtils(ThreadUtils threadUtils) {
        this.threadUtils = threadUtils;
    }

    /**
     * Log a message with the script name.
     * @param message The message to log
     */
    protected void log(String message) {
        // With no logger set, the message is dropped silently rather than throwing.
        if (logger != null) {
            // The name is passed as is and may be null if setScriptName was never called.
            logger.log(scriptName, message);
        }
    }

    /**
     * Log a warning message with the script name.
     * @param message The warning message to log
     */
    protected void logWarning(String message) {
        if (logger != null) {
            logger.logWarning(scriptName, message);
        }
    }

    /**
     * Log an error message with the script name.
     * @param message The error message to log
     */
    protected void logError(String message) {
        if (logger != null) {
            logger.logError(scriptName, message);
        }
    }

    /**
     * Log a debug message with the script name.
     * @param message The debug message to log
     */
    protected void logDebug(String message) {
        if (logger != null) {
            logger.logDebug(scriptName, message);
        }
    }
    
    /**
     * Runs the given runnable on the client thread.
     * This is a convenience method that delegates to the ThreadUtils instance.
     * @param runnable The runnable to run on the client thread
     */
    protected void runOnClientThread(Runnable runnable) {
        // With no ThreadUtils set, the runnable is dropped rather than run inline, so client code
        // never runs on the calling background thread.
        if (threadUtils != null) {
            threadUtils.runOnClientThread(runnable);
        }
    }
}
