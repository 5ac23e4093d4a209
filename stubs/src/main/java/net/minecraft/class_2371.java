package net.minecraft;

import java.util.AbstractList;
import java.util.Arrays;

/**
 * Stand-in for the host (Minecraft server): a list of fixed size whose slots start with a default.
 */
public class class_2371<E> extends AbstractList<E> {

    private final Object[] slots;

    public class_2371(int size, E defaultValue) {
        slots = new Object[size];
        Arrays.fill(slots, defaultValue);
    }

    @Override
    public int size() {
        return slots.length;
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int index) {
        return (E) slots[index];
    }

    @Override
    public E set(int index, E value) {
        E old = get(index);
        slots[index] = value;
        return old;
    }
}
