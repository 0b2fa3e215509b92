// Stand-in for Cobblemon's BattleFledEvent; not the real mod.
package com.cobblemon.mod.common.api.events.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

public class BattleFledEvent {
    private final PokemonBattle battle;
    private final BattleActor player;

    public BattleFledEvent(PokemonBattle battle, BattleActor player) {
        this.battle = battle;
        this.player = player;
    }

    public PokemonBattle getBattle() {
        return battle;
    }

    /** The side that fled. */
    public BattleActor getPlayer() {
        return player;
    }
}
