package com.talberix.Scripts.examples;

import com.talberix.Scripts.api.ScriptBase;
import com.talberix.Scripts.api.ScriptConfig;

import java.awt.Color;
import java.awt.Dimension;

/**
 * An example script that demonstrates how to use the Scripts API
 */
public class ExampleScript extends ScriptBase
{
    /**
     * Read by the worker thread and written by stop() on the caller's thread; the loop checks it
     * once per pass, after each sleep.
     */
    private boolean running = false;
    private Thread scriptThread;
    private ExampleScriptConfig scriptConfig;

    public enum OperationMode
    {
        NORMAL,
        FAST,
        SLOW
    }

    @Override
    public void init()
    {
        log("ExampleScript initialized");
    }

    @Override
    public void start()
    {
        // Check if config is missing and log a warning
        if (scriptConfig == null)
        {
            logWarning("Configuration not found, using defaults");
        }
        else
        {
            log("Starting with configuration");
        }

        running = true;
        scriptThread = new Thread(() ->
        {
            try
            {
                // The loop ends when stop() clears the flag, or through the interrupt caught
                // below.
                while (running)
                {
                    // Get the delay from config
                    int delay = scriptConfig != null ? scriptConfig.delay() : 1000;

                    // Example of using config values
                    if (scriptConfig != null && scriptConfig.enableFeature())
                    {
                        log("Feature enabled, performing action");

                        // Adjust behavior based on the operation mode
                        OperationMode mode = scriptConfig.mode();
                        if (mode == OperationMode.FAST)
                        {
                            delay /= 2; // Make it faster
                        }
                        else if (mode == OperationMode.SLOW)
                        {
                            delay *= 2; // Make it slower
                        }

                        // Use the pattern in your logic
                        String pattern = scriptConfig.pattern();
                        log("Using pattern: " + pattern);

                        // Use the color for visualization
                        Color color = scriptConfig.highlightColor();
                        log("Highlight color: " + color);

                        // Use the panel size for GUI elements
                        Dimension size = scriptConfig.panelSize();
                        log("Panel size: " + size.width + "x" + size.height);
                    }

                    // Sleep using the configured delay, as adjusted for the mode
                    Thread.sleep(delay);
                }
            }
            catch (InterruptedException e)
            {
                log("Script interrupted");
            }
        });
        scriptThread.start();
    }

    @Override
    public void stop()
    {
        log("Stopping script");
        running = false;
        // Interrupting cuts short a sleep of up to the configured delay.
        if (scriptThread != null && scriptThread.isAlive())
        {
            scriptThread.interrupt();
            try
            {
                // This waits at most 1000 ms, then returns even if the worker is still running.
                scriptThread.join(1000);
            }
            catch (InterruptedException e)
            {
                logError("Error stopping script thread: " + e.getMessage());
            }
        }
    }

    /**
     * This method is called when the configuration is changed
     */
    @Override
    public void onConfigChanged()
    {
        log("Configuration changed");
        // You can update your script behavior based on the new configuration
    }

    /**
     * Returns the class that defines the script's configuration
     * 
     * @return The configuration interface class
     */
    @Override
    public Class<? extends ScriptConfig> getConfigClass()
    {
        return ExampleScriptConfig.class;
    }

    /**
     * Sets the configuration instance for this script
     * 
     * @param config The configuration instance
     */
    @Override
    public void setConfig(ScriptConfig config)
    {
        // A config of the wrong type, or null, is rejected and the earlier config stays in place.
        if (config instanceof ExampleScriptConfig)
        {
            this.scriptConfig = (ExampleScriptConfig) config;
            log("Configuration set");
        }
        else
        {
            logError("Invalid configuration type provided");
        }
    }

}
