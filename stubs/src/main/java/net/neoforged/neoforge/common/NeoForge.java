// Stand-in for NeoForge's NeoForge class: the game event bus; not the real loader.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;

public final class NeoForge {
    private NeoForge() {}

    public static final EventBus EVENT_BUS = new EventBus();
}
