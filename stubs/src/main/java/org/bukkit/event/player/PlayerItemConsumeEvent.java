// Stand-in for the Bukkit API: a player ate or drank an item.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * There is no getItem here, unlike Bukkit.
 */
public class PlayerItemConsumeEvent extends Event {
    private final Player player;

    public PlayerItemConsumeEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
