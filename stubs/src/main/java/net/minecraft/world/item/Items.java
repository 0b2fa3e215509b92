// Stand-in for Minecraft's Items: the constants this mod names, read from the item registry.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    private Items() {}

    public static final Item AIR = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse("minecraft:air"));
    public static final Item DIAMOND = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse("minecraft:diamond"));
}
