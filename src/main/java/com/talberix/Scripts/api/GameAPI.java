package com.talberix.Scripts.api;

import java.awt.Point;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MessageNode;
import net.runelite.api.coords.LocalPoint;
import net.runelite.client.callback.ClientThread;

@Singleton
public class GameAPI {
    @Inject
    private Client client;

    @Inject
    private ClientThread clientThread;


    /**
     * Off the client thread it re-runs itself through clientThread.invoke and waits for the
     * answer. On the client thread it answers whether the pattern, as a regular expression, is
     * found in any of the client's chat messages.
     */
    public boolean chatContains(String pattern) {
        if (!client.isClientThread()) {
            // Marshal to client thread
            AtomicBoolean result = new AtomicBoolean(false);
            CompletableFuture.runAsync(() -> result.set(chatContains(pattern)), clientThread::invoke).join();
            return result.get();
        }

        Pattern regex = Pattern.compile(pattern);
        for (MessageNode message : client.getMessages()) {
            if (regex.matcher(message.getValue()).find()) {
                return true;
            }
        }
        return false;
    }

    public Point getPlayerLocation() {
        // Same handoff as chatContains: the script thread waits for the client thread's answer.
        if (!client.isClientThread()) {
            AtomicReference<Point> result = new AtomicReference<>();
            CompletableFuture.runAsync(() -> result.set(getPlayerLocation()), clientThread::invoke).join();
            return result.get();
        }

        if (client.getLocalPlayer() != null) {
            LocalPoint localPoint = client.getLocalPlayer().getLocalLocation();
            if (localPoint != null) {
                // Scene coordinates, not world coordinates. Null when there is no local player or
                // location.
                return new Point(localPoint.getSceneX(), localPoint.getSceneY());
            }
        }

        return null;
    }

    public int getWorldNumber() {
        return client.getWorld();
    }

    public boolean isLoggedIn() {
        // Any state at or above LOGGED_IN counts, not only LOGGED_IN itself.
        return client.getGameState().getState() >= GameState.LOGGED_IN.getState();
    }

    public int getCombatLevel() {
        // Returns 0 when there is no local player.
        if (client.getLocalPlayer() == null) {
            return 0;
        }

        return client.getLocalPlayer().getCombatLevel();
    }
}
