// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.api;

public enum WorldType
{
	MEMBERS,
	PVP,
	SKILL_TOTAL,
	HIGH_RISK,
	DEADMAN,
	SEASONAL
}
