package net.minecraft;

import java.util.Objects;

/**
 * Stand-in for the host (Minecraft server): the item stack. An item id, a count and an optional
 * tag, which holds the custom name under display.Name.
 */
public class class_1799 {

    public static final class_1799 field_8037 = new class_1799("minecraft:air", 0);

    private final String item;
    private final int count;
    private class_2487 tag;

    public class_1799(String item, int count) {
        this.item = item;
        this.count = count;
    }

    public String getItem() { return item; }
    public int getCount() { return count; }

    public boolean method_7960() {
        return count <= 0 || item.equals(field_8037.item);
    }

    public void setCustomName(String name) {
        if (tag == null) tag = new class_2487();
        class_2487 display = tag.getCompound("display");
        display.putString("Name", name);
        tag.method_10566("display", display);
    }

    /** null when the stack has no custom name. */
    public String getCustomName() {
        return tag == null ? null : tag.getCompound("display").getString("Name");
    }

    public class_2487 method_7953(class_2487 nbt) {
        nbt.putString("id", item);
        nbt.method_10569("Count", count);
        if (tag != null) nbt.method_10566("tag", tag.copy());
        return nbt;
    }

    public static class_1799 method_7915(class_2487 nbt) {
        String id = nbt.getString("id");
        if (id == null) return field_8037;
        class_1799 stack = new class_1799(id, nbt.method_10550("Count"));
        if (nbt.method_10545("tag")) stack.tag = nbt.getCompound("tag").copy();
        return stack.method_7960() ? field_8037 : stack;
    }

    /** Equal when both are empty, or item, count and tag are all equal. */
    public static boolean method_7973(class_1799 a, class_1799 b) {
        if (a.method_7960() || b.method_7960()) return a.method_7960() && b.method_7960();
        return a.item.equals(b.item) && a.count == b.count && Objects.equals(a.tag, b.tag);
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.tag = tag == null ? null : tag.copy();
        return copy;
    }
}
