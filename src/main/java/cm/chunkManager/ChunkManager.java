/*
 * Keeps the chunks around moving players loaded on a Bukkit server and adjusts how far ahead it
 * works according to server load. Player movement queues unloaded chunks within the current
 * radius. A per-tick task loads a limited number of them, a five-second task unloads queued chunks
 * that no player is within three chunks of, and a map of load and unload times is trimmed by age
 * and size. A ten-second monitor reads a tick-time average and heap usage. From these it switches
 * maintenance mode, which pins the radius, or steps the radius by one. Admin commands report
 * status, reload settings and text, force an unload pass, request garbage collection and summarise
 * each world.
 */
package cm.chunkManager;

import org.bstats.bukkit.Metrics;

import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plugin entry point that acts as its own event listener, command executor and tab completer. It
 * keeps a loading queue (chunkQueue), a set of chunks it has queued (chunksToKeepLoaded) and a
 * timestamped cache of chunks. It also shrinks and grows the preload radius from a moving
 * tick-time average and heap usage. Every task it starts is a synchronous timer, so it
 * touches chunkCache only on the main thread.
 */
public class ChunkManager extends JavaPlugin implements Listener, TabCompleter {

    /**
     * Chunks waiting to be loaded. preloadChunksAround and onChunkUnload add to it, and the loader
     * task drains it at up to maxChunksToLoad per tick. contains() on this queue is a linear scan,
     * and it runs for every chunk in the preload square.
     */
    private final ConcurrentLinkedQueue<Chunk> chunkQueue = new ConcurrentLinkedQueue<>();
    /**
     * Chunks that preloadChunksAround has queued. An entry leaves when the unloader or
     * optimizeChunks unloads the chunk, or when onChunkUnload sends the chunk back to chunkQueue.
     */
    private final Set<Chunk> chunksToKeepLoaded = ConcurrentHashMap.newKeySet();
    /**
     * Maps a chunk to the System.currentTimeMillis() of its last recorded load or unload. The map
     * keeps insertion order, so putting an existing key again updates the time but not the chunk's
     * place in eviction order.
     */
    private final Map<Chunk, Long> chunkCache = new LinkedHashMap<Chunk, Long>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Chunk, Long> eldest) {
            // Checked once after each put and removes at most one eldest entry. With a limit of
            // 100, the 101st put drops the oldest entry. If a reload lowers the limit, the map
            // shrinks by one entry per put, and the cache cleaner removes entries by age.
            return size() > maxCacheSize;
        }
    };

    /**
     * The pattern prints at most two decimals, with no trailing zeros: 49.876 prints as 49.88 and
     * 50.0 as 50.
     */
    private final DecimalFormat df = new DecimalFormat("#.##"); // Für formatierte Ausgaben

    /**
     * Milliseconds. The cache cleaner compares it with the age of each chunkCache timestamp.
     */
    private int cacheExpirationTime;
    /**
     * Upper bound on queue entries taken per run of the loader task. A value of zero or less means
     * nothing is ever taken from the queue.
     */
    private int maxChunksToLoad;
    /**
     * Half-width, in chunks, of the square scanned around a moving player. Maintenance mode,
     * reloads and the performance monitor all overwrite it.
     */
    private int dynamicRadius;
    private int maxCacheSize;
    private boolean dynamicRadiusEnabled;
    /**
     * Tick thresholds are in milliseconds of averaged tick interval. Memory thresholds are
     * percentages of the maximum heap.
     */
    private double highTickThreshold, highMemoryThreshold;
    private double lowTickThreshold, lowMemoryThreshold;

    private boolean maintenanceMode;
    /**
     * The config switch. It is read only in loadConfigValues, where it sets the starting value of
     * maintenanceMode.
     */
    private boolean maintenanceModeEnabled;
    private int maintenanceModeRadius;
    private double maintenanceModeTickTimeThreshold;
    private double maintenanceModeMemoryThreshold;
    /**
     * The configured radius, taken before any maintenance override. Leaving maintenance restores
     * this value, not any radius the monitor reached earlier.
     */
    private int defaultRadius;

    /**
     * Stays null if neither the chosen nor the English resource is found on the first load. On a
     * reload that finds neither, it keeps the previously loaded messages.
     */
    private FileConfiguration lang;

    /**
     * Set when the plugin object is built, so the first interval measured by the tick updater also
     * covers the time spent in onEnable.
     */
    private long lastTickTime = System.currentTimeMillis();
    /**
     * Starts at 50 ms, the length of one tick at 20 ticks per second.
     */
    private double averageTickTime = 50;

    /**
     * World names that every chunk operation skips, matched case-insensitively.
     */
    private List<String> worldBlacklist;

    private BukkitTask chunkLoaderTask;
    private BukkitTask chunkUnloaderTask;
    private BukkitTask cacheCleanerTask;
    private BukkitTask tickTimeUpdaterTask;
    private BukkitTask performanceMonitorTask;

    /**
     * True when maintenance was entered by the monitor or from config. Only then may the monitor
     * switch it off again.
     */
    private boolean autoMaintenanceActive = false;

    /**
     * Settings must load before the language file, because the language key comes from config.
     * Both must load before listeners and timers start, because those read worldBlacklist, the
     * radius and the thresholds.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadConfigValues();
        loadLanguageFile();

        getServer().getPluginManager().registerEvents(this, this);

        // getCommand returns null for a command not declared in plugin.yml. requireNonNull then
        // throws, and enabling the plugin fails before any task starts.
        Objects.requireNonNull(getCommand("chunkstatus")).setExecutor(this);
        Objects.requireNonNull(getCommand("chunkstatus")).setTabCompleter(this);

        Objects.requireNonNull(getCommand("chunkreload")).setExecutor(this);
        Objects.requireNonNull(getCommand("chunkreload")).setTabCompleter(this);

        Objects.requireNonNull(getCommand("optimizechunks")).setExecutor(this);
        Objects.requireNonNull(getCommand("optimizechunks")).setTabCompleter(this);

        Objects.requireNonNull(getCommand("chunkgc")).setExecutor(this);
        Objects.requireNonNull(getCommand("chunkgc")).setTabCompleter(this);

        Objects.requireNonNull(getCommand("chunksummary")).setExecutor(this);
        Objects.requireNonNull(getCommand("chunksummary")).setTabCompleter(this);

        PluginCommand maintenanceCmd = Objects.requireNonNull(getCommand("maintenance"));
        maintenanceCmd.setExecutor(this);
        maintenanceCmd.setTabCompleter(this);

        startChunkLoaderTask();
        startChunkUnloaderTask();
        startCacheCleanerTask();
        startTickTimeUpdater();
        startPerformanceMonitor();

        // Initialize bStats metrics
        int pluginId = 22717; // Ensure this matches your bStats plugin ID
        // Starts bStats usage reporting for this plugin.
        new Metrics(this, pluginId);
    }

    /**
     * The null checks cover a disable that follows a failed enable, before some tasks were
     * created.
     */
    @Override
    public void onDisable() {
        if (chunkLoaderTask != null) chunkLoaderTask.cancel();
        if (chunkUnloaderTask != null) chunkUnloaderTask.cancel();
        if (cacheCleanerTask != null) cacheCleanerTask.cancel();
        if (tickTimeUpdaterTask != null) tickTimeUpdaterTask.cancel();
        if (performanceMonitorTask != null) performanceMonitorTask.cancel();
    }

    /**
     * Reads every tunable from config.yml. On a reload it resets maintenanceMode and the radius to
     * the configured state, dropping any manual toggle or monitor adjustment.
     */
    private void loadConfigValues() {
        FileConfiguration config = getConfig();

        String logLevelStr = config.getString("logging-level", "INFO");
        Level logLevel;
        try {
            // Level.parse accepts level names such as FINE or WARNING, and integer values.
            // Anything else throws IllegalArgumentException, handled below.
            logLevel = Level.parse(logLevelStr.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            logLevel = Level.INFO;
            getLogger().warning("Invalid logging-level in config.yml. Defaulting to INFO.");
        }
        getLogger().setLevel(logLevel);

        cacheExpirationTime = config.getInt("cache-expiration-time", 30000);
        maxChunksToLoad = config.getInt("max-chunks-to-load", 5);
        dynamicRadius = config.getInt("chunk-loading-radius", 3);
        maxCacheSize = config.getInt("max-cache-size", 100);

        maintenanceModeEnabled = config.getBoolean("maintenance.enabled", false);
        maintenanceModeRadius = config.getInt("maintenance.radius", 2);
        maintenanceModeTickTimeThreshold = config.getDouble("maintenance.tick-time-threshold", 70.0);
        maintenanceModeMemoryThreshold = config.getDouble("maintenance.memory-threshold", 80.0);

        // defaultRadius is copied first so that leaving maintenance later returns to the
        // configured radius and not the maintenance one.
        maintenanceMode = maintenanceModeEnabled;
        defaultRadius = dynamicRadius;
        if (maintenanceMode) {
            dynamicRadius = maintenanceModeRadius;
            autoMaintenanceActive = true;
        }

        dynamicRadiusEnabled = config.getBoolean("dynamic-radius.enabled", true);
        highTickThreshold = config.getDouble("dynamic-radius.high-tick-threshold", 50);
        highMemoryThreshold = config.getDouble("dynamic-radius.high-memory-threshold", 75);
        lowTickThreshold = config.getDouble("dynamic-radius.low-tick-threshold", 40);
        lowMemoryThreshold = config.getDouble("dynamic-radius.low-memory-threshold", 60);

        worldBlacklist = config.getStringList("world-blacklist");
    }

    /**
     * Looks up lang/<language>.yml inside the plugin jar and falls back to lang/en.yml. For
     * example, language "de" with no lang/de.yml logs a warning and uses English.
     */
    private void loadLanguageFile() {
        String language = getConfig().getString("language", "en");
        Reader resourceReader = getTextResource("lang/" + language + ".yml");
        if (resourceReader == null) {
            getLogger().warning("Could not find language file for '" + language + "'. Falling back to 'en.yml'.");
            resourceReader = getTextResource("lang/en.yml");
        }
        if (resourceReader == null) {
            getLogger().severe("Could not find default language file 'lang/en.yml' in the JAR. Plugin may not function properly.");
            return;
        }
        lang = YamlConfiguration.loadConfiguration(resourceReader);
    }

    /**
     * A missing key yields the text "Missing message for: <key>" instead of null. Color codes
     * written with '&' are converted to section-sign codes.
     */
    private String getLangMessage(String key) {
        return ChatColor.translateAlternateColorCodes('&', lang.getString(key, "Missing message for: " + key));
    }

    /**
     * Each key k replaces every occurrence of %k% before colors are translated, so '&' codes
     * inside placeholder values are translated too. For example, {radius=2} turns "Radius:
     * %radius%" into "Radius: 2".
     */
    private String getLangMessage(String key, Map<String, String> placeholders) {
        String message = lang.getString(key, "Missing message for: " + key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * All six commands share the chunkmanager.admin permission. Returning true even after a denial
     * stops Bukkit from printing the usage text, which happens only for the false default branch.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "chunkstatus":
                if (sender.hasPermission("chunkmanager.admin")) {
                    displayChunkInfo(sender);
                } else {
                    sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
                }
                return true;
            case "chunkreload":
                if (sender.hasPermission("chunkmanager.admin")) {
                    reloadConfigValues(sender);
                } else {
                    sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
                }
                return true;
            case "optimizechunks":
                if (sender.hasPermission("chunkmanager.admin")) {
                    optimizeChunks(sender);
                } else {
                    sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
                }
                return true;
            case "chunkgc":
                if (sender.hasPermission("chunkmanager.admin")) {
                    runChunkGC(sender);
                } else {
                    sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
                }
                return true;
            case "chunksummary":
                if (sender.hasPermission("chunkmanager.admin")) {
                    generateChunkSummary(sender);
                } else {
                    sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
                }
                return true;
            case "maintenance":
                if (sender.hasPermission("chunkmanager.admin")) {
                    handleMaintenanceCommand(sender, args);
                } else {
                    sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * With no argument, the command shows the status. The subcommand is lower-cased, so "ON" works
     * like "on".
     */
    private void handleMaintenanceCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            showMaintenanceStatus(sender);
            return;
        }

        String subCmd = args[0].toLowerCase(Locale.ROOT);
        switch (subCmd) {
            case "on":
                setMaintenanceMode(true, sender, false);
                break;
            case "off":
                setMaintenanceMode(false, sender, false);
                break;
            case "status":
                showMaintenanceStatus(sender);
                break;
            default:
                sender.sendMessage(ChatColor.RED + "Usage: /maintenance <on|off|status>");
                break;
        }
    }

    /**
     * autoMode records who caused the change. A manual enable leaves autoMaintenanceActive false,
     * so the monitor never ends that maintenance. A manual disable clears the flag, while an
     * automatic disable leaves it unchanged. Asking for the current state only reports status.
     */
    private void setMaintenanceMode(boolean enable, CommandSender sender, boolean autoMode) {
        if (maintenanceMode == enable) {
            showMaintenanceStatus(sender);
            return;
        }

        maintenanceMode = enable;
        if (enable) {
            dynamicRadius = maintenanceModeRadius;
            autoMaintenanceActive = autoMode;
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("radius", String.valueOf(dynamicRadius));
            sender.sendMessage(ChatColor.GREEN + getLangMessage("maintenance-mode-enabled", placeholders));
            // On automatic changes the sender is the console, so the console receives the message
            // and a log line.
            getLogger().info(getLangMessage("maintenance-mode-enabled", placeholders));
        } else {
            dynamicRadius = defaultRadius;
            if (!autoMode) {
                autoMaintenanceActive = false;
            }
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("radius", String.valueOf(dynamicRadius));
            sender.sendMessage(ChatColor.RED + getLangMessage("maintenance-mode-disabled", placeholders));
            getLogger().info(getLangMessage("maintenance-mode-disabled", placeholders));
        }
    }

    /**
     * Manual form, the same as passing autoMode = false.
     */
    private void setMaintenanceMode(boolean enable, CommandSender sender) {
        setMaintenanceMode(enable, sender, false);
    }

    private void showMaintenanceStatus(CommandSender sender) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("status", maintenanceMode ? "ENABLED" : "DISABLED");
        // Reports the radius in effect now, which outside maintenance may be a monitor-adjusted
        // value.
        placeholders.put("radius", String.valueOf(dynamicRadius));
        sender.sendMessage(getLangMessage("maintenance-mode-status", placeholders));
    }

    /**
     * reloadConfig rereads config.yml from disk before the values are parsed. The language is
     * loaded after that because its key comes from the refreshed config.
     */
    private void reloadConfigValues(CommandSender sender) {
        reloadConfig();
        loadConfigValues();
        loadLanguageFile();
        sender.sendMessage(ChatColor.AQUA + getLangMessage("config-reloaded"));
        getLogger().info(getLangMessage("config-reloaded"));
    }

    private void displayChunkInfo(CommandSender sender) {
        int queueSize = chunkQueue.size();
        int keptChunksSize = chunksToKeepLoaded.size();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        int totalLoadedChunks = getTotalLoadedChunks();
        double avgTickTime = getAverageTickTime();
        // Heap figures below are converted from bytes to MiB: 536870912 bytes / 1048576 = 512.
        MemoryUsage memoryUsage = getMemoryUsage();

        sender.sendMessage(ChatColor.GRAY + "----- " + ChatColor.AQUA + "ChunkManager Info" + ChatColor.GRAY + " -----");
        sender.sendMessage(ChatColor.AQUA + getLangMessage("chunks-in-queue", Collections.singletonMap("size", String.valueOf(queueSize))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("chunks-kept-loaded", Collections.singletonMap("size", String.valueOf(keptChunksSize))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("online-players", Collections.singletonMap("count", String.valueOf(onlinePlayers))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("total-loaded-chunks", Collections.singletonMap("count", String.valueOf(totalLoadedChunks))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("average-tick-time", Collections.singletonMap("time", df.format(avgTickTime))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("heap-memory-usage", Collections.singletonMap("usage", df.format(memoryUsage.getUsed() / (1024.0 * 1024.0)))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("non-heap-memory-usage", Collections.singletonMap("usage", df.format(getNonHeapMemoryUsage().getUsed() / (1024.0 * 1024.0)))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("dynamic-radius", Collections.singletonMap("radius", String.valueOf(dynamicRadius))));
        sender.sendMessage(ChatColor.GRAY + "---------------------------------");
    }

    /**
     * Sums the loaded chunks of every world, blacklisted worlds included.
     */
    private int getTotalLoadedChunks() {
        return Bukkit.getWorlds().stream()
                .mapToInt(world -> world.getLoadedChunks().length)
                .sum();
    }

    /**
     * Runs one unload pass now instead of waiting for the unloader timer. The asynchronous task
     * only hands the work back to the main thread, so every chunk and player access below happens
     * there.
     */
    private void optimizeChunks(CommandSender sender) {
        new BukkitRunnable() {
            @Override
            public void run() {
                Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                    int unloadedChunks = 0;
                    // Iterates a copy because entries are removed from chunksToKeepLoaded inside
                    // the loop.
                    Set<Chunk> keptChunksCopy = new HashSet<>(chunksToKeepLoaded);

                    for (Chunk chunk : keptChunksCopy) {
                        World world = chunk.getWorld();
                        if (isBlacklisted(world)) continue;

                        boolean shouldUnload = true;
                        for (Player player : world.getPlayers()) {
                            // A chunk stays if any player in its world is within three chunks,
                            // whatever the current dynamic radius is.
                            if (isChunkNearby(chunk, player.getLocation())) {
                                shouldUnload = false;
                                break;
                            }
                        }

                        if (shouldUnload && chunk.isLoaded()) {
                            try {
                                // Removing the chunk before unload() means that if onChunkUnload
                                // sees this chunk, it will not find it in the set and will not
                                // queue it for loading again.
                                chunksToKeepLoaded.remove(chunk);
                                chunk.unload();
                                // Counts each unload call that did not throw. The boolean returned
                                // by unload() is not consulted.
                                unloadedChunks++;
                            } catch (Exception ex) {
                                getLogger().severe(getLangMessage("chunk-unload-failed", Collections.singletonMap("chunk", chunk.toString())));
                            }
                        }
                    }

                    double memoryUsage = getMemoryUsage().getUsed() / (1024.0 * 1024.0);
                    double avgTickTime = getAverageTickTime();

                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("unloaded_chunks", String.valueOf(unloadedChunks));
                    placeholders.put("memory_usage", df.format(memoryUsage));
                    placeholders.put("average_tick_time", df.format(avgTickTime));

                    sender.sendMessage(ChatColor.GRAY + "----- " + ChatColor.AQUA + "Chunk Optimization" + ChatColor.GRAY + " -----");
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("unloaded-chunks", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("current-memory-usage", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("current-average-tick-time", placeholders));
                    sender.sendMessage(ChatColor.GRAY + "---------------------------------");

                    getLogger().info(getLangMessage("chunk-optimization-complete", placeholders));
                });
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Reads the heap and requests a collection on an asynchronous thread, then reads the heap
     * again and reports on the main thread.
     */
    private void runChunkGC(CommandSender sender) {
        new BukkitRunnable() {
            @Override
            public void run() {
                double beforeGC = getMemoryUsage().getUsed() / (1024.0 * 1024.0);
                System.gc();
                Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                    double afterGC = getMemoryUsage().getUsed() / (1024.0 * 1024.0);
                    // The absolute difference is reported, so a reading of 800 MiB before and 620
                    // MiB after gives 180. The figure is positive even if usage grew between the
                    // readings.
                    double freedMemory = Math.abs(beforeGC - afterGC);
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("before_gc", df.format(beforeGC));
                    placeholders.put("after_gc", df.format(afterGC));
                    placeholders.put("freed_memory", df.format(freedMemory));

                    sender.sendMessage(ChatColor.GRAY + "----- " + ChatColor.AQUA + "Garbage Collection" + ChatColor.GRAY + " -----");
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("memory-before-gc", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("memory-after-gc", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("freed-memory", placeholders));
                    sender.sendMessage(ChatColor.GRAY + "---------------------------------");

                    getLogger().info(getLangMessage("garbage-collection-complete", placeholders));
                });
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Builds the whole report as one message with embedded newlines. The world walk is handed back
     * to the main thread.
     */
    private void generateChunkSummary(CommandSender sender) {
        new BukkitRunnable() {
            @Override
            public void run() {
                Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                    StringBuilder summary = new StringBuilder();
                    summary.append(ChatColor.GRAY).append("----- ").append(ChatColor.AQUA).append("Chunk Summary").append(ChatColor.GRAY).append(" -----\n");

                    for (World world : Bukkit.getWorlds()) {
                        if (isBlacklisted(world)) {
                            // The blacklist notice is fixed English text, not a language key.
                            summary.append(ChatColor.RED).append("World '").append(world.getName()).append("' is blacklisted. Skipping.\n\n");
                            continue;
                        }

                        summary.append(ChatColor.AQUA).append(getLangMessage("world-name", Collections.singletonMap("world", world.getName()))).append("\n");
                        summary.append(ChatColor.AQUA).append(getLangMessage("loaded-chunks", Collections.singletonMap("count", String.valueOf(world.getLoadedChunks().length)))).append("\n");

                        int totalEntities = 0, totalTileEntities = 0, activeChunks = 0;
                        for (Chunk chunk : world.getLoadedChunks()) {
                            int entitiesInChunk = chunk.getEntities().length;
                            int tileEntitiesInChunk = chunk.getTileEntities().length;
                            totalEntities += entitiesInChunk;
                            totalTileEntities += tileEntitiesInChunk;
                            // A chunk counts as active if it holds at least one entity or tile
                            // entity.
                            if (entitiesInChunk > 0 || tileEntitiesInChunk > 0) {
                                activeChunks++;
                            }
                        }

                        // This map is reused: the keys added further down join the three put here
                        // before the later messages are built.
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("active_chunks", String.valueOf(activeChunks));
                        placeholders.put("total_entities", String.valueOf(totalEntities));
                        placeholders.put("total_tile_entities", String.valueOf(totalTileEntities));

                        summary.append(ChatColor.AQUA).append(getLangMessage("active-chunks", placeholders)).append("\n");
                        summary.append(ChatColor.AQUA).append(getLangMessage("total-entities", placeholders)).append("\n");
                        summary.append(ChatColor.AQUA).append(getLangMessage("total-tile-entities", placeholders)).append("\n");

                        // World-wide totals. The entity count comes from the world, while the tile
                        // entity sum walks the loaded chunks again.
                        int totalPlayers = world.getPlayers().size();
                        int totalLoadedEntities = world.getEntities().size();
                        int totalTileEntitiesWorld = Arrays.stream(world.getLoadedChunks())
                                .mapToInt(c -> c.getTileEntities().length)
                                .sum();

                        placeholders.put("total_players", String.valueOf(totalPlayers));
                        placeholders.put("total_loaded_entities", String.valueOf(totalLoadedEntities));
                        placeholders.put("total_tile_entities_world", String.valueOf(totalTileEntitiesWorld));

                        summary.append(ChatColor.AQUA).append(getLangMessage("total-players", placeholders)).append("\n");
                        summary.append(ChatColor.AQUA).append(getLangMessage("total-loaded-entities", placeholders)).append("\n");
                        summary.append(ChatColor.AQUA).append(getLangMessage("total-tile-entities-world", placeholders)).append("\n\n");
                    }

                    summary.append(ChatColor.GRAY).append("---------------------------------");
                    sender.sendMessage(summary.toString());
                    getLogger().info(getLangMessage("chunk-summary-generated"));
                });
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Runs a full preload scan on every move event. At radius 3 each event examines a 7x7 square
     * of 49 chunks.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        World world = event.getPlayer().getWorld();
        if (!isBlacklisted(world)) {
            preloadChunksAround(event.getPlayer().getLocation());
        }
    }

    /**
     * A chunk this plugin queued that unloads anyway is dropped from the set and queued again, so
     * the loader reloads it. Any other chunk gets an unload timestamp unless it already has a
     * cache entry.
     */
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk c = event.getChunk();
        if (isBlacklisted(c.getWorld())) return;

        if (chunksToKeepLoaded.contains(c)) {
            chunksToKeepLoaded.remove(c);
            chunkQueue.add(c);
        } else if (!chunkCache.containsKey(c)) {
            chunkCache.put(c, System.currentTimeMillis());
        }
    }

    /**
     * Queues missing chunks in the square around a location and clears cache entries for chunks
     * that are loaded or already handled. It works on chunk coordinates, not blocks.
     */
    private void preloadChunksAround(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        int radius = getDynamicRadius();
        // Shifting by 4 divides block coordinates by 16 and rounds toward negative infinity. Block
        // x = -17 gives chunk -2 and block x = 35 gives chunk 2.
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                Chunk chunk = world.getChunkAt(centerX + x, centerZ + z);
                // The queue and set checks stop a chunk from being queued twice while it waits.
                // Both collections gain the chunk together, and that pairing is what onChunkUnload
                // and the unloader rely on.
                if (!chunk.isLoaded() && !chunkQueue.contains(chunk) && !chunksToKeepLoaded.contains(chunk)) {
                    chunkQueue.add(chunk);
                    chunksToKeepLoaded.add(chunk);
                } else if (chunkCache.containsKey(chunk)) {
                    chunkCache.remove(chunk);
                }
            }
        }
    }

    private int getDynamicRadius() {
        return dynamicRadius;
    }

    /**
     * Runs every tick from the first tick. Each polled chunk is loaded in its own scheduled task,
     * so loading happens on a later tick, and chunksLoaded counts scheduled loads rather than
     * completed ones.
     */
    private void startChunkLoaderTask() {
        chunkLoaderTask = new BukkitRunnable() {
            @Override
            public void run() {
                int chunksLoaded = 0;
                while (chunksLoaded < maxChunksToLoad && !chunkQueue.isEmpty()) {
                    // poll() returns null on an empty queue, which the check below covers.
                    Chunk chunk = chunkQueue.poll();
                    if (chunk != null) {
                        Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                            try {
                                if (!chunk.isLoaded()) {
                                    // The argument true lets the chunk be generated if it does not
                                    // exist yet. A successful load stamps the chunk in chunkCache.
                                    chunk.load(true);
                                    chunkCache.put(chunk, System.currentTimeMillis());
                                }
                            } catch (Exception ex) {
                                getLogger().severe(getLangMessage("chunk-load-failed", Collections.singletonMap("chunk", chunk.toString())));
                            }
                        });
                        chunksLoaded++;
                    }
                }
            }
        }.runTaskTimer(this, 1L, 1L);
    }

    /**
     * Runs every 100 ticks (5 s at 20 TPS), starting after the first 100. Only chunks in
     * chunksToKeepLoaded are considered. With a radius above 3, queued chunks four or more chunks
     * from every player are unloaded here.
     */
    private void startChunkUnloaderTask() {
        chunkUnloaderTask = new BukkitRunnable() {
            @Override
            public void run() {
                Set<Chunk> keptChunksSnapshot = new HashSet<>(chunksToKeepLoaded);
                for (Chunk chunk : keptChunksSnapshot) {
                    if (isBlacklisted(chunk.getWorld())) continue;

                    boolean shouldUnload = true;
                    for (Player player : chunk.getWorld().getPlayers()) {
                        if (isChunkNearby(chunk, player.getLocation())) {
                            shouldUnload = false;
                            break;
                        }
                    }

                    if (shouldUnload && chunk.isLoaded()) {
                        try {
                            chunksToKeepLoaded.remove(chunk);
                            chunk.unload();
                        } catch (Exception ex) {
                            getLogger().severe(getLangMessage("chunk-unload-failed", Collections.singletonMap("chunk", chunk.toString())));
                        }
                    }
                }
            }
        }.runTaskTimer(this, 100L, 100L);
    }

    /**
     * Runs every 600 ticks (30 s at 20 TPS). An entry is removed when its age exceeds
     * cacheExpirationTime: with 30000 ms, an entry stamped 31 s ago goes and one stamped 29 s ago
     * stays. Removing an entry only forgets the chunk and never unloads it.
     */
    private void startCacheCleanerTask() {
        cacheCleanerTask = new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                chunkCache.entrySet().removeIf(entry -> (currentTime - entry.getValue()) > cacheExpirationTime);
            }
        }.runTaskTimer(this, 600L, 600L);
    }

    /**
     * Keeps a moving average of the wall-clock gap between consecutive ticks, giving each new gap
     * 1/20 weight. An average of 50 and a 70 ms gap gives (50*19 + 70)/20 = 51.
     */
    private void startTickTimeUpdater() {
        tickTimeUpdaterTask = new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                long timeSpent = currentTime - lastTickTime;
                averageTickTime = (averageTickTime * 19 + timeSpent) / 20.0;
                lastTickTime = currentTime;
            }
        }.runTaskTimer(this, 1L, 1L);
    }

    /**
     * Runs every 200 ticks (10 s at 20 TPS), starting after the first 200.
     */
    private void startPerformanceMonitor() {
        performanceMonitorTask = new BukkitRunnable() {
            @Override
            public void run() {
                adjustSettingsBasedOnPerformance();
            }
        }.runTaskTimer(this, 200L, 200L);
    }

    /**
     * Maintenance is checked first and returns early, so the radius is stepped only outside
     * maintenance. Readings between the low and high thresholds leave the radius unchanged. With
     * the defaults, 45 ms and 50% memory change nothing.
     */
    private void adjustSettingsBasedOnPerformance() {
        double currentTickTime = getAverageTickTime();
        // Heap used as a percentage of the maximum heap. This same value is compared with all the
        // memory thresholds.
        double memoryUsage = getMemoryUsage().getUsed() * 100.0 / getMemoryUsage().getMax();

        if (maintenanceMode) {
            // Manually enabled maintenance is left alone. Automatic maintenance ends only when
            // both readings fall below the maintenance thresholds.
            if (!autoMaintenanceActive) return;
            if (currentTickTime < maintenanceModeTickTimeThreshold && memoryUsage < maintenanceModeMemoryThreshold) {
                setMaintenanceMode(false, Bukkit.getConsoleSender(), true);
            }
            return;
        }

        // Either reading above its maintenance threshold is enough to enter maintenance: 75 ms at
        // 40% memory does so with the defaults.
        if (currentTickTime > maintenanceModeTickTimeThreshold || memoryUsage > maintenanceModeMemoryThreshold) {
            setMaintenanceMode(true, Bukkit.getConsoleSender(), true);
            return;
        }

        if (!dynamicRadiusEnabled) return;

        if (currentTickTime > highTickThreshold || memoryUsage > highMemoryThreshold) {
            // Decrements only while the radius is above 3, and increments only while it is below
            // 6. A configured radius of 8 can shrink to 3 but will never grow past 6 again.
            if (dynamicRadius > 3) {
                dynamicRadius--;
                getLogger().info(getLangMessage("radius-reduced", Collections.singletonMap("radius", String.valueOf(dynamicRadius))));
            }
        } else if (currentTickTime < lowTickThreshold && memoryUsage < lowMemoryThreshold && dynamicRadius < 6) {
            dynamicRadius++;
            getLogger().info(getLangMessage("radius-increased", Collections.singletonMap("radius", String.valueOf(dynamicRadius))));
        }
    }

    /**
     * A null world counts as blacklisted, so callers skip locations without a world.
     */
    private boolean isBlacklisted(World world) {
        if (world == null) return true;
        return worldBlacklist.stream().anyMatch(blacklisted -> blacklisted.equalsIgnoreCase(world.getName()));
    }

    /**
     * Worlds are compared by reference. The test is a 7x7 chunk square, a Chebyshev distance of at
     * most 3. A player at block (100, -5) is in chunk (6, -1), so chunk (9, 2) is nearby and chunk
     * (10, -1) is not.
     */
    private boolean isChunkNearby(Chunk chunk, Location location) {
        if (chunk.getWorld() != location.getWorld()) return false;
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        int deltaX = chunk.getX() - chunkX;
        int deltaZ = chunk.getZ() - chunkZ;
        return deltaX >= -3 && deltaX <= 3 && deltaZ >= -3 && deltaZ <= 3;
    }

    /**
     * Milliseconds between ticks, as kept by the tick updater.
     */
    private double getAverageTickTime() {
        return averageTickTime;
    }

    /**
     * Each call takes a new snapshot of the JVM heap, in bytes.
     */
    private MemoryUsage getMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    }

    private MemoryUsage getNonHeapMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
    }

    /**
     * Offers on, off and status only as the first argument of /maintenance, and only to admins.
     * Every other case returns null, which leaves Bukkit's default completion of player names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("maintenance")) {
            if (sender.hasPermission("chunkmanager.admin")) {
                if (args.length == 1) {
                    return Arrays.asList("on", "off", "status");
                }
            }
        }
        return null;
    }
}
