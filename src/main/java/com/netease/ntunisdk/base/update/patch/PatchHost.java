package com.netease.ntunisdk.base.update.patch;

/**
 * Hosts the patches: its class loader, the one that loads the SDK, is the parent of the loader
 * that each downloaded patch dex is preloaded with.
 */
final class PatchHost {
    /**
     * Never instantiated; the class is there for its class loader.
     */
    private PatchHost() {
    }
}
