// Stand-in for the Bukkit API: the incoming plug-in channels and their listeners.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Messenger {
    private final Map<String, List<PluginMessageListener>> incoming = new ConcurrentHashMap<>();

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        // This stub ignores the plugin and adds a repeat registration again, so the listener then
        // runs twice, whereas Bukkit validates the channel name and rejects repeats.
        incoming.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unregisterIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        List<PluginMessageListener> listeners = incoming.get(channel);
        if (listeners != null) listeners.remove(listener);
    }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListener listener : incoming.getOrDefault(channel, List.of())) {
            listener.onPluginMessageReceived(channel, source, message);
        }
    }
}
