/*
 * Forwards Logback events to the script console panel that the ScriptManager currently provides,
 * with the last part of the logger name as a tag. Each event is routed by level to logError,
 * logWarning, logInfo or logDebug. An ERROR event that carries a throwable gets a stack-trace text
 * appended, and that text includes its cause chain. setScriptManager must run before events
 * arrive; until then, and while no panel exists, events are dropped with a note on standard error.
 */
package com.talberix.Scripts;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.core.AppenderBase;

public class ConsolePanelAppender extends AppenderBase<ILoggingEvent> {
    
    /**
     * Null until setScriptManager is called; append reads it on every event and drops the event
     * while it is null.
     */
    private ScriptManager scriptManager;
    
    /**
     * Accepts null, which turns forwarding off again; the confirmation line is printed only for a
     * non-null manager.
     */
    public void setScriptManager(ScriptManager scriptManager) {
        this.scriptManager = scriptManager;
        if (scriptManager != null) {
            System.out.println("ScriptManager set in ConsolePanelAppender");
        }
    }
    
    @Override
    protected void append(ILoggingEvent event) {
        // skip events from this appender itself and from ca.arnah loggers
        String loggerName = event.getLoggerName();
        // The name check runs before the null checks below, so skipped events never produce the
        // standard-error notes.
        if (loggerName.equals("com.talberix.Scripts.ConsolePanelAppender") || loggerName.startsWith("ca.arnah")) {
            return;
        }
        
        if (scriptManager == null) {
            // Written straight to standard error and not through a logger; the event itself is
            // discarded.
            System.err.println("ScriptManager is null. Cannot append log.");
            return;
        }
        
        ScriptConsolePanel consolePanel = scriptManager.getConsolePanel();
        // The panel is looked up on every event, so events sent while it is missing are lost, not
        // queued.
        if (consolePanel == null) {
            System.err.println("ConsolePanel is null or not of type ScriptConsolePanel. Cannot append log.");
            return;
        }
        
        // Only the last dotted part of the logger name is kept. For example,
        // "com.talberix.Scripts.Foo" gives "[Foo] text". A name with no dot is used whole.
        String className = event.getLoggerName();
        if (className.contains(".")) {
            className = className.substring(className.lastIndexOf('.') + 1);
        }
        
        String message = "[" + className + "] " + event.getFormattedMessage();
        
        Level level = event.getLevel();
        // Thresholds are tested from highest to lowest, so an event takes the first branch it
        // reaches; a WARN event fails the ERROR test and passes the WARN one, so it goes to
        // logWarning.
        if (level.isGreaterOrEqual(Level.ERROR)) {
            if (event.getThrowableProxy() != null) {
                IThrowableProxy throwableProxy = event.getThrowableProxy();
                StringBuilder stackTrace = new StringBuilder();
                
                // Header line in the familiar Java form "ClassName: message", or the class name
                // alone when the throwable has no message.
                if (throwableProxy.getMessage() != null) {
                    stackTrace.append(throwableProxy.getClassName())
                             .append(": ")
                             .append(throwableProxy.getMessage())
                             .append("\n");
                } else {
                    stackTrace.append(throwableProxy.getClassName()).append("\n");
                }
                
                // Each frame becomes a tab-indented "at ..." line, matching the usual printed
                // stack-trace layout.
                for (int i = 0; i < throwableProxy.getStackTraceElementProxyArray().length; i++) {
                    stackTrace.append("\tat ")
                             .append(throwableProxy.getStackTraceElementProxyArray()[i].getStackTraceElement().toString())
                             .append("\n");
                }
                
                IThrowableProxy cause = throwableProxy.getCause();
                // Walks the cause chain until getCause returns null, giving each cause a "Caused
                // by: " header and its full frame list; suppressed throwables are not read here.
                while (cause != null) {
                    stackTrace.append("Caused by: ");
                    if (cause.getMessage() != null) {
                        stackTrace.append(cause.getClassName())
                                 .append(": ")
                                 .append(cause.getMessage())
                                 .append("\n");
                    } else {
                        stackTrace.append(cause.getClassName()).append("\n");
                    }
                    
                    for (int i = 0; i < cause.getStackTraceElementProxyArray().length; i++) {
                        stackTrace.append("\tat ")
                                 .append(cause.getStackTraceElementProxyArray()[i].getStackTraceElement().toString())
                                 .append("\n");
                    }
                    
                    cause = cause.getCause();
                }
                
                // The tagged message comes first, then a newline, then the trace; the trace text
                // itself ends with a newline.
                consolePanel.logError(message + "\n" + stackTrace);
            } else {
                consolePanel.logError(message);
            }
        } else if (level.isGreaterOrEqual(Level.WARN)) {
            consolePanel.logWarning(message);
        } else if (level.isGreaterOrEqual(Level.INFO)) {
            consolePanel.logInfo(message);
        } else if (level.isGreaterOrEqual(Level.DEBUG)) {
            consolePanel.logDebug(message);
        } else {
            // TRACE events fall below DEBUG and land here, so the panel shows them as info.
            consolePanel.logInfo(message);
        }
    }
}
