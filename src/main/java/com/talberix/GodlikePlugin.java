package com.talberix;

import com.talberix.Input.InputManager;
import com.talberix.Scripts.ScriptConsolePanel;
import com.talberix.Scripts.ScriptManager;
import com.talberix.Types.RuneLiteType;
import com.google.inject.Provides;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.temporal.ChronoUnit;
import java.util.Properties;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDependency;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.cluescrolls.ClueScrollPlugin;
import net.runelite.client.task.Schedule;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;
import net.runelite.client.util.ImageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PluginDescriptor(
    name = "Godlike"
)
@PluginDependency(ClueScrollPlugin.class)
public class GodlikePlugin extends Plugin
{
    private static final Logger log = LoggerFactory.getLogger(GodlikePlugin.class);

    public static GodlikePlugin instance;

    public String version;

    @Inject
    private Client client;

    @Inject
    private GodlikeConfig config;

    @Inject
    private ClientThread clientThread;

    @Inject
    private InputManager inputManager;

    @Inject
    private ScriptManager scriptManager;

    @Inject
    private ClientToolbar clientToolbar;

    @Inject
    private ScriptConsolePanel scriptConsolePanel;

    @Inject
    private GameObjectBrowserPanel gameObjectBrowserPanel;

    private NavigationButton scriptConsoleButton;
    private NavigationButton objectBrowserButton;

    private File scriptsDirectory;

    @Provides
    GodlikeConfig provideConfig(ConfigManager configManager)
    {
        return configManager.getConfig(GodlikeConfig.class);
    }

    @Override
    protected void startUp()
    {
        // Read the version from the version.properties resource
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("version.properties")) {
            Properties prop = new Properties();
            prop.load(input);
            version = prop.getProperty("version");
        } catch (IOException ex) {
            log.error("Error reading version.properties", ex);
        }

        for (Frame frame : Frame.getFrames())
        {
            if (frame.getTitle().contains("RuneLite"))
            {
                Compat.init(client, RuneLiteType.OSRS); // OSRS
                break;
            }
            else if (frame.getTitle().contains("Near-Reality"))
            {
                Compat.init(client, RuneLiteType.NearReality); // NR
                break;
            }
        }

        log.info("GodlikePlugin v" + version + " started!");
        log.info("RuneLiteType: " + Compat.runeliteType.toString());

        instance = this;

        // Setup scripts directory
        setupScriptsDirectory();

        // Initialize components
        inputManager.init();
        scriptManager.init();

        // Setup UI
        setupUi();

        // Auto-start configured script if enabled
        if (config.enableScripts() && !config.scriptAutoStart().isEmpty())
        {
            clientThread.invokeLater(() -> scriptManager.runScript(config.scriptAutoStart()));
        }
    }

    @Override
    protected void shutDown()
    {
        // Cleanup resources
        scriptManager.shutdown();
        if (scriptConsolePanel != null)
        {
            scriptConsolePanel.shutdown();
        }
        if (gameObjectBrowserPanel != null)
        {
            gameObjectBrowserPanel.shutdown();
        }

        // Remove UI components
        clientToolbar.removeNavigation(scriptConsoleButton);
        clientToolbar.removeNavigation(objectBrowserButton);

        log.info("GodlikePlugin stopped!");
    }

    // The host runs the plugin's own @Schedule methods; these hand on to ScriptManager's
    @Schedule(period = 2, unit = ChronoUnit.SECONDS, asynchronous = true)
    public void loopRunningScripts()
    {
        scriptManager.loopRunningScripts();
    }

    @Schedule(period = 5, unit = ChronoUnit.SECONDS, asynchronous = true)
    public void checkScriptChanges()
    {
        scriptManager.checkScriptChanges();
    }

    @Schedule(period = 30, unit = ChronoUnit.SECONDS, asynchronous = true)
    public void performMemoryManagement()
    {
        scriptManager.performMemoryManagement();
    }

    private void setupScriptsDirectory()
    {
        // Get scripts directory from ScriptManager
        scriptsDirectory = new File(ScriptManager.SCRIPTS_DIR);

        // Create directory if it doesn't exist
        if (!scriptsDirectory.exists())
        {
            scriptsDirectory.mkdirs();
            log.info("Created scripts directory: " + scriptsDirectory.getAbsolutePath());

            // Copy sample scripts to the directory
            copySampleScript();
        }
    }

    private void setupUi()
    {
        // Create and add the script console navigation button
        BufferedImage scriptIcon = ImageUtil.loadImageResource(ScriptConsolePanel.class, "/scripts-icon.png");
        scriptConsoleButton = NavigationButton.builder()
            .tooltip("Script Console")
            .icon(scriptIcon)
            .priority(10)
            .panel(scriptConsolePanel)
            .build();

        // Create and add the game object browser navigation button
        BufferedImage browserIcon = ImageUtil.loadImageResource(getClass(), "/browser-icon.png");
        objectBrowserButton = NavigationButton.builder()
            .tooltip("Game Object Browser")
            .icon(browserIcon)
            .priority(11)  // This makes it appear after the script console button
            .panel(gameObjectBrowserPanel)
            .build();

        clientToolbar.addNavigation(scriptConsoleButton);
        clientToolbar.addNavigation(objectBrowserButton);

        // Enable the object browser overlay
        gameObjectBrowserPanel.enableOverlay(true);
    }

    private void copySampleScript()
    {
        // Copy the sample script file to the scripts directory
        copyResourceToScriptsDir("SampleScript.js");
        // Copy the input demo script file to the scripts directory
        copyResourceToScriptsDir("InputDemoScript.js");
    }

    /**
     * Utility method to copy a resource script file to the scripts directory
     *
     * @param scriptFileName Name of the script file to copy
     */
    private void copyResourceToScriptsDir(String scriptFileName)
    {
        try (InputStream scriptStream = getClass().getClassLoader().getResourceAsStream(scriptFileName))
        {
            if (scriptStream != null)
            {
                Path scriptPath = Paths.get(scriptsDirectory.getAbsolutePath(), scriptFileName);
                Files.copy(scriptStream, scriptPath, StandardCopyOption.REPLACE_EXISTING);
                log.info("Copied script to: " + scriptPath);
            }
            else
            {
                log.error("Could not find " + scriptFileName + " in resources");
            }
        }
        catch (IOException e)
        {
            log.error("Failed to copy script: " + scriptFileName, e);
        }
    }

    // Getters for components
    public String getVersion()
    {
        return version;
    }

    public Client getClient()
    {
        return client;
    }

    public GodlikeConfig getConfig()
    {
        return config;
    }

    public ClientThread getClientThread()
    {
        return clientThread;
    }

    public InputManager getInputManager()
    {
        return inputManager;
    }

    public ScriptManager getScriptManager()
    {
        return scriptManager;
    }

    public ClientToolbar getClientToolbar()
    {
        return clientToolbar;
    }

    public ScriptConsolePanel getScriptConsolePanel()
    {
        return scriptConsolePanel;
    }

    public GameObjectBrowserPanel getGameObjectBrowserPanel()
    {
        return gameObjectBrowserPanel;
    }

    public NavigationButton getScriptConsoleButton()
    {
        return scriptConsoleButton;
    }

    public NavigationButton getObjectBrowserButton()
    {
        return objectBrowserButton;
    }

    public File getScriptsDirectory()
    {
        return scriptsDirectory;
    }
}
