/*
 * Builds the daily rule for a slot from the rules config: validate reports config problems, and
 * generate picks a format and then twists into a DailyRule. Formats and twists are drawn with
 * weighted, and ids listed in recent get a quarter of their weight. A weekly-special weekday can
 * force a format and a twist count. Forced twists come first, then random picks that must have a
 * new id and a new category and stay under the difficulty cap. activate rolls each twist's
 * parameters, and idsOf returns the same kind of ids that generate takes as recent.
 */
package dev.pelvino.rules;

import dev.pelvino.PelviNo;
import dev.pelvino.config.RulesConfig;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import net.neoforged.fml.ModList;

/**
 * Static core of the daily-rule toolkit: validates the rules config and picks a format and
 * twists for a slot.
 */
public final class RuleGenerator {

    /**
     * A twist whose type is not in this set is reported by validate and rejected by usable, so it
     * is never picked.
     */
    public static final Set<String> KNOWN_TWIST_TYPES = Set.of(
            "monotype", "allowed_types", "random_allowed_types", "banned_types",
            "random_banned_types", "no_shared_types", "banned_labels", "random_generation",
            "evolution_stage", "max_base_stat_total", "no_held_items", "banned_item_tags",
            "required_item_tag", "banned_species");

    /**
     * Default type pool for the random type twists when config.typePool is null or empty.
     */
    private static final List<String> ALL_TYPES = List.of(
            "normal", "fire", "water", "grass", "electric", "ice", "fighting", "poison",
            "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark",
            "steel", "fairy");

    private RuleGenerator() {}

    /** Problem descriptions; empty when the config is clean. */
    public static List<String> validate(RulesConfig config) {
        List<String> warnings = new ArrayList<>();
        // Ids are prefixed by kind, so a format and a twist may share an id without being reported
        // as duplicates.
        Set<String> ids = new HashSet<>();
        if (config.formats != null) {
            for (RulesConfig.FormatDef f : config.formats) {
                // A null entry or one without an id is skipped, so it cannot also be reported as a
                // duplicate.
                if (f == null || f.id == null) { warnings.add("A format has no id and will be ignored."); continue; }
                if (!ids.add("format:" + f.id)) warnings.add("Duplicate format id: " + f.id);
            }
        }
        if (config.twists != null) {
            for (RulesConfig.TwistDef t : config.twists) {
                if (t == null || t.id == null) { warnings.add("A twist has no id and will be ignored."); continue; }
                if (!ids.add("twist:" + t.id)) warnings.add("Duplicate twist id: " + t.id);
                if (t.type == null || !KNOWN_TWIST_TYPES.contains(t.type)) {
                    warnings.add("Twist '" + t.id + "' has unknown type '" + t.type + "' and will never be picked.");
                }
            }
        }
        return warnings;
    }

