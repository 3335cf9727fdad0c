/*
 * Builds a Swing editor for a script's configuration by reflecting over the methods of its config
 * interface. open takes the config class and instance through ScriptConfigManager;
 * buildConfigPanel puts unsectioned items at the top and grouped items under collapsible section
 * headers. createConfigComponent picks a widget from each method's return type and seeds it with
 * the method's current value. Any widget change is written back with setConfiguration under the
 * script name and item key, and then the script's onConfigChanged is called. The Back button
 * switches to the "SCRIPTS" card of the layout handed in by setCardLayout. A separate
 * selected-script name is kept in step with ScriptManager's lists.
 */
package com.talberix.Scripts;

import com.talberix.Scripts.api.ScriptBase;
import com.talberix.Scripts.api.ScriptConfig;
import com.talberix.Scripts.api.ScriptConfigManager;
import com.talberix.ui.components.ComboBoxListRenderer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.runelite.client.ui.ColorScheme;
import net.runelite.client.ui.DynamicGridLayout;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.PluginPanel;
import net.runelite.client.ui.components.FlatTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel for displaying and modifying script configuration options
 */
public class ScriptConfigPanel extends PluginPanel {
    private static final Logger log = LoggerFactory.getLogger(ScriptConfigPanel.class);
    /**
     * The toggle button's text doubles as the section's state: EXPAND_CHAR while the section is
     * visible and RETRACT_CHAR while it is hidden.
     */
    private static final String EXPAND_CHAR = "▼";
    private static final String RETRACT_CHAR = "►";
    
    private final JPanel topPanel = new JPanel();
    private final JPanel mainPanel = new JPanel();
    
    private final JLabel title = new JLabel();
    private final JButton backButton = new JButton();
    
    /**
     * Filled by buildSection with one panel per section name; cleared at the start of every
     * rebuild.
     */
    private final Map<String, JPanel> sectionPanels = new HashMap<>();
    /**
     * Holds the int and Dimension spinners made during the current build; cleared together with
     * the panel contents on every rebuild.
     */
    private final List<JComponent> spinners = new ArrayList<>();
    
    private final ScriptManager scriptManager;
    private final ScriptConfigManager configManager;
    
    /**
     * Set by open; the change callbacks read it when a value changes, not when the widget is
     * created.
     */
    private ScriptBase currentScript;
    private ScriptConfig currentConfig;
    private Class<? extends ScriptConfig> configClass;
    
    private String selectedScriptName;
    
    /**
     * Both stay null until setCardLayout is called, and close() needs them.
     */
    private CardLayout cardLayout;
    private JPanel mainCardPanel;

