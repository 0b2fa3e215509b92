// Stand-in for Minecraft's ItemStack; not the real game.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public void grow(int n) {
        count += n;
    }

    public void shrink(int n) {
        count -= n;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public int getMaxStackSize() {
        return item.getDefaultMaxStackSize();
    }

    public Component getHoverName() {
        // Ignores any custom name, unlike Minecraft, whose hover name prefers one.
        return Component.literal(item.getName());
    }

    public boolean is(TagKey<Item> tag) {
        return tag.registry().getTag(tag).map(members -> members.contains(item)).orElse(false);
    }

    @Override
    public String toString() {
        return count + "x " + item.getName();
    }
}
