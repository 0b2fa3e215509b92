// Stand-in for Minecraft's ServerPlayer: an online player of the stand-in server; not the real game.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final int permissionLevel;
    /** Everything this player was sent, as plain text. */
    public final List<String> received = new ArrayList<>();
    public String dimension = "minecraft:overworld";
    public double x, y, z;

    public ServerPlayer(MinecraftServer server, GameProfile profile, int permissionLevel) {
        super(profile);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel, false);
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public void sendSystemMessage(Component message) {
        received.add(message.getString());
        server.console("[to " + getGameProfile().getName() + "] " + message.getString());
    }

    /** The stack lands on the ground at the player's feet. */
    public void drop(ItemStack stack, boolean thrownFromHand) {
        // Only logs to the console; no item appears in the world, unlike Minecraft, which spawns a
        // dropped item entity.
        server.console("[" + getGameProfile().getName() + " drops " + stack + "]");
    }

    /** The dimension the player is in; players in one dimension share the same instance. */
    public String level() {
        return dimension;
    }

    public double distanceTo(ServerPlayer other) {
        return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z));
    }

    public void playNotifySound(String sound, SoundSource source, float volume, float pitch) {
        server.console("[sound to " + getGameProfile().getName() + "] " + sound);
    }
}
