// Stand-in for the Bukkit API: a flat world, STONE below y = 64 and AIR above, but for the blocks set in it.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;

public class World {
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();

    public Block getBlockAt(int x, int y, int z) {
        return new Block(blocks.getOrDefault(List.of(x, y, z), y < 64 ? Material.STONE : Material.AIR));
    }

    void setBlock(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }
}
