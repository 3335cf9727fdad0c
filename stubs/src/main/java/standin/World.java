// Stand-in for the host client (not its source): the game world, read from a JSON file.
package standin;

import com.google.gson.Gson;
import java.awt.Canvas;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.runelite.api.Client;
import net.runelite.api.DecorativeObject;
import net.runelite.api.Deque;
import net.runelite.api.GameObject;
import net.runelite.api.GameState;
import net.runelite.api.GraphicsObject;
import net.runelite.api.GroundObject;
import net.runelite.api.HeadIcon;
import net.runelite.api.ItemComposition;
import net.runelite.api.IterableHashTable;
import net.runelite.api.MessageNode;
import net.runelite.api.NPC;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Projectile;
import net.runelite.api.Renderable;
import net.runelite.api.Scene;
import net.runelite.api.Tile;
import net.runelite.api.TileItem;
import net.runelite.api.WallObject;
import net.runelite.api.WorldType;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.callback.ClientThread;

/**
 * The client as the plugin sees it. Every answer comes from the world file; the scene holds all
 * tiles of four planes from (baseX, baseY).
 */
public class World implements Client, WorldView, Scene
{
	// Read from the file
	private int world;
	private List<WorldType> worldTypes = new ArrayList<>();
	private GameState gameState = GameState.LOGGED_IN;
	private int fps;
	private double minimapZoom;
	private int baseX;
	private int baseY;
	private int plane;
	private PlayerData localPlayer;
	private List<PlayerData> players = new ArrayList<>();
	private List<NpcData> npcs = new ArrayList<>();
	private List<ObjectData> gameObjects = new ArrayList<>();
	private List<ObjectData> wallObjects = new ArrayList<>();
	private List<ObjectData> decorativeObjects = new ArrayList<>();
	private List<ObjectData> groundObjects = new ArrayList<>();
	private List<ItemData> groundItems = new ArrayList<>();
	private Map<Integer, String> objectNames = new HashMap<>();
	private Map<Integer, String> itemNames = new HashMap<>();
	private List<String> messages = new ArrayList<>();

	// Set by the host
	private transient Canvas canvas;
	private transient ClientThread clientThread;
	private transient java.awt.Point mouse;
	private transient SceneTile[][][] tiles;

	public static World load(Path file, ClientThread clientThread) throws IOException
	{
		World w;
		try (Reader reader = Files.newBufferedReader(file))
		{
			w = new Gson().fromJson(reader, World.class);
		}
		w.clientThread = clientThread;
		w.buildScene();
		return w;
	}

	private void buildScene()
	{
		tiles = new SceneTile[4][LocalPoint.SCENE_SIZE][LocalPoint.SCENE_SIZE];
		for (int z = 0; z < 4; z++)
		{
			for (int x = 0; x < LocalPoint.SCENE_SIZE; x++)
			{
				for (int y = 0; y < LocalPoint.SCENE_SIZE; y++)
				{
					// Every tile on all four planes exists here, whereas RuneLite's scene can hold
					// null tiles where nothing is loaded.
					tiles[z][x][y] = new SceneTile(new WorldPoint(baseX + x, baseY + y, z));
				}
			}
		}
		List<Located> all = new ArrayList<>(players);
		all.addAll(npcs);
		all.addAll(gameObjects);
		all.addAll(wallObjects);
		all.addAll(decorativeObjects);
		all.addAll(groundObjects);
		all.addAll(groundItems);
		if (localPlayer != null)
		{
			all.add(localPlayer);
		}
		for (Located l : all)
		{
			l.world = this;
			if (l.plane == null)
			{
				l.plane = plane;
			}
		}
		gameObjects.forEach(o -> tileAt(o).gameObjects.add(o));
		wallObjects.forEach(o -> tileAt(o).wall = o);
		decorativeObjects.forEach(o -> tileAt(o).decorative = o);
		groundObjects.forEach(o -> tileAt(o).ground = o);
		groundItems.forEach(i -> tileAt(i).items.add(i));
	}

