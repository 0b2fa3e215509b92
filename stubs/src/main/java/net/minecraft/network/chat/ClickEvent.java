// Stand-in for Minecraft's ClickEvent; not the real game.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action { RUN_COMMAND }
}
