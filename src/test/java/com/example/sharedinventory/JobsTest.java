/*
 * Runs the mod's jobs end to end. Tests join, change and leave players on the in-process SERVER
 * that TestHost starts once, or run a second server process with runServer, and then read
 * shared_player_data straight from the test database. SERVER, its tick count and the table are
 * shared by all tests. Each test therefore uses a fresh name from newName, and tickToForcedSave
 * aligns the ticks with the save interval before any ticks are counted.
 */
package com.example.sharedinventory;

import static com.example.sharedinventory.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Timestamp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_2748;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

/** One test a job of the mod, through fabric.mod.json, onInitializeServer() and the host's events. */
class JobsTest {

    @Test
    void startCreatesTheTable() throws Exception {
        // to_regclass gives null for a table that does not exist, so this is true only if the mod
        // created the table; TestHost drops it before loading the mod.
        ResultSet rs = DB.createStatement().executeQuery("SELECT to_regclass('shared_player_data') IS NOT NULL");
        rs.next();
        assertTrue(rs.getBoolean(1));
    }

    @Test
    void startIsRefusedWhenTheDatabaseCannotBeReached() throws Exception {
        int closedPort;
        // Port 0 takes a free port from the system, and closing the socket right away leaves a
        // port where no database listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String output = runServer(serverDir("{\"database\": {\"port\": " + closedPort + "}}"), "stop\n", 1);
        assertTrue(output.contains("【致命的エラー】PostgreSQL に接続できません!"), output);
        assertTrue(output.contains("Server failed to start: java.lang.RuntimeException"), output);
        assertFalse(output.contains("Server started"), output);
    }

    @Test
    void firstStartWritesTheDefaultConfig() throws Exception {
        Path dir = serverDir(null);
        runServer(dir, "stop\n", 0);
        JsonObject config = JsonParser.parseString(
                Files.readString(dir.resolve("config/shared-inventory.json"))).getAsJsonObject();
        assertEquals(JsonParser.parseString("{\"host\": \"localhost\", \"port\": 5432, \"name\": \"sharedinventory\","
                + " \"user\": \"postgres\", \"password\": \"password\"}"), config.get("database"));
        assertEquals(JsonParser.parseString("{\"inventory\": true, \"ender_chest\": true, \"experience\": true}"),
                config.get("sync"));
        assertEquals(200, config.getAsJsonObject("behavior").get("save_interval_ticks").getAsInt());
    }

    @Test
    void joinLoadsWhatAnotherServerSaved() throws Exception {
        String name = newName("share");
        // A separate process on the same database saves this player with a named sword in slot 0,
        // a shield in offhand slot 40, five apples in ender slot 26, and experience of total 100,
        // level 7 and progress 0.5.
        runServer(serverDir(testDbConfig("")), "join " + name + "\ngive " + name + " 0 diamond_sword 1 Excalibur\n"
                + "give " + name + " 40 shield 1\nender " + name + " 26 apple 5\nxp " + name + " 100 7 0.5\n"
                + "leave " + name + "\nstop\n", 0);

        // Aligning to a forced save keeps the single tick further down from being a forced one,
        // which would write the rows anyway.
        tickToForcedSave();
        class_3222 player = join(name);
        class_1799 sword = player.method_31548().getStack(0);
        assertEquals("diamond_sword", sword.getItem());
        assertEquals("Excalibur", sword.getCustomName());
        assertEquals("shield", player.method_31548().getStack(40).getItem());
        assertEquals(5, player.method_7274().method_5438(26).getCount());
        assertEquals(100, player.field_7495);
        assertEquals(7, player.field_7520);
        assertEquals(0.5f, player.field_7510);
        // The join also sends the loaded experience to the client, as the first packet on its
        // connection.
        class_2748 packet = (class_2748) player.field_13987.sent.get(0);
        assertEquals(7, packet.level);
        assertEquals(100, packet.total);

        // 読み込み直後のスナップショットが基準なので、次のtickでは何も書かれない
        Timestamp loaded = lastWrite(name);
        SERVER.tick();
        assertEquals(loaded, lastWrite(name));
        SERVER.leave(name);

        // 読み込みに失敗した参加では、手元の古いデータでDBを上書きしない
        Timestamp left = lastWrite(name);
        // Renaming the table makes the load fail, so the join throws; the finally restores the
        // name even if the assertion fails, since later tests need the table.
        DB.createStatement().execute("ALTER TABLE shared_player_data RENAME TO shared_player_data_away");
        try {
            assertThrows(RuntimeException.class, () -> join(name));
        } finally {
            DB.createStatement().execute("ALTER TABLE shared_player_data_away RENAME TO shared_player_data");
        }
        // A plain tick, a forced save and the leave could each have written the stale stacks; the
        // unchanged timestamp shows that none did.
        SERVER.tick();
        tickToForcedSave();
        SERVER.leave(name);
        assertEquals(left, lastWrite(name));
    }

