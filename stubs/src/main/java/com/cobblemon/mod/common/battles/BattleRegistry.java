// Stand-in for Cobblemon's BattleRegistry: the battles that are running; not the real mod.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class BattleRegistry {
    public static final BattleRegistry INSTANCE = new BattleRegistry();
    private final Map<UUID, PokemonBattle> battles = new ConcurrentHashMap<>();

    private BattleRegistry() {}

    public void register(PokemonBattle battle) {
        battles.put(battle.getBattleId(), battle);
    }

    public void remove(PokemonBattle battle) {
        battles.remove(battle.getBattleId());
    }

    public PokemonBattle getBattle(UUID id) {
        return battles.get(id);
    }

    public PokemonBattle getBattleByParticipatingPlayer(ServerPlayer player) {
        return battles.values().stream().filter(b -> b.involves(player.getUUID())).findFirst().orElse(null);
    }
}
