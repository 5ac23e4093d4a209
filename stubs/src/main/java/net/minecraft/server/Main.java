/*
 * Unlike Minecraft's own Main, which parses option flags and runs a networked server on its own
 * tick loop, this one takes the folder as a bare argument, advances the clock only on the tick
 * command, and adds players by name with no connection.
 */
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

/**
 * Stand-in for the host (Minecraft dedicated server with Fabric Loader): loads the server mods for
 * the server folder given as the first argument (default: the working folder), then reads console
 * commands from standard input, one a line, that play the players and the game clock.
 */
public class Main {

    private static final String USAGE = "usage: join NAME | give NAME SLOT ITEM COUNT [CUSTOM_NAME]"
            + " | ender NAME SLOT ITEM COUNT [CUSTOM_NAME] | xp NAME TOTAL LEVEL PROGRESS | tick [N]"
            + " | show NAME | leave NAME | stop";

    public static void main(String[] args) throws Exception {
        Path serverDir = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        try {
            // With the real Fabric Loader, mods are loaded by its launcher before Main runs, not
            // by a call made from Main.
            FabricLoader.loadServerMods(serverDir);
        } catch (Throwable e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                System.err.println((cause == e ? "Server failed to start: " : "  caused by: ") + cause);
            }
            System.exit(1);
        }
        MinecraftServer server = new MinecraftServer();
        System.out.println("Server started in " + serverDir);

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            try {
                run(server, line.trim().split("\\s+", 6));
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println(USAGE);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
        System.out.println("Server stopped");
    }

    private static void run(MinecraftServer server, String[] words) {
        switch (words[0]) {
            case "join" -> server.join(new class_3222(words[1]));
            case "leave" -> server.leave(words[1]);
            case "give" -> server.player(words[1]).method_31548().setStack(Integer.parseInt(words[2]), stack(words));
            case "ender" -> server.player(words[1]).method_7274().method_5447(Integer.parseInt(words[2]), stack(words));
            case "xp" -> {
                class_3222 player = server.player(words[1]);
                int total = Integer.parseInt(words[2]), level = Integer.parseInt(words[3]);
                float progress = Float.parseFloat(words[4]);
                player.field_7495 = total;
                player.field_7520 = level;
                player.field_7510 = progress;
            }
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) server.tick();
            }
            case "show" -> show(server.player(words[1]));
            default -> throw new IllegalArgumentException(words[0]);
        }
    }

    private static class_1799 stack(String[] words) {
        int count = Integer.parseInt(words[4]);
        if (count == 0) return class_1799.field_8037;
        class_1799 stack = new class_1799(words[3], count);
        if (words.length > 5) stack.setCustomName(words[5]);
        return stack;
    }

    private static void show(class_3222 player) {
        for (int slot = 0; slot < 41; slot++) {
            print("inventory", slot, player.method_31548().getStack(slot));
        }
        for (int slot = 0; slot < player.method_7274().method_5439(); slot++) {
            print("ender", slot, player.method_7274().method_5438(slot));
        }
        System.out.println("experience: total=" + player.field_7495 + " level=" + player.field_7520
                + " progress=" + player.field_7510);
    }

    private static void print(String kind, int slot, class_1799 stack) {
        if (stack.method_7960()) return;
        String name = stack.getCustomName();
        System.out.println(kind + " " + slot + ": " + stack.getItem() + " x" + stack.getCount()
                + (name == null ? "" : " \"" + name + "\""));
    }
}
