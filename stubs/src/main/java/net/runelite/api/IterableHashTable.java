// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.api;

public interface IterableHashTable<T> extends Iterable<T>
{
}
