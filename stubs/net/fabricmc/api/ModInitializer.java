// Stand-in for Fabric Loader: ModInitializer. Not Fabric's code; written from the mod's calls.
package net.fabricmc.api;

/** The common entrypoint; a host driver calls onInitialize once. */
public interface ModInitializer {
    void onInitialize();
}
