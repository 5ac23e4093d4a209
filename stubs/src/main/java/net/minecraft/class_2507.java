/*
 * Writes and reads a compound tag as a gzip-compressed stream. This stub knows only int, string,
 * list and compound tags and throws IOException on any other type id, while Minecraft's NBT I/O
 * also handles the byte, short, long, float, double and array tag types.
 */
package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the host (Minecraft server): NBT I/O. A compound is written as a gzip-compressed
 * binary stream (type byte, name, payload) and read back whole.
 */
public class class_2507 {

    private static final int END = 0, INT = 3, STRING = 8, LIST = 9, COMPOUND = 10;

    public static void method_10634(class_2487 root, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new GZIPOutputStream(out))) {
            data.writeByte(COMPOUND);
            data.writeUTF("");
            write(data, root);
        }
    }

    public static class_2487 method_10629(InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(new GZIPInputStream(in))) {
            if (data.readByte() != COMPOUND) {
                throw new IOException("Root tag must be a compound");
            }
            data.readUTF();
            return (class_2487) read(data, COMPOUND);
        }
    }

    static int typeOf(Object value) {
        if (value instanceof Integer) return INT;
        if (value instanceof String) return STRING;
        if (value instanceof class_2499) return LIST;
        if (value instanceof class_2487) return COMPOUND;
        throw new IllegalArgumentException("Not a tag: " + value);
    }

    static Object copyOf(Object value) {
        if (value instanceof class_2487 compound) return compound.copy();
        if (value instanceof class_2499 list) {
            class_2499 copy = new class_2499();
            list.forEach(element -> copy.add(copyOf(element)));
            return copy;
        }
        return value;
    }

    private static void write(DataOutputStream data, Object value) throws IOException {
        if (value instanceof Integer i) {
            data.writeInt(i);
        } else if (value instanceof String s) {
            data.writeUTF(s);
        } else if (value instanceof class_2499 list) {
            data.writeByte(list.isEmpty() ? END : typeOf(list.get(0)));
            data.writeInt(list.size());
            for (Object element : list) write(data, element);
        } else {
            for (var entry : ((class_2487) value).values.entrySet()) {
                data.writeByte(typeOf(entry.getValue()));
                data.writeUTF(entry.getKey());
                write(data, entry.getValue());
            }
            data.writeByte(END);
        }
    }

    private static Object read(DataInputStream data, int type) throws IOException {
        switch (type) {
            case INT:
                return data.readInt();
            case STRING:
                return data.readUTF();
            case LIST: {
                int elementType = data.readByte();
                int size = data.readInt();
                class_2499 list = new class_2499();
                for (int i = 0; i < size; i++) list.add(read(data, elementType));
                return list;
            }
            case COMPOUND: {
                class_2487 compound = new class_2487();
                for (int t = data.readByte(); t != END; t = data.readByte()) {
                    String key = data.readUTF();
                    compound.values.put(key, read(data, t));
                }
                return compound;
            }
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }
}
