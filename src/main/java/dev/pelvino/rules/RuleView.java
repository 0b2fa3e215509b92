/*
 * Turns one saved daily rule into something the server can show to players and use to judge a
 * party. of() looks up the rule's format and each of its saved twists in the current config, and
 * fills two parallel lists so that index i of defs and active describe the same twist. The display
 * and theme methods walk those lists to build titles, bullet lines and lowercase theme tags.
 * check() reads the player's Cobblemon party once, applies the format and general limits, then
 * runs each twist's rule over the same team list, gathering readable problem messages.
 */
package dev.pelvino.rules;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PartyStore;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleType;
import com.cobblemon.mod.common.battles.BattleTypes;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.pelvino.config.GeneralConfig;
import dev.pelvino.config.RulesConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A read-only view of one {@link DailyRule} for display and the team legality
 * check, built by joining the rule's saved twists to their definitions.
 */
public final class RuleView {

    /**
     * The rule as saved; it supplies the special name, the special flag and the saved twists.
     */
    public final DailyRule rule;
    public final RulesConfig.FormatDef format;
    /**
     * defs and active are filled in step by of(), so they always have the same size and matching
     * order; every loop indexes both with the same i.
     */
    public final List<RulesConfig.TwistDef> defs = new ArrayList<>();
    public final List<DailyRule.ActiveTwist> active = new ArrayList<>();

    /**
     * Private because a view is only valid once of() has resolved the format and every twist.
     */
    private RuleView(DailyRule rule, RulesConfig.FormatDef format) {
        this.rule = rule;
        this.format = format;
    }

    /** Resolve a saved rule against the live config. Returns null if its format vanished. */
    public static RuleView of(DailyRule rule, RulesConfig config) {
        // A missing rule, config or format list gives null instead of a partial view.
        if (rule == null || config == null || config.formats == null) return null;
        RulesConfig.FormatDef format = config.formats.stream()
                .filter(f -> f != null && f.id != null && f.id.equals(rule.formatId))
                .findFirst().orElse(null);
        // Format ids are compared exactly, case included, and the first match wins.
        if (format == null) return null;

        RuleView view = new RuleView(rule, format);
        if (rule.twists != null) {
            for (DailyRule.ActiveTwist at : rule.twists) {
                RulesConfig.TwistDef def = findTwist(config, at.id);
                // A single twist that can't be resolved discards the whole view, so callers never
                // see a rule with some of its twists silently dropped.
                if (def == null) return null; // a saved twist no longer exists
                view.defs.add(def);
                view.active.add(at);
            }
        }
        return view;
    }

    /**
     * Returns the first twist whose id equals the given one, so with duplicate ids in the config
     * the earlier entry wins; a null id or list gives null.
     */
    static RulesConfig.TwistDef findTwist(RulesConfig config, String id) {
        if (config.twists == null || id == null) return null;
        return config.twists.stream().filter(t -> t != null && id.equals(t.id)).findFirst().orElse(null);
    }

    // ---- Display ------------------------------------------------------------

    /** "Theme - Format Name" or just the format name. */
    public String title() {
        // Falls back to the format id when no name is set; the special name is only prefixed when
        // the rule is special and the name is present.
        String base = format.name != null ? format.name : format.id;
        return rule.special && rule.specialName != null ? rule.specialName + " - " + base : base;
    }

