package com.talberix.Scripts.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.config.ConfigManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for script configurations that reads and writes configs from the filesystem
 * instead of RuneLite's standard configuration system.
 */
@Singleton
public class ScriptConfigManager {
    private static final Logger log = LoggerFactory.getLogger(ScriptConfigManager.class);
    
    // Configuration directory
    private static final String CONFIG_DIR = System.getProperty("user.home") + File.separator + 
                                           ".runelite" + File.separator + "godlike-script-configs";
    
    private static final Gson GSON = new Gson();
    
    // Cache to store property values to avoid repeated file I/O
    private final Map<String, Map<String, String>> scriptProperties = new ConcurrentHashMap<>();
    
    // Map to cache config proxies
    private final Map<Class<?>, Object> configProxies = new ConcurrentHashMap<>();
    
    @Inject
    private ConfigManager runeliteConfigManager;
    
    /**
     * Initializes the config manager by ensuring the config directory exists
     */
    public void init() {
        File configDir = new File(CONFIG_DIR);
        if (!configDir.exists()) {
            if (!configDir.mkdirs()) {
                log.warn("Failed to create script config directory: {}", CONFIG_DIR);
            }
        }
    }
    
    /**
     * Gets a configuration object for the specified config class
     * 
     * @param <T> The type of the config
     * @param clazz The config class
     * @return The config object
     */
    @SuppressWarnings("unchecked")
    public <T extends ScriptConfig> T getConfig(Class<T> clazz) {
        if (configProxies.containsKey(clazz)) {
            return (T) configProxies.get(clazz);
        }
        
        // Get the script name from the class annotation
        String scriptName = getScriptName(clazz);
        if (scriptName == null) {
            log.warn("Script name not found for config class: {}", clazz.getName());
            return null;
        }
        
        // Load properties for this script
        loadScriptProperties(scriptName);
        
        // Create a proxy for the config class
        T proxy = (T) Proxy.newProxyInstance(
            clazz.getClassLoader(),
            new Class<?>[] { clazz },
            new ScriptConfigInvocationHandler(scriptName, clazz)
        );
        
        // Store in cache
        configProxies.put(clazz, proxy);
        
        return proxy;
    }
    
