/*
 * Tests RuleGenerator using a fixed date and a seeded Random, so each run repeats exactly. The
 * shared twists set categories and difficulty costs: a and b share category x, c is in y, d is in
 * z, and e has a type the generator does not know. The tests check the difficulty budget, the
 * one-per-category rule, forced twists and the weekly special.
 */
package dev.pelvino.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pelvino.config.ConfigManager;
import dev.pelvino.config.RulesConfig;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RuleGeneratorTest {

    private static final LocalDate SATURDAY = LocalDate.of(2026, 12, 12);
    private static final String TWISTS = "\"twists\": ["
            + "{\"id\": \"a\", \"type\": \"monotype\", \"category\": \"x\", \"difficulty\": 3},"
            + "{\"id\": \"b\", \"type\": \"no_held_items\", \"category\": \"x\", \"difficulty\": 1},"
            + "{\"id\": \"c\", \"type\": \"no_shared_types\", \"category\": \"y\", \"difficulty\": 3},"
            + "{\"id\": \"d\", \"type\": \"banned_types\", \"category\": \"z\", \"difficulty\": 1},"
            + "{\"id\": \"e\", \"type\": \"no_such_type\", \"category\": \"w\"}]";

    private static RulesConfig rules(String json) {
        return ConfigManager.GSON.fromJson(json, RulesConfig.class);
    }

    /**
     * idsOf puts one entry before the twist ids, so this keeps only the entries after it, one per
     * active twist.
     */
    private static List<String> twistIds(DailyRule rule) {
        return RuleGenerator.idsOf(rule).subList(1, rule.twists.size() + 1);
    }

    @Test
    void randomTwistsStayWithinTheBudgetWithOnePerCategoryAndKnownTypes() {
        RulesConfig config = rules("{\"minTwists\": 3, \"maxTwists\": 3, \"maxDifficulty\": 4,"
                + " \"formats\": [{\"id\": \"f\"}], " + TWISTS + "}");
        // validate reports only e; the twists with known types produce no message.
        assertEquals(List.of("Twist 'e' has unknown type 'no_such_type' and will never be picked."),
                RuleGenerator.validate(config));
        // With a budget of 4, three twists from distinct categories would need c (3), d (1) and a
        // or b (at least 1), 5 in all. Fewer than three can fit, so the loop checks only the
        // budget, the categories and the absence of e over 40 seeds.
        for (int seed = 0; seed < 40; seed++) {
            DailyRule rule = RuleGenerator.generate(config, List.of(), SATURDAY, "k", new Random(seed));
            int difficulty = 0;
            Set<String> categories = new HashSet<>();
            for (String id : twistIds(rule)) {
                RulesConfig.TwistDef def = RuleView.findTwist(config, id);
                difficulty += def.difficulty;
                assertTrue(categories.add(def.category), "one twist per category");
            }
            assertTrue(difficulty <= 4, "within the budget");
            assertFalse(twistIds(rule).contains("e"));
        }
    }

    @Test
    void forcedTwistsComeFirstAndCountAgainstBudgetAndCategory() {
        RulesConfig config = rules("{\"minTwists\": 2, \"maxTwists\": 2, \"maxDifficulty\": 4,"
                + " \"formats\": [{\"id\": \"f\", \"forcedTwists\": [\"c\"]}], " + TWISTS + "}");
        for (int seed = 0; seed < 20; seed++) {
            List<String> ids = twistIds(RuleGenerator.generate(config, List.of(), SATURDAY, "k", new Random(seed)));
            // The forced c comes first and uses category y and 3 of the 4 points. Only b and d
            // cost 1, while a costs 3 and is over budget, so the second twist is b or d.
            assertEquals("c", ids.get(0));
            assertTrue(ids.size() == 2 && Set.of("b", "d").contains(ids.get(1)), ids.toString());
        }
    }

    @Test
    void theWeeklySpecialSetsItsFormatTwistCountAndRollsOnItsDayOnly() {
        // Format g has weight 0, so it is reached only through the special. The day is written as
        // " sunday " with spaces and must still match the day after SATURDAY.
        RulesConfig config = rules("{\"minTwists\": 2, \"maxTwists\": 2, \"formats\": [{\"id\": \"f\"}, {\"id\": \"g\", \"weight\": 0}],"
                + " \"weeklySpecial\": {\"day\": \" sunday \", \"name\": \"Sunday Cup\", \"formatId\": \"g\", \"twists\": 0,"
                + " \"extraBonusRolls\": 2}, " + TWISTS + "}");
        DailyRule sunday = RuleGenerator.generate(config, List.of(), SATURDAY.plusDays(1), "k", new Random(1));
        assertTrue(sunday.special);
        assertEquals("Sunday Cup", sunday.specialName);
        assertEquals("g", sunday.formatId);
        assertEquals(0, sunday.twists.size());
        assertEquals(2, sunday.extraBonusRolls);
        // On the other day the special does not apply: the format is f, the only one with weight,
        // and there are the usual two twists.
        DailyRule saturday = RuleGenerator.generate(config, List.of(), SATURDAY, "k", new Random(1));
        assertFalse(saturday.special);
        assertEquals("f", saturday.formatId);
        assertEquals(2, saturday.twists.size());
    }
}
