/* Stand-in for the Paper server API: the one flat world: stone up to y=63, air above, any block settable. */
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;

public class World {
    private final Map<List<Integer>, Material> changed = new HashMap<>();

    public Material getType(int x, int y, int z) {
        return changed.getOrDefault(List.of(x, y, z), y <= 63 ? Material.STONE : Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        changed.put(List.of(x, y, z), type);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }
}