    /**
     * Sets a value for a specific configuration key
     * 
     * @param scriptName The script name
     * @param key The configuration key
     * @param value The new value
     */
    public void setConfiguration(String scriptName, String key, Object value) {
        if (scriptName == null || key == null) {
            return; // No-op on null parameters
        }
        
        // Load what the file holds first, so saving below keeps the other stored settings
        if (!scriptProperties.containsKey(scriptName)) {
            loadScriptProperties(scriptName);
        }
        Map<String, String> properties = scriptProperties.get(scriptName);
        
        // Convert value to JSON string
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, GSON.toJson(value));
        }
        
        // Save to file immediately
        saveScriptProperties(scriptName);
    }
    
    /**
     * Gets a configuration value
     * 
     * @param scriptName The script name
     * @param key The configuration key
     * @param type The return type
     * @return The configuration value or null
     */
    @SuppressWarnings("unchecked")
    public <T> T getConfiguration(String scriptName, String key, Type type) {
        if (scriptName == null || key == null) {
            return null; // No-op on null parameters
        }
        
        // Get properties map
        Map<String, String> properties = scriptProperties.get(scriptName);
        if (properties == null) {
            return null;
        }
        
        // Get value
        String valueStr = properties.get(key);
        if (valueStr == null) {
            return null;
        }
        
        // Parse JSON to requested type
        try {
            return (T) GSON.fromJson(valueStr, type);
        } catch (JsonSyntaxException e) {
            log.warn("Failed to parse configuration value: {} for key: {} in script: {}", valueStr, key, scriptName, e);
            return null;
        }
    }
    
    
    /**
     * Gets a list of all configuration methods for a config class
     * 
     * @param configClass The config class
     * @return The list of configuration methods
     */
    public List<Method> getConfigMethods(Class<?> configClass) {
        return Arrays.stream(configClass.getMethods())
                .filter(method -> method.getAnnotation(ScriptConfig.ScriptConfigItem.class) != null)
                .sorted(Comparator
                        .comparing((Method m) -> {
                            ScriptConfig.ScriptConfigItem cfgItem = m.getAnnotation(ScriptConfig.ScriptConfigItem.class);
                            return cfgItem.position();
                        })
                        .thenComparing(Method::getName)
                )
                .collect(Collectors.toList());
    }
    
    /**
     * Gets the default value for a configuration method
     * 
     * @param clazz The config class
     * @param method The configuration method
     * @return The default value
     */
    public Object getDefaultValue(Class<?> clazz, Method method) {
        try {
            // A config interface has no instance of its own, so the default method is called
            // through the class's proxy
            return InvocationHandler.invokeDefault(configProxies.get(clazz), method);
        } catch (Throwable e) {
            log.warn("Failed to get default value for method: {} in class: {}", method.getName(), clazz.getName(), e);
            return null;
        }
    }
    
    /**
     * Gets the script name for a config class
     * 
     * @param clazz The config class
     * @return The script name
     */
    private String getScriptName(Class<?> clazz) {
        // Try to get from annotation
        ScriptConfig.ScriptConfigGroup annotation = clazz.getAnnotation(ScriptConfig.ScriptConfigGroup.class);
        if (annotation == null) {
            return null; // Config must have ScriptConfigGroup annotation
        }
        
        return annotation.value();
    }
    
    /**
     * Loads properties for a script from its config file
     * 
     * @param scriptName The script name
     */
    private void loadScriptProperties(String scriptName) {
        File configFile = new File(CONFIG_DIR, scriptName + ".json");
        
        if (!configFile.exists()) {
            // Initialize empty properties for new scripts
            scriptProperties.put(scriptName, new HashMap<>());
            return;
        }
        
        try (FileReader reader = new FileReader(configFile)) {
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            
            Map<String, String> properties = new HashMap<>();
            // An empty file parses to null
            if (json != null) {
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    properties.put(entry.getKey(), entry.getValue().toString());
                }
            }
            
            scriptProperties.put(scriptName, properties);
        } catch (IOException | JsonSyntaxException e) {
            log.warn("Failed to load script properties from file: {}", configFile.getAbsolutePath(), e);
            scriptProperties.put(scriptName, new HashMap<>());
        }
    }
    
    /**
     * Saves properties for a script to its config file
     * 
     * @param scriptName The script name
     */
    private void saveScriptProperties(String scriptName) {
        Map<String, String> properties = scriptProperties.get(scriptName);
        if (properties == null) {
            return;
        }
        
        File configFile = new File(CONFIG_DIR, scriptName + ".json");
        
        try (FileWriter writer = new FileWriter(configFile)) {
            JsonObject json = new JsonObject();
            
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                JsonElement element = GSON.fromJson(entry.getValue(), JsonElement.class);
                json.add(entry.getKey(), element);
            }
            
            GSON.toJson(json, writer);
        } catch (IOException e) {
            log.warn("Failed to save script properties to file: {}", configFile.getAbsolutePath(), e);
        }
    }
    
    /**
     * Invocation handler for script config proxies
     */
    private class ScriptConfigInvocationHandler implements InvocationHandler {
        private final String scriptName;
        private final Class<?> configClass;
        
        private ScriptConfigInvocationHandler(String scriptName, Class<?> configClass) {
            this.scriptName = scriptName;
            this.configClass = configClass;
        }
        
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Handle standard Object methods
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            
            // Get configuration item annotation
            ScriptConfig.ScriptConfigItem configItem = method.getAnnotation(ScriptConfig.ScriptConfigItem.class);
            if (configItem == null) {
                // If not a config item, just execute the default implementation
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            
            // Get the key for this configuration item
            String key = configItem.keyName();
            
            // Determine the type to deserialize to
            Type returnType = method.getGenericReturnType();
            
            // Try to get value from file
            Object value = getConfiguration(scriptName, key, returnType);
            
            // If null, return the default value
            if (value != null) {
                return value;
            } else {
                // Call the default implementation in the interface to get the default value
                return getDefaultValue(configClass, method);
            }
        }
    }
}