    /**
     * Picks a format and active twists for one slot. Empty or too-small twist pools simply yield
     * fewer twists; a config with no usable formats throws.
     */
    public static DailyRule generate(RulesConfig config, List<String> recent, LocalDate date,
                                     String slotKey, Random rnd) {
        // A null recent list is treated as empty, which means nothing is down-weighted.
        List<String> recentIds = recent == null ? List.of() : recent;
        DailyRule rule = new DailyRule();
        rule.slotKey = slotKey;

        RulesConfig.WeeklySpecial ws = config.weeklySpecial;
        // Compares the weekday enum name, such as MONDAY, ignoring case with ws.day trimmed, so
        // "monday " matches. A null date is never special.
        boolean special = ws != null && ws.enabled && date != null && ws.day != null
                && date.getDayOfWeek().name().equalsIgnoreCase(ws.day.trim());

        // Format.
        RulesConfig.FormatDef format = null;
        // The special format wins outright; if its id is not found, the normal weighted pick runs
        // instead.
        if (special && ws.formatId != null) format = findFormat(config, ws.formatId);
        if (format == null) {
            List<RulesConfig.FormatDef> formats = new ArrayList<>();
            for (RulesConfig.FormatDef f : config.formats) {
                if (f == null || f.id == null || f.weight <= 0) continue;
                formats.add(f);
            }
            if (formats.isEmpty()) {
                // No format has a positive weight: fall back to every format with an id.
                for (RulesConfig.FormatDef f : config.formats) if (f != null && f.id != null) formats.add(f);
            }
            // A recent format's weight is quartered, so weight 4 becomes 1. In the fallback list
            // no weight is positive, so weighted picks uniformly.
            format = weighted(formats, f -> f.weight * (recentIds.contains(f.id) ? 0.25 : 1.0), rnd);
        }
        // Reached only when no format has an id, because weighted returns null only for an empty
        // list.
        if (format == null) throw new IllegalStateException("rules.json has no usable formats");
        rule.formatId = format.id;

        if (special) {
            rule.special = true;
            rule.specialName = ws.name;
            // A negative extraBonusRolls is clamped to 0.
            rule.extraBonusRolls = Math.max(0, ws.extraBonusRolls);
        }

        // Twists.
        Set<String> usedCategories = new HashSet<>();
        Set<String> usedIds = new HashSet<>();
        int difficulty = 0;

        // Forced twists skip the weight, category and difficulty filters. They still add their id,
        // category and difficulty, so the random picks below avoid them. They are added on top of
        // wanted.
        if (format.forcedTwists != null) {
            for (String id : format.forcedTwists) {
                RulesConfig.TwistDef def = RuleView.findTwist(config, id);
                if (def == null || !usable(def, format)) {
                    PelviNo.LOG.warn("[PelviNo] Format '{}' forces twist '{}', which is missing or unusable.",
                            format.id, id);
                    continue;
                }
                rule.twists.add(activate(def, config, rnd));
                usedCategories.add(category(def));
                usedIds.add(def.id);
                difficulty += Math.max(0, def.difficulty);
            }
        }

        // max is never below min. For min 1 and max 3, nextInt(3) gives 0 to 2, so 1 to 3 twists.
        // If maxTwists is below min, exactly min twists are wanted.
        int min = Math.max(0, config.minTwists);
        int max = Math.max(min, config.maxTwists);
        // On special days the count comes from ws.twists, and no random number is drawn for it.
        int wanted = special && ws != null
                ? Math.max(0, ws.twists)
                : min + rnd.nextInt(max - min + 1);

        List<RulesConfig.TwistDef> pool = new ArrayList<>();
        if (config.twists != null) {
            for (RulesConfig.TwistDef t : config.twists) {
                if (t == null || t.id == null || t.weight <= 0) continue;
                if (!usable(t, format)) continue;
                pool.add(t);
            }
        }

        int attempts = 0;
        // Each pass either adds one twist or breaks, so at most wanted twists and never more than
        // 60 are added.
        while (wanted-- > 0 && attempts++ < 60) {
            final int currentDifficulty = difficulty;
            List<RulesConfig.TwistDef> candidates = new ArrayList<>();
            for (RulesConfig.TwistDef t : pool) {
                if (usedIds.contains(t.id)) continue;
                if (usedCategories.contains(category(t))) continue;
                // Negative difficulties count as 0. With 3 used, a twist of 2 and maxDifficulty 4,
                // the twist is skipped.
                if (currentDifficulty + Math.max(0, t.difficulty) > Math.max(0, config.maxDifficulty)) continue;
                candidates.add(t);
            }
            // An exhausted pool ends the loop early, which yields fewer twists instead of failing.
            if (candidates.isEmpty()) break;
            RulesConfig.TwistDef pick = weighted(candidates, t -> t.weight * (recentIds.contains(t.id) ? 0.25 : 1.0), rnd);
            if (pick == null) break;
            rule.twists.add(activate(pick, config, rnd));
            usedCategories.add(category(pick));
            usedIds.add(pick.id);
            difficulty += Math.max(0, pick.difficulty);
        }
        return rule;
    }

