package com.talberix.Scripts.examples;

import com.talberix.Scripts.api.ScriptConfig;

import java.awt.Color;
import java.awt.Dimension;

/**
 * Example configuration interface that demonstrates the various features of the
 * script configuration API
 */
@ScriptConfig.ScriptConfigGroup("examplescript")
public interface ExampleScriptConfig extends ScriptConfig
{
    /**
     * Section identifiers
     */
    String generalSection = "generalSection";
    String advancedSection = "advancedSection";

    /**
     * Section for general settings
     */
    @ScriptConfigSection(name = "General Settings", position = 0)
    default String generalSection()
    {
        return generalSection;
    }

    /**
     * Section for advanced settings
     */
    @ScriptConfigSection(name = "Advanced Settings", position = 1)
    default String advancedSection()
    {
        return advancedSection;
    }

    /**
     * A simple checkbox configuration item
     */
    @ScriptConfigItem(keyName = "enableFeature", name = "Enable Feature", description = "Enable the main feature of the script",
            position = 0 // Controls order in the UI
    )
    default boolean enableFeature()
    {
        return true; // Default value
    }

    /**
     * A numeric configuration item
     */
    @ScriptConfigItem(keyName = "delay", name = "Action Delay (ms)", // Display name
            description = "The delay between actions in milliseconds", position = 1)
    default int delay()
    {
        return 1000; // Default value: 1 second
    }

    /**
     * An enum configuration item
     */
    @ScriptConfigItem(keyName = "mode", name = "Operation Mode", description = "The operation mode of the script", position = 2)
    default ExampleScript.OperationMode mode()
    {
        return ExampleScript.OperationMode.NORMAL; // Default enum value
    }

    /**
     * A text configuration item that belongs to a section
     */
    @ScriptConfigSectionItem(section = advancedSection)
    @ScriptConfigItem(keyName = "pattern", name = "Action Pattern", description = "The pattern of actions to perform", position = 3)
    default String pattern()
    {
        return "A,B,C"; // Default value
    }

    /**
     * A color configuration item
     */
    @ScriptConfigSectionItem(section = advancedSection)
    @ScriptConfigItem(keyName = "highlightColor", name = "Highlight Color", description = "The color to use for highlighting", position = 4)
    default Color highlightColor()
    {
        return Color.GREEN; // Default color
    }

    /**
     * A complex item (Dimension in this case)
     */
    @ScriptConfigSectionItem(section = advancedSection)
    @ScriptConfigItem(keyName = "panelSize", name = "Panel Size", description = "The size of the panel", position = 5)
    default Dimension panelSize()
    {
        return new Dimension(200, 100); // Default size
    }
}
