package com.talberix;

import com.talberix.Types.RuneLiteType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.runelite.api.Client;
import net.runelite.api.Deque;
import net.runelite.api.GraphicsObject;
import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.api.Projectile;
import net.runelite.api.Scene;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.coords.WorldArea;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.plugins.cluescrolls.ClueScrollPlugin;
import net.runelite.client.plugins.cluescrolls.clues.AnagramClue;
import net.runelite.client.plugins.cluescrolls.clues.CipherClue;
import net.runelite.client.plugins.cluescrolls.clues.CoordinateClue;
import net.runelite.client.plugins.cluescrolls.clues.CrypticClue;
import net.runelite.client.plugins.cluescrolls.clues.EmoteClue;
import net.runelite.client.plugins.cluescrolls.clues.FairyRingClue;
import net.runelite.client.plugins.cluescrolls.clues.HotColdClue;
import net.runelite.client.plugins.cluescrolls.clues.MapClue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Compat
{
    private static final Logger log = LoggerFactory.getLogger(Compat.class);

    public static RuneLiteType runeliteType = RuneLiteType.OSRS;

    private static Client client = null;
    private static WorldView worldView = null;

    public static void init(Client c, RuneLiteType type) {
        runeliteType = type;

        client = c;

        if (runeliteType == RuneLiteType.OSRS)
        {
            worldView = client.getTopLevelWorldView();
        }

        try
        {
            makeFields();
            makeMethods();
        }
        catch (Exception e)
        {
            log.error("Error initializing Compat layer. Some features may not work correctly.", e);
        }
    }

    // Looks up the clue location fields that the Near-Reality variant reads directly
    private static void makeFields() throws NoSuchFieldException
    {
        if (runeliteType != RuneLiteType.NearReality)
            return;

        anagramClueLocation = locationField(AnagramClue.class);
        cipherClueLocation = locationField(CipherClue.class);
        coordinateClueLocation = locationField(CoordinateClue.class);
        crypticClueLocation = locationField(CrypticClue.class);
        emoteClueLocation = locationField(EmoteClue.class);
        fairyRingClueLocation = locationField(FairyRingClue.class);
        hotColdClueLocation = locationField(HotColdClue.class);
        mapClueLocation = locationField(MapClue.class);
    }

    private static Field locationField(Class<?> clueClass) throws NoSuchFieldException {
        Field field = clueClass.getDeclaredField("location");
        field.setAccessible(true);
        return field;
    }

    // Looks up canTravelInDirection with the signature of the detected client type
    private static void makeMethods() throws NoSuchMethodException {
        try {
            if (runeliteType == RuneLiteType.OSRS)
                canTravelMethod = WorldArea.class.getMethod("canTravelInDirection", WorldView.class, int.class, int.class);
            else
                canTravelMethod = WorldArea.class.getMethod("canTravelInDirection", Client.class, int.class, int.class);
        } catch (NoSuchMethodException e) {
            log.warn("Could not find canTravelInDirection method, will use fallback implementation", e);
        }
    }

    /**
     * Helper method to invoke a field getter with error handling
     */
    public static <T> T invokeField(Field field, @Nullable Object owner) {
        try {
            return (T)field.get(owner);
        } catch (Exception e) {
            log.error("Error invoking field", e);
            return null;
        }
    }

    /**
     * Helper method to invoke a method with error handling
     */
    public static <T> T invokeMethod(Method method, @Nullable Object owner, Object... args) {
        try {
            return (T)method.invoke(owner, args);
        } catch (Exception e) {
            log.error("Error invoking method", e);
            return null;
        }
    }

    // Reflected clue location fields
    private static Field anagramClueLocation = null;
    private static Field cipherClueLocation = null;
    private static Field coordinateClueLocation = null;
    private static Field crypticClueLocation = null;
    private static Field emoteClueLocation = null;
    private static Field fairyRingClueLocation = null;
    private static Field hotColdClueLocation = null;
    private static Field mapClueLocation = null;

    private static Method canTravelMethod = null;

    public static boolean canTravelInDirection(WorldArea area, int x, int y) {
        if (canTravelMethod != null) {
            try {
                Boolean result = invokeMethod(canTravelMethod, area, runeliteType == RuneLiteType.OSRS ? worldView : client, x, y);
                return result != null ? result : false;
            } catch (Exception e) {
                log.error("Error invoking " + canTravelMethod.getName() + ", falling back to default implementation", e);
            }
        }

        // Fallback: assumes movement is possible in all directions
        log.debug("Using fallback canTravelInDirection implementation");
        return true;
    }

    public static int getUiIdOffset() {
        return runeliteType == RuneLiteType.OSRS ? 0 : 1;
    }

    public static double getMinimapZoom() {
        return runeliteType == RuneLiteType.OSRS ? client.getMinimapZoom() : 4.0;
    }

    public static int getBaseX() {
        return runeliteType == RuneLiteType.OSRS ? worldView.getBaseX() : client.getBaseX();
    }

    public static int getBaseY() {
        return runeliteType == RuneLiteType.OSRS ? worldView.getBaseY() : client.getBaseY();
    }

    public static int getPlane() {
        return runeliteType == RuneLiteType.OSRS ? worldView.getPlane() : client.getPlane();
    }

    public static Scene getScene() {
        return runeliteType == RuneLiteType.OSRS ? worldView.getScene() : client.getScene();
    }

    public static Tile getSelectedSceneTile() {
        return runeliteType == RuneLiteType.OSRS ? worldView.getSelectedSceneTile() : client.getSelectedSceneTile();
    }

    public static List<NPC> getNpcs() {
        List<NPC> npcs = new ArrayList<>();

        if (runeliteType == RuneLiteType.OSRS) {
            for (NPC npc : worldView.npcs()) {
                if (npc != null && npc.getName() != null) {
                    npcs.add(npc);
                }
            }
        } else {
            npcs = client.getNpcs();
        }

        return npcs;
    }

    public static Deque<GraphicsObject> getGraphicsObjects() {
        return runeliteType == RuneLiteType.OSRS ? worldView.getGraphicsObjects() : client.getGraphicsObjects();
    }

    public static List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();

        if (runeliteType == RuneLiteType.OSRS) {
            for (Player player : worldView.players()) {
                if (player != null && player.getName() != null) {
                    players.add(player);
                }
            }
        } else {
            players = client.getPlayers();
        }

        return players;
    }

    public static Deque<Projectile> getProjectiles() {
        return runeliteType == RuneLiteType.OSRS ? worldView.getProjectiles() : client.getProjectiles();
    }

    public static WorldPoint getAnagramClueLocation(ClueScrollPlugin clueScrollPlugin, AnagramClue clue) {
        return runeliteType == RuneLiteType.OSRS ? clue.getLocation(clueScrollPlugin) : invokeField(anagramClueLocation, clue);
    }

    public static WorldPoint getCipherClueLocation(ClueScrollPlugin clueScrollPlugin, CipherClue clue) {
        return runeliteType == RuneLiteType.OSRS ? clue.getLocation(clueScrollPlugin) : invokeField(cipherClueLocation, clue);
    }

    public static WorldPoint getCoordinateClueLocation(ClueScrollPlugin clueScrollPlugin, CoordinateClue clue) {
        return runeliteType == RuneLiteType.OSRS ? clue.getLocation(clueScrollPlugin) : invokeField(coordinateClueLocation, clue);
    }

    public static WorldPoint getCrypticClueLocation(ClueScrollPlugin clueScrollPlugin, CrypticClue clue) {
        return runeliteType == RuneLiteType.OSRS ? clue.getLocation(clueScrollPlugin) : invokeField(crypticClueLocation, clue);
    }

    public static WorldPoint getEmoteClueLocation(ClueScrollPlugin clueScrollPlugin, EmoteClue clue) {
        return runeliteType == RuneLiteType.OSRS ? clue.getLocation(clueScrollPlugin) : invokeField(emoteClueLocation, clue);
    }

    public static WorldPoint getFairyRingClueLocation(ClueScrollPlugin clueScrollPlugin, FairyRingClue clue) {
        return runeliteType == RuneLiteType.OSRS ? clue.getLocation(clueScrollPlugin) : invokeField(fairyRingClueLocation, clue);
    }

    public static WorldPoint getHotColdClueLocation(ClueScrollPlugin clueScrollPlugin, HotColdClue clue) {
        return runeliteType == RuneLiteType.OSRS ? clue.getLocation(clueScrollPlugin) : invokeField(hotColdClueLocation, clue);
    }

    public static WorldPoint getMapClueLocation(ClueScrollPlugin clueScrollPlugin, MapClue clue) {
        return runeliteType == RuneLiteType.OSRS ? clue.getLocation(clueScrollPlugin) : invokeField(mapClueLocation, clue);
    }
}
