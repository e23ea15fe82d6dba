// Stand-in for the game server's API: a player, who is never op.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class Player extends Entity {

    private final String name;
    private Location location;

    public Player(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Returns nothing and fires no teleport event, whereas Bukkit's teleport fires one and reports
     * success.
     */
    public void teleport(Location location) {
        this.location = location;
    }

    @Override
    public void sendMessage(String message) {
        super.sendMessage(name + ": " + message);
    }

    /** Only permissions that plugin.yml declares with default true, since the player is no op. */
    @Override
    public boolean hasPermission(String name) {
        return "true".equals(Bukkit.getServer().getPermissionDefault(name));
    }
}