    /** Runnable here and now (mod present, team size fits)? */
    private static boolean usable(RulesConfig.TwistDef t, RulesConfig.FormatDef format) {
        // The twist's mod must be loaded, and the format must fit the twist's team size. A
        // minTeamSize below 1 counts as 1, so a format with maxTeamSize 0 accepts no twist.
        if (t.type == null || !KNOWN_TWIST_TYPES.contains(t.type)) return false;
        if (t.requiresMod != null && !t.requiresMod.isBlank()
                && !ModList.get().isLoaded(t.requiresMod.trim())) return false;
        return format.maxTeamSize >= Math.max(1, t.minTeamSize);
    }

    private static String category(RulesConfig.TwistDef t) {
        // Every twist without a category shares "misc", so at most one of them is randomly picked
        // per rule. Lower-casing makes "Type" and "type" the same category.
        return t.category == null ? "misc" : t.category.toLowerCase(Locale.ROOT);
    }

    private static DailyRule.ActiveTwist activate(RulesConfig.TwistDef def, RulesConfig config, Random rnd) {
        DailyRule.ActiveTwist at = new DailyRule.ActiveTwist();
        at.id = def.id;
        List<String> typePool = config.typePool == null || config.typePool.isEmpty() ? ALL_TYPES : config.typePool;
        if ("random_allowed_types".equals(def.type) || "random_banned_types".equals(def.type)) {
            List<String> shuffled = new ArrayList<>(typePool);
            Collections.shuffle(shuffled, rnd);
            // The count is clamped to between 1 and the pool size: count 0 gives 1 type, and count
            // 30 with 18 types gives all 18.
            int n = Math.max(1, Math.min(def.count, shuffled.size()));
            at.types = new ArrayList<>(shuffled.subList(0, n));
        }
        if ("random_generation".equals(def.type)) {
            // With no generations listed, one of 1 to 9 is picked uniformly.
            List<Integer> gens = def.generations == null || def.generations.isEmpty()
                    ? List.of(1, 2, 3, 4, 5, 6, 7, 8, 9) : def.generations;
            at.generation = gens.get(rnd.nextInt(gens.size()));
        }
        return at;
    }

    /**
     * Returns the first format with a matching id, or null when there are no formats, the id is
     * null or nothing matches.
     */
    public static RulesConfig.FormatDef findFormat(RulesConfig config, String id) {
        if (config.formats == null || id == null) return null;
        return config.formats.stream()
                .filter(f -> f != null && id.equals(f.id))
                .findFirst().orElse(null);
    }

    /**
     * The format id comes first, followed by each twist id in the order the twists were added.
     */
    public static List<String> idsOf(DailyRule rule) {
        List<String> ids = new ArrayList<>();
        ids.add(rule.formatId);
        for (DailyRule.ActiveTwist t : rule.twists) ids.add(t.id);
        return ids;
    }

    /**
     * Weighted pick. When no item has a positive weight, picks uniformly at random; null only
     * when the list is empty.
     */
    static <T> T weighted(List<T> items, ToDoubleFunction<T> weight, Random rnd) {
        double total = 0;
        // Negative weights count as zero in the total and in the scan below.
        for (T item : items) total += Math.max(0, weight.applyAsDouble(item));
        if (total <= 0) return items.isEmpty() ? null : items.get(rnd.nextInt(items.size()));
        // The roll lies in [0, total) and each weight is subtracted in order. For weights 1 and 3,
        // total 4 and roll 2.5, the roll falls to 1.5, then to -1.5, so the second item is picked.
        double roll = rnd.nextDouble() * total;
        for (T item : items) {
            roll -= Math.max(0, weight.applyAsDouble(item));
            if (roll <= 0) return item;
        }
        // Reached only when floating-point rounding leaves the roll just above zero after the last
        // weight.
        return items.get(items.size() - 1);
    }
}
