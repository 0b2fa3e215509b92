// Stand-in for Cobblemon's storage manager: one party per player id; not the real mod.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PartyStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PokemonStoreManager {
    private final Map<UUID, PartyStore> parties = new HashMap<>();

    public synchronized PartyStore getParty(ServerPlayer player) {
        return parties.computeIfAbsent(player.getUUID(), k -> new PartyStore());
    }
}
