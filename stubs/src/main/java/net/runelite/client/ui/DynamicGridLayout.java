// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.ui;

import java.awt.GridLayout;

public class DynamicGridLayout extends GridLayout
{
	public DynamicGridLayout(int rows, int cols, int hgap, int vgap)
	{
		super(rows, cols, hgap, vgap);
	}
}
