// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The side bar: a column of buttons, in priority order, each opening its panel beside them;
 * pressing the open one again closes it.
 */
public class ClientToolbar
{
	private final JPanel buttonColumn = new JPanel();
	private final JPanel panelArea = new JPanel(new BorderLayout());
	private final List<NavigationButton> buttons = new ArrayList<>();
	private NavigationButton open;

	public ClientToolbar()
	{
		buttonColumn.setLayout(new BoxLayout(buttonColumn, BoxLayout.Y_AXIS));
	}

	public JPanel getButtonColumn()
	{
		return buttonColumn;
	}

	public JPanel getPanelArea()
	{
		return panelArea;
	}

	public void addNavigation(NavigationButton button)
	{
		SwingUtilities.invokeLater(() ->
		{
			// A button added twice is listed twice here, unlike RuneLite, whose toolbar keeps its
			// buttons in a set and ignores the second add.
			buttons.add(button);
			buttons.sort(Comparator.comparingInt(NavigationButton::getPriority));
			layoutButtons();
		});
	}

	public void removeNavigation(NavigationButton button)
	{
		SwingUtilities.invokeLater(() ->
		{
			if (buttons.remove(button))
			{
				if (open == button)
				{
					toggle(button);
				}
				layoutButtons();
			}
		});
	}

	private void layoutButtons()
	{
		buttonColumn.removeAll();
		for (NavigationButton button : buttons)
		{
			JButton b = button.getIcon() != null ? new JButton(new ImageIcon(button.getIcon())) : new JButton(button.getTooltip());
			b.setToolTipText(button.getTooltip());
			b.addActionListener(e -> toggle(button));
			buttonColumn.add(b);
			buttonColumn.add(Box.createVerticalStrut(4));
		}
		refresh(buttonColumn);
	}

	private void toggle(NavigationButton button)
	{
		panelArea.removeAll();
		if (open == button)
		{
			open = null;
		}
		else
		{
			open = button;
			PluginPanel panel = button.getPanel();
			Component shown = panel.isWrapped() ? new JScrollPane(panel) : panel;
			panelArea.add(shown, BorderLayout.CENTER);
		}
		refresh(panelArea);
		SwingUtilities.getWindowAncestor(panelArea).pack();
	}

	private static void refresh(JPanel panel)
	{
		panel.revalidate();
		panel.repaint();
	}
}
