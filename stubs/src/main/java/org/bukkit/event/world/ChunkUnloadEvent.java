// Stand-in for the game server's API: a chunk unloads.
package org.bukkit.event.world;

import org.bukkit.Chunk;

public class ChunkUnloadEvent {

    private final Chunk chunk;

    public ChunkUnloadEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
