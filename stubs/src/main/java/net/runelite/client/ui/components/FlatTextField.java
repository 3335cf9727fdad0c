// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.ui.components;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FlatTextField extends JPanel
{
	private final JTextField textField = new JTextField();

	public FlatTextField()
	{
		super(new BorderLayout());
		// Adds the bare field, where RuneLite's version also styles its border and colours.
		add(textField, BorderLayout.CENTER);
	}

	public JTextField getTextField()
	{
		return textField;
	}

	public String getText()
	{
		return textField.getText();
	}

	public void setText(String text)
	{
		textField.setText(text);
	}

	public void addActionListener(ActionListener listener)
	{
		textField.addActionListener(listener);
	}
}
