// Stand-in for Minecraft's ChatFormatting (chat colours and styles); not the real game.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, WHITE, RED, GREEN, AQUA, YELLOW, GOLD, LIGHT_PURPLE, BOLD
}
