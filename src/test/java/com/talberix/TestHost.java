package com.talberix;

import com.talberix.Scripts.ScriptConsolePanel;
import com.talberix.Scripts.ScriptManager;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import standin.Host;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the plugin in the host stand-in, as the README's start command does, with a world and
 * settings written for the test. The scripts folder starts empty, or absent when no script is given.
 */
class TestHost implements AutoCloseable
{
    static final Path SCRIPTS = Paths.get(ScriptManager.SCRIPTS_DIR);

    static final String WORLD = "{\"world\": 420, \"worldTypes\": [\"MEMBERS\"], \"fps\": 50, \"minimapZoom\": 2.5,"
        + " \"baseX\": 3200, \"baseY\": 3200, \"plane\": 0,"
        + " \"localPlayer\": {\"name\": \"Hero\", \"combatLevel\": 88, \"x\": 3250, \"y\": 3250},"
        + " \"players\": [{\"name\": \"Other\", \"combatLevel\": 12, \"x\": 3252, \"y\": 3251}],"
        + " \"npcs\": [{\"id\": 10, \"name\": \"Goblin\", \"combatLevel\": 2, \"x\": 3248, \"y\": 3249},"
        + "  {\"id\": 11, \"name\": \"Guard\", \"combatLevel\": 21, \"x\": 3253, \"y\": 3247}],"
        + " \"gameObjects\": [{\"id\": 100, \"x\": 3251, \"y\": 3250}],"
        + " \"wallObjects\": [{\"id\": 101, \"x\": 3247, \"y\": 3252}],"
        + " \"decorativeObjects\": [{\"id\": 102, \"x\": 3249, \"y\": 3253}],"
        + " \"groundObjects\": [{\"id\": 103, \"x\": 3254, \"y\": 3254}],"
        + " \"groundItems\": [{\"id\": 995, \"quantity\": 250, \"x\": 3250, \"y\": 3248},"
        + "  {\"id\": 526, \"x\": 3246, \"y\": 3251}, {\"id\": 1, \"x\": 3252, \"y\": 3253, \"plane\": 1}],"
        + " \"objectNames\": {\"100\": \"Tree\", \"101\": \"Door\", \"102\": \"Flowers\"},"
        + " \"itemNames\": {\"995\": \"Coins\", \"526\": \"Bones\"},"
        + " \"messages\": [\"Welcome\", \"Other: the gnome child says hi\"]}";

    final Host host;
    final GodlikePlugin plugin;
    // Found once, as detaching moves it out of the panel
    private final JTextPane consolePane;

    private TestHost(Host host)
    {
        this.host = host;
        this.plugin = host.getInjector().getInstance(GodlikePlugin.class);
        this.consolePane = find(console(), JTextPane.class).get(0);
    }

    static TestHost start(String title, Map<String, String> scripts, String... settings) throws Exception
    {
        deleteScripts();
        if (!scripts.isEmpty())
        {
            Files.createDirectories(SCRIPTS);
            for (Map.Entry<String, String> script : scripts.entrySet())
            {
                Files.writeString(SCRIPTS.resolve(script.getKey() + ".js"), script.getValue());
            }
        }
        Path dir = Files.createTempDirectory("godlike");
        Files.writeString(dir.resolve("world.json"), WORLD);
        Files.write(dir.resolve("settings.properties"), List.of(settings));
        return new TestHost(Host.start(GodlikePlugin.class, dir.resolve("world.json"), dir.resolve("settings.properties"), title));
    }

    static TestHost start(Map<String, String> scripts, String... settings) throws Exception
    {
        return start("RuneLite", scripts, settings);
    }

    static void deleteScripts() throws IOException
    {
        if (Files.exists(SCRIPTS))
        {
            try (Stream<Path> files = Files.walk(SCRIPTS))
            {
                for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator)
                {
                    Files.delete(p);
                }
            }
        }
    }

    ScriptManager scripts()
    {
        return plugin.getScriptManager();
    }

    ScriptConsolePanel console()
    {
        return plugin.getScriptConsolePanel();
    }

    String consoleText()
    {
        String[] text = new String[1];
        try
        {
            SwingUtilities.invokeAndWait(() -> text[0] = consolePane.getText());
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        return text[0];
    }

    void awaitConsole(String text) throws Exception
    {
        await(() -> consoleText().contains(text), "console line: " + text);
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Clicks the button showing this text or tooltip, on the Swing thread.
     */
    static void click(Container root, String label) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> find(root, AbstractButton.class).stream()
            .filter(b -> label.equals(b.getText()) || label.equals(b.getToolTipText()))
            .findFirst().orElseThrow(() -> new AssertionError("No button " + label)).doClick());
    }

    static <T> List<T> find(Container root, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c))
            {
                found.add(type.cast(c));
            }
            if (c instanceof Container)
            {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    @Override
    public void close()
    {
        host.shutdown();
    }
}
