// Stand-in for Cobblemon's BattleType; not the real mod.
package com.cobblemon.mod.common.battles;

public record BattleType(String name) {
}
