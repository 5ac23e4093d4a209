package com.example.sharedinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The mod as the host joins it, started once per test JVM (Fabric's events are static) in a server
 * folder of its own, on the test database, which starts without the table.
 */
final class TestHost {

    static final int SAVE_INTERVAL = 10;
    static final MinecraftServer SERVER = new MinecraftServer();
    /** The database sessions other than the tests' own: the mod's, once its servers have stopped. */
    static final String OTHER_SESSIONS =
            " FROM pg_stat_activity WHERE datname = current_database() AND pid <> pg_backend_pid()";
    static final Connection DB;

    static {
        try {
            DB = DriverManager.getConnection("jdbc:postgresql://localhost:5432/sharedinventory_test", "postgres", "");
            DB.createStatement().execute("DROP TABLE IF EXISTS shared_player_data");
            FabricLoader.loadServerMods(serverDir(testDbConfig(
                    ", \"behavior\": {\"save_interval_ticks\": " + SAVE_INTERVAL + "}")));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A config on the test database, with more top-level keys after a comma. */
    static String testDbConfig(String moreKeys) {
        return "{\"database\": {\"name\": \"sharedinventory_test\"}" + moreKeys + "}";
    }

    /** A new server folder; its config file holds the given text, or is missing when that is null. */
    static Path serverDir(String config) throws Exception {
        Path dir = Files.createTempDirectory("server");
        if (config != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/shared-inventory.json"), config);
        }
        return dir;
    }

    /** A player name that no other test and no earlier run uses. */
    static String newName(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Runs the stand-in server as its own process, typing the given console lines. */
    static String runServer(Path dir, String console, int expectedExitCode) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main", dir.toString())
                .redirectErrorStream(true).start();
        try (var input = process.getOutputStream()) {
            input.write(console.getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expectedExitCode, process.waitFor(), output);
        return output;
    }

    /** Ticks until the forced save has just run, so the next SAVE_INTERVAL - 1 ticks are not forced. */
    static void tickToForcedSave() {
        while (SERVER.getTicks() % SAVE_INTERVAL != 0) SERVER.tick();
    }

    static class_3222 join(String name) {
        class_3222 player = new class_3222(name);
        SERVER.join(player);
        return player;
    }

    /** The stacks of the player's row of that type, as the mod reads them. */
    static class_1799[] saved(String name, String dataType, int size) throws Exception {
        return InventorySerializer.deserialize(row(name, dataType), size);
    }

    static String uuid(String name) {
        return new class_3222(name).method_5667().toString();
    }

    static String row(String name, String dataType) throws Exception {
        try (PreparedStatement stmt = DB.prepareStatement(
                "SELECT data FROM shared_player_data WHERE uuid = ? AND data_type = ?")) {
            stmt.setString(1, uuid(name));
            stmt.setString(2, dataType);
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** When any of the player's rows was last written. */
    static Timestamp lastWrite(String name) throws Exception {
        try (PreparedStatement stmt = DB.prepareStatement(
                "SELECT max(updated_at) FROM shared_player_data WHERE uuid = ?")) {
            stmt.setString(1, uuid(name));
            ResultSet rs = stmt.executeQuery();
            rs.next();
            return rs.getTimestamp(1);
        }
    }

    private TestHost() {}
}
