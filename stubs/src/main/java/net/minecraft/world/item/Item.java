// Stand-in for Minecraft's Item; not the real game.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class Item implements Holder<Item> {
    private final ResourceLocation id;
    private final int maxStackSize;

    public Item(String id, int maxStackSize) {
        this.id = ResourceLocation.tryParse(id);
        this.maxStackSize = maxStackSize;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** "fire_stone" reads as "Fire Stone". */
    public String getName() {
        // Builds the name from the id path, unlike Minecraft, which gives a translated Component.
        StringBuilder out = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    @Override
    public Item value() {
        return this;
    }
}
