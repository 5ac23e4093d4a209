package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host (Minecraft server): the compound NBT tag.
 * Holds named values: Integer, String, class_2487 and class_2499.
 */
public class class_2487 {

    final Map<String, Object> values = new LinkedHashMap<>();

    public void method_10569(String key, int value) {
        values.put(key, value);
    }

    public void method_10566(String key, Object tag) {
        values.put(key, tag);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    /** The list under key if its elements are of the given type, else an empty list. */
    public class_2499 method_10554(String key, int type) {
        if (values.get(key) instanceof class_2499 list
                && (list.isEmpty() || class_2507.typeOf(list.get(0)) == type)) {
            return list;
        }
        return new class_2499();
    }

    /** 0 when the key is missing or holds no int. */
    public int method_10550(String key) {
        return values.get(key) instanceof Integer i ? i : 0;
    }

    /** null when the key is missing or holds no string. */
    public String getString(String key) {
        return values.get(key) instanceof String s ? s : null;
    }

    /** An empty compound when the key is missing or holds no compound. */
    public class_2487 getCompound(String key) {
        return values.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    public boolean method_10545(String key) {
        return values.containsKey(key);
    }

    public class_2487 copy() {
        class_2487 copy = new class_2487();
        values.forEach((key, value) -> copy.values.put(key, class_2507.copyOf(value)));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2487 c && values.equals(c.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
