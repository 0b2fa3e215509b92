// Stand-in for Minecraft's BuiltInRegistries: a small item table (vanilla items and the Cobblemon
// items the bundled configs name) with a few item tags; not the real game.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /**
     * Only the items registered below exist in this stub. Any other vanilla id is unknown here and
     * gives air.
     */
    public static final Registry<Item> ITEM = new Registry<>();

    private static final String TYPES = "normal fire water grass electric ice fighting poison ground flying "
            + "psychic bug rock ghost dragon dark steel fairy";

    static {
        // Air first: it is what an unknown id gives.
        for (String id : ("minecraft:air minecraft:diamond minecraft:emerald minecraft:gold_ingot "
                + "minecraft:experience_bottle minecraft:golden_apple minecraft:netherite_ingot "
                + "cobblemon:poke_ball cobblemon:great_ball cobblemon:ultra_ball cobblemon:master_ball "
                + "cobblemon:rare_candy cobblemon:exp_candy_m cobblemon:exp_candy_l cobblemon:ability_capsule "
                + "cobblemon:fire_stone cobblemon:water_stone cobblemon:thunder_stone cobblemon:leaf_stone "
                + "cobblemon:moon_stone cobblemon:oran_berry cobblemon:sitrus_berry cobblemon:leftovers "
                + "cobblemon:life_orb cobblemon:choice_band").split(" ")) {
            ITEM.register(id, new Item(id, 64));
        }
        ITEM.register("minecraft:ender_pearl", new Item("minecraft:ender_pearl", 16));
        for (String type : TYPES.split(" ")) ITEM.register("cobblemon:" + type + "_gem", new Item("cobblemon:" + type + "_gem", 64));
        // Minecraft's c:gems tag also holds other gems, such as lapis and quartz. In this stub it
        // holds only these two.
        ITEM.tag("c:gems", "minecraft:diamond", "minecraft:emerald");
        ITEM.tag("cobblemon:berries", "cobblemon:oran_berry", "cobblemon:sitrus_berry");
        ITEM.tag("cobblemon:poke_balls", "cobblemon:poke_ball", "cobblemon:great_ball", "cobblemon:ultra_ball");
        ITEM.tag("cobblemon:evolution_stones", "cobblemon:fire_stone", "cobblemon:water_stone",
                "cobblemon:thunder_stone", "cobblemon:leaf_stone", "cobblemon:moon_stone");
    }
}