	private SceneTile tileAt(Located l)
	{
		return tiles[l.plane][l.x - baseX][l.y - baseY];
	}

	void attach(Canvas canvas)
	{
		this.canvas = canvas;
	}

	void setMouse(java.awt.Point mouse)
	{
		this.mouse = mouse;
	}

	@Override
	public Canvas getCanvas()
	{
		return canvas;
	}

	@Override
	public boolean isClientThread()
	{
		return clientThread.isClientThread();
	}

	@Override
	public WorldView getTopLevelWorldView()
	{
		return this;
	}

	@Override
	public Scene getScene()
	{
		return this;
	}

	@Override
	public Tile[][][] getTiles()
	{
		return tiles;
	}

	@Override
	public int getBaseX()
	{
		return baseX;
	}

	@Override
	public int getBaseY()
	{
		return baseY;
	}

	@Override
	public int getPlane()
	{
		// Fixed at load, where the live client's plane changes as the player climbs stairs or
		// ladders.
		return plane;
	}

	/**
	 * The tile under the mouse on the canvas.
	 */
	@Override
	public Tile getSelectedSceneTile()
	{
		java.awt.Point m = mouse;
		if (m == null)
		{
			return null;
		}
		LocalPoint lp = Perspective.canvasToLocal(this, m.x, m.y);
		int x = lp.getSceneX();
		int y = lp.getSceneY();
		boolean inScene = x >= 0 && y >= 0 && x < LocalPoint.SCENE_SIZE && y < LocalPoint.SCENE_SIZE;
		return inScene ? tiles[plane][x][y] : null;
	}

	@Override
	public List<NPC> getNpcs()
	{
		return new ArrayList<>(npcs);
	}

	@Override
	public Iterable<NPC> npcs()
	{
		return getNpcs();
	}

	/**
	 * The local player first, then the others.
	 */
	@Override
	public List<Player> getPlayers()
	{
		List<Player> list = new ArrayList<>();
		if (localPlayer != null)
		{
			list.add(localPlayer);
		}
		list.addAll(players);
		return list;
	}

	@Override
	public Iterable<Player> players()
	{
		return getPlayers();
	}

	@Override
	public Deque<Projectile> getProjectiles()
	{
		// Always empty, unlike RuneLite, which returns the projectiles in flight.
		return Collections.<Projectile>emptyList()::iterator;
	}

	@Override
	public Deque<GraphicsObject> getGraphicsObjects()
	{
		// Always empty, unlike RuneLite, which returns the graphics objects now playing.
		return Collections.<GraphicsObject>emptyList()::iterator;
	}

	@Override
	public IterableHashTable<MessageNode> getMessages()
	{
		return () -> messages.stream().map(text -> (MessageNode) () -> text).iterator();
	}

	@Override
	public double getMinimapZoom()
	{
		return minimapZoom;
	}

	@Override
	public Player getLocalPlayer()
	{
		return localPlayer;
	}

	@Override
	public int getWorld()
	{
		return world;
	}

	@Override
	public EnumSet<WorldType> getWorldType()
	{
		EnumSet<WorldType> set = EnumSet.noneOf(WorldType.class);
		set.addAll(worldTypes);
		return set;
	}

	@Override
	public GameState getGameState()
	{
		// LOGGED_IN unless the file says otherwise, and fixed, where the live client's state
		// changes on login, loading and world hops.
		return gameState;
	}

	@Override
	public int getFPS()
	{
		// A number from the file, not a measured frame rate as in RuneLite; this canvas repaints
		// ten times a second whatever it says.
		return fps;
	}

	/**
	 * null for an id the file names no object for.
	 */
	@Override
	public ObjectComposition getObjectDefinition(int objectId)
	{
		String name = objectNames.get(objectId);
		return name == null ? null : () -> name;
	}

	@Override
	public ItemComposition getItemDefinition(int itemId)
	{
		// Only names from the file give a definition, and it carries just the name; RuneLite loads
		// a full definition for any item id from the game cache.
		String name = itemNames.get(itemId);
		return name == null ? null : () -> name;
	}

