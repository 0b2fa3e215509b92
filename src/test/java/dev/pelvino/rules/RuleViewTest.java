/*
 * Tests RuleView.check against real parties set with the Host's party command. One test runs each
 * twist type in CASES on a party that must pass and on one that must fail with a single message
 * led by the twist's name. The other test checks the format and general limits and the order in
 * which their messages appear.
 */
package dev.pelvino.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;

import dev.pelvino.Host;
import dev.pelvino.config.ConfigManager;
import dev.pelvino.config.GeneralConfig;
import dev.pelvino.config.RulesConfig;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleViewTest {

    /** twist, rolled types, rolled generation, a party that passes, a party that fails. */
    private static final String[][] CASES = {
            {"\"type\": \"monotype\"", "", "0", "charmander flareon", "charmander squirtle"},
            {"\"type\": \"allowed_types\", \"types\": [\"fire\"]", "", "0", "charmander", "squirtle"},
            {"\"type\": \"random_allowed_types\"", "water", "0", "squirtle", "charmander"},
            {"\"type\": \"banned_types\", \"types\": [\"dragon\"]", "", "0", "squirtle", "dratini"},
            {"\"type\": \"random_banned_types\"", "fire", "0", "squirtle", "charmander"},
            {"\"type\": \"no_shared_types\"", "", "0", "charmander squirtle", "charmander flareon"},
            {"\"type\": \"banned_labels\", \"labels\": [\"Legendary\"]", "", "0", "pikachu", "mewtwo"},
            {"\"type\": \"random_generation\"", "", "2", "pichu", "pikachu"},
            {"\"type\": \"evolution_stage\", \"stage\": \"unevolved\"", "", "0", "charmander", "charmeleon"},
            {"\"type\": \"evolution_stage\", \"stage\": \"not_fully_evolved\"", "", "0", "charmeleon", "charizard"},
            {"\"type\": \"evolution_stage\", \"stage\": \"fully_evolved\"", "", "0", "charizard", "charmander"},
            {"\"type\": \"max_base_stat_total\", \"maxBaseStatTotal\": 400", "", "0", "pikachu", "charizard"},
            {"\"type\": \"no_held_items\"", "", "0", "pikachu", "pikachu@cobblemon:oran_berry"},
            {"\"type\": \"banned_item_tags\", \"itemTags\": [\"#cobblemon:berries\"]", "", "0",
                    "pikachu@cobblemon:leftovers", "pikachu@cobblemon:oran_berry"},
            {"\"type\": \"required_item_tag\", \"itemTags\": [\"#cobblemon:berries\"]", "", "0",
                    "squirtle pikachu@cobblemon:sitrus_berry", "squirtle pikachu@cobblemon:leftovers"},
            {"\"type\": \"banned_species\", \"species\": [\"Pikachu\"]", "", "0", "raichu", "pikachu"},
    };

    /**
     * Builds a rule with one twist: the given format JSON, a twist "t" named "T" with the case's
     * fields, and a DailyRule on format "f" with that twist active.
     */
    private static RuleView view(String format, String twist, String types, int generation) {
        RulesConfig config = ConfigManager.GSON.fromJson("{\"formats\": [" + format + "], \"twists\": [{\"id\": \"t\", \"name\": \"T\", "
                + twist + "}]}", RulesConfig.class);
        DailyRule rule = new DailyRule();
        rule.formatId = "f";
        DailyRule.ActiveTwist at = new DailyRule.ActiveTwist();
        at.id = "t";
        // An empty types cell leaves the active twist's types unset, for twists that take their
        // types from config or need none.
        if (!types.isEmpty()) at.types = List.of(types);
        at.generation = generation;
        rule.twists.add(at);
        return RuleView.of(rule, config);
    }

    @Test
    void eachTwistTypePassesALegalPartyAndNamesTheProblemOfAnIllegalOne(@TempDir Path dir) throws Exception {
        try (Host h = Host.plain(dir).players("Ann")) {
            GeneralConfig general = new GeneralConfig();
            for (String[] c : CASES) {
                // Party cells list species separated by spaces; @ adds a held item and :level sets
                // a level.
                RuleView view = view("{\"id\": \"f\"}", c[0], c[1], Integer.parseInt(c[2]));
                h.run("party Ann " + c[3]);
                assertEquals(List.of(), view.check(h.player("Ann"), general), c[0]);
                h.run("party Ann " + c[4]);
                List<String> problems = view.check(h.player("Ann"), general);
                // Each failing party breaks only the twist under test, so exactly one problem is
                // expected, and its "T: " prefix is the twist's name.
                assertTrue(problems.size() == 1 && problems.get(0).startsWith("T: "), c[0] + " " + problems);
            }
        }
    }

    @Test
    void baselineChecksCoverSizeSpeciesClauseBansLevelsAndFaintedPokemon(@TempDir Path dir) throws Exception {
        try (Host h = Host.plain(dir).players("Ann")) {
            // maxTeamSize 2 and maxLevel 30 are the limits under test. Pikachu and Raichu are both
            // Electric, so the monotype twist adds no problem.
            RuleView view = view("{\"id\": \"f\", \"maxTeamSize\": 2, \"levelScale\": 0, \"maxLevel\": 30}",
                    "\"type\": \"monotype\"", "", 0);
            GeneralConfig general = new GeneralConfig();
            general.healBeforeMatch = false;
            // The ban is given as a namespaced id, while the message names the species as Raichu.
            general.bannedSpecies = List.of("cobblemon:raichu");
            h.run("party Ann pikachu:20 pikachu:20 raichu:40");
            // The party of three breaks four checks at once, reported in this order: size, level,
            // duplicate species, ban.
            assertEquals(List.of("Your party has 3 Pokémon; the limit is 2. Move extras to your PC.",
                    "Raichu is above level 30.",
                    "Only one of each species: you have more than one Pikachu.",
                    "Raichu is banned from tournaments."), view.check(h.player("Ann"), general));
            h.run("party Ann pikachu:20");
            // Setting the only Pokémon's health to 0 leaves no healthy member, and that is then
            // the only problem reported.
            Cobblemon.INSTANCE.getStorage().getParty(h.player("Ann")).iterator().next().setCurrentHealth(0);
            assertEquals(List.of("You need at least 1 healthy Pokémon. Heal your team."), view.check(h.player("Ann"), general));
        }
    }
}
