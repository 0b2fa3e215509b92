// Stand-in for Cobblemon's PokemonBattle. Real battles are played by the clients, so the host
// ends them: with a winner, a flee, or no result.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.BattleRegistry;

import java.util.List;
import java.util.UUID;

public class PokemonBattle {
    private final UUID battleId = UUID.randomUUID();
    private final List<BattleActor> actors;
    private boolean ended;

    public PokemonBattle(List<BattleActor> actors) {
        this.actors = actors;
    }

    public UUID getBattleId() {
        return battleId;
    }

    public boolean getEnded() {
        return ended;
    }

    public boolean involves(UUID player) {
        return actors.stream().anyMatch(a -> a.getUuid().equals(player));
    }

    /** The player's side wins: the victory event fires, then the battle ends. */
    public void win(UUID player) {
        List<BattleActor> winners = actors.stream().filter(a -> a.getUuid().equals(player)).toList();
        CobblemonEvents.BATTLE_VICTORY.post(new BattleVictoryEvent(this, winners));
        end();
    }

    /** The player runs: the fled event fires, then the battle ends. */
    public void flee(UUID player) {
        actors.stream().filter(a -> a.getUuid().equals(player)).findFirst()
                .ifPresent(a -> CobblemonEvents.BATTLE_FLED.post(new BattleFledEvent(this, a)));
        end();
    }

    /** Ends the battle with no result and no event. */
    public void end() {
        ended = true;
        BattleRegistry.INSTANCE.remove(this);
    }
}
