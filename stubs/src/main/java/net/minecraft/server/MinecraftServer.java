package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;

/**
 * Stand-in for the host (Minecraft dedicated server): the online players and the game clock.
 * Joining, leaving, each tick and the stop fire the Fabric API events.
 */
public class MinecraftServer {

    private final Map<String, class_3222> players = new LinkedHashMap<>();
    private final PlayerManager playerManager = new PlayerManager();
    private int ticks;

    public PlayerManager method_3760() {
        return playerManager;
    }

    public class PlayerManager {
        public List<class_3222> method_14571() {
            return new ArrayList<>(players.values());
        }
    }

    /** The online player of that name; throws when there is none. */
    public class_3222 player(String name) {
        class_3222 player = players.get(name);
        if (player == null) throw new IllegalArgumentException("No player " + name);
        return player;
    }

    public void join(class_3222 player) {
        String name = player.method_5477().getString();
        if (players.putIfAbsent(name, player) != null) throw new IllegalArgumentException(name + " is online");
        ServerPlayConnectionEvents.JOIN.fire(l -> l.onPlayReady(player.field_13987, player.field_13987, this));
    }

    public void leave(String name) {
        class_3222 player = player(name);
        ServerPlayConnectionEvents.DISCONNECT.fire(l -> l.onPlayDisconnect(player.field_13987, this));
        players.remove(name);
    }

    public void tick() {
        ticks++;
        // Only the end-of-tick event fires here, whereas a Fabric server also fires
        // START_SERVER_TICK before each tick.
        ServerTickEvents.END_SERVER_TICK.fire(l -> l.onEndTick(this));
    }

    public int getTicks() {
        return ticks;
    }

    public void stop() {
        // Only SERVER_STOPPING fires here; a Fabric server also fires SERVER_STOPPED once shutdown
        // completes.
        ServerLifecycleEvents.SERVER_STOPPING.fire(l -> l.onServerStopping(this));
    }
}
