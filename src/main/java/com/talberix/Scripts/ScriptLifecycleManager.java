/*
 * Starts and stops one loaded script at a time, doing both on the client thread. A start looks up
 * the script's context and JAR in ScriptRegistry, gives a named ThreadGroup to the executor, loads
 * an instance from the JAR, injects it with Guice, registers it on the EventBus, then calls init()
 * and start(). Any failure along the way, and every stop, ends in cleanupScriptResources. That
 * method shuts the executor, unregisters the instance and ends the group's threads, then resets
 * the three fields that describe the single active run.
 */
package com.talberix.Scripts;

import com.talberix.GodlikePlugin;
import com.google.inject.Injector;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ScriptLifecycleManager
{
    private static final Logger log = LoggerFactory.getLogger(ScriptLifecycleManager.class);

    @Inject
    private ClientThread clientThread;

    @Inject
    private EventBus eventBus;

    @Inject
    private JarScriptLoader jarScriptLoader;

    @Inject
    private Injector injector;

    @Inject
    private ScriptRegistry scriptRegistry;

    @Inject
    private ScriptExecutorService scriptExecutorService;

    @Inject
    private GodlikePlugin plugin;

    /**
     * Set only after init() succeeds and reset by cleanup; isScriptRunning reads only this field.
     */
    private String currentlyRunningScript = null;
    /**
     * Set before injection and init(), so during a start it can be non-null while
     * currentlyRunningScript is still null.
     */
    private ScriptBase currentScriptInstance = null;
    /**
     * Group handed to the executor service for this run; cleanup interrupts its threads and
     * destroys it.
     */
    private ThreadGroup currentScriptThreadGroup = null;


    /**
     * Stays null until setConsolePanel is called; every use checks for null first.
     */
    private ScriptConsolePanel consolePanel;

    public boolean isScriptRunning()
    {
        return currentlyRunningScript != null;
    }

    public ScriptExecutorService getExecutorService()
    {
        return scriptExecutorService;
    }

    public void runScript(String scriptName)
    {
        // Every check and field change in runScript, stopScript and the cleanup they reach runs
        // inside a task like this one on the client thread.
        clientThread.invoke(() ->
        {
            if (isScriptRunning())
            {
                log.warn("Cannot run script: {}. Another script is already running: {}", scriptName, currentlyRunningScript);
                return;
            }

            ScriptContext context = scriptRegistry.getScriptContext(scriptName);
            if (context == null)
            {
                log.error("Script context not found for: {}", scriptName);
                return;
            }

            // The context stores only the JAR name, and the registry maps it to the File recorded
            // at load time; exists() catches a file deleted since then.
            File jarFile = scriptRegistry.getJarFile(context.getJarFileName());

            if (jarFile == null || !jarFile.exists())
            {
                log.error("JAR file not found for script: {} (JAR: {})", scriptName, context.getJarFileName());
                return;
            }

            if (consolePanel != null && plugin.getConfig().clearConsoleOnScriptStart())
            {
                consolePanel.clearConsole();
            }

            log.info("Attempting to start script: {}", scriptName);

            try
            {
                // The group is named after the script, e.g. "Script-myjar:Foo" for "myjar:Foo". It
                // is given to the executor before the script is loaded and started.
                currentScriptThreadGroup = new ThreadGroup("Script-" + scriptName);
                scriptExecutorService.setThreadGroup(currentScriptThreadGroup);
                // The instance comes from reloading the whole JAR through JarScriptLoader, not
                // from the registry, which keeps only contexts.
                currentScriptInstance = loadScriptInstance(jarFile, scriptName);

                if (currentScriptInstance == null)
                {
                    log.error("Failed to load script instance for: {}", scriptName);
                    cleanupScriptResources();
                    return;
                }

                // Members are injected before EventBus registration and init(), so subscriber
                // methods and init code see injected fields.
                if (!injectDependencies(currentScriptInstance))
                {
                    cleanupScriptResources();
                    return;
                }

                // Registered before init(), so every later failure path reaches cleanup, which
                // unregisters it.
                eventBus.register(currentScriptInstance);

                if (!callScriptInit(currentScriptInstance))
                {
                    cleanupScriptResources();
                    return;
                }

                // The script is marked running only after init() succeeds. If start() then throws,
                // callScriptStart clears this field again through cleanup.
                currentlyRunningScript = scriptName;
                updateConsolePanelState();
                log.info("Script started successfully: {}", scriptName);
                // start() runs inside this client-thread task, after the running state and panel
                // refresh are set up.
                callScriptStart(currentScriptInstance);

            }
            catch (Exception e)
            {
                log.error("Unexpected error during script startup for {}: {}", scriptName, e.getMessage(), e);
                cleanupScriptResources();
                updateConsolePanelState();
            }
        });
    }

    public void stopScript()
    {
        // The check runs on the client thread with the stop work, behind any start queued there
        // before it.
        clientThread.invoke(() ->
        {
            if (!isScriptRunning())
            {
                log.warn("Stop script called, but no script is running.");
                return;
            }

            // Captured because cleanup sets currentlyRunningScript to null before the final log
            // line.
            final String scriptToStop = currentlyRunningScript;
            log.info("Attempting to stop script: {}", scriptToStop);

            if (currentScriptInstance != null)
            {
                try
                {
                    // A stop() that throws is only logged, and cleanup still runs afterwards.
                    currentScriptInstance.stop();
                    log.info("Script stop() method called successfully for: {}", scriptToStop);
                }
                catch (Exception e)
                {
                    log.error("Error calling script stop() method for {}: {}", scriptToStop, e.getMessage(), e);
                }
            }
            else
            {
                log.warn("Current script instance was null during stop request for: {}", scriptToStop);
            }

            cleanupScriptResources();
            log.info("Script resources cleaned up for: {}", scriptToStop);

            updateConsolePanelState();
        });
    }

    /**
     * Returns the first script from the JAR whose full name equals scriptName. It returns null
     * when none matches or loading throws, and runScript treats null as a failed start.
     */
    private ScriptBase loadScriptInstance(File jarFile, String scriptName)
    {
        try
        {
            List<ScriptBase> scripts = jarScriptLoader.loadAllFromJar(jarFile);
            for (ScriptBase script : scripts)
            {
                if (script.getScriptName().equals(scriptName))
                {
                    return script;
                }
            }
            log.error("Script class not found within JAR {} for script name {}", jarFile.getName(), scriptName);
            return null;
        }
        catch (Exception e)
        {
            log.error("Failed to load scripts from JAR {}: {}", jarFile.getName(), e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns false instead of throwing, so runScript can clean up and return without reaching its
     * generic catch.
     */
    private boolean injectDependencies(ScriptBase scriptInstance)
    {
        try
        {
            injector.injectMembers(scriptInstance);
            log.debug("Dependency injection successful for {}", scriptInstance.getClass().getSimpleName());
            return true;
        }
        catch (Exception e)
        {
            log.error("Dependency injection failed for {}: {}", scriptInstance.getClass().getSimpleName(), e.getMessage(), e);
            return false;
        }
    }

    /**
     * Same contract as injectDependencies: any exception from init() becomes false and is logged.
     */
    private boolean callScriptInit(ScriptBase scriptInstance)
    {
        try
        {
            scriptInstance.init();
            log.debug("Script init() called successfully for {}", scriptInstance.getScriptName());
            return true;
        }
        catch (Exception e)
        {
            log.error("Error during script init() for {}: {}", scriptInstance.getScriptName(), e.getMessage(), e);
            return false;
        }
    }

    /**
     * A failure here comes after currentlyRunningScript was set, so the handler undoes the whole
     * run. It calls stop() on the instance, then cleans up and refreshes the panel.
     */
    private void callScriptStart(ScriptBase scriptInstance)
    {
        try
        {
            scriptInstance.start();
            log.debug("Script start() called successfully for {}", scriptInstance.getScriptName());
        }
        catch (Exception e)
        {
            log.error("Error during script start() for {}: {}", scriptInstance.getScriptName(), e.getMessage(), e);
            log.warn("Script start failed, initiating immediate stop and cleanup for {}", scriptInstance.getScriptName());
            if (currentScriptInstance != null)
            {
                try
                {
                    currentScriptInstance.stop();
                }
                catch (Exception stopError)
                {
                    log.error("Error calling stop() after start() failed for {}: {}", scriptInstance.getScriptName(), stopError.getMessage(), stopError);
                }
            }
            cleanupScriptResources();
            updateConsolePanelState();
        }
    }

    /**
     * The executor is shut down first, then the instance is unregistered, then the group's threads
     * are handled, and only then are the three fields reset. Cleanup is called after failed loads,
     * failed injection, failed init or start, and from stopScript, so the instance may be null or
     * never registered.
     */
    private void cleanupScriptResources()
    {
        log.debug("Starting script resource cleanup...");

        scriptExecutorService.shutdownExecutor(true);

        if (currentScriptInstance != null)
        {
            try
            {
                eventBus.unregister(currentScriptInstance);
                log.debug("Unregistered script instance from EventBus.");
            }
            catch (IllegalArgumentException e)
            {
                // This catch covers cleanup after a failed injection, which happens before
                // registration; the instance is treated as not registered.
                log.debug("Script instance not registered with EventBus or already unregistered.");
            }
            catch (Exception e)
            {
                log.warn("Error unregistering script from EventBus: {}", e.getMessage());
            }
        }

        if (currentScriptThreadGroup != null)
        {
            destroyThreadGroup(currentScriptThreadGroup);
        }

        currentScriptInstance = null;
        currentlyRunningScript = null;
        currentScriptThreadGroup = null;

        log.debug("Script resource cleanup finished.");
    }

    /**
     * Ends the group's own threads in stages. It interrupts them, waits within a shared one-second
     * budget, calls Thread.stop on any still alive and pauses briefly. Finally it destroys the
     * group if it reports no active threads.
     */
    private void destroyThreadGroup(ThreadGroup groupToDestroy)
    {
        log.debug("Attempting to destroy ThreadGroup: {}", groupToDestroy.getName());
        if (groupToDestroy.isDestroyed())
        {
            log.debug("ThreadGroup is null or already destroyed, skipping destruction.");
            return;
        }

        try
        {
            // activeCount() is only an estimate, so ten extra slots leave room for threads started
            // meanwhile. For example, 3 active gives an array of 13. With recurse false, threads
            // in subgroups are not listed.
            int activeCountEstimate = groupToDestroy.activeCount() + 10;
            Thread[] threads = new Thread[activeCountEstimate];
            int enumeratedCount = groupToDestroy.enumerate(threads, false);

            if (enumeratedCount > 0)
            {
                log.info("Interrupting {} active thread(s) in group {}", enumeratedCount, groupToDestroy.getName());
                for (int i = 0; i < enumeratedCount; i++)
                {
                    if (threads[i] != null)
                    {
                        log.debug("Interrupting thread: {}", threads[i].getName());
                        try
                        {
                            threads[i].interrupt();
                        }
                        catch (SecurityException se)
                        {
                            log.warn("SecurityException while interrupting thread {}: {}", threads[i].getName(), se.getMessage());
                        }
                        catch (Exception e)
                        {
                            log.error("Error interrupting script thread {}: {}", threads[i].getName(), e.getMessage(), e);
                        }
                    }
                }

                // One second is shared across all joins, not given to each thread.
                long joinTimeoutMs = 1000;
                long startTime = System.currentTimeMillis();
                int aliveCount = 0;
                for (int i = 0; i < enumeratedCount; i++)
                {
                    if (threads[i] != null && threads[i].isAlive())
                    {
                        try
                        {
                            // This is the remaining budget, floored at 1 ms because join(0) waits
                            // forever. For example, if the first join used 700 ms, the next gets
                            // 300 ms, and once the budget is spent each later thread gets 1 ms.
                            long waitTime = Math.max(1, joinTimeoutMs - (System.currentTimeMillis() - startTime));
                            threads[i].join(waitTime);
                            if (threads[i].isAlive())
                            {
                                aliveCount++;
                            }
                        }
                        catch (InterruptedException e)
                        {
                            // Restores the interrupt flag for the caller; a thread still alive
                            // here is counted for the force-stop stage.
                            Thread.currentThread().interrupt();
                            log.warn("Interrupted while waiting for thread {} to join", threads[i].getName());
                            if (threads[i].isAlive()) aliveCount++;
                        }
                    }
                }

                if (aliveCount > 0)
                {
                    log.warn("{} thread(s) did not terminate gracefully after interrupt/join. Attempting force stop.", aliveCount);
                    for (int i = 0; i < enumeratedCount; i++)
                    {
                        if (threads[i] != null && threads[i].isAlive())
                        {
                            log.warn("Force stopping thread: {}", threads[i].getName());
                            try
                            {
                                threads[i].stop();
                            }
                            catch (ThreadDeath td)
                            {
                                log.debug("ThreadDeath caught for thread {}", threads[i].getName());
                            }
                            catch (SecurityException se)
                            {
                                log.error("SecurityException during force stop of thread {}: {}", threads[i].getName(), se.getMessage());
                            }
                            catch (Throwable t)
                            {
                                log.error("Unexpected error during force stop of thread {}: {}", threads[i].getName(), t.getMessage(), t);
                            }
                        }
                    }
                    try
                    {
                        // Short pause so force-stopped threads can exit before activeCount is
                        // checked below.
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ignored)
                    {
                        Thread.currentThread().interrupt();
                    }
                }
            }


            if (!groupToDestroy.isDestroyed())
            {
                try
                {
                    // destroy() is attempted only on a group reporting zero active threads;
                    // otherwise the group is logged and left as is.
                    if (groupToDestroy.activeCount() == 0)
                    {
                        groupToDestroy.destroy();
                        log.info("ThreadGroup {} destroyed successfully.", groupToDestroy.getName());
                    }
                    else
                    {
                        log.warn("ThreadGroup {} still has active threads after stop attempt. Cannot destroy.", groupToDestroy.getName());
                    }
                }
                catch (IllegalThreadStateException itse)
                {
                    log.warn("Could not destroy ThreadGroup {} - it may still contain active threads or subgroups.", groupToDestroy.getName());
                }
                catch (SecurityException se)
                {
                    log.error("SecurityException preventing destruction of ThreadGroup {}: {}", groupToDestroy.getName(), se.getMessage());
                }
            }
            else
            {
                log.debug("ThreadGroup {} was already destroyed.", groupToDestroy.getName());
            }
        }
        catch (Exception e)
        {
            log.error("Error during ThreadGroup cleanup for {}: {}", groupToDestroy.getName(), e.getMessage(), e);
        }
    }


    /**
     * Hands the panel refresh to the client thread; this does nothing until a panel is set.
     */
    private void updateConsolePanelState()
    {
        if (consolePanel != null)
        {
            clientThread.invoke(consolePanel::updateScriptRunningState);
        }
    }

    public String getCurrentlyRunningScript()
    {
        return currentlyRunningScript;
    }

    public ThreadGroup getCurrentScriptThreadGroup()
    {
        return currentScriptThreadGroup;
    }

    /**
     * Until this is called, console clearing on start and panel refreshes are skipped.
     */
    public void setConsolePanel(ScriptConsolePanel consolePanel)
    {
        this.consolePanel = consolePanel;
    }
}
