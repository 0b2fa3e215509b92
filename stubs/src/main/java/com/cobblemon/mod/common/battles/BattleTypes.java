// Stand-in for Cobblemon's BattleTypes; not the real mod.
package com.cobblemon.mod.common.battles;

public final class BattleTypes {
    public static final BattleTypes INSTANCE = new BattleTypes();
    private static final BattleType SINGLES = new BattleType("singles", 1);
    private static final BattleType DOUBLES = new BattleType("doubles", 2);

    private BattleTypes() {}

    public BattleType getSINGLES() {
        return SINGLES;
    }

    public BattleType getDOUBLES() {
        return DOUBLES;
    }
}