    /**
     * Create a new ScriptConfigPanel
     *
     * @param scriptManager The script manager
     * @param configManager The config manager
     */
    @Inject
    public ScriptConfigPanel(ScriptManager scriptManager, ScriptConfigManager configManager) {
        // false asks PluginPanel not to wrap itself in its own scroll pane, because this
        // constructor adds its own JScrollPane below.
        super(false);

        this.scriptManager = scriptManager;
        this.configManager = configManager;

        setLayout(new BorderLayout());
        
        topPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        topPanel.setLayout(new BorderLayout());
        
        title.setText("Script Configuration");
        title.setForeground(Color.WHITE);
        title.setFont(FontManager.getRunescapeBoldFont());
        
        backButton.setText("Back");
        backButton.setFocusable(false);
        backButton.addActionListener(e -> close());
        
        topPanel.add(title, BorderLayout.WEST);
        topPanel.add(backButton, BorderLayout.EAST);

        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        // A single column with any number of rows and a 5-pixel vertical gap between rows.
        mainPanel.setLayout(new DynamicGridLayout(0, 1, 0, 5));
        
        JPanel scrollPanel = new JPanel();

        scrollPanel.setLayout(new BorderLayout());

        // BorderLayout gives its NORTH child only its preferred height, so rows stay packed at the
        // top and are not stretched to fill the viewport.
        scrollPanel.add(mainPanel, BorderLayout.NORTH);
        
        JScrollPane scrollPane = new JScrollPane(scrollPanel);

        // Only vertical scrolling is offered; the bar is 12 pixels wide and each scroll step moves
        // 12 pixels.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(12, 0));
        scrollPane.getVerticalScrollBar().setUnitIncrement(12);
        
        add(topPanel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Open the config panel for a specific script
     *
     * @param script The script to configure
     */
    public void open(ScriptBase script) {
        // A null script is ignored, and whatever the panel showed before stays in place.
        if (script == null) {
            return;
        }
        
        this.currentScript = script;
        this.configClass = script.getConfigClass();
        // The title is set before the config checks, so the no-config message still names the
        // script.
        title.setText(script.getScriptName() + " Configuration");
        
        if (configClass == null) {
            showNoConfig();

            return;
        }
        
        // The manager supplies the live config instance; every widget reads its initial value from
        // this object.
        this.currentConfig = configManager.getConfig(configClass);

        if (currentConfig == null) {
            showNoConfig();

            return;
        }
        
        buildConfigPanel();
    }

    /**
     * Show a message when no configuration is available
     */
    private void showNoConfig() {
        // Clears any previous script's rows before showing the single message label.
        mainPanel.removeAll();
        
        JLabel noConfigLabel = new JLabel("No configuration available for this script.", SwingConstants.CENTER);
        noConfigLabel.setForeground(Color.WHITE);
        noConfigLabel.setFont(FontManager.getRunescapeFont());
        
        mainPanel.add(noConfigLabel);
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    /**
     * Close the config panel and return to the script panel
     */
    private void close() {
        // "SCRIPTS" must match the card name registered on mainCardPanel, and setCardLayout must
        // have been called first.
        cardLayout.show(mainCardPanel, "SCRIPTS");
    }

    /**
     * Build the configuration panel with all config items
     */
    private void buildConfigPanel() {
        // Everything is cleared first, so calling open again for another script replaces the rows
        // instead of adding to them.
        mainPanel.removeAll();
        spinners.clear();
        sectionPanels.clear();
        
        List<Method> configMethods = configManager.getConfigMethods(configClass);
        
        Map<String, List<Method>> sectionMethods = new HashMap<>();
        List<Method> defaultSectionMethods = new ArrayList<>();
        
        // Methods marked with a section item are grouped by section name; the others form a
        // default group that is built first, at the top of the panel.
        for (Method method : configMethods) {
            ScriptConfig.ScriptConfigSectionItem sectionItem = method.getAnnotation(ScriptConfig.ScriptConfigSectionItem.class);

            if (sectionItem != null) {
                sectionMethods.computeIfAbsent(sectionItem.section(), k -> new ArrayList<>())
                        .add(method);
            } else {
                defaultSectionMethods.add(method);
            }
        }
        
        for (Method method : defaultSectionMethods) {
            buildConfigItem(method);
        }
        
        if (!sectionMethods.isEmpty()) {
            // sectionMethods is a HashMap, so the order of sections on screen follows its
            // iteration order, not the order the methods were declared in.
            sectionMethods.forEach(this::buildSection);
        }
        
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    /**
     * Build a section panel for grouped config items
     *
     * @param sectionName The name of the section
     * @param methods The methods in the section
     */
    private void buildSection(String sectionName, List<Method> methods) {
        ScriptConfig.ScriptConfigSection sectionAnnotation = null;
        
        // Looks up the section's declaring annotation by scanning public methods for a matching
        // name; the first match wins. With no match it stays null, and the section counts as
        // closeable.
        for (Method method : configClass.getMethods()) {
            if (method.isAnnotationPresent(ScriptConfig.ScriptConfigSection.class)) {
                ScriptConfig.ScriptConfigSection annotation = method.getAnnotation(ScriptConfig.ScriptConfigSection.class);

                if (annotation.name().equals(sectionName)) {
                    sectionAnnotation = annotation;

                    break;
                }
            }
        }
        
        JPanel sectionPanel = new JPanel();

        sectionPanel.setLayout(new BoxLayout(sectionPanel, BoxLayout.Y_AXIS));
        sectionPanel.setMinimumSize(new Dimension(PluginPanel.PANEL_WIDTH, 0));
        sectionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        sectionPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
        
        // Registered under its name; a rebuild clears the map again.
        sectionPanels.put(sectionName, sectionPanel);
        
        JPanel sectionTitlePanel = new JPanel();
        sectionTitlePanel.setLayout(new BorderLayout());
        sectionTitlePanel.setMinimumSize(new Dimension(PluginPanel.PANEL_WIDTH, 24));
        sectionTitlePanel.setMaximumSize(new Dimension(PluginPanel.PANEL_WIDTH, 24));
        sectionTitlePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        sectionTitlePanel.setBorder(new MatteBorder(0, 0, 1, 0, ColorScheme.LIGHT_GRAY_COLOR));
        
        JLabel sectionTitle = new JLabel(sectionName);
        sectionTitle.setForeground(Color.WHITE);
        sectionTitle.setFont(FontManager.getRunescapeBoldFont());
        
        JToggleButton toggleButton = new JToggleButton(EXPAND_CHAR);
        toggleButton.setBorder(null);
        toggleButton.setPreferredSize(new Dimension(18, 18));
        toggleButton.setFocusPainted(false);
        toggleButton.setContentAreaFilled(false);
        toggleButton.setForeground(Color.WHITE);
        // Hiding the section panel and revalidating mainPanel makes the grid lay out again without
        // that row's height.
        toggleButton.addActionListener(e -> {
            if (toggleButton.getText().equals(EXPAND_CHAR)) {
                sectionPanel.setVisible(false);
                toggleButton.setText(RETRACT_CHAR);
            } else {
                sectionPanel.setVisible(true);
                toggleButton.setText(EXPAND_CHAR);
            }
            mainPanel.revalidate();
            mainPanel.repaint();
        });
        
        sectionTitlePanel.add(toggleButton, BorderLayout.WEST);
        sectionTitlePanel.add(sectionTitle, BorderLayout.CENTER);
        
        // The header and the section body become two consecutive rows of mainPanel, so collapsing
        // hides only the body and the header stays visible.
        mainPanel.add(sectionTitlePanel);
        
        for (Method method : methods) {
            buildConfigItem(method, sectionPanel);
        }
        
        mainPanel.add(sectionPanel);
        
        // Defaults to closeable when no matching section annotation was found; a disabled toggle
        // keeps the section always expanded.
        boolean closeable = sectionAnnotation == null || sectionAnnotation.closeable();
        toggleButton.setEnabled(closeable);
        
        sectionPanel.setVisible(true);
    }

    /**
     * Build a config item and add it to the main panel
     *
     * @param method The config method
     */
    private void buildConfigItem(Method method) {
        buildConfigItem(method, mainPanel);
    }
    
    /**
     * Build a config item and add it to the specified panel
     *
     * @param method The config method
     * @param panel The panel to add the item to
     */
    private void buildConfigItem(Method method, JPanel panel) {
        ScriptConfig.ScriptConfigItem configItem = method.getAnnotation(ScriptConfig.ScriptConfigItem.class);

        // Methods without a config item annotation, or marked hidden, produce no row at all.
        if (configItem == null || configItem.hidden()) {
            return;
        }
        
        Type returnType = method.getGenericReturnType();

        JPanel itemPanel = new JPanel();

        itemPanel.setLayout(new BorderLayout());
        // Each row is fixed at 30 pixels tall and the plugin panel's width, with the label on the
        // left and the widget on the right.
        itemPanel.setMinimumSize(new Dimension(PluginPanel.PANEL_WIDTH, 30));
        itemPanel.setMaximumSize(new Dimension(PluginPanel.PANEL_WIDTH, 30));
        itemPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        JLabel nameLabel = new JLabel(configItem.name());
        nameLabel.setForeground(Color.WHITE);
        nameLabel.setFont(FontManager.getRunescapeFont());
        nameLabel.setToolTipText(configItem.description());
        
        // Every widget change is saved at once: for example, ticking a checkbox stores true under
        // this item's keyName for the current script name, then calls onConfigChanged.
        JComponent component = createConfigComponent(method, returnType, value -> {
            configManager.setConfiguration(currentScript.getScriptName(), configItem.keyName(), value);
            currentScript.onConfigChanged();
        });
        
        itemPanel.add(nameLabel, BorderLayout.WEST);
        itemPanel.add(component, BorderLayout.EAST);
        
        panel.add(itemPanel);
    }

    /**
     * Create a component for a config item
     *
     * @param method The config method
     * @param type The return type of the method
     * @param callback Callback to handle value changes
     * @return The created component
     */
    private JComponent createConfigComponent(Method method, Type type, Consumer<Object> callback) {
        // The raw return class, so a parameterized return type such as List<String> is shown
        // read-only below.
        Class<?> clazz = method.getReturnType();
        
        // Types are compared against exact classes, so a boxed Boolean or Integer return type
        // matches none of the primitive branches and falls through to the read-only label.
        if (type == boolean.class) {
            JCheckBox checkbox = new JCheckBox();

            checkbox.setBackground(ColorScheme.DARKER_GRAY_COLOR);
            checkbox.setSelected((boolean) getMethodValue(method));
            checkbox.addActionListener(e -> callback.accept(checkbox.isSelected()));

            return checkbox;
        }

        if (type == int.class) {
            // The spinner allows 0 to Integer.MAX_VALUE in steps of 1; the current value must lie
            // in that range, because SpinnerNumberModel rejects a starting value outside its
            // bounds.
            SpinnerModel model = new SpinnerNumberModel((int) getMethodValue(method), 0, Integer.MAX_VALUE, 1);
            JSpinner spinner = new JSpinner(model);
            
            spinner.setPreferredSize(new Dimension(80, 25));
            
            Component editor = spinner.getEditor();
            JFormattedTextField spinnerTextField = ((JSpinner.DefaultEditor) editor).getTextField();
            
            spinnerTextField.setColumns(4);
            // Fires on every value change, including each arrow click, so each step is saved on
            // its own.
            spinner.addChangeListener(e -> callback.accept(spinner.getValue()));
            spinners.add(spinner);

            return spinner;
        }

        if (type == String.class) {
            JPanel textPanel = new JPanel();

            textPanel.setLayout(new BorderLayout());

            FlatTextField textField = new FlatTextField();

            textField.setText((String) getMethodValue(method));
            textField.setPreferredSize(new Dimension(120, 25));
            // The text is saved on Enter and again when focus is lost, so one edit can be saved
            // twice with the same text.
            textField.addActionListener(e -> callback.accept(textField.getText()));
            textField.getTextField().addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    callback.accept(textField.getText());
                }
            });
            
            textPanel.add(textField, BorderLayout.CENTER);

            return textPanel;
        }

        if (clazz.isEnum()) {
            @SuppressWarnings("unchecked")
            Class<? extends Enum> enumType = (Class<? extends Enum>) type;

            JComboBox<Enum<?>> comboBox = new JComboBox<>((Enum<?>[]) enumType.getEnumConstants());

            comboBox.setPreferredSize(new Dimension(120, 25));
            comboBox.setRenderer(new ComboBoxListRenderer());
            comboBox.setForeground(Color.WHITE);
            comboBox.setFocusable(false);

            Enum<?> selectedItem = (Enum<?>) getMethodValue(method);

            comboBox.setSelectedItem(selectedItem);
            // Changing the selection fires DESELECTED for the old item and SELECTED for the new
            // one; filtering on SELECTED saves once per change.
            comboBox.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    callback.accept(comboBox.getSelectedItem());
                }
            });
            
