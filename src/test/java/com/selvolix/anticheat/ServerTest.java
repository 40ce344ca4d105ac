package com.selvolix.anticheat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Server;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the stand-in server in a fresh folder with the plug-in from target/classes, loaded by its
 * plugin.yml, and reads what the console lines print.
 */
abstract class ServerTest {

    @TempDir
    Path dir;
    Server server;
    SelvolixAntiCheat plugin;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int mined;

    /** Starts the server; config lines, when given, are the whole config.yml. */
    String start(String... config) throws Exception {
        if (config.length > 0) {
            Files.createDirectories(data());
            Files.write(data().resolve("config.yml"), List.of(config));
        }
        server = new Server(dir.toFile(), new PrintStream(out, true));
        plugin = (SelvolixAntiCheat) server.load(new File("target/classes"));
        return run();
    }

    Path data() {
        return dir.resolve("plugins/SelvolixAntiCheat");
    }

    /** Runs console lines; returns all printed since the last call. */
    String run(String... lines) {
        for (String line : lines) server.run(line);
        String printed = out.toString();
        out.reset();
        assertFalse(printed.contains("Bad line") || printed.contains("Internal error"), printed);
        return printed;
    }

    static void assertHas(String printed, String... parts) {
        for (String part : parts) assertTrue(printed.contains(part), "no '" + part + "' in:\n" + printed);
    }

    /** n moves of (dx, dy, dz) from the given spot, one per tick. */
    static String[] walk(String name, double x, double y, double z, double dx, double dy, double dz, int n) {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            lines.add(String.format(Locale.ROOT, "move %s %.2f %.2f %.2f", name, x + dx * i, y + dy * i, z + dz * i));
            lines.add("tick");
        }
        return lines.toArray(new String[0]);
    }

    /** Console lines for a player breaking stone blocks, then diamond ores, each at a new spot. */
    String[] mine(String name, int stone, int diamonds) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < stone + diamonds; i++) {
            int x = mined++;
            if (i >= stone) lines.add("block " + x + " 40 0 DIAMOND_ORE");
            lines.add("break " + name + " " + x + " 40 0");
        }
        return lines.toArray(new String[0]);
    }
}