	List<SceneTile> tilesOnPlane()
	{
		List<SceneTile> list = new ArrayList<>();
		for (SceneTile[] column : tiles[plane])
		{
			Collections.addAll(list, column);
		}
		return list;
	}

	/**
	 * Anything standing on a tile of the world file.
	 */
	abstract static class Located
	{
		int x;
		int y;
		Integer plane;
		transient World world;

		public WorldPoint getWorldLocation()
		{
			return new WorldPoint(x, y, plane);
		}

		public LocalPoint getLocalLocation()
		{
			return LocalPoint.fromWorld(world, getWorldLocation());
		}

		public java.awt.Polygon getCanvasTilePoly()
		{
			LocalPoint lp = getLocalLocation();
			return lp == null ? null : Perspective.getCanvasTilePoly(world, lp);
		}

		/**
		 * The canvas shows everything as one tile, so its hull is the tile.
		 */
		public java.awt.Shape getConvexHull()
		{
			// RuneLite instead returns the outline of the projected model, which need not match
			// the tile.
			return getCanvasTilePoly();
		}
	}

	abstract static class ActorData extends Located
	{
		String name;
		int combatLevel;
		int animation = -1;
		int poseAnimation = -1;
		int idlePoseAnimation = -1;
		int healthRatio = -1;
		int healthScale = -1;

		public String getName()
		{
			return name;
		}

		public int getCombatLevel()
		{
			return combatLevel;
		}

		public int getAnimation()
		{
			return animation;
		}

		public int getPoseAnimation()
		{
			return poseAnimation;
		}

		public int getIdlePoseAnimation()
		{
			return idlePoseAnimation;
		}

		public int getHealthRatio()
		{
			return healthRatio;
		}

		public int getHealthScale()
		{
			return healthScale;
		}
	}

	static class NpcData extends ActorData implements NPC
	{
		int id;

		@Override
		public int getId()
		{
			return id;
		}
	}

	static class PlayerData extends ActorData implements Player
	{
		int id;
		HeadIcon overheadIcon;
		int skullIcon = -1;

		@Override
		public int getId()
		{
			return id;
		}

		@Override
		public HeadIcon getOverheadIcon()
		{
			return overheadIcon;
		}

		@Override
		public int getSkullIcon()
		{
			return skullIcon;
		}
	}

	/**
	 * A game, wall, decorative or ground object; which one is the list it is read from.
	 */
	static class ObjectData extends Located implements GameObject, WallObject, DecorativeObject, GroundObject, Renderable
	{
		int id;

		@Override
		public int getId()
		{
			return id;
		}

		@Override
		public Point getCanvasLocation()
		{
			return Perspective.localToCanvas(world, getLocalLocation(), plane);
		}

		@Override
		public Renderable getRenderable()
		{
			return this;
		}
	}

	static class ItemData extends Located implements TileItem
	{
		int id;
		int quantity = 1;

		@Override
		public int getId()
		{
			return id;
		}

		@Override
		public int getQuantity()
		{
			return quantity;
		}
	}

	static class SceneTile implements Tile
	{
		final WorldPoint location;
		final List<GameObject> gameObjects = new ArrayList<>();
		final List<TileItem> items = new ArrayList<>();
		WallObject wall;
		DecorativeObject decorative;
		GroundObject ground;

		SceneTile(WorldPoint location)
		{
			this.location = location;
		}

		@Override
		public GameObject[] getGameObjects()
		{
			return gameObjects.toArray(new GameObject[0]);
		}

		@Override
		public DecorativeObject getDecorativeObject()
		{
			return decorative;
		}

		@Override
		public WallObject getWallObject()
		{
			return wall;
		}

		@Override
		public GroundObject getGroundObject()
		{
			return ground;
		}

		@Override
		public List<TileItem> getGroundItems()
		{
			return items;
		}
	}
}
