package com.talberix;

import com.talberix.Types.RuneLiteType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.runelite.api.coords.WorldPoint;
import net.runelite.client.plugins.cluescrolls.clues.AnagramClue;
import net.runelite.client.plugins.cluescrolls.clues.CipherClue;
import net.runelite.client.plugins.cluescrolls.clues.CoordinateClue;
import net.runelite.client.plugins.cluescrolls.clues.CrypticClue;
import net.runelite.client.plugins.cluescrolls.clues.EmoteClue;
import net.runelite.client.plugins.cluescrolls.clues.FairyRingClue;
import net.runelite.client.plugins.cluescrolls.clues.HotColdClue;
import net.runelite.client.plugins.cluescrolls.clues.MapClue;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * In a JVM of its own (Surefire forks one a class), since the plugin picks the variant from the
 * first client window it finds.
 */
class NearRealityVariantTest
{
    @Test
    void compatAnswersOnTheNearRealityVariant() throws Exception
    {
        try (TestHost t = TestHost.start("Near-Reality", Map.of()))
        {
            assertEquals(RuneLiteType.NearReality, Compat.runeliteType);
            assertEquals(1, Compat.getUiIdOffset());
            assertEquals(4.0, Compat.getMinimapZoom());
            GodlikePluginTest.assertSceneAnswers();

            WorldPoint spot = new WorldPoint(3201, 3202, 0);
            List<WorldPoint> found = Arrays.asList(
                Compat.getAnagramClueLocation(null, new AnagramClue(spot)),
                Compat.getCipherClueLocation(null, new CipherClue(spot)),
                Compat.getCoordinateClueLocation(null, new CoordinateClue(spot)),
                Compat.getCrypticClueLocation(null, new CrypticClue(spot)),
                Compat.getEmoteClueLocation(null, new EmoteClue(spot)),
                Compat.getFairyRingClueLocation(null, new FairyRingClue(spot)),
                Compat.getHotColdClueLocation(null, new HotColdClue(spot)),
                Compat.getMapClueLocation(null, new MapClue(spot)));
            assertEquals(8, found.stream().filter(spot::equals).count());
        }
    }
}
