package com.talberix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.api.Perspective;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.ui.overlay.Overlay;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class GameObjectBrowserTest
{
    @Test
    void tablesListTheLoadedSceneAndFilterByRegex() throws Exception
    {
        try (TestHost t = TestHost.start(Map.of()))
        {
            List<JTable> tables = tables(t);
            TestHost.await(() -> tables.get(3).getRowCount() == 2, "players listed");

            assertEquals(List.of(
                List.of(10, "Goblin", 2, "3248, 3249, 0"),
                List.of(11, "Guard", 21, "3253, 3247, 0")), rows(tables.get(0)));
            assertEquals(List.of(
                List.of(100, "Tree", "GameObject", "3251, 3250, 0"),
                List.of(101, "Door", "Wall", "3247, 3252, 0"),
                List.of(102, "Flowers", "Decorative", "3249, 3253, 0"),
                List.of(103, "Unknown", "Ground", "3254, 3254, 0")), sortedById(rows(tables.get(1))));
            assertEquals(List.of(
                List.of(1, "Unknown", 1, "3252, 3253, 1"),
                List.of(526, "Bones", 1, "3246, 3251, 0"),
                List.of(995, "Coins", 250, "3250, 3248, 0")), sortedById(rows(tables.get(2))));
            assertEquals(List.of(
                List.of("Hero", 88, "3250, 3250, 0"),
                List.of("Other", 12, "3252, 3251, 0")), rows(tables.get(3)));

            JTextField filter = TestHost.find(t.plugin.getGameObjectBrowserPanel(), JTextField.class).get(0);
            type(filter, "gob");
            assertEquals(1, tables.get(0).getRowCount());
            assertEquals("Goblin", tables.get(0).getValueAt(0, 1));
            type(filter, "GOB|3253");
            assertEquals(2, tables.get(0).getRowCount());
            type(filter, "zz");
            assertEquals(0, tables.get(0).getRowCount());
            type(filter, " ");
            assertEquals(2, tables.get(0).getRowCount());

            // Refresh clears and refills the four models on the Swing thread
            List<Boolean> onSwingThread = new CopyOnWriteArrayList<>();
            tables.forEach(table -> table.getModel().addTableModelListener(e -> onSwingThread.add(SwingUtilities.isEventDispatchThread())));
            TestHost.click(t.plugin.getGameObjectBrowserPanel(), "Refresh");
            TestHost.await(() -> onSwingThread.size() == 4 + 11, "tables refilled");
            assertEquals(List.of(true), onSwingThread.stream().distinct().collect(Collectors.toList()));
        }
    }

    @Test
    void overlayDrawsTheHoveredTileYellowAndTheSelectedGreen() throws Exception
    {
        try (TestHost t = TestHost.start(Map.of()))
        {
            List<JTable> tables = tables(t);
            TestHost.await(() -> tables.get(2).getRowCount() == 3, "ground items listed");
            JTable items = tables.get(2);
            JTable objects = tables.get(1);

            // Select the coins, then hover the wall object
            int coins = viewRowOf(items, 995);
            mouse(items, MouseEvent.MOUSE_PRESSED, coins);
            mouse(items, MouseEvent.MOUSE_RELEASED, coins);
            mouse(items, MouseEvent.MOUSE_CLICKED, coins);
            mouse(objects, MouseEvent.MOUSE_MOVED, viewRowOf(objects, 101));

            BufferedImage image = render(t);
            assertEquals(Color.GREEN.getRGB(), borderPixel(t.host.getClient(), image, new WorldPoint(3250, 3248, 0)));
            assertEquals(Color.YELLOW.getRGB(), borderPixel(t.host.getClient(), image, new WorldPoint(3247, 3252, 0)));

            // A row on another plane has no tile in view, so hovering it highlights nothing
            mouse(items, MouseEvent.MOUSE_MOVED, viewRowOf(items, 1));
            mouse(objects, MouseEvent.MOUSE_EXITED, 0);
            image = render(t);
            assertNotEquals(Color.YELLOW.getRGB(), borderPixel(t.host.getClient(), image, new WorldPoint(3247, 3252, 0)));
        }
    }

    @Test
    void overlayDrawsNothingWhenTheBrowserIsDisabled() throws Exception
    {
        try (TestHost t = TestHost.start(Map.of(), "Godlike.enableObjectBrowser=false"))
        {
            List<JTable> tables = tables(t);
            TestHost.await(() -> tables.get(1).getRowCount() == 4, "objects listed");
            mouse(tables.get(1), MouseEvent.MOUSE_PRESSED, 0);
            mouse(tables.get(1), MouseEvent.MOUSE_CLICKED, 0);

            BufferedImage image = render(t);
            for (int x = 0; x < image.getWidth(); x++)
            {
                for (int y = 0; y < image.getHeight(); y++)
                {
                    assertEquals(0, image.getRGB(x, y));
                }
            }
        }
    }

    private static void type(JTextField field, String text) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            field.setText(text);
            KeyEvent released = new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, text.charAt(0));
            for (KeyListener listener : field.getKeyListeners())
            {
                listener.keyReleased(released);
            }
        });
    }

    private static List<JTable> tables(TestHost t)
    {
        return TestHost.find(t.plugin.getGameObjectBrowserPanel(), JTable.class);
    }

    private static List<List<Object>> rows(JTable table) throws Exception
    {
        List<List<Object>> rows = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (int r = 0; r < table.getRowCount(); r++)
            {
                List<Object> row = new ArrayList<>();
                for (int c = 0; c < table.getColumnCount(); c++)
                {
                    row.add(table.getValueAt(r, c));
                }
                rows.add(row);
            }
        });
        return rows;
    }

    private static List<List<Object>> sortedById(List<List<Object>> rows)
    {
        rows.sort((a, b) -> Integer.compare((int) a.get(0), (int) b.get(0)));
        return rows;
    }

    private static int viewRowOf(JTable table, int id)
    {
        for (int r = 0; r < table.getRowCount(); r++)
        {
            if (table.getValueAt(r, 0).equals(id))
            {
                return r;
            }
        }
        throw new AssertionError("No row " + id);
    }

    private static void mouse(JTable table, int type, int row) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            Rectangle cell = table.getCellRect(row, 0, true);
            table.dispatchEvent(new MouseEvent(table, type, 0, MouseEvent.BUTTON1_DOWN_MASK,
                cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
        });
    }

    private static BufferedImage render(TestHost t) throws Exception
    {
        Client client = t.host.getClient();
        Overlay overlay = t.host.getOverlayManager().getOverlays().stream()
            .filter(o -> o instanceof GameObjectBrowserOverlay).findFirst().orElseThrow();
        BufferedImage image = new BufferedImage(client.getCanvas().getWidth(), client.getCanvas().getHeight(), BufferedImage.TYPE_INT_ARGB);
        SwingUtilities.invokeAndWait(() -> {
            Graphics2D g = image.createGraphics();
            overlay.render(g);
            g.dispose();
        });
        return image;
    }

    /**
     * The pixel on the middle of the left edge of the tile's polygon, where the border is drawn.
     */
    private static int borderPixel(Client client, BufferedImage image, WorldPoint tile)
    {
        Rectangle bounds = Perspective.getCanvasTilePoly(client, LocalPoint.fromWorld(client, tile)).getBounds();
        return image.getRGB(bounds.x, bounds.y + bounds.height / 2);
    }
}
