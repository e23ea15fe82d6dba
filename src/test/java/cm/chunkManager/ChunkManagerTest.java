package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loads the plug-in from the test class path through the stand-in server's own loader. */
class ChunkManagerTest {

    /**
     * Every command that plugin.yml must register; a name not registered there would make dispatch
     * print Unknown command.
     */
    private static final String[] COMMANDS = {"chunkstatus", "chunkreload", "optimizechunks", "chunkgc", "chunksummary", "maintenance"};

    /**
     * A fresh folder per test serves as the server root, so plugins/ChunkManager and
     * plugins/bStats start empty each time.
     */
    @TempDir
    File dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Read when the instance is built, before captureConsole runs, so it holds the real stream for
     * restoreConsole; JUnit builds a new instance for every test.
     */
    private final PrintStream stdout = System.out;
    private Server server;
    private JavaPlugin plugin;

    @BeforeEach
    void captureConsole() {
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restoreConsole() {
        System.setOut(stdout);
    }

    private void config(String yaml) throws Exception {
        File file = new File(dir, "plugins/ChunkManager/config.yml");
        // The folder must exist before the write; calling config again after start lets a later
        // chunkreload see the changed file.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), yaml);
    }

    private void start(String yaml) throws Exception {
        // With null no config.yml is written, and the plug-in writes its own, as
        // enablesAndEveryCommandAnswers checks.
        if (yaml != null) config(yaml);
        // The constructor registers this server with Bukkit, replacing the one built by any
        // earlier test.
        server = new Server(dir);
        plugin = server.loadPlugin(getClass().getClassLoader());
    }

    /** Runs a console line, lets async work hand its result to the next tick, and runs that tick. */
    private String run(String line) throws Exception {
        // Clears earlier output so only this command's output is returned.
        out.reset();
        server.console(line);
        server.getScheduler().awaitAsync();
        server.getScheduler().tick();
        String printed = out.toString();
        // Fails on a message key that has no text and on a %name% placeholder left unfilled; (?s)
        // lets the pattern span a multi-line reply.
        assertFalse(printed.contains("Missing message for:") || printed.matches("(?s).*%\\w+%.*"), printed);
        return printed;
    }

    /**
     * Advances the scheduler with no command and returns everything printed meanwhile, which is
     * how the timer tests see the monitor's messages.
     */
    private String ticks(int count) {
        out.reset();
        for (int i = 0; i < count; i++) server.getScheduler().tick();
        return out.toString();
    }

    private World world(int index) {
        // Index 0 is world and 1 is world_nether, the order in which the server inserts them.
        return Bukkit.getWorlds().get(index);
    }

    @Test
    void enablesAndEveryCommandAnswers() throws Exception {
        start(null);
        assertTrue(plugin.isEnabled());
        assertTrue(new File(dir, "plugins/ChunkManager/config.yml").isFile());
        assertTrue(new File(dir, "plugins/bStats/config.yml").isFile());
        for (String command : COMMANDS) {
            String printed = run(command);
            assertFalse(printed.isBlank() || printed.contains("Unknown command"), command);
        }
    }

    @Test
    void chunkStatusAfterMove() throws Exception {
        start(null);
        server.console("move alice world 0 0");
        // The first move only creates alice; the second, to a block in the same chunk (0, 0),
        // fires the PlayerMoveEvent that queues the chunks around her.
        server.console("move alice world 1 1");
        String status = run("chunkstatus");
        // Radius 3 spans a 7 by 7 square of 49 chunks; the move already loaded (0, 0), leaving 48
        // queued, and no tick has loaded any yet.
        assertTrue(status.contains("Chunks in queue: 48\nChunks kept loaded: 48\nOnline players: 1\nTotal loaded chunks: 1\nAverage tick time: "), status);
        assertTrue(status.contains("Dynamic radius: 3 chunks"), status);
    }

    @Test
    void chunkReloadAppliesConfigAndFallsBack() throws Exception {
        // Absent from the start: without the fallback to en, no message could be read at all.
        start("language: xx\n");
        // Written after start, so only chunkreload can pick up the radius of 1 and the bad logging
        // level.
        config("chunk-loading-radius: 1\nlanguage: xx\nlogging-level: bogus\n");
        String reloaded = run("chunkreload");
        assertTrue(reloaded.contains("Invalid logging-level in config.yml. Defaulting to INFO."), reloaded);
        assertTrue(reloaded.contains("Could not find language file for 'xx'"), reloaded);
        assertTrue(reloaded.contains("Configuration reloaded."), reloaded);
        assertEquals(Level.INFO, plugin.getLogger().getLevel());
        assertTrue(run("chunkstatus").contains("Dynamic radius: 1 chunks"));

        config("logging-level: warning\n");
        reloaded = run("chunkreload");
        assertEquals(Level.WARNING, plugin.getLogger().getLevel());
        // At WARNING the INFO-level log line for the reload must no longer appear.
        assertFalse(reloaded.contains("INFO: Configuration reloaded."), reloaded);
    }

    @Test
    void optimizeChunksUnloadsOnlyChunksFarFromPlayers() throws Exception {
        start(null);
        server.console("move alice world 0 0");
        server.console("move alice world 0 100");
        // At most 5 chunks load per tick, so the 48 queued around (0, 0) need 10 ticks; 15 leave a
        // margin.
        ticks(15);
        String printed = run("optimizechunks");
        // Kept: chunks -3..3 around (0, 0); alice now stands in chunk (0, 6), so only row z = 3 is near.
        assertTrue(printed.contains("Unloaded chunks: 41"), printed);
        assertTrue(printed.contains("Chunk optimization complete: 41 chunks unloaded."), printed);
        // (0, 3) lies in row z = 3, three chunks from alice's chunk (0, 6), so it stays loaded.
        assertTrue(world(0).getChunkAt(0, 3).isLoaded());
        // Its own unload must not send the chunk back to the loader.
        ticks(15);
        // (0, -3) is far from alice and must still be unloaded after the loader has had 15 ticks.
        assertFalse(world(0).getChunkAt(0, -3).isLoaded());
    }

    @Test
    void chunkGcReportsMemory() throws Exception {
        start(null);
        String printed = run("chunkgc");
        // Accepts a point or a comma in the numbers, so the check holds under any locale's number
        // format.
        assertTrue(printed.matches("(?s).*Memory before GC: [\\d.,]+ MiB\nMemory after GC: [\\d.,]+ MiB\nFreed memory: [\\d.,]+ MiB.*"), printed);
    }

    @Test
    void chunkSummaryCountsAndSkipsBlacklistedWorld() throws Exception {
        start("world-blacklist: [WORLD_THE_END]\n");
        server.console("move alice world 0 0");
        server.console("move alice world 1 1");
        ticks(15);
        // 40 >> 4 is 2, so the tile entity goes into chunk (2, 2), which is loaded by then.
        server.console("place world 40 40");
        String summary = run("chunksummary");
        assertTrue(summary.contains("World: world\nLoaded chunks: 49\nActive chunks: 2\nEntities: 1\nTile entities: 1\n"
                + "Players: 1\nLoaded entities: 1\nTile entities in world: 1"), summary);
        // The nether is not blacklisted, so it is reported even with no chunks loaded.
        assertTrue(summary.contains("World: world_nether\nLoaded chunks: 0"), summary);
        assertTrue(summary.contains("World 'world_the_end' is blacklisted. Skipping."), summary);
    }

    @Test
    void maintenanceCommandAndTabCompletion() throws Exception {
        start("maintenance:\n  tick-time-threshold: 1000000\n  memory-threshold: 1000000\n");
        // No radius is configured, so the reported 2 is the default maintenance radius.
        assertTrue(run("maintenance on").contains("Maintenance mode enabled: radius 2 chunks."));
        // The monitor would lift maintenance it entered itself under these thresholds, never a manual one.
        ticks(200);
        assertTrue(run("maintenance status").contains("Maintenance mode is ENABLED, radius 2 chunks."));
        assertTrue(run("maintenance off").contains("Maintenance mode disabled: radius 3 chunks."));
        assertTrue(run("maintenance").contains("Maintenance mode is DISABLED, radius 3 chunks."));
        assertTrue(run("maintenance bogus").contains("Usage: /maintenance <on|off|status>"));
        // The trailing space gives an empty first argument, so all three subcommands are offered.
        assertTrue(run("tab maintenance ").contains("[on, off, status]"));
    }

    @Test
    void playerWithoutAdminIsRefused() throws Exception {
        start(null);
        server.console("move bob world 0 0");
        for (String command : COMMANDS) {
            // Player.hasPermission is true only for permissions that plugin.yml defaults to true,
            // so bob is refused. The exact match shows that the refusal, prefixed with his name by
            // Player.sendMessage, is the only output.
            String printed = run("as bob " + command + " on");
            assertEquals("bob: You do not have permission to use this command.\n", printed, command);
        }
    }

    @Test
    void moveLoadsChunksAroundAtMostMaxChunksPerTick() throws Exception {
        start("world-blacklist: [world_nether]\n");
        server.console("move alice world 0 0");
        server.console("move alice world 1 1");
        // Starts at 1, because the move itself loaded chunk (0, 0).
        int loaded = world(0).getLoadedChunks().length;
        for (int tick = 0; tick < 12; tick++) {
            ticks(1);
            int now = world(0).getLoadedChunks().length;
            assertTrue(now - loaded <= 5, "more than max-chunks-to-load in one tick");
            loaded = now;
        }
        // Within 12 ticks the 48 queued chunks, at most 5 a tick, are all loaded: 48 + 1 = 49.
        assertEquals(49, loaded);
        assertTrue(run("chunkstatus").contains("Chunks in queue: 0\nChunks kept loaded: 48\nOnline players: 1\nTotal loaded chunks: 49"));

        server.console("move bob world_nether 0 0");
        // 500 >> 4 puts bob in chunk (31, 0); the blacklisted nether queues nothing, so only the
        // two chunks that the moves loaded remain.
        server.console("move bob world_nether 500 0");
        ticks(12);
        assertEquals(2, world(1).getLoadedChunks().length);
    }

    @Test
    void keptChunkUnloadedByServerIsReloaded() throws Exception {
        start(null);
        server.console("move alice world 0 0");
        server.console("move alice world 1 1");
        ticks(15);
        // The host's unload fires ChunkUnloadEvent before the chunk is marked unloaded, which is
        // how the plug-in learns of it.
        server.console("unload world 1 1");
        assertFalse(world(0).getChunkAt(1, 1).isLoaded());
        ticks(2);
        assertTrue(world(0).getChunkAt(1, 1).isLoaded());
    }

    @Test
    void unloaderTimerUnloadsKeptChunksFarFromPlayers() throws Exception {
        start(null);
        server.console("move alice world 0 0");
        // 1000 >> 4 is 62, so alice ends in chunk (62, 62), far from every chunk kept around (0,
        // 0).
        server.console("move alice world 1000 1000");
        ticks(99);
        // The 49 chunks around (0, 0), plus (62, 62), which the move loaded.
        assertEquals(50, world(0).getLoadedChunks().length);
        ticks(1);
        // The unloader runs on tick 100 and drops the 48 kept chunks, leaving the two that the
        // moves loaded.
        assertEquals(2, world(0).getLoadedChunks().length);
        assertTrue(run("chunkstatus").contains("Chunks kept loaded: 0"));
        ticks(15);
        // Nothing gets queued again afterwards.
        assertEquals(2, world(0).getLoadedChunks().length);
    }

    @Test
    void performanceMonitorEndsAndEntersMaintenanceAndGrowsRadius() throws Exception {
        start("maintenance:\n  enabled: true\n  radius: 1\n  tick-time-threshold: 1000000\n  memory-threshold: 1000000\n"
                + "dynamic-radius:\n  high-tick-threshold: 1000000\n  high-memory-threshold: 1000000\n"
                + "  low-tick-threshold: 1000000\n  low-memory-threshold: 1000000\n");
        // Enabled in config: active from the start, and ended by the monitor on its first run (tick 200).
        assertTrue(run("maintenance status").contains("Maintenance mode is ENABLED, radius 1 chunks."));
        // The run above already ticked once, so 199 more ticks reach tick 200, the monitor's first
        // run.
        assertTrue(ticks(199).contains("Maintenance mode disabled: radius 3 chunks."));
        // The next run, at tick 400, grows the radius from 3 to 4.
        assertTrue(ticks(200).contains("radius increased to 4 chunks."));
        String grown = ticks(600);
        // Ticks 401 to 1000 hold three more runs, yet the radius stops at 6.
        assertTrue(grown.contains("radius increased to 6 chunks.") && !grown.contains("radius increased to 7"), grown);
        assertTrue(run("maintenance status").contains("Maintenance mode is DISABLED, radius 6 chunks."));

        config("maintenance:\n  memory-threshold: -1\n");
        run("chunkreload");
        // Each chunkreload ticked once, so 198 more ticks reach tick 1200: 1000 + 2 + 198.
        assertTrue(ticks(198).contains("Maintenance mode enabled: radius 2 chunks."));

        // The default memory thresholds are percentages of the maximum heap: 128 MiB in use stays far below them.
        byte[] ballast = new byte[128 << 20];
        // An empty file returns every setting to its default.
        config("");
        run("chunkreload");
        String monitored = ticks(200);
        // Using ballast.length after the ticks keeps the array reachable, so the garbage collector
        // cannot free it before the monitor measures memory.
        assertTrue(monitored.contains("radius increased to 4 chunks.") && ballast.length > 0, monitored);
    }
}
