package dev.pelvino.data;

import dev.pelvino.rules.DailyRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Persistent state. Everything is field-initialised so a fresh file works.
 */
public class TourneyData {

    /**
     * Field initialisers fill in keys missing from an older or hand-edited file.
     */
    public int version = 1;
    /** The last schedule slot that fired. */
    public String lastFiredSlot = "";

    /**
     * Both can be null when no rule is held.
     */
    public DailyRule pendingRule;
    public DailyRule waitingRule;
    /** Slot key whose rule has already been announced. */
    public String announcedRuleSlot = "";

    /** Recently used rule ids, for anti-repeat. */
    public List<String> recentRuleIds = new ArrayList<>();

    /** Keyed by player UUID string. */
    public Map<String, PlayerStats> players = new HashMap<>();
    /** Unclaimed rewards, keyed by player UUID string. */
    public Map<String, List<PendingReward>> pendingRewards = new HashMap<>();

    public static class PlayerStats {
        public String name = "";
        public int tournaments;
        public int matchWins;
        public int titles;
        public int runnerUps;
        public int points;
        /** The player's recent rewards. */
        public List<String> recentRewards = new ArrayList<>();
    }

    public static class PendingReward {
        public String placement;
        /** The rule's theme types at the time the reward was earned. */
        public List<String> types = new ArrayList<>();
        /** The rule's themes at the time the reward was earned. */
        public List<String> themes = new ArrayList<>();
        public int extraBonusRolls;
        public String ruleName = "";
    }

    /** Get-or-create a player's stats, refreshing the stored name. */
    public PlayerStats player(UUID id, String name) {
        // A null map can arrive from a file that sets the key to null, so it is recreated here.
        if (players == null) {
            players = new HashMap<>();
        }
        // Keyed by UUID string, so entries stay stable across name changes.
        PlayerStats stats = players.computeIfAbsent(id.toString(), k -> new PlayerStats());
        // A null or empty name leaves the stored name unchanged.
        if (name != null && !name.isEmpty()) {
            stats.name = name;
        }
        // A loaded entry can carry a null list, so it is repaired before callers touch it.
        if (stats.recentRewards == null) {
            stats.recentRewards = new ArrayList<>();
        }
        return stats;
    }
}
