// Stand-in for Minecraft's TagKey; not the real game.
package net.minecraft.tags;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds the registry itself, not its key.
 */
public record TagKey<T extends Holder<T>>(Registry<T> registry, ResourceLocation location) {
    public static <T extends Holder<T>> TagKey<T> create(Registry<T> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }
}
