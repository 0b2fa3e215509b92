// Stand-in for Minecraft's SoundEvents: sounds are named by their id here; not the real game.
package net.minecraft.sounds;

public final class SoundEvents {
    private SoundEvents() {}

    /**
     * A plain id string, unlike Minecraft's SoundEvent.
     */
    public static final String PLAYER_LEVELUP = "entity.player.levelup";
}
