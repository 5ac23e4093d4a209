package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Stand-in for the host (Fabric API): a player's connection joining and leaving. */
public final class ServerPlayConnectionEvents {

    public static final Event<Join> JOIN = new Event<>();
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    /** The sender is the player's own connection, which sends packets to the client. */
    public interface Join {
        void onPlayReady(class_3222.NetworkHandler handler, class_3222.NetworkHandler sender, MinecraftServer server);
    }

    public interface Disconnect {
        void onPlayDisconnect(class_3222.NetworkHandler handler, MinecraftServer server);
    }
}
