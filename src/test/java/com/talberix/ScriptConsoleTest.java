package com.talberix;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScriptConsoleTest
{
    private static final String HOOKS = String.join("\n",
        "function init() { log('init ' + scriptName + ' at ' + getPlayerLocation());",
        "    log('safe access ' + safeClientAccess(function () { return client.isClientThread(); })); }",
        "function initSync() { log('initSync world ' + getWorldNumber() + ' logged in ' + isLoggedIn() + ' level ' + getCombatLevel()",
        "    + ' at ' + getPlayerLocation() + ' result ' + safeClientAccess(function () { return 2; })); }",
        "function start() { runOnClientThread(function () { logWarning('queued ' + client.isClientThread()); });",
        "    threadUtils.legacyExecuteWithRunnable(function () { log('legacy ' + client.isClientThread()); }, this, logger);",
        "    log('start ' + formatNumber(1234567) + ' ' + context.scriptName); }",
        "function startSync() { logDebug('startSync ' + client.isClientThread()); }",
        "function loop() { log('loop'); }",
        "function loopSync() { log('loopSync ' + client.isClientThread() + ' chat ' + chatContains('gnome ch[a-z]+') + ' ' + chatContains('dragon')); }",
        "function stop() { log('stop'); }",
        "function stopSync() { logError('stopSync'); }");

    @Test
    void consoleRunsAndStopsTheSelectedScript() throws Exception
    {
        try (TestHost t = TestHost.start(Map.of("Hello", "function start() { log('hello'); }"), "Godlike.enableScripts=true"))
        {
            TestHost.await(() -> selector(t).getItemCount() == 2, "Hello and the generated example listed");
            SwingUtilities.invokeAndWait(() -> selector(t).setSelectedItem("Hello"));
            TestHost.click(t.console(), "Run");
            t.awaitConsole("] [Hello] hello");
            assertTrue(t.consoleText().matches("(?s).*\\[\\d\\d:\\d\\d:\\d\\d\\] Script started: Hello.*"));
            TestHost.await(() -> "Stop".equals(runButton(t).getText()), "Stop button");

            TestHost.click(t.console(), "Stop");
            t.awaitConsole("Script stopped: Hello");
            TestHost.await(() -> "Run".equals(runButton(t).getText()), "Run button");
            assertNull(t.scripts().getCurrentlyRunningScript());

            assertTrue(TestHost.find(t.console(), JLabel.class).stream().anyMatch(l -> "Version: 1.0.0".equals(l.getText())));
            TestHost.click(t.console(), "Clear");
            TestHost.await(() -> t.consoleText().isEmpty(), "console cleared");
        }
    }

    @Test
    void consoleRefusesToRunWhileScriptsAreDisabled() throws Exception
    {
        try (TestHost t = TestHost.start(Map.of("Hello", "function start() { log('hello'); }")))
        {
            TestHost.await(() -> "No scripts available".equals(selector(t).getSelectedItem()), "empty list");
            TestHost.click(t.console(), "Reload");
            TestHost.await(() -> "Hello".equals(selector(t).getSelectedItem()), "reloaded list");

            TestHost.click(t.console(), "Run");
            t.awaitConsole("Scripts are disabled in configuration");
            assertEquals(Color.RED, colourOf(t, "Scripts are disabled"));
            assertNull(t.scripts().getCurrentlyRunningScript());
        }
    }

    @Test
    void hooksRunOnTheirThreadsWithTheInjectedHelpersAndLoopOnTheSchedule() throws Exception
    {
        try (TestHost t = TestHost.start(Map.of("Hooks", HOOKS), "Godlike.enableScripts=true"))
        {
            t.scripts().runScript("Hooks");
            t.awaitConsole("[Hooks] init Hooks at java.awt.Point[x=50,y=50]");
            t.awaitConsole("[Hooks] safe access true");
            t.awaitConsole("[Hooks] initSync world 420 logged in true level 88 at java.awt.Point[x=50,y=50] result 2");
            t.awaitConsole("[Hooks] start 1,234,567 Hooks");
            t.awaitConsole("[Hooks] queued true");
            t.awaitConsole("[Hooks] legacy true");
            assertEquals(Color.ORANGE, colourOf(t, "[Hooks] queued"));
            t.awaitConsole("[Hooks] startSync true");
            t.awaitConsole("[Hooks] loop");
            t.awaitConsole("[Hooks] loopSync true chat true false");

            t.scripts().stopScript("Hooks");
            t.awaitConsole("[Hooks] stop");
            t.awaitConsole("[Hooks] stopSync");
            assertEquals(Color.RED, colourOf(t, "[Hooks] stopSync"));
        }
    }

    @Test
    void autoReloadAddsRestartsAndDropsScripts() throws Exception
    {
        try (TestHost t = TestHost.start(Map.of("Loop", "function loop() { log('v1'); }"),
            "Godlike.enableScripts=true", "Godlike.autoReloadScripts=true"))
        {
            t.scripts().runScript("Loop");
            t.awaitConsole("[Loop] v1");

            Files.writeString(TestHost.SCRIPTS.resolve("Added.js"), "function start() {}");
            TestHost.await(() -> t.scripts().getAvailableScripts().contains("Added"), "Added listed");

            Files.writeString(TestHost.SCRIPTS.resolve("Loop.js"), "function loop() { log('v2'); }");
            t.awaitConsole("[Loop] v2");
            assertEquals("Loop", t.scripts().getCurrentlyRunningScript());

            Path temp = TestHost.SCRIPTS.resolve("Loop.tmp");
            Files.writeString(temp, "function loop() { log('v3'); }");
            Files.move(temp, TestHost.SCRIPTS.resolve("Loop.js"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            t.awaitConsole("[Loop] v3");
            t.scripts().stopScript("Loop");
            TestHost.await(() -> t.scripts().getCurrentlyRunningScript() == null, "Loop stopped");

            Files.delete(TestHost.SCRIPTS.resolve("Added.js"));
            TestHost.await(() -> !t.scripts().getAvailableScripts().contains("Added"), "Added dropped");
        }
    }

    @Test
    void oneScriptAtATimeUnknownNamesAndFailingHooks() throws Exception
    {
        try (TestHost t = TestHost.start(Map.of(
            "Broken", "function start() { throw new Error('boom'); }\nfunction startSync() { log('still started'); }",
            "Other", "function start() { log('other'); }"), "Godlike.enableScripts=true"))
        {
            t.scripts().runScript("Missing");
            t.awaitConsole("Script not found: Missing");

            // The second request comes while the first is still starting
            t.scripts().runScript("Broken");
            t.scripts().runScript("Other");
            t.awaitConsole("Cannot run script: Other. Another script is already running: Broken");
            t.awaitConsole("Error calling function 'start': Error: boom");
            t.awaitConsole("[Broken] still started");
            TestHost.await(() -> "Broken".equals(t.scripts().getCurrentlyRunningScript()), "Broken running");
            assertTrue(!t.consoleText().contains("[Other] other"));
        }
    }

    @SuppressWarnings("unchecked")
    private static JComboBox<String> selector(TestHost t)
    {
        return TestHost.find(t.console(), JComboBox.class).get(0);
    }

    private static JButton runButton(TestHost t)
    {
        return TestHost.find(t.console(), JButton.class).stream()
            .filter(b -> b.getText().equals("Run") || b.getText().equals("Stop")).findFirst().orElseThrow();
    }

    private static Color colourOf(TestHost t, String line) throws Exception
    {
        Color[] colour = new Color[1];
        SwingUtilities.invokeAndWait(() -> {
            JTextPane pane = TestHost.find(t.console(), JTextPane.class).get(0);
            StyledDocument doc = pane.getStyledDocument();
            int at = pane.getText().indexOf(line);
            colour[0] = StyleConstants.getForeground(doc.getCharacterElement(at).getAttributes());
        });
        return colour[0];
    }
}
