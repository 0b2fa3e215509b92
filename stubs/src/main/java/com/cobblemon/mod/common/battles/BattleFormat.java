// Stand-in for Cobblemon's BattleFormat; not the real mod.
package com.cobblemon.mod.common.battles;

import java.util.Set;

public record BattleFormat(String mod, BattleType battleType, Set<String> ruleSet, int gen, int adjustLevel) {
}
