package com.talberix.Scripts.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation interface for script config
 */
public interface ScriptConfig {
    /**
     * Annotation for a script config group
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface ScriptConfigGroup {
        /**
         * The name of the script config group
         * 
         * @return The name of the script config group
         */
        String value();
    }
    /**
     * Annotation for a script config item
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface ScriptConfigItem {
        /**
         * The position of the config item
         * 
         * @return The position of the config item
         */
        int position() default -1;

        /**
         * The key name of the config item
         * 
         * @return The key of the config item
         */
        String keyName();

        /**
         * The name of the config item
         * 
         * @return The name of the config item
         */
        String name();

        /**
         * The description of the config item
         * 
         * @return The description of the config item
         */
        String description() default "";
        
        /**
         * Whether the config item is hidden
         * 
         * @return Whether the config item is hidden
         */
        boolean hidden() default false;
        
        /**
         * Whether the config item is a warning
         * 
         * @return Whether the config item is a warning
         */
        boolean warning() default false;
        
        /**
         * The warning text of the config item
         * 
         * @return The warning text of the config item
         */
        String warningText() default "Changing this configuration will restart the script.";
    }
    
    /**
     * Annotation for a script config section
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface ScriptConfigSection {
        /**
         * The name of the section
         * 
         * @return The name of the section
         */
        String name();  
        
        /**
         * The position of the section
         * 
         * @return The position of the section
         */
        int position() default -1;
        
        /**
         * Whether the section can be closed
         * 
         * @return Whether the section can be closed
         */
        boolean closeable() default true;
        
    }
    
    /**
     * Annotation for a script config section item
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface ScriptConfigSectionItem {
        /**
         * The name of the section
         * 
         * @return The name of the section
         */
        String section(); 
    }
}
