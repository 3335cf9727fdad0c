// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.ui;

import java.awt.Dimension;
import javax.swing.JPanel;

/**
 * A side-bar panel; the side bar shows a wrapped one inside a scroll pane.
 */
public class PluginPanel extends JPanel
{
	public static final int PANEL_WIDTH = 225;

	private final boolean wrap;

	public PluginPanel()
	{
		this(true);
	}

	public PluginPanel(boolean wrap)
	{
		this.wrap = wrap;
		setPreferredSize(new Dimension(PANEL_WIDTH, 600));
	}

	public boolean isWrapped()
	{
		return wrap;
	}
}
