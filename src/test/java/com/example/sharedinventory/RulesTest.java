/*
 * Checks the fallbacks the mod relies on: config keys and files it cannot use give defaults,
 * stored stacks it cannot place or parse give empty slots, and a bad experience row gives null.
 */
package com.example.sharedinventory;

import static com.example.sharedinventory.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.Base64;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;

import org.junit.jupiter.api.Test;

/** The rules and error paths that the jobs rest on. */
class RulesTest {

    @Test
    void configKeepsDefaultsForMissingKeysAndBrokenFiles() throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("shared-inventory.json");
        String original = Files.readString(file);
        try {
            // A file with experience off and an empty behavior object must keep every missing key
            // at its default, such as the database name and 200 ticks.
            Files.writeString(file, "{\"sync\": {\"experience\": false}, \"behavior\": {}}");
            SharedInventoryConfig partial = SharedInventoryConfig.loadOrCreate();
            assertFalse(partial.isSyncExperience());
            assertTrue(partial.isSyncEnderChest());
            assertEquals("sharedinventory", partial.getDbName());
            assertEquals(200, partial.getSaveIntervalTicks());

            // Unparsable JSON gives the full defaults, so experience is back on, and the file is
            // left as it was instead of being rewritten.
            String broken = "{\"sync\": {\"experience\": false";
            Files.writeString(file, broken);
            assertTrue(SharedInventoryConfig.loadOrCreate().isSyncExperience());
            assertEquals(broken, Files.readString(file));
        } finally {
            Files.writeString(file, original);
        }
    }

    @Test
    void serializerGivesEmptySlotsForWhatItCannotPlace() {
        class_1799[] inventory = new class_1799[41];
        inventory[0] = new class_1799("dirt", 1);
        inventory[40] = new class_1799("shield", 1);
        // A 41-slot inventory read into 27 slots keeps what fits; the shield in slot 40 has no
        // place and is dropped.
        class_1799[] chest = InventorySerializer.deserialize(InventorySerializer.serialize(inventory), 27);
        assertEquals(27, chest.length);
        assertEquals("dirt", chest[0].getItem());

        String notNbt = Base64.getEncoder().encodeToString("hello".getBytes(StandardCharsets.UTF_8));
        // null, empty text, non-Base64 text and Base64 of bytes that are not gzip NBT must each
        // give 27 empty slots rather than an exception.
        for (String bad : new String[] {null, "", "not base64!", notNbt}) {
            class_1799[] slots = InventorySerializer.deserialize(bad, 27);
            assertEquals(27, slots.length);
            for (class_1799 slot : slots) assertTrue(slot.method_7960(), bad);
        }
    }

    @Test
    void malformedExperienceRecordLoadsAsNull() throws Exception {
        // One record has too few fields and the other a total that is not a number; both must load
        // as null.
        for (String record : new String[] {"1395:30", "x:30:0.25"}) {
            String name = newName("xp");
            try (PreparedStatement stmt = DB.prepareStatement(
                    "INSERT INTO shared_player_data (uuid, data_type, data) VALUES (?, 'experience', ?)")) {
                stmt.setString(1, uuid(name));
                stmt.setString(2, record);
                stmt.executeUpdate();
            }
            assertNull(SharedInventoryMod.getDatabaseManager().loadExperience(uuid(name)), record);
        }
    }
}
