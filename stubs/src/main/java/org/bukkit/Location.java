// Stand-in for the game server's API: a place in a world.
package org.bukkit;

public class Location {

    private final World world;
    /**
     * No y, yaw or pitch, all of which Bukkit's Location carries.
     */
    private final double x, z;

    public Location(World world, double x, double z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }
}
