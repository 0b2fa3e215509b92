package dev.pelvino.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** rewards.json — placement loot tables, pools, and the jackpot. */
public class RewardsConfig {

    /** How many recent rewards to remember to avoid repeats. */
    public int noRepeatMemory = 3;
    /** Weight multiplier applied to entries matching the rule's themes. */
    public double themeWeightMultiplier = 3.0;

    /**
     * Field initialisers act as defaults for any keys missing from rewards.json.
     */
    public Jackpot jackpot = new Jackpot();

    /** first / second / third / participation. */
    public Map<String, Placement> placements = new HashMap<>();
    /** Named pools that placements (and the jackpot) reference. */
    public Map<String, List<Entry>> pools = new HashMap<>();

    public static class Placement {
        /**
         * An outer list of choice groups: each inner list offers alternative options for one
         * guaranteed reward.
         */
        public List<List<Option>> guaranteed = new ArrayList<>();
        /** How many weighted pulls to make from bonusPool. */
        public int bonusRolls = 1;
        /**
         * Names a key in pools; it can be null.
         */
        public String bonusPool;
    }

    public static class Jackpot {
        /**
         * A probability from 0 to 1 per eligible placement, so 0.04 is a 4% chance.
         */
        public double chance = 0.04;
        /** Which pool a jackpot pulls from. */
        public String pool = "jackpot";
        /** Placements the jackpot can fire on. */
        public List<String> placements = new ArrayList<>(List.of("first", "second", "third", "participation"));
    }

    /** One weighted row in a pool. */
    public static class Entry {
        public String id;
        public int weight = 1;
        /** Theme ids that boost this entry's weight. */
        public List<String> themes = new ArrayList<>();
        public List<Option> options = new ArrayList<>();
    }

    /** One reward a player can receive. */
    public static class Option {
        /**
         * item, tag, anyOf and command are alternative ways to describe a reward, and every one of
         * them can be left unset.
         */
        public String item;
        public String tag;
        public List<String> anyOf;
        public String command;
        /**
         * Defaults to 1 when the JSON leaves it out.
         */
        public int count = 1;
        public String label;
    }
}
