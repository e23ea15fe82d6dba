// Stand-in for the game server's API: static access to the one running server.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static List<World> getWorlds() {
        return new ArrayList<>(server.worlds.values());
    }

    public static CommandSender getConsoleSender() {
        return server.console;
    }

    // The stand-in signs no player in.
    public static boolean getOnlineMode() {
        return false;
    }

    /**
     * A fixed string here, whereas Bukkit's getVersion reports the running server's version.
     */
    public static String getVersion() {
        return "1.0";
    }

    public static String getName() {
        return "ChunkManager stand-in server";
    }
}
