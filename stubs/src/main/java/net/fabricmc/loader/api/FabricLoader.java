package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;

import net.fabricmc.api.DedicatedServerModInitializer;

/**
 * Stand-in for the host (Fabric Loader): finds each fabric.mod.json on the classpath and calls its
 * "server" entrypoints, as the loader does on a dedicated server. The config folder is config/
 * under the server folder.
 */
public final class FabricLoader {

    private static FabricLoader instance;
    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Loads every server mod for the server in gameDir; what an entrypoint throws stops the start. */
    public static void loadServerMods(Path gameDir) throws Exception {
        instance = new FabricLoader(gameDir);
        ClassLoader classLoader = FabricLoader.class.getClassLoader();
        for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            if (mod.has("environment") && mod.get("environment").getAsString().equals("client")) continue;
            if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has("server")) continue;
            System.out.println("Loading mod " + mod.get("id").getAsString());
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("server")) {
                Class<?> type = Class.forName(entrypoint.getAsString(), true, classLoader);
                ((DedicatedServerModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeServer();
            }
        }
    }
}
