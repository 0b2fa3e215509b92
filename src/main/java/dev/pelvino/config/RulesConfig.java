package dev.pelvino.config;

import java.util.ArrayList;
import java.util.List;

/** rules.json — formats, twists, the weekly special, and the type pool. */
public class RulesConfig {

    /** How many recently-used rules to avoid repeating. */
    public int recentRuleMemory = 4;

    /** Twist count bounds. */
    public int minTwists = 1;
    /**
     * Twist count bounds, and twists cost points against maxDifficulty.
     */
    public int maxTwists = 2;

    /** Difficulty budget per rule. */
    public int maxDifficulty = 4;

    /** Types available to type-based twists and rewards. */
    public List<String> typePool = new ArrayList<>();

    /**
     * ConfigManager reports an error if no formats load.
     */
    public List<FormatDef> formats = new ArrayList<>();
    public List<TwistDef> twists = new ArrayList<>();
    public WeeklySpecial weeklySpecial = new WeeklySpecial();

    public static class FormatDef {
        public String id;
        public String name;
        /** "singles" or "doubles". */
        public String battleType = "singles";
        public int maxTeamSize = 6;
        public int minTeamSize = 1;
        /**
         * levelScale and maxLevel are plain ints whose meaning lies with their users; 0 is the
         * default for maxLevel.
         */
        public int levelScale = 50;
        public int maxLevel = 0;
        public int weight = 1;
        /** Twist ids this format forces onto its rules. */
        public List<String> forcedTwists = new ArrayList<>();
    }

    public static class TwistDef {
        public String id;
        public String name;
        public String description;
        public String type;
        public String category = "misc";
        /**
         * A relative weight for random picks, so 2 is twice as likely as 1.
         */
        public int weight = 1;
        /** Cost against the rule's difficulty budget. */
        public int difficulty = 1;
        /** Only eligible when this mod is installed. */
        public String requiresMod;
        public int minTeamSize = 1;

        /**
         * These lists are filter parameters used by some twist types and stay null when absent
         * from the JSON.
         */
        public List<String> types;
        public List<String> labels;
        public List<String> itemTags;
        public List<String> species;
        public List<Integer> generations;
        public int count = 1;
        public String stage;
        /**
         * Left at 0 when not set.
         */
        public int maxBaseStatTotal;
        public List<String> themes;
    }

    public static class WeeklySpecial {
        public boolean enabled = true;
        /** SUNDAY..SATURDAY. */
        public String day = "SUNDAY";
        public String name = "Sunday Championship";
        /** Optional fixed format id. */
        public String formatId;
        /**
         * Twist count and extra reward rolls for the weekly special.
         */
        public int twists = 1;
        public int extraBonusRolls = 1;
    }
}
