// Stand-in for NeoForge's ServerTickEvent; not the real loader.
package net.neoforged.neoforge.event.tick;

/**
 * No getServer() here, unlike NeoForge.
 */
public abstract class ServerTickEvent {
    /** Posted at the end of every server tick. */
    public static class Post extends ServerTickEvent {
    }
}
