// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.api;

public interface WorldView
{
	Scene getScene();

	int getBaseX();

	int getBaseY();

	int getPlane();

	Tile getSelectedSceneTile();

	Iterable<NPC> npcs();

	Iterable<Player> players();

	Deque<Projectile> getProjectiles();

	Deque<GraphicsObject> getGraphicsObjects();
}
