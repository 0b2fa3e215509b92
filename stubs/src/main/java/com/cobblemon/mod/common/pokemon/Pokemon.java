// Stand-in for Cobblemon's Pokemon; not the real mod.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.types.ElementalType;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public class Pokemon {
    private final Species species;
    private final int level;
    private ItemStack heldItem = ItemStack.EMPTY;
    private int currentHealth;

    public Pokemon(Species species, int level) {
        this.species = species;
        this.level = level;
        heal();
    }

    public Species getSpecies() {
        return species;
    }

    public FormData getForm() {
        return species.getStandardForm();
    }

    public Iterable<ElementalType> getTypes() {
        return species.getTypes();
    }

    public int getLevel() {
        return level;
    }

    public int getMaxHealth() {
        // Only base HP and level count here, unlike the real Pokemon, which also adds IVs and EVs:
        // base 45 at level 50 gives 2*45*50/100 + 50 + 10 = 105.
        return 2 * getForm().getBaseStats().get("hp") * level / 100 + level + 10;
    }

    public void setCurrentHealth(int health) {
        currentHealth = Math.max(0, Math.min(health, getMaxHealth()));
    }

    public boolean isFainted() {
        return currentHealth <= 0;
    }

    public void heal() {
        currentHealth = getMaxHealth();
    }

    public ItemStack heldItem() {
        return heldItem;
    }

    public void swapHeldItem(ItemStack stack) {
        heldItem = stack;
    }

    public Iterable<Species> getEvolutions() {
        return species.getEvolutions();
    }

    public Species getPreEvolution() {
        return species.getPreEvolution();
    }

    public MutableComponent getDisplayName(boolean showTitle) {
        return Component.literal(species.getName());
    }
}
