// Stand-in for Minecraft's EntityArgument: a player named by name; not the real game.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument {
    private EntityArgument() {}

    public static ArgumentType<String> player() {
        // This takes a plain name only, while Minecraft also accepts selectors and UUIDs.
        return StringArgumentType.word();
    }

    /** Resolves the typed name to an online player. */
    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        String typed = context.getArgument(name, String.class);
        ServerPlayer player = context.getSource().getServer().getPlayerList().getPlayerByName(typed);
        if (player == null) throw new CommandSyntaxException("No player was found");
        return player;
    }
}
