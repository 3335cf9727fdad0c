// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.config;

public interface Config
{
}
