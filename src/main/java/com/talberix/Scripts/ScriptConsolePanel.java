/*
 * Builds a sidebar panel with a script selector, Run, Clear, Reload and Detach buttons, a
 * read-only colored log pane and a version label, all backed by the injected ScriptManager. The
 * constructor lays out the widgets, registers the panel with scriptManager through
 * setConsolePanel, and then queues the first refresh of the script list and run state. The log
 * methods, clearConsole, updateScriptsList and updateScriptRunningState queue their Swing work
 * with SwingUtilities.invokeLater, so they can be called off the event dispatch thread. Detaching
 * moves the single contentPanel into a separate JFrame and attaching moves it back; isDetached and
 * detachedFrame record where it currently lives.
 */
package com.talberix.Scripts;

import com.talberix.GodlikePlugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import net.runelite.client.ui.ColorScheme;
import net.runelite.client.ui.PluginPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptConsolePanel extends PluginPanel {
	private static final Logger log = LoggerFactory.getLogger(ScriptConsolePanel.class);
	private static final int MAX_LOG_ENTRIES = 1000;
	/**
	 * Prefixes each entry with 24-hour wall-clock time, such as 14:05:09.
	 */
	private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");
	
	private final JTextPane console;
	private final JComboBox<String> scriptSelector;
	private final JButton runButton;
	private final JButton clearButton;
	private final JButton reloadButton;
	private final JToggleButton detachButton;
	private final JLabel versionLabel;
	private final ScriptManager scriptManager;
	private final GodlikePlugin plugin;
	/**
	 * Non-null only between detachPanel and attachPanel; attachPanel disposes the frame and clears
	 * this field.
	 */
	private JFrame detachedFrame;
	/**
	 * Holds the controls, console and version label; a Swing component has one parent, so it lives
	 * either in this panel or in detachedFrame.
	 */
	private JPanel contentPanel;
	
	private boolean isDetached = false;
	
	@Inject
	public ScriptConsolePanel(ScriptManager scriptManager, GodlikePlugin plugin) {
		this.scriptManager = scriptManager;
		this.plugin = plugin;

		setBorder(new EmptyBorder(10, 10, 10, 10));
		setLayout(new BorderLayout(0, 10));

		contentPanel = new JPanel(new BorderLayout(0, 10));
		

		JPanel controlPanel = new JPanel(new GridBagLayout());
		controlPanel.setBorder(new EmptyBorder(0, 0, 10, 0));
		
		// One constraints object is reused: row 0 holds the selector and row 1 the button grid,
		// each stretched to full width with a 5-pixel gap below.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(0, 0, 5, 0);
		
		scriptSelector = new JComboBox<>();
		scriptSelector.setToolTipText("Select script to run");
		controlPanel.add(scriptSelector, constraints);
		
//		Button panel
		JPanel buttonPanel = new JPanel(new GridLayout(2, 2, 5, 5));
		
		runButton = new JButton("Run");
		runButton.setToolTipText("Run selected script");
		runButton.addActionListener(e -> runSelectedScript());
		
		clearButton = new JButton("Clear");
		clearButton.setToolTipText("Clear console output");
		clearButton.addActionListener(e -> clearConsole());
		
		reloadButton = new JButton("Reload");
		reloadButton.setToolTipText("Reload all scripts");
		reloadButton.addActionListener(e -> reloadScripts());
		
		detachButton = new JToggleButton("Detach");
		detachButton.setToolTipText("Detach console to a separate window");
		detachButton.addActionListener(e -> toggleDetachedState());
		
		// The 2x2 grid fills row by row, which puts Run and Clear on top and Reload and Detach
		// below.
		buttonPanel.add(runButton);
		buttonPanel.add(clearButton);
		buttonPanel.add(reloadButton);
		buttonPanel.add(detachButton);
		
		constraints.gridy = 1;
		controlPanel.add(buttonPanel, constraints);
		
		contentPanel.add(controlPanel, BorderLayout.NORTH);
		
//		Console
		console = new JTextPane();
		console.setEditable(false);
		console.setBackground(ColorScheme.DARKER_GRAY_COLOR);
		console.setFont(new Font("Monospaced", Font.PLAIN, 12));

		DefaultCaret caret = (DefaultCaret) console.getCaret();
		// ALWAYS_UPDATE moves the caret on every document change, so the pane keeps scrolling to
		// the newest entry as lines are appended.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		
		JScrollPane scrollPane = new JScrollPane(console);
		scrollPane.setPreferredSize(new Dimension(205, 300));
		contentPanel.add(scrollPane, BorderLayout.CENTER);
		
		versionLabel = new JLabel("Version: " + scriptManager.getVersion());
		versionLabel.setForeground(Color.GRAY);
		versionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		versionLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
		contentPanel.add(versionLabel, BorderLayout.SOUTH);
		
		add(contentPanel, BorderLayout.CENTER);
		
		scriptManager.setConsolePanel(this);

		updateScriptsList();
		updateScriptRunningState();
	}
	
	private void toggleDetachedState() {
		if (!isDetached) {
			detachPanel();
		} else {
			attachPanel();
		}
	}
	
	private void detachPanel() {
		if (isDetached) {
			return;
		}


		detachedFrame = new JFrame("Script Console");
		// Closing the window fires windowClosing first, which runs attachPanel to move
		// contentPanel back and reset the toggle before the frame goes away.
		detachedFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		detachedFrame.setSize(600, 500);
		detachedFrame.setLocationRelativeTo(null);
		

		detachedFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				attachPanel();
			}
		});
		
		// contentPanel leaves this panel before it joins the frame; revalidate and repaint then
		// lay out the emptied sidebar again.
		remove(contentPanel);
		detachedFrame.add(contentPanel);

		detachedFrame.setVisible(true);
		
		isDetached = true;
		detachButton.setSelected(true);
		detachButton.setText("Attach");
		

		revalidate();
		repaint();
	}
	
	private void attachPanel() {
		if (!isDetached || detachedFrame == null) {
			return;
		}
		

		detachedFrame.remove(contentPanel);
		add(contentPanel, BorderLayout.CENTER);
		
		detachedFrame.dispose();
		detachedFrame = null;
		
		isDetached = false;
		detachButton.setSelected(false);
		detachButton.setText("Detach");
        

		revalidate();
		repaint();
	}
	
	public void updateScriptRunningState() {
		SwingUtilities.invokeLater(() -> {
			// A non-null name means a script is running: Run turns into Stop and the selector is
			// locked, so while "foo" runs the combo shows "foo" and the button reads Stop.
			String runningScript = scriptManager.getCurrentlyRunningScript();
			boolean isScriptRunning = runningScript != null;
			

			if (isScriptRunning) {
				runButton.setText("Stop");
				runButton.setToolTipText("Stop the running script");
				scriptSelector.setEnabled(false);
			} else {
				runButton.setText("Run");
				runButton.setToolTipText("Run selected script");
				scriptSelector.setEnabled(true);
			}
			

			if (isScriptRunning && scriptSelector.getItemCount() > 0) {
				scriptSelector.setSelectedItem(runningScript);
			}
		});
	}
	
	public void updateScriptsList() {
		SwingUtilities.invokeLater(() -> {
			scriptSelector.removeAllItems();
			List<String> scripts = scriptManager.getAvailableScripts();
			
			// An empty list leaves only a placeholder entry and disables Run; runSelectedScript
			// skips that placeholder by comparing the same text.
			if (scripts.isEmpty()) {
				scriptSelector.addItem("No scripts available");
				runButton.setEnabled(false);
			} else {
				scripts.forEach(scriptSelector::addItem);
				runButton.setEnabled(true);
			}

			versionLabel.setText("Version: " + scriptManager.getVersion());
			// This call is queued again from inside the current task, so it runs after the refill
			// and can select the running script among the new items.
			updateScriptRunningState();
		});
	}
	
	private void runSelectedScript() {
		// The config check comes first, so with scripts disabled the button neither runs nor stops
		// anything and only logs an error.
		if (!plugin.getConfig().enableScripts()) {
			logError("Scripts are disabled in configuration");
			return;
		}

		// Run or stop is chosen from the manager's live state, not from the button label; the
		// label changes only when updateScriptRunningState is called.
		String runningScript = scriptManager.getCurrentlyRunningScript();
		if (runningScript != null) {
			logInfo("Stopping script: " + runningScript);
			scriptManager.stopScript(runningScript);
		} else {
			String scriptName = (String) scriptSelector.getSelectedItem();
			if (scriptName != null && !scriptName.equals("No scripts available")) {
				logInfo("Running script: " + scriptName);
				scriptManager.runScript(scriptName);
			}
		}
	}
	
	private void clearConsole() {
		SwingUtilities.invokeLater(() -> console.setText(""));
	}
	
	private void reloadScripts() {
		scriptManager.reloadScripts();
		updateScriptsList();
		logInfo("Scripts reloaded");
	}
	
	/**
	 * Disposes the detached window without moving contentPanel back or resetting isDetached.
	 */
	public void shutdown() {
		if (isDetached && detachedFrame != null) {
			detachedFrame.dispose();
		}
	}
	
	/**
	 * Each level maps to a foreground color: info is white, error red, warning orange and debug
	 * light gray.
	 */
	public void logInfo(String message) {
		log(message, Color.WHITE);
	}
	
	public void logError(String message) {
		log(message, Color.RED);
	}
	
	public void logWarning(String message) {
		log(message, Color.ORANGE);
	}
	
	public void logDebug(String message) {
		log(message, Color.LIGHT_GRAY);
	}
	
	private void log(String message, Color color) {
		SwingUtilities.invokeLater(() -> {
			try {
				Document doc = console.getDocument();
				// The time is read when the queued task runs on the event thread, so an entry such
				// as "[14:05:09] Scripts reloaded" can lag slightly behind the call.
				String timestamp = LocalTime.now().format(TIME_FORMATTER);
				String logEntry = "[" + timestamp + "] " + message + "\n";
				
				SimpleAttributeSet attrs = new SimpleAttributeSet();
				StyleConstants.setForeground(attrs, color);
				
				doc.insertString(doc.getLength(), logEntry, attrs);
				
				// Trim old entries if needed
				if (doc.getLength() > 100000) {
					// Past 100000 characters the oldest text is cut so that 80000 remain; at
					// 100050 characters the first 20050 go, and the cut may fall in the middle of
					// an entry.
					doc.remove(0, doc.getLength() - 80000);
				}
			} catch (BadLocationException e) {
				// Failures go to the SLF4J log, not to the console.
				log.error("Error writing to console", e);
			}
		});
	}
}
