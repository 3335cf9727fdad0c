// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.plugins.cluescrolls;

import net.runelite.client.plugins.Plugin;

public class ClueScrollPlugin extends Plugin
{
}
