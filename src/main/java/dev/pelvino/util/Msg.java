package dev.pelvino.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Chat helpers: the mod's prefix, coloured messages, clickable buttons and durations. */
public final class Msg {
    private Msg() {}

    /** The chat prefix; a fresh component each call, so callers can append to it. */
    public static MutableComponent tag() {
        return Component.literal("[PelviNo] ").withStyle(ChatFormatting.DARK_GRAY);
    }

    public static MutableComponent text(String text, ChatFormatting colour) {
        return Component.literal(text).withStyle(colour);
    }

    public static MutableComponent info(String text) {
        return tag().append(text(text, ChatFormatting.YELLOW));
    }

    public static MutableComponent good(String text) {
        return tag().append(text(text, ChatFormatting.GREEN));
    }

    public static MutableComponent bad(String text) {
        return tag().append(text(text, ChatFormatting.RED));
    }

    /** An indented detail line under a message. */
    public static MutableComponent line(String text) {
        // Carries no prefix, so it can follow a tagged message as its detail.
        return text("  " + text, ChatFormatting.GRAY);
    }

    /** A clickable [label] that runs the command, with hover text. */
    public static MutableComponent button(String label, String command, String hover, ChatFormatting colour) {
        return Component.literal("[" + label + "]").withStyle(style -> style.withColor(colour)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover))));
    }

    /** Does nothing for a null (offline) player. */
    public static void send(ServerPlayer player, Component message) {
        if (player != null) player.sendSystemMessage(message);
    }

    /** To every online player and the console. */
    public static void broadcast(MinecraftServer server, Component message) {
        // false sends it as a chat line, not an action-bar overlay.
        server.getPlayerList().broadcastSystemMessage(message, false);
    }

    /** Short text such as "45s", "4m 30s" or "2h 5m"; a negative span reads as 0s. */
    public static String duration(long millis) {
        // Rounds up to whole seconds: 1 ms reads 1s, and 269,500 ms becomes 270 s, which reads 4m
        // 30s.
        long seconds = (Math.max(0, millis) + 999) / 1000;
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        // Hours drop the seconds: 7,500,000 ms is 7500 s, which reads 2h 5m.
        if (h > 0) return h + "h " + m + "m";
        // An exact minute leaves out the zero seconds: 60,000 ms reads 1m, not 1m 0s.
        if (m > 0) return s > 0 ? m + "m " + s + "s" : m + "m";
        return s + "s";
    }
}
