// Stand-in for Fabric Loader: ClientModInitializer. Not Fabric's code; written from the mod's calls.
package net.fabricmc.api;

/** The client entrypoint; a host driver calls onInitializeClient once, after onInitialize. */
public interface ClientModInitializer {
    void onInitializeClient();
}