    /** One bullet line per twist: a short label plus a description. */
    public List<String> twistLines() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < defs.size(); i++) {
            RulesConfig.TwistDef def = defs.get(i);
            // The label goes through the same {types}/{gen} placeholder filling as the
            // description.
            String line = fill(def.name != null ? def.name : def.id, def, active.get(i));
            String desc = def.description != null
                    ? fill(def.description, def, active.get(i))
                    : autoDescription(def, active.get(i));
            // When no description is available, such as an unknown twist type, the line is just
            // the label with no trailing dash.
            lines.add(desc == null || desc.isEmpty() ? line : line + " - " + desc);
        }
        return lines;
    }

    private String fill(String text, RulesConfig.TwistDef def, DailyRule.ActiveTwist at) {
        // {types} uses the "&" joiner, so types fire and water become "Fire & Water"; {gen} is the
        // rolled generation number.
        return text.replace("{types}", joinTypes(typesFor(def, at))).replace("{gen}", String.valueOf(at.generation));
    }

    /** A readable description when the theme didn't supply one. */
    private static String autoDescription(RulesConfig.TwistDef def, DailyRule.ActiveTwist at) {
        // Picks a stock sentence by twist type; any type not listed, including a null one, yields
        // an empty string.
        String type = def.type == null ? "" : def.type;
        return switch (type) {
            case "random_allowed_types", "allowed_types" -> "every Pokémon must be " + joinTypes(typesFor(def, at), "or") + " type";
            case "random_banned_types", "banned_types" -> "no " + joinTypes(typesFor(def, at), "or") + " types";
            case "no_shared_types" -> "no two Pokémon may share a type";
            case "monotype" -> "every Pokémon must share a type";
            case "banned_labels" -> "no legendary, mythical or similar Pokémon";
            case "random_generation" -> "only Pokémon first found in generation " + at.generation;
            // Unknown or missing stage names give an empty description, matching the check, which
            // lets every Pokémon pass in that case.
            case "evolution_stage" -> switch (def.stage == null ? "" : def.stage) {
                case "unevolved" -> "only first-stage Pokémon that can still evolve";
                case "not_fully_evolved" -> "only Pokémon that can still evolve";
                case "fully_evolved" -> "only fully evolved Pokémon";
                default -> "";
            };
            case "max_base_stat_total" -> "base stat total of " + def.maxBaseStatTotal + " or less";
            case "no_held_items" -> "no held items";
            case "banned_item_tags" -> "some held items are banned";
            case "required_item_tag" -> "at least one Pokémon must hold the required item";
            case "banned_species" -> "some species are banned";
            default -> "";
        };
    }

    private static List<String> typesFor(RulesConfig.TwistDef def, DailyRule.ActiveTwist at) {
        // Types rolled into the saved twist take priority; the config's fixed list is only used
        // when the saved list is null or empty, and a null config list becomes empty.
        if (at != null && at.types != null && !at.types.isEmpty()) return at.types;
        return def.types == null ? List.of() : def.types;
    }

    private static String joinTypes(List<String> types) {
        return joinTypes(types, "&");
    }

    /** "Fire, Water & Grass" or "Fire or Water". {@code sep} is the final separator. */
    private static String joinTypes(List<String> types, String sep) {
        // Every type is capitalised before joining, so ["fire","WATER","grass"] with "&" gives
        // "Fire, Water & Grass", and two types with "or" give "Fire or Water".
        List<String> nice = types.stream().map(RuleView::capitalize).toList();
        if (nice.isEmpty()) return "";
        if (nice.size() == 1) return nice.get(0);
        return String.join(", ", nice.subList(0, nice.size() - 1)) + " " + sep + " " + nice.get(nice.size() - 1);
    }

    private static String capitalize(String s) {
        // Lowercases everything after the first letter, so "FIRE" becomes "Fire"; null or empty
        // gives "".
        return s == null || s.isEmpty() ? "" : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    // ---- Themes -------------------------------------------------------------

    /** Types this rule centres on. */
    public List<String> themeTypes() {
        // Only allowed-type twists count, banned types are ignored, and the list keeps duplicates
        // when two twists allow the same type.
        List<String> types = new ArrayList<>();
        for (int i = 0; i < defs.size(); i++) {
            String type = defs.get(i).type;
            if ("allowed_types".equals(type) || "random_allowed_types".equals(type)) {
                for (String t : typesFor(defs.get(i), active.get(i))) types.add(t.toLowerCase(Locale.ROOT));
            }
        }
        return types;
    }

    /** Theme tags of this rule: its types, twist themes, generation and "special". */
    public Set<String> themes() {
        // The LinkedHashSet drops duplicates while keeping order: theme types first, then each
        // twist's own themes and generation tags, with "special" last.
        Set<String> themes = new LinkedHashSet<>(themeTypes());
        for (int i = 0; i < defs.size(); i++) {
            RulesConfig.TwistDef def = defs.get(i);
            if (def.themes != null) def.themes.forEach(t -> themes.add(t.toLowerCase(Locale.ROOT)));
            // A rolled generation of 3 adds the tag "gen3", the same spelling the generation check
            // looks for among Pokémon labels.
            if ("random_generation".equals(def.type)) themes.add("gen" + active.get(i).generation);
        }
        if (rule.special) themes.add("special");
        return themes;
    }

    // ---- Format -------------------------------------------------------------

    public boolean isScaled() {
        // Any level scale above zero counts as scaled; zero or negative means real levels are
        // used.
        return format.levelScale > 0;
    }

    public int slotsPerSide() {
        // Only "doubles", in any case, gives two slots; every other battle type value, null
        // included, is treated as singles.
        return "doubles".equalsIgnoreCase(format.battleType) ? 2 : 1;
    }

    /**
     * The {@link BattleFormat} Cobblemon should use to build a battle: Singles
     * or Doubles, scaled to the format's level when it has one.
     */
    public BattleFormat battleFormat() {
        BattleType type = slotsPerSide() == 2 ? BattleTypes.INSTANCE.getDOUBLES() : BattleTypes.INSTANCE.getSINGLES();
        // A mutable copy of the three rule strings is handed to the battle format.
        Set<String> ruleSet = new HashSet<>(Set.of("Obtainable", "+Past", "+Unobtainable"));
        // When the format isn't scaled, -1 is passed in place of a level.
        return new BattleFormat("cobblemon", type, ruleSet, 9, isScaled() ? format.levelScale : -1);
    }

    // ---- Team legality ------------------------------------------------------

    /** Reasons the player's current party can't enter this day's rule. Empty = legal. */
    public List<String> check(ServerPlayer player, GeneralConfig general) {
        // Problems are collected rather than stopping at the first, so the player sees every issue
        // at once; only a party read failure returns early.
        List<String> problems = new ArrayList<>();

        List<Pokemon> team = new ArrayList<>();
        // Any failure while reading the party, even an Error, gives one retry message instead of
        // judging a partial team.
        try {
            PartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
            // Empty party slots are skipped, so team size counts only real Pokémon.
            for (Pokemon p : party) if (p != null) team.add(p);
        } catch (Throwable t) {
            problems.add("Your party couldn't be read right now. Try again in a moment.");
            return problems;
        }

        // Team size.
        if (team.size() > format.maxTeamSize) {
            problems.add("Your party has " + team.size() + " Pokémon; the limit is " + format.maxTeamSize + ". Move extras to your PC.");
        }
        // At least one Pokémon, the format minimum, and one per battle slot: a minimum of 0 in
        // doubles gives max(max(1, 0), 2) = 2.
        int needed = Math.max(Math.max(1, format.minTeamSize), slotsPerSide());
        // A scaled format or a heal before the match means fainted Pokémon still count.
        boolean startsHealed = isScaled() || general.healBeforeMatch;
        // Without a heal or scaling, fainted Pokémon can't fight, so only non-fainted ones count
        // toward the minimum.
        long usable = startsHealed ? team.size() : team.stream().filter(p -> !p.isFainted()).count();
        if (usable < needed) {
            problems.add(startsHealed
                    ? "You need at least " + needed + " Pokémon in your party."
                    : "You need at least " + needed + " healthy Pokémon. Heal your team.");
        }

        // Max level only applies when the format is not scaled to a fixed level.
        if (!isScaled() && format.maxLevel > 0) {
            for (Pokemon p : team) {
                if (p.getLevel() > format.maxLevel) {
                    problems.add(name(p) + " is above level " + format.maxLevel + ".");
                }
            }
        }

        // Baseline species clause.
        if (general.speciesClause) {
            Set<String> seen = new HashSet<>();
            for (Pokemon p : team) {
                // Species are compared by full identifier; a species held three times adds the
                // same message twice, and the final de-duplication collapses it.
                if (!seen.add(speciesId(p))) {
                    problems.add("Only one of each species: you have more than one " + speciesName(p) + ".");
                }
            }
        }

        // Admin-banned species.
        if (general.bannedSpecies != null) {
            for (Pokemon p : team) {
                // The admin list is matched by id, id path or display name through matchesSpecies.
                if (matchesSpecies(p, general.bannedSpecies)) {
                    problems.add(speciesName(p) + " is banned from tournaments.");
                }
            }
        }

        for (int i = 0; i < defs.size(); i++) {
            // Twists run in saved order, each appending to the shared problem list.
            checkTwist(defs.get(i), active.get(i), team, problems);
        }

        // De-duplicate (same species can trip several twists).
        return new ArrayList<>(new LinkedHashSet<>(problems));
    }

    private void checkTwist(RulesConfig.TwistDef def, DailyRule.ActiveTwist at, List<Pokemon> team, List<String> problems) {
        String type = def.type == null ? "" : def.type;
        String label = fill(def.name != null ? def.name : def.id, def, at);
        switch (type) {
            case "monotype" -> {
                // shared starts as the first Pokémon's types and is intersected with each next
                // one, so {fire, flying} then {fire} leaves {fire} and passes.
                Set<String> shared = null;
                for (Pokemon p : team) {
                    Set<String> t = types(p);
                    if (shared == null) shared = new HashSet<>(t); else shared.retainAll(t);
                }
                // A team of zero or one Pokémon always passes this twist.
                if (team.size() > 1 && (shared == null || shared.isEmpty())) {
                    problems.add(label + ": your Pokémon don't all share a type.");
                }
            }
            case "allowed_types", "random_allowed_types" -> {
                // A Pokémon passes if any one of its types is allowed, so a dual type with one
                // allowed type is fine; an empty allowed set rejects every Pokémon.
                Set<String> allowed = lower(typesFor(def, at));
                for (Pokemon p : team) {
                    if (types(p).stream().noneMatch(allowed::contains)) {
                        problems.add(label + ": " + name(p) + " isn't an allowed type.");
                    }
                }
            }
            case "banned_types", "random_banned_types" -> {
                // One banned type is enough to reject a Pokémon, even if its other type is fine.
                Set<String> banned = lower(typesFor(def, at));
                for (Pokemon p : team) {
                    if (types(p).stream().anyMatch(banned::contains)) {
                        problems.add(label + ": " + name(p) + " has a banned type.");
                    }
                }
            }
            case "no_shared_types" -> {
                Set<String> seen = new HashSet<>();
                for (Pokemon p : team) {
                    for (String t : types(p)) {
                        // The seen set spans the whole team, so each repeated type adds a message,
                        // and identical repeats are collapsed by check().
                        if (!seen.add(t)) problems.add(label + ": more than one Pokémon is " + capitalize(t) + " type.");
                    }
                }
            }
            case "banned_labels" -> {
                // Labels from both species and form are matched case-insensitively against the
                // configured list.
                Set<String> banned = lower(def.labels == null ? List.of() : def.labels);
                for (Pokemon p : team) {
                    if (labels(p).stream().anyMatch(banned::contains)) {
                        problems.add(label + ": " + name(p) + " isn't allowed.");
                    }
                }
            }
            case "random_generation" -> {
                // Relies on a "genN" label on the species or form; a Pokémon with no generation
                // label always fails.
                String gen = "gen" + at.generation;
                for (Pokemon p : team) {
                    if (!labels(p).contains(gen)) {
                        problems.add(label + ": " + name(p) + " isn't from generation " + at.generation + ".");
                    }
                }
            }
            case "evolution_stage" -> {
                for (Pokemon p : team) {
                    // A pre-evolution means it isn't a first stage; any listed evolution means it
                    // can still evolve.
                    boolean hasPre = p.getPreEvolution() != null;
                    boolean canEvolve = p.getEvolutions().iterator().hasNext();
                    boolean ok = switch (def.stage == null ? "" : def.stage) {
                        case "unevolved" -> !hasPre && canEvolve;
                        case "not_fully_evolved" -> canEvolve;
                        case "fully_evolved" -> !canEvolve;
                        default -> true;
                    };
                    if (!ok) problems.add(label + ": " + name(p) + " doesn't fit.");
                }
            }
            case "max_base_stat_total" -> {
                for (Pokemon p : team) {
                    int total = 0;
                    Map<?, ?> stats = p.getForm().getBaseStats();
                    // Sums every numeric base stat value, e.g. 80+82+83+100+100+80 = 525, and
                    // non-numeric values are skipped.
                    for (Object v : stats.values()) if (v instanceof Number n) total += n.intValue();
                    if (total > def.maxBaseStatTotal) {
                        problems.add(label + ": " + name(p) + " has base stats of " + total + ".");
                    }
                }
            }
            case "no_held_items" -> {
                for (Pokemon p : team) {
                    // An empty held stack means no item.
                    if (!p.heldItem().isEmpty()) problems.add(label + ": " + name(p) + " is holding an item.");
                }
            }
            case "banned_item_tags" -> {
                List<TagKey<Item>> tags = itemTags(def.itemTags);
                for (Pokemon p : team) {
                    ItemStack held = p.heldItem();
                    // A held item that belongs to any one of the listed tags is enough to fail.
                    if (!held.isEmpty() && tags.stream().anyMatch(t -> held.is(t))) {
                        problems.add(label + ": " + name(p) + " is holding a banned item.");
                    }
                }
            }
            case "required_item_tag" -> {
                List<TagKey<Item>> tags = itemTags(def.itemTags);
                // With no parsable tags or an empty team, no stack can match, so this problem is
                // always reported.
                boolean any = team.stream().map(Pokemon::heldItem)
                        .anyMatch(stack -> !stack.isEmpty() && tags.stream().anyMatch(t -> stack.is(t)));
                if (!any) problems.add(label + ": at least one Pokémon must hold the required item.");
            }
            case "banned_species" -> {
                for (Pokemon p : team) {
                    if (matchesSpecies(p, def.species)) {
                        problems.add(label + ": " + speciesName(p) + " isn't allowed.");
                    }
                }
            }
            // Twist types this code doesn't know add no problems.
            default -> { /* unknown twist type: nothing to check */ }
        }
    }

    // ---- Helpers ------------------------------------------------------------

    private static String name(Pokemon p) {
        // If the display name can't be built, the species name is used so the message still names
        // the Pokémon.
        try { return p.getDisplayName(false).getString(); } catch (Throwable t) { return speciesName(p); }
    }

    private static String speciesName(Pokemon p) {
        return p.getSpecies().getName();
    }

    private static String speciesId(Pokemon p) {
        return p.getSpecies().getResourceIdentifier().toString();
    }

    /**
     * An entry matches the full identifier, the path after the colon, or the display name, all
     * compared in lowercase after trimming the entry; null entries are skipped.
     */
    private static boolean matchesSpecies(Pokemon p, List<String> list) {
        if (list == null || list.isEmpty()) return false;
        String full = speciesId(p).toLowerCase(Locale.ROOT);
        String path = p.getSpecies().getResourceIdentifier().getPath().toLowerCase(Locale.ROOT);
        String display = speciesName(p).toLowerCase(Locale.ROOT);
        for (String s : list) {
            if (s == null) continue;
            String x = s.toLowerCase(Locale.ROOT).trim();
            if (x.equals(full) || x.equals(path) || x.equals(display)) return true;
        }
        return false;
    }

    private static Set<String> types(Pokemon p) {
        Set<String> out = new HashSet<>();
        // Type names are lowercased so they compare with the lowercased twist lists.
        for (ElementalType t : p.getTypes()) out.add(t.getName().toLowerCase(Locale.ROOT));
        return out;
    }

    private static Set<String> labels(Pokemon p) {
        Set<String> out = new HashSet<>();
        // Species and form labels are merged into one lowercase set, so a label on either one
        // counts.
        for (String l : p.getSpecies().getLabels()) out.add(l.toLowerCase(Locale.ROOT));
        for (String l : p.getForm().getLabels()) out.add(l.toLowerCase(Locale.ROOT));
        return out;
    }

    private static Set<String> lower(List<String> list) {
        Set<String> out = new HashSet<>();
        // Null entries are dropped; the caller must pass a non-null list.
        for (String s : list) if (s != null) out.add(s.toLowerCase(Locale.ROOT));
        return out;
    }

    private static List<TagKey<Item>> itemTags(List<String> ids) {
        List<TagKey<Item>> out = new ArrayList<>();
        if (ids == null) return out;
        for (String id : ids) {
            // Every '#' is stripped, so "#ns:name" and "ns:name" give the same tag; ids that don't
            // parse are skipped rather than failing the check.
            ResourceLocation rl = ResourceLocation.tryParse(id == null ? "" : id.replace("#", ""));
            if (rl != null) out.add(TagKey.create(Registries.ITEM, rl));
        }
        return out;
    }
}
