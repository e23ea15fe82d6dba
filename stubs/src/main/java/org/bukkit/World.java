// Stand-in for the game server's API: a world that hands out one Chunk object per coordinates.
package org.bukkit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class World {

    private final String name;
    private final Map<String, Chunk> chunks = new HashMap<>();

    World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The chunk at these chunk coordinates, unloaded until something loads it. */
    public Chunk getChunkAt(int x, int z) {
        // Bukkit's getChunkAt loads the chunk before returning it; here its state is left as it
        // is.
        return chunks.computeIfAbsent(x + "," + z, key -> new Chunk(this, x, z));
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).collect(Collectors.toList());
    }

    /** The entities in the loaded chunks. */
    public List<Entity> getEntities() {
        return Arrays.stream(getLoadedChunks()).flatMap(chunk -> Arrays.stream(chunk.getEntities())).collect(Collectors.toList());
    }
}
