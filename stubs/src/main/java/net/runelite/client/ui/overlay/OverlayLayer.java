// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.ui.overlay;

public enum OverlayLayer
{
	UNDER_WIDGETS,
	ABOVE_SCENE,
	ABOVE_WIDGETS
}
