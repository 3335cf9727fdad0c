// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.ui.overlay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OverlayManager
{
	private final List<Overlay> overlays = new CopyOnWriteArrayList<>();

	public boolean add(Overlay overlay)
	{
		return !overlays.contains(overlay) && overlays.add(overlay);
	}

	public boolean remove(Overlay overlay)
	{
		return overlays.remove(overlay);
	}

	/**
	 * The overlays in the order the canvas draws them, lowest priority first.
	 */
	public List<Overlay> getOverlays()
	{
		List<Overlay> sorted = new ArrayList<>(overlays);
		sorted.sort(Comparator.comparing(Overlay::getPriority));
		return sorted;
	}
}
