package net.minecraft;

/**
 * Stand-in for the host (Minecraft server): the packet that updates a client's experience bar.
 */
public class class_2748 {

    public final float progress;
    public final int total;
    public final int level;

    public class_2748(float progress, int total, int level) {
        this.progress = progress;
        this.total = total;
        this.level = level;
    }

    @Override
    public String toString() {
        return "experience bar: total=" + total + " level=" + level + " progress=" + progress;
    }
}
