/*
 * Builds a side panel that lists the NPCs, scene objects, ground items and players that the game
 * client currently holds. Each kind gets its own read-only table with column sorting and a
 * regular-expression filter. A refresh reads the game on the client thread and queues the clear
 * and each new row onto the Swing thread. Hovering or clicking a row turns it back into a
 * position, either by looking the NPC or player up again or by parsing the row's "x, y, plane"
 * text. That position is stored in hoveredObject or selectedObject, which the overlay reads, and a
 * click also fills the details box. The whole content can move into its own window and back.
 */
package com.talberix;

import com.talberix.Types.GameObjectHighlight;
import com.talberix.Types.HighlightedObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import net.runelite.api.Client;
import net.runelite.api.DecorativeObject;
import net.runelite.api.GameObject;
import net.runelite.api.GroundObject;
import net.runelite.api.ItemComposition;
import net.runelite.api.NPC;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Player;
import net.runelite.api.Scene;
import net.runelite.api.Tile;
import net.runelite.api.TileItem;
import net.runelite.api.WallObject;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.ui.ColorScheme;
import net.runelite.client.ui.PluginPanel;
import net.runelite.client.ui.overlay.OverlayManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel itself only frames contentPanel. Every control lives in contentPanel, so detaching can
 * move all of it at once.
 */
public class GameObjectBrowserPanel extends PluginPanel
{
    private static final Logger log = LoggerFactory.getLogger(GameObjectBrowserPanel.class);

    /**
     * Used on the calling thread for object and item definitions and for converting world points
     * to local points.
     */
    private final Client client;
    /**
     * Runs the refresh reads, the NPC and player lookups and the NPC table's hover resets on the
     * client's own thread.
     */
    private final ClientThread clientThread;
    /**
     * The overlay reaches it only through enableOverlay; the constructor does not add it.
     */
    private final OverlayManager overlayManager;
    /**
     * plugin and config are only handed on to the overlay in this class.
     */
    private final GodlikePlugin plugin;
    /**
     * Built once in the constructor, so every add and remove in enableOverlay works on the same
     * instance.
     */
    private final GameObjectBrowserOverlay overlay;
    private final GodlikeConfig config;

    // UI Components
    private final JTabbedPane tabbedPane;
    /**
     * Each tab panel holds a filter field at the top and its table's scroll pane in the centre.
     */
    private final JPanel npcsPanel;
    private final JPanel gameObjectsPanel;
    private final JPanel groundItemsPanel;
    private final JPanel playersPanel;
    /**
     * The updateDetailsPanel overloads rebuild it wholesale on the Swing thread, with one labelled
     * row per field.
     */
    private final JPanel detailsPanel;

    // Information about the currently hovered or selected object
    private HighlightedObject hoveredObject = null;
    /**
     * The overlay gets both fields through suppliers, so it sees whatever these fields hold at the
     * moment it asks, and null means there is nothing to draw. Each hover handler overwrites
     * hoveredObject as the mouse moves. selectedObject keeps the last click until another click
     * replaces it.
     */
    private HighlightedObject selectedObject = null;

    // Tables for different object types
    private JTable npcsTable;
    /**
     * Column 0 holds the ID, or the name for players, and the last column holds the location text
     * that the hover and click handlers parse back.
     */
    private JTable gameObjectsTable;
    private JTable groundItemsTable;
    private JTable playersTable;

    // Table models
    private DefaultTableModel npcsTableModel;
    /**
     * Rows are only ever added. Each refresh empties a model and refills it from the game.
     */
    private DefaultTableModel gameObjectsTableModel;
    private DefaultTableModel groundItemsTableModel;
    private DefaultTableModel playersTableModel;
    
    // For detached state
    private JFrame detachedFrame;
    /**
     * Holds the control bar, the tabs and the details box. A Swing component has one parent, so
     * detaching takes it out of this panel before putting it in the frame.
     */
    private JPanel contentPanel;
    /**
     * True while contentPanel sits in detachedFrame. Both detachPanel and attachPanel check it so
     * neither one runs twice in a row.
     */
    private boolean isDetached = false;
    /**
     * Lives inside contentPanel, so it travels into the detached window and serves there as the
     * Attach button.
     */
    private final JToggleButton detachButton;

