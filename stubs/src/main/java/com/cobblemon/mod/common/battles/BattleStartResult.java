// Stand-in for Cobblemon's BattleStartResult: a started battle, or none; not the real mod.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class BattleStartResult {
    private final PokemonBattle battle;

    BattleStartResult(PokemonBattle battle) {
        this.battle = battle;
    }

    /** Runs the action with the battle when one started. */
    public BattleStartResult ifSuccessful(Function1<PokemonBattle, Unit> action) {
        if (battle != null) action.invoke(battle);
        return this;
    }
}
