package net.fabricmc.api;

/**
 * Stand-in for the host (Fabric Loader): a "server" entrypoint, called once when the dedicated
 * server starts.
 */
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