    /**
     * Builds every component in a fixed order. The tab panels must exist before the create methods
     * run, because setupTable adds each filter field to its panel. The tables must exist before
     * their scroll panes wrap them. The constructor ends by queuing a first refresh.
     */
    @Inject
    public GameObjectBrowserPanel(
            Client client,
            ClientThread clientThread,
            OverlayManager overlayManager,
            GodlikePlugin plugin,
            GodlikeConfig config)
    {
        super();
        this.client = client;
        this.clientThread = clientThread;
        this.overlayManager = overlayManager;
        this.plugin = plugin;
        this.config = config;

        // Create overlay
        this.overlay = new GameObjectBrowserOverlay(client, plugin, config,
                () -> hoveredObject, () -> selectedObject);

        // Setup the main panel
        setBorder(new EmptyBorder(10, 10, 10, 10));
        // The 10-pixel border belongs to this outer panel and stays here when the content is
        // detached.
        setLayout(new BorderLayout(0, 10));

        // Create the content panel that will be either attached or detached
        contentPanel = new JPanel(new BorderLayout(0, 10));
        
        // Create a control panel with refresh button and detach button
        JPanel controlPanel = new JPanel(new BorderLayout(5, 0));
        
        JButton refreshButton = new JButton("Refresh");
        // The tables hold a snapshot. Only this button and the constructor's first call refresh
        // them.
        refreshButton.addActionListener(e -> refreshAllTables());
        
        detachButton = new JToggleButton("Detach");
        detachButton.setToolTipText("Detach browser to a separate window");
        // The toggle's selected state is also set by detachPanel and attachPanel, so it still
        // matches when the window is closed directly.
        detachButton.addActionListener(e -> toggleDetachedState());
        
        controlPanel.add(refreshButton, BorderLayout.WEST);
        controlPanel.add(detachButton, BorderLayout.EAST);
        controlPanel.setBorder(new EmptyBorder(0, 0, 10, 0));
        // The control bar sits above the tabs inside contentPanel, so it moves with them when
        // detached.
        contentPanel.add(controlPanel, BorderLayout.NORTH);

        // Setup tabbed pane for different object types
        tabbedPane = new JTabbedPane();

        // Create the panels for different object types
        npcsPanel = new JPanel(new BorderLayout());
        gameObjectsPanel = new JPanel(new BorderLayout());
        groundItemsPanel = new JPanel(new BorderLayout());
        playersPanel = new JPanel(new BorderLayout());

        // Create tables for each type
        createNpcsTable();
        createGameObjectsTable();
        createGroundItemsTable();
        createPlayersTable();

        // Add scrollpanes with tables to their respective panels
        JScrollPane npcsScrollPane = new JScrollPane(npcsTable);
        JScrollPane gameObjectsScrollPane = new JScrollPane(gameObjectsTable);
        JScrollPane groundItemsScrollPane = new JScrollPane(groundItemsTable);
        JScrollPane playersScrollPane = new JScrollPane(playersTable);

        npcsPanel.add(npcsScrollPane, BorderLayout.CENTER);
        gameObjectsPanel.add(gameObjectsScrollPane, BorderLayout.CENTER);
        groundItemsPanel.add(groundItemsScrollPane, BorderLayout.CENTER);
        playersPanel.add(playersScrollPane, BorderLayout.CENTER);

        // Add tabs to the tabbed pane
        tabbedPane.addTab("NPCs", npcsPanel);
        tabbedPane.addTab("Game Objects", gameObjectsPanel);
        tabbedPane.addTab("Ground Items", groundItemsPanel);
        tabbedPane.addTab("Players", playersPanel);

        // Add the tabbed pane to the content panel
        contentPanel.add(tabbedPane, BorderLayout.CENTER);

        // Create the details panel to show information about the selected object
        detailsPanel = new JPanel();
        detailsPanel.setLayout(new BoxLayout(detailsPanel, BoxLayout.Y_AXIS));
        detailsPanel.setBorder(BorderFactory.createTitledBorder("Object Details"));
        // BorderLayout gives the south region its preferred height, so the box keeps 150 pixels
        // below the tabs while its width stretches.
        detailsPanel.setPreferredSize(new Dimension(205, 150));

        // Add the details panel to the content panel
        contentPanel.add(detailsPanel, BorderLayout.SOUTH);

        // Add the content panel to the main panel
        add(contentPanel, BorderLayout.CENTER);

        // Load initial data
        refreshAllTables();
    }

