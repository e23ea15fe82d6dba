/*
 * Stand-in for the game server: it loads the plug-ins in plugins/ under the working folder, runs 20
 * ticks a second on its main thread and reads console lines. A line is a plug-in command, or one of
 * the host's own: move, as, tab, unload, place and stop (see the README). It has the worlds world,
 * world_nether and world_the_end and leaves out all else that a game server does.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.ServerScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's Server is an interface that the game implements; this is a concrete class with host
 * members such as console and loadPlugin.
 */
public class Server {

    private final File root;
    final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServerScheduler scheduler = new ServerScheduler();
    // The console has every permission.
    final CommandSender console = new CommandSender();

    public Server(File root) {
        this.root = root;
        for (String name : new String[] {"world", "world_nether", "world_the_end"}) {
            worlds.put(name, new World(name));
        }
        // Every new Server takes over the static slot, whereas Bukkit.setServer refuses a second
        // server.
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.loadPlugins();
        Thread input = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines()
                .forEach(line -> server.scheduler.runTask(null, () -> server.console(line))));
        input.setDaemon(true);
        input.start();
        while (true) {
            long next = System.currentTimeMillis() + 50;
            server.scheduler.tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    public void loadPlugins() throws Exception {
        File[] jars = new File(root, "plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
        }
    }

    /** Loads the plug-in that the loader's plugin.yml names and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new PluginDescriptionFile(String.valueOf(yml.get("version"))), new File(root, "plugins/" + name), loader);
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((command, properties) ->
                commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command, (String) properties.get("usage"), plugin)));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((permission, properties) ->
                permissionDefaults.put(permission, String.valueOf(properties.get("default"))));
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + name + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, e);
            plugin.setEnabled(false);
        }
        return plugin;
    }

    /** Runs one console line on the main thread. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "move" -> {
                Location to = new Location(worlds.get(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                Player player = players.get(words[1]);
                if (player == null) {
                    players.put(words[1], new Player(words[1], to));
                } else {
                    // The event sees the player still standing at the old place.
                    pluginManager.callEvent(new PlayerMoveEvent(player));
                    player.teleport(to);
                }
                // Only the chunk under the player is loaded, where a real server loads every chunk
                // within its view distance.
                to.getWorld().getChunkAt(to.getBlockX() >> 4, to.getBlockZ() >> 4).load(true);
            }
            case "as" -> dispatch(players.get(words[1]), line.trim().split("\\s+", 3)[2]);
            case "tab" -> {
                // A trailing space starts an empty argument, as it does in a chat box.
                String[] parts = line.stripLeading().split(" ", -1);
                PluginCommand command = getPluginCommand(parts[1].replaceFirst("^/", ""));
                List<String> completions = command == null ? null : command.tabComplete(console, parts[1], Arrays.copyOfRange(parts, 2, parts.length));
                System.out.println(completions != null ? completions : players.keySet());
            }
            case "unload" -> {
                Chunk chunk = worlds.get(words[1]).getChunkAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                if (chunk.isLoaded()) chunk.unload();
            }
            case "place" -> worlds.get(words[1]).getChunkAt(Integer.parseInt(words[2]) >> 4, Integer.parseInt(words[3]) >> 4)
                    .tileEntities.add(new BlockState());
            case "stop" -> {
                plugins.forEach(plugin -> plugin.setEnabled(false));
                System.exit(0);
            }
            default -> dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].replaceFirst("^/", "");
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command");
        } else {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public PluginCommand getPluginCommand(String name) {
        // Lookup ignores case; aliases are never registered, while Bukkit also finds a command by
        // its aliases.
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** The default that plugin.yml gives a permission: true, false, op, or null when none declares it. */
    public String getPermissionDefault(String permission) {
        return permissionDefaults.get(permission);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServerScheduler getScheduler() {
        return scheduler;
    }
}
