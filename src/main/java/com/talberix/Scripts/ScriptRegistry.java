/*
 * Keeps an in-memory index of loaded scripts, mapping script name to ScriptContext and JAR name to
 * File in two ConcurrentHashMaps. loadScriptsFromJar records the file, loads the JAR's scripts
 * through JarScriptLoader and adds a context for each validly named script. If loading throws, it
 * removes that JAR's entries again. After a successful non-empty load, a removal or a clear, the
 * console panel, when set, refreshes its script list on the client thread.
 */
package com.talberix.Scripts;

import com.talberix.Scripts.api.ScriptBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.callback.ClientThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ScriptRegistry
{
    private static final Logger log = LoggerFactory.getLogger(ScriptRegistry.class);
    /**
     * Keyed by full script name; the same name loaded again from any JAR replaces the earlier
     * context.
     */
    private final Map<String, ScriptContext> scriptContexts = new ConcurrentHashMap<>();
    /**
     * Keyed by the JAR name passed to loadScriptsFromJar, which is also the name each context
     * stores.
     */
    private final Map<String, File> jarFiles = new ConcurrentHashMap<>();

    @Inject
    private JarScriptLoader jarScriptLoader;
    @Inject
    private ClientThread clientThread;
    private ScriptConsolePanel consolePanel;


    public List<String> getAvailableScripts()
    {
        // A copy of the keys, in no particular order.
        return new ArrayList<>(scriptContexts.keySet());
    }

    public ScriptContext getScriptContext(String scriptName)
    {
        return scriptContexts.get(scriptName);
    }

    public File getJarFile(String jarName)
    {
        return jarFiles.get(jarName);
    }

    public boolean loadScriptsFromJar(String jarName, File jarFile)
    {
        try
        {
            // Read once, so every context from this load shares the same timestamp.
            long lastModified = jarFile.lastModified();
            // Recorded before loading so the catch's removeScriptsByJar drops it too. A JAR with
            // no scripts stays recorded, so containsJar is true for it while getLastModifiedForJar
            // returns 0.
            jarFiles.put(jarName, jarFile);
            List<ScriptBase> scripts = jarScriptLoader.loadAllFromJar(jarFile);

            if (scripts.isEmpty())
            {
                log.warn("No scripts found in JAR: {}", jarName);
                return true;
            }

            for (ScriptBase script : scripts)
            {
                String scriptName = script.getScriptName();
                // Names not in the form "jar:class" are skipped with a warning and get no context.
                String[] parts = parseScriptName(scriptName);
                if (parts == null) continue;

                String jarPart = parts[0];
                String classPart = parts[1];

                // A mismatch only produces a warning. The context is stored with the file's JAR
                // name, under which jarFiles holds it and removeScriptsByJar finds it.
                if (!jarPart.equals(jarName))
                {
                    log.warn("Script name JAR part '{}' does not match filename '{}' in script '{}'", jarPart, jarName, scriptName);
                }

                scriptContexts.put(scriptName, new ScriptContext(scriptName, jarName, classPart, lastModified));
            }
            log.info("Successfully loaded {} scripts from: {}", scripts.size(), jarName);
            updateConsolePanel();
            return true;
        }
        catch (Exception e)
        {
            log.error("Error loading scripts from JAR: {}", jarName, e);
            removeScriptsByJar(jarName);
            return false;
        }
    }

    public void removeScriptsByJar(String jarName)
    {
        List<String> scriptsToRemove = new ArrayList<>();

        // Names are collected first and removed afterwards; a context matches only on the JAR name
        // it was stored with.
        for (ScriptContext context : scriptContexts.values())
        {
            if (context.getJarFileName().equals(jarName))
            {
                scriptsToRemove.add(context.getName());
            }
        }

        for (String scriptName : scriptsToRemove)
        {
            scriptContexts.remove(scriptName);
        }

        jarFiles.remove(jarName);
        log.info("Removed all scripts associated with JAR: {}", jarName);
        updateConsolePanel();
    }

    private void updateConsolePanel()
    {
        if (consolePanel != null)
        {
            clientThread.invoke(consolePanel::updateScriptsList);
        }
    }

    private String[] parseScriptName(String scriptName)
    {
        // "myjar:Foo" gives ["myjar", "Foo"]. "a:b:c" gives three parts and fails, ":b" fails on
        // its empty first part, and "a:" fails because split drops trailing empty strings, leaving
        // one part.
        String[] parts = scriptName.split(":");
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty())
        {
            log.warn("Invalid script name format: {}. Expected 'jarName:className'", scriptName);
            return null;
        }
        return parts;
    }

    public void clearAll()
    {
        scriptContexts.clear();
        jarFiles.clear();
        log.info("Cleared all script contexts and JAR references.");
        updateConsolePanel();
    }

    public boolean containsJar(String jarName)
    {
        return jarFiles.containsKey(jarName);
    }

    public long getLastModifiedForJar(String jarName)
    {
        // Latest timestamp among this JAR's contexts. It is 0 when the JAR has none, whether it is
        // unknown or was recorded without yielding any scripts.
        return scriptContexts.values().stream()
                .filter(ctx -> ctx.getJarFileName().equals(jarName))
                .mapToLong(ScriptContext::getLastModified)
                .max()
                .orElse(0);
    }

    public void setConsolePanel(ScriptConsolePanel consolePanel)
    {
        this.consolePanel = consolePanel;
    }

    public ScriptConsolePanel getConsolePanel()
    {
        return consolePanel;
    }
}
