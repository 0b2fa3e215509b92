// Stand-in for Minecraft's player Inventory: 36 slots; not the real game.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>();

    public Inventory() {
        for (int i = 0; i < 36; i++) items.add(ItemStack.EMPTY);
    }

    /**
     * Tops up stacks of the same item, then fills empty slots, each up to the item's max stack
     * size. The given stack shrinks by what fit; true when all of it fit.
     */
    public boolean add(ItemStack stack) {
        // An empty stack gives true here; Minecraft's add returns false for it.
        int max = stack.getMaxStackSize();
        for (ItemStack slot : items) {
            if (stack.isEmpty()) break;
            if (slot.isEmpty() || slot.getItem() != stack.getItem()) continue;
            int n = Math.min(stack.getCount(), max - slot.getCount());
            if (n <= 0) continue;
            slot.grow(n);
            stack.shrink(n);
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (!items.get(i).isEmpty()) continue;
            int n = Math.min(stack.getCount(), max);
            items.set(i, new ItemStack(stack.getItem(), n));
            stack.shrink(n);
        }
        return stack.isEmpty();
    }

    public int countItem(Item item) {
        int total = 0;
        for (ItemStack slot : items) if (!slot.isEmpty() && slot.getItem() == item) total += slot.getCount();
        return total;
    }
}
