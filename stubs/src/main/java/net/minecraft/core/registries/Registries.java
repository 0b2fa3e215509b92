// Stand-in for Minecraft's Registries (registry keys); here they name the built-in registries themselves.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;

public final class Registries {
    private Registries() {}

    public static final Registry<Item> ITEM = BuiltInRegistries.ITEM;
}
