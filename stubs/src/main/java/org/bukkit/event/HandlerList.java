// Stand-in for the Bukkit API: removes a plug-in's event handlers from the server.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class HandlerList {
    public static void unregisterAll(JavaPlugin plugin) {
        Bukkit.getServer().getPluginManager().unregisterEvents(plugin);
    }
}
