package net.minecraft;

import java.util.ArrayList;

/**
 * Stand-in for the host (Minecraft server): the NBT list tag. Its elements share one type.
 */
public class class_2499 extends ArrayList<Object> {

    /** The compound at index, or an empty compound when none is there. */
    public class_2487 method_10602(int index) {
        return index >= 0 && index < size() && get(index) instanceof class_2487 c ? c : new class_2487();
    }
}