            return comboBox;
        }

        if (type == Color.class) {
            JPanel colorPanel = new JPanel();

            colorPanel.setLayout(new BorderLayout());
            
            Color color = (Color) getMethodValue(method);
            JButton colorPickerButton = new JButton("Pick Color");

            colorPickerButton.setFocusPainted(false);
            colorPickerButton.setPreferredSize(new Dimension(80, 25));
            
            // With a null color the button keeps its default look, and the chooser then opens on
            // that default background.
            if (color != null) {
                colorPickerButton.setBackground(color);
                colorPickerButton.setForeground(color.brighter().brighter());
            }
            
            colorPickerButton.addActionListener(e -> {
                // Each click creates a new always-on-top frame as the dialog owner, so the modal
                // chooser opens above other windows; the frame is disposed once the chooser closes.
                JFrame parent = new JFrame("Pick a color");
                parent.setAlwaysOnTop(true);
                
                JColorChooser colorChooser = new JColorChooser(colorPickerButton.getBackground());
                // The dialog is modal, so setVisible blocks until it closes. Only OK has a
                // listener, so Cancel leaves the value and the button unchanged.
                JDialog dialog = JColorChooser.createDialog(parent, "Pick a color", true, colorChooser, e1 -> {
                    Color newColor = colorChooser.getColor();

                    colorPickerButton.setBackground(newColor);
                    colorPickerButton.setForeground(newColor.brighter().brighter());
                    callback.accept(newColor);
                }, null);
                
                dialog.setVisible(true);
                parent.dispose();
            });
            
            colorPanel.add(colorPickerButton, BorderLayout.CENTER);

            return colorPanel;
        }

        if (type == Dimension.class) {
            JPanel dimensionPanel = new JPanel();

            dimensionPanel.setLayout(new BorderLayout());
            
            Dimension dimension = (Dimension) getMethodValue(method);

            SpinnerModel widthModel = new SpinnerNumberModel(dimension.width, 0, Integer.MAX_VALUE, 1);
            JSpinner widthSpinner = new JSpinner(widthModel);

            widthSpinner.setPreferredSize(new Dimension(55, 25));
            Component widthEditor = widthSpinner.getEditor();
            JFormattedTextField widthSpinnerTextField = ((JSpinner.DefaultEditor) widthEditor).getTextField();

            widthSpinnerTextField.setColumns(3);
            
            SpinnerModel heightModel = new SpinnerNumberModel(dimension.height, 0, Integer.MAX_VALUE, 1);
            JSpinner heightSpinner = new JSpinner(heightModel);

            heightSpinner.setPreferredSize(new Dimension(55, 25));
            Component heightEditor = heightSpinner.getEditor();
            JFormattedTextField heightSpinnerTextField = ((JSpinner.DefaultEditor) heightEditor).getTextField();

            heightSpinnerTextField.setColumns(3);
            
            // Both spinners save a fresh Dimension built from both values; with height 100,
            // setting the width to 200 saves Dimension(200, 100).
            widthSpinner.addChangeListener(e -> {
                int width = (int) widthSpinner.getValue();
                int height = (int) heightSpinner.getValue();

                callback.accept(new Dimension(width, height));
            });
            
            heightSpinner.addChangeListener(e -> {
                int width = (int) widthSpinner.getValue();
                int height = (int) heightSpinner.getValue();

                callback.accept(new Dimension(width, height));
            });
            
            JPanel spinnerPanel = new JPanel();

            spinnerPanel.setLayout(new BorderLayout());
            spinnerPanel.add(widthSpinner, BorderLayout.WEST);
            spinnerPanel.add(new JLabel(" x "), BorderLayout.CENTER);
            spinnerPanel.add(heightSpinner, BorderLayout.EAST);
            
            dimensionPanel.add(spinnerPanel, BorderLayout.CENTER);
            spinners.add(widthSpinner);
            spinners.add(heightSpinner);

            return dimensionPanel;
        }

        // Any other return type, including parameterized and boxed ones, is shown as read-only
        // text from String.valueOf, which shows "null" for a null value.
        String valueStr = String.valueOf(getMethodValue(method));
        JLabel valueLabel = new JLabel(valueStr);

        valueLabel.setForeground(Color.WHITE);
        valueLabel.setFont(FontManager.getRunescapeFont());
        
        return valueLabel;
    }

    /**
     * Get the value of a config method
     *
     * @param method The config method
     * @return The value
     */
    private Object getMethodValue(Method method) {
        try {
            // Calls the getter with no arguments on the current config instance; any failure is
            // logged and turned into null.
            return method.invoke(currentConfig);
        } catch (Exception e) {
            log.error("Failed to get method value", e);

            return null;
        }
    }

    /**
     * Set the card layout components for navigation
     *
     * @param cardLayout The card layout
     * @param mainCardPanel The main card panel
     */
    public void setCardLayout(CardLayout cardLayout, JPanel mainCardPanel) {
        // Must be called before the Back button is used, because close() switches cards through
        // these two references.
        this.cardLayout = cardLayout;
        this.mainCardPanel = mainCardPanel;
    }
    
    /**
     * Keep the selected script name valid against the available scripts
     */
    public void updateScriptsList() {
        // A selected name no longer offered is cleared first, and then the first available script
        // is chosen; with scripts [A, B] and a selected name C, the selection becomes A. An empty
        // list leaves it null.
        List<String> availableScripts = scriptManager.getAvailableScripts();
        
        if (selectedScriptName != null && !availableScripts.contains(selectedScriptName)) {
            selectedScriptName = null;
        }
        
        if (selectedScriptName == null && !availableScripts.isEmpty()) {
            selectedScriptName = availableScripts.get(0);
        }
        
        revalidate();
        repaint();
    }
    
    /**
     * Select the currently running script, if any
     */
    public void updateScriptRunningState() {
        // A running script overrides the selection; when nothing is running, the previous
        // selection stays.
        String runningScript = scriptManager.getCurrentlyRunningScript();
        boolean isRunning = runningScript != null;
        
        if (isRunning) {
            selectedScriptName = runningScript;
        }
        
        revalidate();
        repaint();
    }
    
    /**
     * Get the selected script name
     *
     * @return The selected script name
     */
    public String getSelectedScriptName() {
        // May be null when no scripts were available at the last update.
        return selectedScriptName;
    }
}
