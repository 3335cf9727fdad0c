/*
 * Holds one loaded script's name, JAR file name and class name, which are fixed at construction,
 * plus a last-modified time that is the only value a setter can change.
 */
package com.talberix.Scripts;

/**
 * Represents a script instance with metadata.
 */
public class ScriptContext {
    private final String name;
    /**
     * ScriptFileWatcher compares this with the deleted JAR's name minus its ".jar" extension.
     */
    private final String jarFileName;
    private final String className;
    private long lastModified;

    public ScriptContext(String name, String jarFileName, String className, long lastModified) {
        this.name = name;
        this.jarFileName = jarFileName;
        this.className = className;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public String getJarFileName() {
        return jarFileName;
    }

    public String getClassName() {
        return className;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
