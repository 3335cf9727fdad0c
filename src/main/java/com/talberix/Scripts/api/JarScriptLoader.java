package com.talberix.Scripts.api;

import com.talberix.GodlikePlugin;
import com.talberix.Input.InputManager;
import com.talberix.Scripts.ScriptManager;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader for scripts packaged in JAR files.
 * This class finds and instantiates Script implementations in JAR files.
 */
@Singleton
public class JarScriptLoader {

    private static final Logger log = LoggerFactory.getLogger(JarScriptLoader.class);

    @Inject
    private Client client;
    
    @Inject
    private ClientThread clientThread;

    @Inject
    private GodlikePlugin plugin;

    @Inject
    private InputManager inputManager;

    @Inject
    private Provider<ScriptManager> scriptManagerProvider;
    
    @Inject
    private ScriptLogger logger;
    
    @Inject
    private GameAPI gameAPI;
    
    @Inject
    private ThreadUtils threadUtils;

    /**
     * Load a script from a JAR file.
     *
     * @param jarFile The JAR file to load
     * @return A new instance of the Script found in the JAR
     */
    public Script loadFromJar(File jarFile) {
        // Any failure in here, including a missing no-arg constructor, is logged and turned into a
        // null return, so callers must check for null. The plugin's own class loader is the parent
        // so that Script in the JAR resolves to the same interface as here; without that the cast
        // below would fail.
        try {
            // Extract script name from the JAR file name (remove .jar extension)
            String scriptName = jarFile.getName();
            // Only a lowercase ".jar" suffix is stripped: "miner.jar" gives "miner", while
            // "Miner.JAR" keeps its full name.
            if (scriptName.endsWith(".jar")) {
                scriptName = scriptName.substring(0, scriptName.length() - 4);
            }
            
            // Create a URL for the JAR file
            URL[] urls = {jarFile.toURI().toURL()};
            
            // Create a classloader that can load classes from the JAR. It stays open while the
            // script lives, so JAR classes and resources first needed later still load through it.
            URLClassLoader classLoader = new URLClassLoader(urls, getClass().getClassLoader());
            // Find and load all Script implementations in the JAR
            Set<Class<?>> scriptClasses = findScriptImplementations(jarFile, classLoader);
            
            // A JAR with no Script implementation gives null rather than an exception.
            if (scriptClasses.isEmpty()) {
                log.warn("No Script implementations found in JAR: {}", jarFile.getName());
                classLoader.close();
                return null;
            }
            
            // Use the first Script implementation found
            Class<?> scriptClass = scriptClasses.iterator().next();
            log.info("Found Script implementation: {}", scriptClass.getName());
            
            // Instantiate the script
            Script script = (Script) scriptClass.getDeclaredConstructor().newInstance();
            
            // Set the script logger, name, client, clientThread, game API and thread utilities
            script.setScriptLogger(logger);
            // All setters run before the instance is returned, so lifecycle methods can rely
            // on these fields. Constructors and field initializers of the script run earlier
            // and see them unset.
            script.setScriptName(scriptName);
            script.setClient(client);
            script.setClientThread(clientThread);
            script.setGameAPI(gameAPI);
            script.setThreadUtils(threadUtils);
            
            return script;
        } catch (Exception | LinkageError e) {
            log.error("Failed to load script from JAR: " + jarFile.getName(), e);
            return null;
        }
    }
    
    /**
     * Find all classes in the JAR that implement the Script interface.
     *
     * @param jarFile The JAR file to scan
     * @param classLoader The classloader to use for loading classes
     * @return A set of Script implementation classes
     */
    private Set<Class<?>> findScriptImplementations(File jarFile, URLClassLoader classLoader) throws Exception {
        Set<Class<?>> scriptClasses = new HashSet<>();
        
        try (JarFile jar = new JarFile(jarFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                
                // Only process class files
                if (name.endsWith(".class")) {
                    // Convert path to class name
                    String className = name.substring(0, name.length() - 6).replace('/', '.');
                    
                    // A class that fails to load is only skipped, so one bad entry does not stop
                    // the scan. Other errors propagate and fail the whole load.
                    try {
                        // Load the class
                        Class<?> clazz = classLoader.loadClass(className);
                        
                        // Check if it implements the Script interface and can be instantiated
                        if (Script.class.isAssignableFrom(clazz) && !clazz.isInterface()
                                && !Modifier.isAbstract(clazz.getModifiers())) {
                            scriptClasses.add(clazz);
                        }
                    } catch (ClassNotFoundException | NoClassDefFoundError e) {
                        // Skip classes that can't be loaded
                        log.debug("Could not load class: {}", className, e);
                    }
                }
            }
        }
        
        return scriptClasses;
    }
}
