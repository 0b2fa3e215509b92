// Stand-in for Cobblemon's PartyStore: up to six Pokémon; not the real mod.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PartyStore implements Iterable<Pokemon> {
    public static final int SIZE = 6;
    private final List<Pokemon> slots = new ArrayList<>();

    /** False when the party is full. */
    public boolean add(Pokemon pokemon) {
        if (slots.size() >= SIZE) return false;
        return slots.add(pokemon);
    }

    public void clearParty() {
        slots.clear();
    }

    public void heal() {
        slots.forEach(Pokemon::heal);
    }

    public boolean hasHealthy() {
        return slots.stream().anyMatch(p -> !p.isFainted());
    }

    @Override
    public Iterator<Pokemon> iterator() {
        return new ArrayList<>(slots).iterator();
    }
}
