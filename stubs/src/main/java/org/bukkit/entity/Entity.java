// Stand-in for the Bukkit API: what an event's entity is; players, arrows and items extend it.
package org.bukkit.entity;

public class Entity {
}
