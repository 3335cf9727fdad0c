// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.ui.overlay;

public enum OverlayPosition
{
	DYNAMIC
}
