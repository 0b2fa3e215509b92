// Stand-in for Cobblemon's species registry: a small table of species, enough to build parties
// on the stand-in host; not the real mod's data.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class PokemonSpecies {
    private PokemonSpecies() {}

    private static final String[] STAT_NAMES = {"hp", "attack", "defence", "special_attack", "special_defence", "speed"};

    /** name types stats labels [>evolutions] */
    private static final String[] TABLE = {
            "bulbasaur grass/poison 45,49,49,65,65,45 gen1 >ivysaur",
            "ivysaur grass/poison 60,62,63,80,80,60 gen1 >venusaur",
            "venusaur grass/poison 80,82,83,100,100,80 gen1",
            "charmander fire 39,52,43,60,50,65 gen1 >charmeleon",
            "charmeleon fire 58,64,58,80,65,80 gen1 >charizard",
            "charizard fire/flying 78,84,78,109,85,100 gen1",
            "squirtle water 44,48,65,50,64,43 gen1 >wartortle",
            "wartortle water 59,63,80,65,80,58 gen1 >blastoise",
            "blastoise water 79,83,100,85,105,78 gen1",
            "pichu electric 20,40,15,35,35,60 gen2 >pikachu",
            "pikachu electric 35,55,40,50,50,90 gen1 >raichu",
            "raichu electric 60,90,55,90,80,110 gen1",
            "clefairy fairy 70,45,48,60,65,35 gen1 >clefable",
            "clefable fairy 95,70,73,95,90,60 gen1",
            "abra psychic 25,20,15,105,55,90 gen1 >kadabra",
            "kadabra psychic 40,35,30,120,70,105 gen1 >alakazam",
            "alakazam psychic 55,50,45,135,95,120 gen1",
            "machop fighting 70,80,50,35,35,35 gen1 >machoke",
            "machoke fighting 80,100,70,50,60,45 gen1 >machamp",
            "machamp fighting 90,130,80,65,85,55 gen1",
            "geodude rock/ground 40,80,100,30,30,20 gen1 >graveler",
            "graveler rock/ground 55,95,115,45,45,35 gen1 >golem",
            "golem rock/ground 80,120,130,55,65,45 gen1",
            "gastly ghost/poison 30,35,30,100,35,80 gen1 >haunter",
            "haunter ghost/poison 45,50,45,115,55,95 gen1 >gengar",
            "gengar ghost/poison 60,65,60,130,75,110 gen1",
            "onix rock/ground 35,45,160,30,45,70 gen1 >steelix",
            "scyther bug/flying 70,110,80,55,80,105 gen1 >scizor",
            "eevee normal 55,55,50,45,65,55 gen1 >vaporeon,jolteon,flareon,espeon,umbreon",
            "vaporeon water 130,65,60,110,95,65 gen1",
            "jolteon electric 65,65,60,110,95,130 gen1",
            "flareon fire 65,130,60,95,110,65 gen1",
            "lapras water/ice 130,85,80,85,95,60 gen1",
            "munchlax normal 135,85,40,40,85,5 gen4 >snorlax",
            "snorlax normal 160,110,65,65,110,30 gen1",
            "articuno ice/flying 90,85,100,95,125,85 gen1 legendary",
            "dratini dragon 41,64,45,50,50,50 gen1 >dragonair",
            "dragonair dragon 61,84,65,70,70,70 gen1 >dragonite",
            "dragonite dragon/flying 91,134,95,100,100,80 gen1",
            "mewtwo psychic 106,110,90,154,90,130 gen1 legendary",
            "mew psychic 100,100,100,100,100,100 gen1 mythical",
            "espeon psychic 65,65,60,130,95,110 gen2",
            "umbreon dark 95,65,110,60,130,65 gen2",
            "steelix steel/ground 75,85,200,55,65,30 gen2",
            "scizor bug/steel 70,130,100,55,80,65 gen2",
            "sneasel dark/ice 55,95,55,35,75,115 gen2 >weavile",
            "houndour dark/fire 45,60,30,80,50,65 gen2 >houndoom",
            "houndoom dark/fire 75,90,50,110,80,95 gen2",
            "lugia psychic/flying 106,90,130,90,154,110 gen2 legendary",
            "sableye dark/ghost 50,75,75,65,65,50 gen3",
            "mawile steel/fairy 50,85,85,55,55,50 gen3",
            "absol dark 65,130,60,75,60,75 gen3",
            "tropius grass/flying 99,68,83,72,87,51 gen3",
            "relicanth water/rock 100,90,130,45,65,55 gen3",
            "groudon ground 100,150,140,100,90,90 gen3 legendary",
            "riolu fighting 40,70,40,35,40,60 gen4 >lucario",
            "lucario fighting/steel 70,110,70,115,70,90 gen4",
            "weavile dark/ice 70,120,65,45,85,125 gen4",
            "bronzor steel/psychic 57,24,86,24,86,23 gen4 >bronzong",
            "bronzong steel/psychic 67,89,116,79,116,33 gen4",
            "rotom electric/ghost 50,50,77,95,77,91 gen4",
            "garchomp dragon/ground 108,130,95,80,85,102 gen4",
            "giratina ghost/dragon 150,100,120,100,120,90 gen4 legendary",
            "darkrai dark 70,90,90,135,90,125 gen4 mythical",
    };

    /**
     * Holds only the TABLE rows, so getByName gives null for every other species; Cobblemon's
     * registry holds every species loaded from its data.
     */
    private static final Map<String, Species> BY_NAME = new LinkedHashMap<>();

    static {
        Map<String, String> evolutions = new LinkedHashMap<>();
        for (String row : TABLE) {
            List<String> parts = new ArrayList<>(Arrays.asList(row.split(" ")));
            String name = parts.remove(0);
            List<ElementalType> types = Arrays.stream(parts.remove(0).split("/")).map(ElementalType::new).toList();
            String[] stats = parts.remove(0).split(",");
            Map<String, Integer> baseStats = new LinkedHashMap<>();
            // Base stats are keyed by plain strings here; Cobblemon keys them by its Stat objects.
            for (int i = 0; i < STAT_NAMES.length; i++) baseStats.put(STAT_NAMES[i], Integer.parseInt(stats[i]));
            if (parts.get(parts.size() - 1).startsWith(">")) evolutions.put(name, parts.remove(parts.size() - 1).substring(1));
            BY_NAME.put(name, new Species(name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1),
                    ResourceLocation.tryParse("cobblemon:" + name), Set.copyOf(parts), types,
                    new FormData(Set.of(), baseStats)));
        }
        evolutions.forEach((from, into) -> {
            for (String name : into.split(",")) BY_NAME.get(from).addEvolution(BY_NAME.get(name));
        });
    }

    /** Null for a species the table does not hold. */
    public static Species getByName(String name) {
        return BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }
}
