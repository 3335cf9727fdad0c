package com.talberix;

import com.talberix.Types.RuneLiteType;

import java.awt.Frame;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import net.runelite.api.coords.WorldArea;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GodlikePluginTest
{
    @Test
    void startUpCreatesScriptsFolderButtonsAndOverlay() throws Exception
    {
        try (TestHost t = TestHost.start(Map.of(), "Godlike.enableScripts=true"))
        {
            assertEquals("1.0.0", t.plugin.getVersion());
            assertEquals(RuneLiteType.OSRS, Compat.runeliteType);
            for (String script : List.of("SampleScript.js", "InputDemoScript.js", "rhino_example.js"))
            {
                assertTrue(Files.exists(TestHost.SCRIPTS.resolve(script)), script);
            }
            assertEquals(List.of("InputDemoScript", "SampleScript", "rhino_example"),
                t.scripts().getAvailableScripts().stream().sorted().toList());
            TestHost.await(() -> sideBarButtons(t).size() == 2, "two navigation buttons");
            assertEquals(List.of("Script Console", "Game Object Browser"), sideBarButtons(t));
            assertTrue(t.host.getOverlayManager().getOverlays().stream().anyMatch(o -> o instanceof GameObjectBrowserOverlay));
        }
    }

    @Test
    void shutDownStopsTheScriptClosesWindowsAndRemovesButtonsAndOverlay() throws Exception
    {
        try (TestHost t = TestHost.start(Map.of("Idle", "function stop() { log('idle stopped'); }"), "Godlike.enableScripts=true"))
        {
            t.scripts().runScript("Idle");
            TestHost.await(() -> "Idle".equals(t.scripts().getCurrentlyRunningScript()), "Idle running");
            TestHost.click(t.console(), "Detach");
            TestHost.click(t.plugin.getGameObjectBrowserPanel(), "Detach");
            assertEquals(2, detachedFrames().size());

            t.close();

            t.awaitConsole("[Idle] idle stopped");
            assertTrue(detachedFrames().isEmpty());
            assertTrue(t.host.getOverlayManager().getOverlays().isEmpty());
            TestHost.await(() -> sideBarButtons(t).isEmpty(), "buttons removed");
        }
    }

    @Test
    void autoStartRunsTheConfiguredScript() throws Exception
    {
        try (TestHost t = TestHost.start(Map.of(), "Godlike.enableScripts=true", "Godlike.scriptAutoStart=SampleScript"))
        {
            TestHost.await(() -> "SampleScript".equals(t.scripts().getCurrentlyRunningScript()), "SampleScript running");
            t.awaitConsole("[SampleScript] Player: Hero at WorldPoint(x=3250, y=3250, plane=0)");
        }
    }

    @Test
    void compatAnswersOnTheRuneLiteVariant() throws Exception
    {
        try (TestHost t = TestHost.start(Map.of()))
        {
            assertEquals(RuneLiteType.OSRS, Compat.runeliteType);
            assertEquals(0, Compat.getUiIdOffset());
            assertEquals(2.5, Compat.getMinimapZoom());
            assertSceneAnswers();
        }
    }

    static void assertSceneAnswers()
    {
        assertEquals(3200, Compat.getBaseX());
        assertEquals(3200, Compat.getBaseY());
        assertEquals(0, Compat.getPlane());
        assertEquals(List.of("Goblin", "Guard"), Compat.getNpcs().stream().map(n -> n.getName()).toList());
        assertEquals(List.of("Hero", "Other"), Compat.getPlayers().stream().map(p -> p.getName()).toList());
        assertEquals(100, Compat.getScene().getTiles()[0][51][50].getGameObjects()[0].getId());
        assertFalse(Compat.getProjectiles().iterator().hasNext());
        assertFalse(Compat.getGraphicsObjects().iterator().hasNext());
        // The game object stands east of the player, the wall-free tile west of it
        assertFalse(Compat.canTravelInDirection(new WorldArea(3250, 3250, 1, 1, 0), 1, 0));
        assertTrue(Compat.canTravelInDirection(new WorldArea(3250, 3250, 1, 1, 0), -1, 0));
    }

    private static List<String> sideBarButtons(TestHost t)
    {
        return TestHost.find(t.host.getFrame().getContentPane(), JButton.class).stream()
            .map(AbstractButton::getToolTipText)
            .filter(tip -> tip != null && (tip.equals("Script Console") || tip.equals("Game Object Browser")))
            .toList();
    }

    private static List<Frame> detachedFrames()
    {
        return Arrays.stream(Frame.getFrames())
            .filter(f -> f.isDisplayable() && (f.getTitle().equals("Script Console") || f.getTitle().equals("Game Object Browser")))
            .toList();
    }
}
