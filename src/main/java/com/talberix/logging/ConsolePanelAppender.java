/*
 * Forwards Logback events to the script console panel, prefixing each message with its logger name
 * and choosing the panel's error, warning, info or debug output from the event level.
 */
package com.talberix.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.talberix.Scripts.ScriptConsolePanel;
import com.talberix.Scripts.ScriptManager;

import javax.inject.Inject;

public class ConsolePanelAppender extends AppenderBase<ILoggingEvent> {
    @Inject
    private ScriptManager scriptManager;

    @Override
    protected void append(ILoggingEvent eventObject) {
        // Events from loggers under this package are dropped, and so is everything until the
        // script manager has been injected.
        if (eventObject.getLoggerName().startsWith("com.talberix.logging") || scriptManager == null)
            return;

        ScriptConsolePanel panel = scriptManager.getConsolePanel();
        if (panel == null)
            return;

        String loggerName = eventObject.getLoggerName();
        // A logger named a.b with message hi yields "[a.b] hi".
        String log = "[" + loggerName + "] " + eventObject.getFormattedMessage();
        Level level = eventObject.getLevel();

        if (level.isGreaterOrEqual(Level.ERROR)) {
            panel.logError(log);
        } else if (level.isGreaterOrEqual(Level.WARN)) {
            panel.logWarning(log);
        } else if (level.isGreaterOrEqual(Level.INFO)) {
            panel.logInfo(log);
        } else if (level.isGreaterOrEqual(Level.DEBUG)) {
            panel.logDebug(log);
        } else {
            // Only levels below DEBUG, such as TRACE, reach here and are shown as info.
            panel.logInfo(log);
        }
    }
}
