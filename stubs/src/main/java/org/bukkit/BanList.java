// Stand-in for the Bukkit API: the server's bans by name, each until its expiry.
package org.bukkit;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BanList {
    public enum Type { NAME }

    private record Entry(String name, String reason, Date expires, String source) { }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Bukkit returns a BanEntry silently; this stub returns nothing and prints the ban.
     */
    public void addBan(String name, String reason, Date expires, String source) {
        entries.put(name.toLowerCase(Locale.ROOT), new Entry(name, reason, expires, source));
        Bukkit.getServer().print(name + " banned until " + (expires == null ? "forever" : expires.toInstant()) + ": " + reason);
    }

    public boolean isBanned(String name) {
        Entry entry = entries.get(name.toLowerCase(Locale.ROOT));
        return entry != null && (entry.expires() == null || entry.expires().after(new Date()));
    }
}
