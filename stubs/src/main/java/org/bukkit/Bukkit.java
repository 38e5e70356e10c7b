// Stand-in for the Bukkit API: static access to the one running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    /**
     * This stub matches exact names only (case-insensitive), unlike Bukkit, which falls back to an
     * online player whose name starts with the given text.
     */
    public static Player getPlayer(String name) {
        return getPlayerExact(name);
    }

    public static Player getPlayerExact(String name) {
        Player player = server.players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public static Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values().stream().filter(Player::isOnline).toList();
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static BanList getBanList(BanList.Type type) {
        return server.banList;
    }
}
