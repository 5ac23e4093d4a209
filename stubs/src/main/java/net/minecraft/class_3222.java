package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the host (Minecraft server): a player on the server, with 36 main, 4 armor and 1
 * offhand slots, a 27-slot ender chest and experience.
 */
public class class_3222 {

    private final String name;
    private final UUID uuid;
    private final Inventory inventory = new Inventory();
    private final EnderChest enderChest = new EnderChest();
    public final NetworkHandler field_13987 = new NetworkHandler(this);
    public int field_7495;
    public int field_7520;
    public float field_7510;

    public class_3222(String name) {
        this.name = name;
        // As in offline mode, the UUID is derived from the name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID method_5667() { return uuid; }
    public Name method_5477() { return new Name(name); }
    public Inventory method_31548() { return inventory; }
    public EnderChest method_7274() { return enderChest; }

    public record Name(String getString) {}

    /** Slot numbers run over main (0..35), armor (36..39), then offhand (40). */
    public static class Inventory {
        public final class_2371<class_1799> field_7547 = new class_2371<>(36, class_1799.field_8037);
        public final class_2371<class_1799> field_7548 = new class_2371<>(4, class_1799.field_8037);
        public final class_2371<class_1799> field_7544 = new class_2371<>(1, class_1799.field_8037);

        private class_2371<class_1799> listOf(int slot) {
            return slot < 36 ? field_7547 : slot < 40 ? field_7548 : field_7544;
        }

        private int indexOf(int slot) {
            return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
        }

        public class_1799 getStack(int slot) { return listOf(slot).get(indexOf(slot)); }
        public void setStack(int slot, class_1799 stack) { listOf(slot).set(indexOf(slot), stack); }
    }

    public static class EnderChest {
        private final class_2371<class_1799> slots = new class_2371<>(27, class_1799.field_8037);

        public int method_5439() { return slots.size(); }
        public class_1799 method_5438(int slot) { return slots.get(slot); }
        public void method_5447(int slot, class_1799 stack) { slots.set(slot, stack); }
    }

    /** The player's connection: what is sent is what the client receives. */
    public static class NetworkHandler {
        public final class_3222 field_14140;
        public final List<Object> sent = new ArrayList<>();

        NetworkHandler(class_3222 player) { this.field_14140 = player; }

        public void method_14364(Object packet) {
            sent.add(packet);
            System.out.println("[" + field_14140.name + " client] " + packet);
        }
    }
}
