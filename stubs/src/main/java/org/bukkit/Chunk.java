// Stand-in for the game server's API: a 16x16 column of a world, loaded or not.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.ChunkUnloadEvent;

public class Chunk {

    private final World world;
    private final int x, z;
    private boolean loaded;
    final List<BlockState> tileEntities = new ArrayList<>();

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The generate flag is ignored and loading always succeeds, whereas Bukkit's load(false) fails
     * for a chunk not yet generated.
     */
    public boolean load(boolean generate) {
        loaded = true;
        return true;
    }

    /** Unloads at once, calling the ChunkUnloadEvent first, while the caller waits. */
    public boolean unload() {
        Bukkit.getServer().getPluginManager().callEvent(new ChunkUnloadEvent(this));
        loaded = false;
        return true;
    }

    /** The players standing in this chunk while it is loaded. */
    public Entity[] getEntities() {
        if (!loaded) return new Entity[0];
        return world.getPlayers().stream()
                .filter(player -> player.getLocation().getBlockX() >> 4 == x && player.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }

    public BlockState[] getTileEntities() {
        return tileEntities.toArray(new BlockState[0]);
    }
}