    /**
     * Builds the NPC table and its listeners. A hover resolves the row's ID to a live NPC on the
     * client thread, and a click selects the NPC whose ID is in the selected row.
     */
    private void createNpcsTable()
    {
        // Create model
        npcsTableModel = new DefaultTableModel(
                new Object[] { "ID", "Name", "Level", "Location" }, 0)
        {
            @Override
            public boolean isCellEditable(int row, int column)
            {
                // Cells stay read-only. An edit would store the editor's text in place of the
                // Integer that the handlers cast back with (int), and that cast would throw.
                return false;
            }
        };

        // Create table
        npcsTable = new JTable(npcsTableModel);
        // Runs after npcsPanel exists, because setupTable adds the filter field to it.
        setupTable(npcsTable, npcsTableModel, npcsPanel);

        // Add mouse listener for highlighting on hover
        npcsTable.addMouseMotionListener(new MouseAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                // rowAtPoint gives a view row. It returns -1 in the empty area below the last row,
                // which the fill-viewport setting lets the mouse reach.
                int row = npcsTable.rowAtPoint(e.getPoint());
                if (row >= 0)
                {
                    highlightHoveredNpc(row);
                }
                else
                {
                    // Queued behind any hover lookup still pending on the client thread
                    clientThread.invoke(() -> hoveredObject = null);
                }
            }
        });

        // Add mouse listener for selection
        npcsTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseExited(MouseEvent e)
            {
                // Queued the same way as the reset for empty space, so that leaving the table also
                // waits behind a pending hover lookup.
                clientThread.invoke(() -> hoveredObject = null);
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                // By the time of the click the table has already moved the selection to the
                // clicked row. The result is a view index and must be converted before the model
                // is read.
                int row = npcsTable.getSelectedRow();
                if (row >= 0)
                {
                    row = npcsTable.convertRowIndexToModel(row);
                    // Column 0 holds the Integer ID that refreshNpcsTable put there.
                    int id = (int) npcsTableModel.getValueAt(row, 0);
                    selectNpc(id);
                }
            }
        });
    }

    /**
     * Follows the NPC table's pattern, except that hover and click work from the row's own ID,
     * name, type and location text rather than from a live lookup.
     */
    private void createGameObjectsTable()
    {
        // Create model
        gameObjectsTableModel = new DefaultTableModel(
                new Object[] { "ID", "Name", "Type", "Location" }, 0)
        {
            @Override
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };

        // Create table
        gameObjectsTable = new JTable(gameObjectsTableModel);
        setupTable(gameObjectsTable, gameObjectsTableModel, gameObjectsPanel);

        // Add mouse listener for highlighting on hover
        gameObjectsTable.addMouseMotionListener(new MouseAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                int row = gameObjectsTable.rowAtPoint(e.getPoint());
                if (row >= 0)
                {
                    highlightHoveredGameObject(row);
                }
                else
                {
                    // Cleared directly on the Swing thread, because the hover for this table is
                    // also built there.
                    hoveredObject = null;
                }
            }
        });

        // Add mouse listener for selection
        gameObjectsTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseExited(MouseEvent e)
            {
                hoveredObject = null;
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                int row = gameObjectsTable.getSelectedRow();
                if (row >= 0)
                {
                    row = gameObjectsTable.convertRowIndexToModel(row);
                    // The ID is passed on, and selectGameObject reads the same selected row again
                    // for the other columns.
                    int id = (int) gameObjectsTableModel.getValueAt(row, 0);
                    selectGameObject(id);
                }
            }
        });
    }

    /**
     * Mirrors the game-object table. The Quantity column holds the Integer that selectGroundItem
     * casts back.
     */
    private void createGroundItemsTable()
    {
        // Create model
        groundItemsTableModel = new DefaultTableModel(
                new Object[] { "ID", "Name", "Quantity", "Location" }, 0)
        {
            @Override
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };

        // Create table
        groundItemsTable = new JTable(groundItemsTableModel);
        setupTable(groundItemsTable, groundItemsTableModel, groundItemsPanel);

        // Add mouse listener for highlighting on hover
        groundItemsTable.addMouseMotionListener(new MouseAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                int row = groundItemsTable.rowAtPoint(e.getPoint());
                if (row >= 0)
                {
                    highlightHoveredGroundItem(row);
                }
                else
                {
                    hoveredObject = null;
                }
            }
        });

        // Add mouse listener for selection
        groundItemsTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseExited(MouseEvent e)
            {
                hoveredObject = null;
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                int row = groundItemsTable.getSelectedRow();
                if (row >= 0)
                {
                    row = groundItemsTable.convertRowIndexToModel(row);
                    int id = (int) groundItemsTableModel.getValueAt(row, 0);
                    selectGroundItem(id);
                }
            }
        });
    }

    /**
     * Players have no ID column, so column 0 is the name and both hover and click key on it.
     */
    private void createPlayersTable()
    {
        // Create model
        playersTableModel = new DefaultTableModel(
                new Object[] { "Name", "Combat Level", "Location" }, 0)
        {
            @Override
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };

        // Create table
        playersTable = new JTable(playersTableModel);
        setupTable(playersTable, playersTableModel, playersPanel);

        // Add mouse listener for highlighting on hover
        playersTable.addMouseMotionListener(new MouseAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                int row = playersTable.rowAtPoint(e.getPoint());
                if (row >= 0)
                {
                    highlightHoveredPlayer(row);
                }
                else
                {
                    hoveredObject = null;
                }
            }
        });

        // Add mouse listener for selection
        playersTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseExited(MouseEvent e)
            {
                hoveredObject = null;
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                int row = playersTable.getSelectedRow();
                if (row >= 0)
                {
                    row = playersTable.convertRowIndexToModel(row);
                    // The name, not an ID, identifies the player, and selectPlayer takes the first
                    // player whose name is equal.
                    String name = (String) playersTableModel.getValueAt(row, 0);
                    selectPlayer(name);
                }
            }
        });
    }

    /**
     * Gives one table the shared look and behaviour and adds a filter field to the top of parent,
     * the tab panel whose centre holds the table's scroll pane.
     */
    private void setupTable(JTable table, DefaultTableModel model, JPanel parent)
    {
        // Set common table properties
        table.setRowHeight(24);
        // Makes the table fill the scroll pane, so hovers and clicks in the empty area below the
        // rows reach the table and rowAtPoint returns -1 there.
        table.setFillsViewportHeight(true);
        table.setAutoCreateRowSorter(true);
        table.getTableHeader().setReorderingAllowed(false);
        
        // Alternating row colours
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The default renderer sets the text and alignment, and only the colours are
                // changed afterwards.
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                
                if (isSelected) {
                    c.setBackground(ColorScheme.DARK_GRAY_COLOR);
                    c.setForeground(Color.WHITE);
                } else {
                    // The stripes follow the view row, so they stay alternating after sorting or
                    // filtering. View row 0 gets the darker grey, row 1 the dark grey and row 2
                    // the darker grey again. Selected rows take the dark grey.
                    c.setBackground(row % 2 == 0 ? ColorScheme.DARKER_GRAY_COLOR : ColorScheme.DARK_GRAY_COLOR);
                    c.setForeground(Color.WHITE);
                }
                
                return c;
            }
        });

        // Add filter field at the top of the table
        JTextField filterField = new JTextField();
        filterField.setToolTipText("Filter by name");
        // Setting this sorter replaces the one made by setAutoCreateRowSorter. Header sorting
        // keeps working, and the filter keeps a handle to the sorter.
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
        table.setRowSorter(sorter);

        filterField.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e)
            {
                // Reacts to released keys only and reads the whole text each time.
                String text = filterField.getText();
                if (text.trim().length() == 0)
                {
                    // Blank or spaces-only text removes the filter, and a null filter shows every
                    // row.
                    sorter.setRowFilter(null);
                }
                else
                {
                    // The text is a regular expression, and "(?i)" makes it case-insensitive. No
                    // column indices are given, so every column is searched, locations included.
                    // Example: "gob" keeps "Goblin", and "3222" keeps rows at x or y 3222. Text
                    // that is not yet a whole expression, such as "(", keeps the last filter.
                    try
                    {
                        sorter.setRowFilter(RowFilter.regexFilter("(?i)" + text));
                    }
                    catch (PatternSyntaxException ex)
                    {
                        // Keep the last filter until the expression is whole
                    }
                }
            }
        });

        // Add the filter field to the tab panel that holds the table
        parent.add(filterField, BorderLayout.NORTH);
    }

    /**
     * NPC, scene and player data come from the game client and are read on the client thread, so
     * all four refreshes run in one task there. The table models belong to the Swing thread, so
     * each refresh hands its clear and rows on to it, in order. When called from the constructor,
     * the tables may fill only after it returns.
     */
    private void refreshAllTables()
    {
        // Each refresh queues its clear and then its rows, and the Swing thread runs them in that
        // order. For the NPC, object and player tables, a second press of Refresh therefore queues
        // its clear after the first press's rows, so rows from two refreshes never mix.
        clientThread.invoke(() ->
        {
            refreshNpcsTable();
            refreshGameObjectsTable();
            refreshGroundItemsTable();
            refreshPlayersTable();
        });
    }

    /**
     * Queues one row for the Swing thread. The array is built on the client thread, so every value
     * in it is read from the game before the handoff, and invokeLater keeps the rows in queuing
     * order.
     */
    private static void addRowLater(DefaultTableModel model, Object[] row)
    {
        SwingUtilities.invokeLater(() -> model.addRow(row));
    }

    private void refreshNpcsTable()
    {
        // Queued before any row of this refresh, so the table empties first.
        SwingUtilities.invokeLater(() -> npcsTableModel.setRowCount(0));

        // Get the list of NPCs and add them to the table
        List<NPC> npcs = Compat.getNpcs();
        for (NPC npc : npcs)
        {
            // NPCs without a name are left out.
            if (npc != null && npc.getName() != null)
            {
                WorldPoint location = npc.getWorldLocation();
                // The location text is "x, y, plane", for example "3222, 3218, 0". Hover and click
                // split it on ", " to rebuild the point, while "Unknown" splits into one part and
                // is skipped there.
                String locationStr = location != null ?
                        location.getX() + ", " + location.getY() + ", " + location.getPlane() : "Unknown";

                // ID and level go in as Integer objects, and the click handler casts column 0 back
                // to int.
                addRowLater(npcsTableModel, new Object[] {
                        npc.getId(),
                        npc.getName(),
                        npc.getCombatLevel(),
                        locationStr
                });
            }
        }
    }

    private void refreshGameObjectsTable()
    {
        // The clear is queued before the null checks, so a missing scene or tile array leaves the
        // table empty.
        SwingUtilities.invokeLater(() -> gameObjectsTableModel.setRowCount(0));

        // Get the scene and add game objects to the table
        Scene scene = Compat.getScene();
        if (scene == null)
        {
            return;
        }

        Tile[][][] tiles = scene.getTiles();
        if (tiles == null)
        {
            return;
        }
        // An object covering several tiles stands on each of them, and is listed once
        Set<GameObject> listed = new HashSet<>();

        // Walks every plane, column and tile of the scene, skipping null planes, columns and
        // tiles.
        for (int z = 0; z < tiles.length; z++)
        {
            if (tiles[z] == null)
            {
                continue;
            }

            for (int x = 0; x < tiles[z].length; x++)
            {
                if (tiles[z][x] == null)
                {
                    continue;
                }

                for (int y = 0; y < tiles[z][x].length; y++)
                {
                    Tile tile = tiles[z][x][y];
                    if (tile == null)
                    {
                        continue;
                    }

                    // Process GameObjects
                    GameObject[] gameObjects = tile.getGameObjects();
                    if (gameObjects == null)
                    {
                        continue;
                    }

                    for (GameObject obj : gameObjects)
                    {
                        // add returns false for an object already listed from an earlier tile, and
                        // that object is skipped.
                        if (obj == null || !listed.add(obj))
                        {
                            continue;
                        }

                        WorldPoint location = obj.getWorldLocation();
                        String locationStr = location != null ?
                                location.getX() + ", " + location.getY() + ", " + location.getPlane() : "Unknown";

                        addRowLater(gameObjectsTableModel, new Object[] {
                                obj.getId(),
                                getNameForGameObject(obj),
                                getObjectTypeName(obj),
                                locationStr
                        });
                    }

                    // Process DecorativeObject
                    DecorativeObject decObj = tile.getDecorativeObject();
                    // A tile gives one slot each for a decorative, a wall and a ground object, and
                    // these are listed per tile without the seen-set. The Type text set here is
                    // what getHighlightTypeFromString maps back on hover or click.
                    if (decObj != null)
                    {
                        WorldPoint location = decObj.getWorldLocation();
                        String locationStr = location != null ?
                                location.getX() + ", " + location.getY() + ", " + location.getPlane() : "Unknown";

                        addRowLater(gameObjectsTableModel, new Object[] {
                                decObj.getId(),
                                getNameForDecorativeObject(decObj),
                                "Decorative",
                                locationStr
                        });
                    }

                    // Process WallObject
                    WallObject wallObj = tile.getWallObject();
                    if (wallObj != null)
                    {
                        WorldPoint location = wallObj.getWorldLocation();
                        String locationStr = location != null ?
                                location.getX() + ", " + location.getY() + ", " + location.getPlane() : "Unknown";

                        addRowLater(gameObjectsTableModel, new Object[] {
                                wallObj.getId(),
                                getNameForWallObject(wallObj),
                                "Wall",
                                locationStr
                        });
                    }

                    // Process GroundObject
                    GroundObject groundObj = tile.getGroundObject();
                    if (groundObj != null)
                    {
                        WorldPoint location = groundObj.getWorldLocation();
                        String locationStr = location != null ?
                                location.getX() + ", " + location.getY() + ", " + location.getPlane() : "Unknown";

                        addRowLater(gameObjectsTableModel, new Object[] {
                                groundObj.getId(),
                                getNameForGroundObject(groundObj),
                                "Ground",
                                locationStr
                        });
                    }
                }
            }
        }
    }

    private void refreshGroundItemsTable()
    {
        // Queued on the Swing thread before the scene walk below starts adding rows.
        SwingUtilities.invokeLater(() -> groundItemsTableModel.setRowCount(0));

        try
        {
            clientThread.invoke(() -> {
                // Every item on every tile of the loaded scene; a tile's location is the scene base
                // plus its [plane][x][y] index.
                Scene scene = Compat.getScene();
                if (scene == null || scene.getTiles() == null) {
                    return;
                }

                // The location is the scene base plus the tile's index. With a base of 3200, 3200,
                // the tile at [0][22][18] is listed as "3222, 3218, 0".
                int baseX = Compat.getBaseX();
                int baseY = Compat.getBaseY();
                Tile[][][] tiles = scene.getTiles();
                for (int z = 0; z < tiles.length; z++) {
                    for (int x = 0; x < tiles[z].length; x++) {
                        for (int y = 0; y < tiles[z][x].length; y++) {
                            Tile tile = tiles[z][x][y];
                            if (tile == null || tile.getGroundItems() == null) {
                                continue;
                            }

                            // Each item on a tile gets its own row, so one item lying with
                            // quantity 5 is a single row showing 5.
                            for (TileItem item : tile.getGroundItems()) {
                                addRowLater(groundItemsTableModel, new Object[] {
                                    item.getId(),
                                    getNameForTileItem(item.getId()),
                                    item.getQuantity(),
                                    (baseX + x) + ", " + (baseY + y) + ", " + z
                                });
                            }
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            // If an exception reaches this point, it is logged here, and refreshPlayersTable still
            // runs in the same task.
            log.error("Error refreshing ground items table", e);
        }
    }

    private void refreshPlayersTable()
    {
        SwingUtilities.invokeLater(() -> playersTableModel.setRowCount(0));

        // Get the list of players and add them to the table
        List<Player> players = Compat.getPlayers();
        for (Player player : players)
        {
            // Players without a name are left out, and each remaining player is listed by name,
            // combat level and location.
            if (player != null && player.getName() != null)
            {
                WorldPoint location = player.getWorldLocation();
                String locationStr = location != null ?
                        location.getX() + ", " + location.getY() + ", " + location.getPlane() : "Unknown";

                addRowLater(playersTableModel, new Object[] {
                        player.getName(),
                        player.getCombatLevel(),
                        locationStr
                });
            }
        }
    }

    /**
     * Looks up the name in the object definition for the ID and gives "Unknown" for a null
     * definition. The decorative, wall and ground versions below do the same.
     */
    private String getNameForGameObject(GameObject obj)
    {
        ObjectComposition composition = client.getObjectDefinition(obj.getId());
        return composition != null ? composition.getName() : "Unknown";
    }

    private String getNameForDecorativeObject(DecorativeObject obj)
    {
        ObjectComposition composition = client.getObjectDefinition(obj.getId());
        return composition != null ? composition.getName() : "Unknown";
    }

    private String getNameForWallObject(WallObject obj)
    {
        ObjectComposition composition = client.getObjectDefinition(obj.getId());
        return composition != null ? composition.getName() : "Unknown";
    }
    
    private String getNameForGroundObject(GroundObject obj)
    {
        ObjectComposition composition = client.getObjectDefinition(obj.getId());
        return composition != null ? composition.getName() : "Unknown";
    }

    /**
     * The same pattern for items, using the item definition.
     */
    private String getNameForTileItem(int itemId)
    {
        ItemComposition composition = client.getItemDefinition(itemId);
        return composition != null ? composition.getName() : "Unknown";
    }

    private String getObjectTypeName(GameObject obj)
    {
        int type = 3; // Default value
        if (obj.getRenderable() != null) {
            type = 3;
        }

        switch (type)
        {
            case 0:
                return "Ground";
            case 1:
                return "Wall";
            case 2:
                return "Decorative";
            default:
                return "GameObject";
        }
    }

    /**
     * Reads the ID on the Swing thread, then scans the NPC list on the client thread and sets
     * hoveredObject from the first NPC with that ID, using its current world and local locations.
     * If none matches, hoveredObject keeps its previous value.
     */
    private void highlightHoveredNpc(int row)
    {
        // The view row must be converted first. With a sort or filter active, view row 0 may be
        // model row 7.
        row = npcsTable.convertRowIndexToModel(row);
        int id = (int) npcsTableModel.getValueAt(row, 0);

        clientThread.invoke(() ->
        {
            List<NPC> npcs = Compat.getNpcs();
            for (NPC npc : npcs)
            {
                if (npc != null && npc.getId() == id)
                {
                    hoveredObject = new HighlightedObject(
                            npc.getId(),
                            npc.getName(),
                            GameObjectHighlight.NPC,
                            npc.getWorldLocation(),
                            npc.getLocalLocation()
                    );
                    break;
                }
            }
        });
    }

    /**
     * Builds the hover from the row alone, on the Swing thread. The location text becomes a
     * WorldPoint, which LocalPoint.fromWorld converts, and the Type column is mapped through
     * getHighlightTypeFromString.
     */
    private void highlightHoveredGameObject(int row)
    {
        row = gameObjectsTable.convertRowIndexToModel(row);
        int id = (int) gameObjectsTableModel.getValueAt(row, 0);
        String type = (String) gameObjectsTableModel.getValueAt(row, 2);
        String locationStr = (String) gameObjectsTableModel.getValueAt(row, 3);

        String name = (String) gameObjectsTableModel.getValueAt(row, 1);

        // Parse the location string to get the worldpoint
        String[] parts = locationStr.split(", ");
        // A location of "Unknown" splits into one part, so the row is ignored and the previous
        // hover stays.
        if (parts.length < 3)
        {
            return;
        }

        // For "3222, 3218, 0" the parts give x 3222, y 3218 and plane 0.
        int x = Integer.parseInt(parts[0]);
        int y = Integer.parseInt(parts[1]);
        int plane = Integer.parseInt(parts[2]);

        WorldPoint worldPoint = new WorldPoint(x, y, plane);
        LocalPoint localPoint = LocalPoint.fromWorld(client, worldPoint);

        // fromWorld can return null, for example for a point outside the loaded scene, and then
        // hoveredObject is left as it was.
        if (localPoint != null)
        {
            hoveredObject = new HighlightedObject(
                    id,
                    name,
                    getHighlightTypeFromString(type),
                    worldPoint,
                    localPoint
            );
        }
    }

    /**
     * Uses the same parsing as the game-object hover, with the fixed GROUND_ITEM kind.
     */
    private void highlightHoveredGroundItem(int row)
    {
        row = groundItemsTable.convertRowIndexToModel(row);
        int id = (int) groundItemsTableModel.getValueAt(row, 0);
        String name = (String) groundItemsTableModel.getValueAt(row, 1);
        String locationStr = (String) groundItemsTableModel.getValueAt(row, 3);

        // Parse the location string to get the worldpoint
        String[] parts = locationStr.split(", ");
        if (parts.length < 3)
        {
            return;
        }

        int x = Integer.parseInt(parts[0]);
        int y = Integer.parseInt(parts[1]);
        int plane = Integer.parseInt(parts[2]);

        WorldPoint worldPoint = new WorldPoint(x, y, plane);
        LocalPoint localPoint = LocalPoint.fromWorld(client, worldPoint);

        if (localPoint != null)
        {
            hoveredObject = new HighlightedObject(
                    id,
                    name,
                    GameObjectHighlight.GROUND_ITEM,
                    worldPoint,
                    localPoint
            );
        }
    }

    /**
     * Keys on the name and the location text. The ID given to HighlightedObject is 0, as the
     * players table has no ID column.
     */
    private void highlightHoveredPlayer(int row)
    {
        row = playersTable.convertRowIndexToModel(row);
        String name = (String) playersTableModel.getValueAt(row, 0);
        String locationStr = (String) playersTableModel.getValueAt(row, 2);

        // Parse the location string to get the worldpoint
        String[] parts = locationStr.split(", ");
        if (parts.length < 3)
        {
            return;
        }

        int x = Integer.parseInt(parts[0]);
        int y = Integer.parseInt(parts[1]);
        int plane = Integer.parseInt(parts[2]);

        WorldPoint worldPoint = new WorldPoint(x, y, plane);
        LocalPoint localPoint = LocalPoint.fromWorld(client, worldPoint);

        if (localPoint != null)
        {
            hoveredObject = new HighlightedObject(
                    0,
                    name,
                    GameObjectHighlight.PLAYER,
                    worldPoint,
                    localPoint
            );
        }
    }

    /**
     * Maps the Type column text back to a highlight kind. "Wall", "Decorative" and "Ground" each
     * have their own kind, and anything else, including "GameObject", becomes GAME_OBJECT.
     */
    private GameObjectHighlight getHighlightTypeFromString(String type)
    {
        if ("Wall".equals(type))
        {
            return GameObjectHighlight.WALL_OBJECT;
        }
        else if ("Decorative".equals(type))
        {
            return GameObjectHighlight.DECORATIVE_OBJECT;
        }
        else if ("Ground".equals(type))
        {
            return GameObjectHighlight.GROUND_OBJECT;
        }
        else
        {
            return GameObjectHighlight.GAME_OBJECT;
        }
    }

    /**
     * Looks up the NPC on the client thread, takes the first one whose ID matches and fills the
     * details from that live NPC. If no NPC matches, both the selection and the details stay
     * unchanged.
     */
    private void selectNpc(int id)
    {
        clientThread.invoke(() ->
        {
            List<NPC> npcs = Compat.getNpcs();
            for (NPC npc : npcs)
            {
                if (npc != null && npc.getId() == id)
                {
                    selectedObject = new HighlightedObject(
                            npc.getId(),
                            npc.getName(),
                            GameObjectHighlight.NPC,
                            npc.getWorldLocation(),
                            npc.getLocalLocation()
                    );
                    
                    updateDetailsPanel(npc);
                    break;
                }
            }
        });
    }

    /**
     * Reads the selected row again for name, type and location, while id comes from the caller's
     * read of column 0 of that row. A row without a usable location, or one whose point does not
     * convert, leaves the selection and the details unchanged.
     */
    private void selectGameObject(int id)
    {
        int row = gameObjectsTable.getSelectedRow();
        if (row < 0)
        {
            return;
        }

        // Convert row index to model index
        row = gameObjectsTable.convertRowIndexToModel(row);
        
        String type = (String) gameObjectsTableModel.getValueAt(row, 2);
        String name = (String) gameObjectsTableModel.getValueAt(row, 1);
        String locationStr = (String) gameObjectsTableModel.getValueAt(row, 3);

        // Parse the location string to get the worldpoint
        String[] parts = locationStr.split(", ");
        if (parts.length < 3)
        {
            return;
        }

        int x = Integer.parseInt(parts[0]);
        int y = Integer.parseInt(parts[1]);
        int plane = Integer.parseInt(parts[2]);

        WorldPoint worldPoint = new WorldPoint(x, y, plane);
        LocalPoint localPoint = LocalPoint.fromWorld(client, worldPoint);

        if (localPoint != null)
        {
            selectedObject = new HighlightedObject(
                    id,
                    name,
                    getHighlightTypeFromString(type),
                    worldPoint,
                    localPoint
            );
            
            // The four-argument overload passes quantity 0, so no Quantity row appears.
            updateDetailsPanel(id, name, type, worldPoint);
        }
    }

    /**
     * Works like selectGameObject and also reads the Integer quantity from column 2 for the
     * details.
     */
    private void selectGroundItem(int id)
    {
        int row = groundItemsTable.getSelectedRow();
        if (row < 0)
        {
            return;
        }

        // Convert row index to model index
        row = groundItemsTable.convertRowIndexToModel(row);
        
        String name = (String) groundItemsTableModel.getValueAt(row, 1);
        int quantity = (int) groundItemsTableModel.getValueAt(row, 2);
        String locationStr = (String) groundItemsTableModel.getValueAt(row, 3);

        // Parse the location string to get the worldpoint
        String[] parts = locationStr.split(", ");
        if (parts.length < 3)
        {
            return;
        }

        int x = Integer.parseInt(parts[0]);
        int y = Integer.parseInt(parts[1]);
        int plane = Integer.parseInt(parts[2]);

        WorldPoint worldPoint = new WorldPoint(x, y, plane);
        LocalPoint localPoint = LocalPoint.fromWorld(client, worldPoint);

        if (localPoint != null)
        {
            selectedObject = new HighlightedObject(
                    id,
                    name,
                    GameObjectHighlight.GROUND_ITEM,
                    worldPoint,
                    localPoint
            );
            
            // The "Ground Item" type together with a quantity above 0 is what makes the details
            // show a Quantity row.
            updateDetailsPanel(id, name, "Ground Item", worldPoint, quantity);
        }
    }

    /**
     * Matches by equal name on the client thread. Players with a null name are passed over, and
     * the first equal name wins.
     */
    private void selectPlayer(String name)
    {
        clientThread.invoke(() ->
        {
            List<Player> players = Compat.getPlayers();
            for (Player player : players)
            {
                if (player != null && player.getName() != null && player.getName().equals(name))
                {
                    selectedObject = new HighlightedObject(
                            0,
                            name,
                            GameObjectHighlight.PLAYER,
                            player.getWorldLocation(),
                            player.getLocalLocation()
                    );
                    
                    updateDetailsPanel(player);
                    break;
                }
            }
        });
    }

    /**
     * Empties detailsPanel and adds one row per field inside an invokeLater task, then revalidates
     * and repaints so the new rows appear. The Location row appears only when the NPC reports a
     * location.
     */
    private void updateDetailsPanel(NPC npc)
    {
        SwingUtilities.invokeLater(() ->
        {
            detailsPanel.removeAll();
            
            addDetailRow("ID:", String.valueOf(npc.getId()));
            addDetailRow("Name:", npc.getName());
            addDetailRow("Level:", String.valueOf(npc.getCombatLevel()));
            
            WorldPoint location = npc.getWorldLocation();
            if (location != null)
            {
                addDetailRow("Location:", 
                    location.getX() + ", " + location.getY() + ", " + location.getPlane());
            }
            
            addDetailRow("Animation ID:", String.valueOf(npc.getAnimation()));
            addDetailRow("Health Ratio:", String.valueOf(npc.getHealthRatio()));
            addDetailRow("Health Scale:", String.valueOf(npc.getHealthScale()));
            
            detailsPanel.revalidate();
            detailsPanel.repaint();
        });
    }

    /**
     * The overhead and skull icons are printed with String.valueOf, so a missing icon shows as
     * "null".
     */
    private void updateDetailsPanel(Player player)
    {
        SwingUtilities.invokeLater(() ->
        {
            detailsPanel.removeAll();
            
            addDetailRow("Name:", player.getName());
            addDetailRow("Combat Level:", String.valueOf(player.getCombatLevel()));
            
            WorldPoint location = player.getWorldLocation();
            if (location != null)
            {
                addDetailRow("Location:", 
                    location.getX() + ", " + location.getY() + ", " + location.getPlane());
            }
            
            addDetailRow("Animation ID:", String.valueOf(player.getAnimation()));
            addDetailRow("Prayer Icon:", String.valueOf(player.getOverheadIcon()));
            addDetailRow("Skull Icon:", String.valueOf(player.getSkullIcon()));
            
            detailsPanel.revalidate();
            detailsPanel.repaint();
        });
    }

    /**
     * Delegates with quantity 0, which the five-argument version treats as no quantity to show.
     */
    private void updateDetailsPanel(int id, String name, String type, WorldPoint location)
    {
        updateDetailsPanel(id, name, type, location, 0);
    }

    private void updateDetailsPanel(int id, String name, String type, WorldPoint location, int quantity)
    {
        SwingUtilities.invokeLater(() ->
        {
            detailsPanel.removeAll();
            
            addDetailRow("ID:", String.valueOf(id));
            addDetailRow("Name:", name);
            addDetailRow("Type:", type);
            
            if (location != null)
            {
                addDetailRow("Location:", 
                    location.getX() + ", " + location.getY() + ", " + location.getPlane());
            }
            
            if (type.equals("Ground Item") && quantity > 0)
            {
                addDetailRow("Quantity:", String.valueOf(quantity));
            }
            
            detailsPanel.revalidate();
            detailsPanel.repaint();
        });
    }

    /**
     * Adds a bold label on the left with its value filling the rest of the row. Every caller runs
     * it inside an invokeLater task and revalidates afterwards. The maximum height of 20 stops the
     * vertical BoxLayout from stretching a few rows to fill the 150-pixel box.
     */
    private void addDetailRow(String label, String value)
    {
        JPanel row = new JPanel(new BorderLayout(5, 0));
        
        JLabel labelComponent = new JLabel(label);
        labelComponent.setFont(labelComponent.getFont().deriveFont(java.awt.Font.BOLD));
        
        JLabel valueComponent = new JLabel(value);
        
        row.add(labelComponent, BorderLayout.WEST);
        row.add(valueComponent, BorderLayout.CENTER);
        
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        detailsPanel.add(row);
    }

    // Method to add or remove the overlay
    public void enableOverlay(boolean enable)
    {
        // The same overlay instance is added and removed each time, so its suppliers stay bound to
        // this panel's hover and selection fields.
        if (enable)
        {
            overlayManager.add(overlay);
        }
        else
        {
            overlayManager.remove(overlay);
        }
    }

    // Toggle between attached and detached states
    private void toggleDetachedState()
    {
        // isDetached decides the direction, not the toggle button's own state.
        if (!isDetached)
        {
            detachPanel();
        }
        else
        {
            attachPanel();
        }
    }
    
    // Create a detached frame and move the content to it
    private void detachPanel()
    {
        // Returns at once if already detached, so a second frame is never opened while one exists.
        if (isDetached) return;
        
        // Create and configure the detached frame
        detachedFrame = new JFrame("Game Object Browser");
        detachedFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // The window is 800 by 600, and setLocationRelativeTo(null) centres it on the screen.
        detachedFrame.setSize(800, 600);
        detachedFrame.setLocationRelativeTo(null);
        detachedFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                attachPanel(); // When closing directly, reattach to the panel first
            }
        });
        
        // Move content from panel to frame
        this.remove(contentPanel);
        // Once removed here, the content exists only in the frame. The revalidate below drops it
        // from the side panel's view.
        detachedFrame.add(contentPanel);
        
        // Show the frame
        detachedFrame.setVisible(true);
        // Set after the frame is shown. The button, now inside the frame, reads Attach.
        isDetached = true;
        
        // Update button state
        detachButton.setSelected(true);
        detachButton.setText("Attach");
        
        // Refresh the panel
        revalidate();
        repaint();
    }
    
    // Attach the detached content back to the panel
    private void attachPanel()
    {
        // Returns early when nothing is detached or the frame has already been cleared.
        if (!isDetached || detachedFrame == null) return;
        
        // Move content from frame back to panel
        detachedFrame.remove(contentPanel);
        // Re-added in CENTER, the same place the constructor used.
        this.add(contentPanel, BorderLayout.CENTER);
        
        // Close the frame
        detachedFrame.dispose();
        // Cleared so that a later detach builds a fresh frame.
        detachedFrame = null;
        isDetached = false;
        
        // Update button state
        detachButton.setSelected(false);
        detachButton.setText("Detach");
        
        // Refresh the panel
        revalidate();
        repaint();
    }
    
    // Cleanup: close the detached window and remove the overlay
    public void shutdown()
    {
        // Disposes the window if one is open. The overlay is removed in either case.
        if (isDetached && detachedFrame != null)
        {
            detachedFrame.dispose();
        }
        
        enableOverlay(false);
    }
}
