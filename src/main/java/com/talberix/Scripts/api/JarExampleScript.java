package com.talberix.Scripts.api;

import java.util.EnumSet;

import net.runelite.api.WorldType;

/**
 * Example script implementation to demonstrate the Script interface.
 * Shows how to implement the interface.
 */
public class JarExampleScript extends ScriptBase {
    
    /**
     * Only loop() touches this, so it is read and written from the background thread alone.
     */
    private int counter = 0;
    
    @Override
    public void init() {
        log("Example script initialized (background thread)");
        // Don't access client here - this is not on the client thread
        log("This method runs in a background thread and should not access client directly");
    }
    
    @Override
    public void initSync() {
        log("Example script initialized (client thread)");
        // Safe to access client here - this runs on the client thread
        if (client.getLocalPlayer() != null) {
            log("Player name: " + client.getLocalPlayer().getName());
        } else {
            log("Player not loaded yet");
        }
    }
    
    @Override
    public void start() {
        log("Example script started (background thread)");
        // Use runOnClientThread to execute code on the client thread from the background thread
        runOnClientThread(() -> {
            // Now this code runs on the client thread, so client API access is safe
            int fps = client.getFPS();
            log("Current FPS: " + fps);
        });
    }
    
    @Override
    public void startSync() {
        log("Example script started (client thread)");
        // This explicitly shows that startSync can access client directly
        EnumSet<WorldType> worldType = client.getWorldType();
        log("Current world type: " + worldType);
    }
    
    @Override
    public void loop() {
        // The first call logs 1, the second 2, and so on.
        counter++;
        log("Background loop iteration: " + counter);
        // Use runOnClientThread for client operations
        runOnClientThread(() -> {
            int fps = client.getFPS();
            log("Current FPS from background loop: " + fps);
        });
    }
    
    @Override
    public void loopSync() {
        // Safe to access client APIs directly in loopSync
        if (client.getLocalPlayer() != null) {
            log("Player location: " + client.getLocalPlayer().getWorldLocation());
        }
    }
    
    @Override
    public void stop() {
        log("Example script stopping (background thread)");
        // Cannot access client here - this is not on the client thread
    }
    
    @Override
    public void stopSync() {
        log("Example script stopping (client thread)");
        // Safe to access client here - this runs on the client thread
    }
    
    /**
     * Example of a helper method that can be used in the script.
     */
    private void helperMethod() {
        log("This is a custom helper method");
    }
}
