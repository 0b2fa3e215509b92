// Stand-in for Cobblemon's BattleBuilder: starts a player-versus-player battle; not the real mod.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.storage.party.PartyStore;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class BattleBuilder {
    public static final BattleBuilder INSTANCE = new BattleBuilder();

    private BattleBuilder() {}

    /**
     * Starts only when neither player is already battling and, after the optional heal, both
     * have a Pokémon that isn't fainted.
     */
    public BattleStartResult pvp1v1(ServerPlayer a, ServerPlayer b, UUID leadA, UUID leadB,
                                    BattleFormat format, boolean cloneParties, boolean healFirst) {
        // Leads, format and cloneParties are ignored here; Cobblemon uses them and reports why a
        // start failed.
        BattleRegistry registry = BattleRegistry.INSTANCE;
        if (registry.getBattleByParticipatingPlayer(a) != null || registry.getBattleByParticipatingPlayer(b) != null) {
            return new BattleStartResult(null);
        }
        PartyStore partyA = Cobblemon.INSTANCE.getStorage().getParty(a);
        PartyStore partyB = Cobblemon.INSTANCE.getStorage().getParty(b);
        if (healFirst) {
            partyA.heal();
            partyB.heal();
        }
        if (!partyA.hasHealthy() || !partyB.hasHealthy()) return new BattleStartResult(null);
        PokemonBattle battle = new PokemonBattle(List.of(new BattleActor(a.getUUID()), new BattleActor(b.getUUID())));
        registry.register(battle);
        return new BattleStartResult(battle);
    }
}
