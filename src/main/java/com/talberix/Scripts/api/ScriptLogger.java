/*
 * Prefixes each script message as "[scriptName] message" and sends it to the ScriptManager method
 * of the same level, or to this class's SLF4J logger while no ScriptManager has been set.
 */
package com.talberix.Scripts.api;

import com.talberix.Scripts.ScriptManager;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ScriptLogger {
    private static final Logger log = LoggerFactory.getLogger(ScriptLogger.class);
    private ScriptManager scriptManager;

    /**
     * Setter injection fills scriptManager after construction, so every method checks for null and
     * falls back to SLF4J until then.
     */
    @Inject
    public void setScriptManager(ScriptManager scriptManager) {
        this.scriptManager = scriptManager;
    }

    public void log(String scriptName, String message) {
        if (scriptManager == null) {
            log.info("[" + scriptName + "] " + message);
            return;
        }

        scriptManager.logInfo("[" + scriptName + "] " + message);
    }

    public void logWarning(String scriptName, String message) {
        if (scriptManager == null) {
            log.warn("[" + scriptName + "] " + message);
            return;
        }

        scriptManager.logWarning("[" + scriptName + "] " + message);
    }

    public void logError(String scriptName, String message) {
        if (scriptManager == null) {
            log.error("[" + scriptName + "] " + message);
            return;
        }

        scriptManager.logError("[" + scriptName + "] " + message);
    }

    public void logDebug(String scriptName, String message) {
        if (scriptManager == null) {
            log.debug("[" + scriptName + "] " + message);
            return;
        }

        scriptManager.logDebug("[" + scriptName + "] " + message);
    }

    /**
     * Writes two error entries: the exception message, then one "    at ..." line per stack frame;
     * a null message appears as "Script exception: null".
     */
    public void handleScriptException(String scriptName, Exception e) {
        logError(scriptName, "Script exception: " + e.getMessage());

        // Add stack trace for detailed debugging
        StringBuilder stackTrace = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
            stackTrace.append("    at ").append(element.toString()).append("\n");
        }

        logError(scriptName, "Stack trace:\n" + stackTrace);
    }
}
