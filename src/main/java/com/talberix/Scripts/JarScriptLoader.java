package com.talberix.Scripts;

import com.talberix.Scripts.api.ScriptBase;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles loading scripts from JAR files.
 */
@Singleton
public class JarScriptLoader {
    
    private static final Logger log = LoggerFactory.getLogger(JarScriptLoader.class);
    
    @Inject
    private Client client;
    
    @Inject
    private ClientThread clientThread;
    
    @Inject
    private ScriptManager scriptManager;
    
    /**
     * Instantiate and initialize all ScriptBase implementations found in a JAR file.
     *
     * @param jarFile The JAR file to load scripts from
     * @return List of script instances, one for each ScriptBase implementation found
     */
    public List<ScriptBase> loadAllFromJar(File jarFile) {
        List<ScriptBase> scripts = new ArrayList<>();
        
        try {
            String jarName = jarFile.getName();
            if (jarName.endsWith(".jar")) {
                // The suffix check is case-sensitive: "tools.jar" becomes "tools", but "tools.JAR"
                // is kept whole.
                jarName = jarName.substring(0, jarName.length() - 4);
            }
            
            // Create classloader for the JAR
            URL[] urls = new URL[]{jarFile.toURI().toURL()};
            // The parent is this class's loader, so ScriptBase in the JAR resolves to the same
            // class as here; the cast and isAssignableFrom check depend on that. The loader stays
            // open while the scripts live, so JAR classes and resources first needed later still
            // load through it.
            URLClassLoader classLoader = new URLClassLoader(urls, getClass().getClassLoader());
            // Find all ScriptBase implementations in the JAR
            Set<Class<?>> scriptClasses = findScriptImplementations(jarFile, classLoader);
            
            if (scriptClasses.isEmpty()) {
                log.warn("No ScriptBase implementations found in JAR: {}", jarFile.getName());
                classLoader.close();
                return scripts;
            }
            
            // Instantiate each found script class
            for (Class<?> scriptClass : scriptClasses) {
                // Each class needs an accessible no-argument constructor; otherwise the
                // exception ends the loop for every remaining class.
                log.info("Found ScriptBase implementation: {}", scriptClass.getName());
                
                // Create script instance
                ScriptBase script = (ScriptBase) scriptClass.getDeclaredConstructor().newInstance();
                
                // Set the script name using jar file name and class name
                script.setScriptName(getScriptDisplayName(jarName, scriptClass));
                
                // Set client references
                script.setClient(client);
                script.setClientThread(clientThread);
                
                scripts.add(script);
            }
            
        } catch (Exception | LinkageError e) {
            // The catch sits outside the loop, so an exception part way through keeps the scripts
            // already built and returns them rather than an empty list. LinkageError covers a
            // class compiled for a newer Java and a static initializer that throws.
            log.error("Failed to load scripts from JAR: {}", jarFile.getName(), e);
        }
        
        return scripts;
    }
    
    /**
     * Instantiate and initialize the first ScriptBase implementation found in a JAR file.
     *
     * @param jarFile The JAR file to load
     * @return The script instance or null if loading failed
     */
    public ScriptBase loadFromJar(File jarFile) {
        List<ScriptBase> scripts = loadAllFromJar(jarFile);
        // Which script counts as first depends on HashSet iteration order, not on the order of
        // entries in the JAR.
        return scripts.isEmpty() ? null : scripts.get(0);
    }
    
    /**
     * Creates a display name for a script based on the JAR name
     * and the script class name.
     * 
     * @param jarName The name of the JAR file without extension
     * @param scriptClass The script class
     * @return The formatted display name
     */
    public String getScriptDisplayName(String jarName, Class<?> scriptClass) {
        String className = scriptClass.getSimpleName();
        // Only the simple name is used, so jar "tools" with class com.x.Miner gives "tools:Miner".
        // Two classes with the same simple name in different packages get the same display name.
        return jarName + ":" + className;
    }
    
    /**
     * Find all classes in the JAR that implement ScriptBase.
     *
     * @param jarFile The JAR file to search
     * @param classLoader The classloader to use for loading classes
     * @return Set of found script classes
     * @throws Exception If an error occurs during reflection
     */
    private Set<Class<?>> findScriptImplementations(File jarFile, URLClassLoader classLoader) throws Exception {
        Set<Class<?>> scriptClasses = new HashSet<>();
        
        try (JarFile jar = new JarFile(jarFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                
                // Skip non-class files
                if (!name.endsWith(".class")) {
                    continue;
                }
                
                // Convert path to class name (e.g., "com/foo/MyScript.class" to "com.foo.MyScript")
                String className = name.substring(0, name.length() - 6).replace('/', '.');
                
                // loadClass does not initialize the class, so static initializers do not run
                // during the scan. Only these two failures are skipped; any other error ends the
                // scan and reaches loadAllFromJar's catch.
                try {
                    // Load the class
                    Class<?> clazz = classLoader.loadClass(className);
                    
                    // Check if it's a ScriptBase implementation
                    if (ScriptBase.class.isAssignableFrom(clazz) && !clazz.isInterface()
                            && !Modifier.isAbstract(clazz.getModifiers())) {
                        scriptClasses.add(clazz);
                    }
                } catch (ClassNotFoundException | NoClassDefFoundError e) {
                    // Just log the issue - dependencies might not be resolved
                    log.debug("Could not load class: {}", className, e);
                }
            }
        }
        
        return scriptClasses;
    }
}