    @Test
    void joinWithoutRowsKeepsWhatThePlayerHas() {
        // A fresh name has no rows, so the join keeps the dirt and sends no experience packet.
        String name = newName("new");
        class_3222 player = new class_3222(name);
        player.method_31548().setStack(0, new class_1799("dirt", 3));
        SERVER.join(player);
        assertEquals(3, player.method_31548().getStack(0).getCount());
        assertTrue(player.field_13987.sent.isEmpty());
        SERVER.leave(name);
    }

    @Test
    void liveSyncWritesChangesAtTheNextTickAndEverySaveInterval() throws Exception {
        String name = newName("tick");
        class_3222 player = join(name);
        tickToForcedSave();
        player.method_31548().setStack(5, new class_1799("torch", 16));
        SERVER.tick();
        assertEquals(16, saved(name, "inventory", 41)[5].getCount());

        Timestamp written = lastWrite(name);
        // After the aligned save and one tick, these 8 ticks bring no change and write nothing.
        // The next tick, 10 after the aligned one, is the forced save and writes even without a
        // change.
        for (int i = 0; i < SAVE_INTERVAL - 2; i++) SERVER.tick();
        assertEquals(written, lastWrite(name));
        SERVER.tick();
        assertTrue(lastWrite(name).after(written));
        SERVER.leave(name);
    }

    @Test
    void leaveSavesAllThreeKinds() throws Exception {
        String name = newName("leave");
        class_3222 player = join(name);
        player.method_31548().setStack(36, new class_1799("iron_helmet", 1));
        player.method_7274().method_5447(0, new class_1799("ender_pearl", 16));
        player.field_7495 = 1395;
        player.field_7520 = 30;
        player.field_7510 = 0.25f;
        SERVER.leave(name);
        assertEquals("iron_helmet", saved(name, "inventory", 41)[36].getItem());
        assertEquals("ender_pearl", saved(name, "ender_chest", 27)[0].getItem());
        assertEquals("1395:30:0.25", row(name, "experience"));
    }

    @Test
    void stopSavesOnlinePlayersThenClosesTheConnection() throws Exception {
        String name = newName("stop");
        class_3222 player = join(name);
        player.method_31548().setStack(1, new class_1799("bread", 7));
        // The loop below gives the mod's closed sessions up to about five seconds, 50 polls 100 ms
        // apart, to leave pg_stat_activity.
        SERVER.stop();
        assertEquals("bread", saved(name, "inventory", 41)[1].getItem());
        long others = 1;
        for (int i = 0; i < 50 && others > 0; i++, Thread.sleep(100)) {
            ResultSet rs = DB.createStatement().executeQuery("SELECT count(*)" + OTHER_SESSIONS);
            rs.next();
            others = rs.getLong(1);
        }
        assertEquals(0, others);
        SERVER.leave(name);
    }

    @Test
    void syncSwitchOffNeitherLoadsNorSavesThatKind() throws Exception {
        String name = newName("switch");
        class_3222 player = join(name);
        player.method_7274().method_5447(0, new class_1799("apple", 1));
        SERVER.leave(name);

        // With ender-chest sync off, this server neither loads the apple nor saves its stone in
        // slot 1, so the old row stays, while the inventory still saves the dirt.
        String output = runServer(serverDir(testDbConfig(", \"sync\": {\"ender_chest\": false}")),
                "join " + name + "\nshow " + name + "\nender " + name + " 1 stone 2\ngive " + name + " 0 dirt 1\n"
                + "leave " + name + "\nstop\n", 0);
        assertFalse(output.contains("ender 0: apple"), output);
        class_1799[] enderChest = saved(name, "ender_chest", 27);
        assertEquals("apple", enderChest[0].getItem());
        assertTrue(enderChest[1].method_7960());
        assertEquals("dirt", saved(name, "inventory", 41)[0].getItem());
    }

    @Test
    void droppedConnectionIsReplacedBeforeTheNextSave() throws Exception {
        String name = newName("reconnect");
        class_3222 player = join(name);
        player.method_31548().setStack(2, new class_1799("cake", 1));
        // This kills the mod's connection while the player is online, so the leave's save lands
        // only if the mod reconnects first.
        DB.createStatement().execute("SELECT pg_terminate_backend(pid)" + OTHER_SESSIONS);
        SERVER.leave(name);
        assertEquals("cake", saved(name, "inventory", 41)[2].getItem());
    }

    @Test
    void serializerKeepsSlotItemCountAndTag() {
        class_2371<class_1799> chest = new class_2371<>(27, class_1799.field_8037);
        class_1799 sword = new class_1799("diamond_sword", 1);
        sword.setCustomName("Excalibur");
        chest.set(3, sword);
        chest.set(26, new class_1799("stone", 64));
        class_1799[] back = InventorySerializer.deserialize(InventorySerializer.serialize(chest), 27);
        assertTrue(InventorySerializer.areEqual(InventorySerializer.copyFromList(chest), back));
        assertEquals("Excalibur", back[3].getCustomName());

        class_1799[] copy = InventorySerializer.copyStacks(back);
        assertTrue(InventorySerializer.areEqual(copy, back));
        // Changing only the count in the copy must break equality, so areEqual checks counts and
        // copyStacks gives an array of its own.
        copy[26] = new class_1799("stone", 63);
        assertFalse(InventorySerializer.areEqual(copy, back));
    }
}
