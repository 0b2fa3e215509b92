// Stand-in for Cobblemon's BattleTypes; not the real mod.
package com.cobblemon.mod.common.battles;

public final class BattleTypes {
    public static final BattleTypes INSTANCE = new BattleTypes();
    /**
     * Unlike the real BattleTypes, this stub has no triples.
     */
    private static final BattleType SINGLES = new BattleType("singles");
    private static final BattleType DOUBLES = new BattleType("doubles");

    private BattleTypes() {}

    public BattleType getSINGLES() {
        return SINGLES;
    }

    public BattleType getDOUBLES() {
        return DOUBLES;
    }
}
