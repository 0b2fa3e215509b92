// Stand-in for Cobblemon's BattleActor: one player's side of a battle; not the real mod.
package com.cobblemon.mod.common.api.battles.model.actor;

import java.util.List;
import java.util.UUID;

public class BattleActor {
    private final UUID uuid;

    public BattleActor(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<UUID> getPlayerUUIDs() {
        return List.of(uuid);
    }
}
