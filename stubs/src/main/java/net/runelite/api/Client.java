// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.api;

import java.awt.Canvas;
import java.util.EnumSet;
import java.util.List;

public interface Client
{
	Canvas getCanvas();

	boolean isClientThread();

	WorldView getTopLevelWorldView();

	Scene getScene();

	int getBaseX();

	int getBaseY();

	int getPlane();

	Tile getSelectedSceneTile();

	List<NPC> getNpcs();

	List<Player> getPlayers();

	Deque<Projectile> getProjectiles();

	Deque<GraphicsObject> getGraphicsObjects();

	IterableHashTable<MessageNode> getMessages();

	double getMinimapZoom();

	Player getLocalPlayer();

	int getWorld();

	EnumSet<WorldType> getWorldType();

	GameState getGameState();

	int getFPS();

	ObjectComposition getObjectDefinition(int objectId);

	ItemComposition getItemDefinition(int itemId);
}
