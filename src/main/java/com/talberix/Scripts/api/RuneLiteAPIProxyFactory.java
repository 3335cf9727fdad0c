package com.talberix.Scripts.api;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.game.ItemManager;
import net.runelite.client.game.NPCManager;
import net.runelite.client.game.SpriteManager;

/**
 * Factory for creating RuneLite API proxies
 */
@Singleton
public class RuneLiteAPIProxyFactory {

    /**
     * Filled by field injection, so a factory made with new rather than by the injector passes a
     * null ClientThread to every proxy.
     */
    @Inject
    private ClientThread clientThread;

    /**
     * Create a proxy for the given interface and implementation
     */
    public <T> T createProxy(Class<T> interfaceClass, T realImplementation) {
        // All proxies from this singleton share the one injected ClientThread; the class argument
        // fixes T, so the result comes back typed as that class.
        return ClientThreadSafeProxy.createProxy(realImplementation, interfaceClass, clientThread);
    }

    /**
     * Create a proxy for the Client interface
     */
    public Client createClientProxy(Client client) {
        return createProxy(Client.class, client);
    }

    /**
     * Create a proxy for the ItemManager
     */
    public ItemManager createItemManagerProxy(ItemManager itemManager) {
        return createProxy(ItemManager.class, itemManager);
    }

    /**
     * Create a proxy for the NPCManager
     */
    public NPCManager createNPCManagerProxy(NPCManager npcManager) {
        return createProxy(NPCManager.class, npcManager);
    }

    /**
     * Create a proxy for the SpriteManager
     */
    public SpriteManager createSpriteManagerProxy(SpriteManager spriteManager) {
        return createProxy(SpriteManager.class, spriteManager);
    }

}
