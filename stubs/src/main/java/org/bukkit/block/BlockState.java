// Stand-in for the game server's API: a tile entity; the stand-in places only chests.
package org.bukkit.block;

/**
 * Empty, unlike Bukkit's BlockState interface.
 */
public class BlockState {
}
