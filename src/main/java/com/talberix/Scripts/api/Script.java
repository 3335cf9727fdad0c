package com.talberix.Scripts.api;

import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;

/**
 * Interface that scripts loaded from JAR files must implement.
 * This defines the lifecycle methods of a script.
 */
public interface Script {
    /**
     * Called when the script is first loaded on a background thread.
     * DO NOT access client APIs here as it's not on the client thread.
     * Use this for initializing non-client data or setting up resources.
     */
    default void init() {}
    
    /**
     * Called on the client thread when the script is first loaded.
     * This is safe for accessing client APIs and initializing client-related data.
     */
    default void initSync() {}
    
    /**
     * Called on the background thread each time the script starts.
     * DO NOT access client APIs here as it's not on the client thread.
     */
    default void start() {}
    
    /**
     * Called on the client thread each time the script starts.
     * This is safe for accessing client APIs and setting up client-related resources.
     */
    default void startSync() {}
    
    /**
     * Called repeatedly while the script is running on the background thread.
     * DO NOT access client APIs here as it's not on the client thread.
     */
    default void loop() {}
    
    /**
     * Called repeatedly on the client thread while the script is running.
     * This is safe for accessing client APIs and performing client-related operations.
     */
    default void loopSync() {}
    
    /**
     * Called when the script is stopped on the background thread.
     * DO NOT access client APIs here as it's not on the client thread.
     */
    default void stop() {}
    
    /**
     * Called on the client thread when the script is stopped.
     * This is safe for accessing client APIs and cleaning up client-related resources.
     */
    default void stopSync() {}

    /**
     * Set the script logger to be used by this script.
     * @param logger The script logger
     */
    void setScriptLogger(ScriptLogger logger);

    /**
     * Set the script name to be used by this script.
     * @param name The script name
     */
    void setScriptName(String name);

    /**
     * Set the client to be used by this script.
     * @param client The client
     */
    void setClient(Client client);

    /**
     * Set the client thread to be used by this script.
     * @param clientThread The client thread
     */
    void setClientThread(ClientThread clientThread);

    /**
     * Set the game API to be used by this script.
     * @param gameAPI The game API
     */
    void setGameAPI(GameAPI gameAPI);

    /**
     * Set the thread utilities to be used by this script.
     * @param threadUtils The thread utilities
     */
    void setThreadUtils(ThreadUtils threadUtils);
}
