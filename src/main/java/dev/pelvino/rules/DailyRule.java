package dev.pelvino.rules;

import java.util.ArrayList;
import java.util.List;

/**
 * The concrete daily rule for one slot: the chosen format plus the active, parameterized
 * twists. Plain data.
 */
public class DailyRule {
    /** Key of the slot this rule belongs to. */
    public String slotKey;
    /** Id of the chosen format. */
    public String formatId;
    /** True on the configured weekly-special weekday. */
    public boolean special;
    /**
     * Display name of the weekly special; set only when special is true, otherwise null.
     */
    public String specialName;
    /**
     * Zero or more; copied from the weekly special with negatives clamped to zero.
     */
    public int extraBonusRolls;
    /** Active twists with their rolled parameters. */
    public List<ActiveTwist> twists = new ArrayList<>();

    /**
     * One picked twist; types and generation are filled only for the twist types that roll them.
     */
    public static class ActiveTwist {
        public String id;
        /** Rolled types for random_allowed_types / random_banned_types. */
        public List<String> types = new ArrayList<>();
        /** Rolled generation for random_generation. */
        public int generation;
    }
}
