/*
 * Grants each placement directly through RewardService using a custom rewards.json, then reads the
 * results from inventories and stored data. The config sets up an option that falls back, a {type}
 * placeholder, and a two-entry bonus pool with a no-repeat memory of 1. It also has a command
 * reward that grants another placement, and the test checks the queue for offline players.
 */
package dev.pelvino.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pelvino.Host;
import dev.pelvino.rules.RuleView;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RewardServiceTest {

    /**
     * Each guaranteed group is a list of options, and the test expects the first option that can
     * be granted to be the one given.
     */
    private static final String REWARDS = "{\"noRepeatMemory\": 1, \"jackpot\": {\"chance\": 0}, \"placements\": {"
            + "\"first\": {\"guaranteed\": [[{\"item\": \"cobblemon:no_such_item\"}, {\"item\": \"minecraft:emerald\", \"count\": 2}]], \"bonusRolls\": 0},"
            + "\"second\": {\"guaranteed\": [[{\"item\": \"cobblemon:{type}_gem\"}, {\"item\": \"minecraft:gold_ingot\"}]], \"bonusRolls\": 0},"
            + "\"third\": {\"bonusRolls\": 1, \"bonusPool\": \"pair\"},"
            + "\"participation\": {\"guaranteed\": [[{\"command\": \"/tournament testreward {player} first\", \"label\": \"relay\"}]], \"bonusRolls\": 0}},"
            + "\"pools\": {\"pair\": [{\"id\": \"d\", \"options\": [{\"item\": \"minecraft:diamond\"}]},"
            + " {\"id\": \"p\", \"options\": [{\"item\": \"minecraft:ender_pearl\"}]}]}}";

    @Test
    void guaranteedFallbackTypeOptionsNoRepeatMemoryQueueAndCommands(@TempDir Path dir) throws Exception {
        try (Host h = Host.plain(dir, "rewards.json", REWARDS).players("Ann", "Ben", "Cal")) {
            RewardService rewards = h.svc().rewards;
            // The cast selects the RuleView overload; a null rule gives a context with no types.
            RewardContext untyped = RewardContext.of((RuleView) null);

            // cobblemon:no_such_item is not a registered item, so the group falls back to the
            // emerald option and reports "2x Emerald".
            assertEquals(List.of("2x Emerald"), rewards.grant(h.player("Ann"), "first", untyped));

            rewards.grant(h.player("Ben"), "second", untyped);
            // With no type, the {type}_gem option cannot be filled and gold is given instead. With
            // "fire", the option becomes cobblemon:fire_gem, so Ben ends with one of each.
            rewards.grant(h.player("Ben"), "second", new RewardContext(List.of("fire"), Set.of("fire"), 0, "Fire Cup"));
            assertEquals(1, h.count("Ben", "minecraft:gold_ingot"));
            assertEquals(1, h.count("Ben", "cobblemon:fire_gem"));

            rewards.grant(h.player("Cal"), "third", untyped);
            rewards.grant(h.player("Cal"), "third", untyped);
            // Each grant makes one bonus roll from a two-entry pool. A memory of 1 bars the
            // previous pick, so the two grants give one diamond and one pearl, and only one recent
            // reward is kept.
            assertEquals(1, h.count("Cal", "minecraft:diamond"));
            assertEquals(1, h.count("Cal", "minecraft:ender_pearl"));
            assertEquals(1, h.svc().store.data.players.get(h.player("Cal").getUUID().toString()).recentRewards.size());

            // The command entry returns its label and runs testreward for Ann as first, adding 2
            // emeralds to her earlier 2 for a total of 4.
            assertEquals(List.of("relay"), rewards.grant(h.player("Ann"), "participation", untyped));
            assertEquals(4, h.count("Ann", "minecraft:emerald"));

            UUID cal = h.player("Cal").getUUID();
            h.run("logout Cal");
            // Cal is offline, so the reward is queued under his UUID string and granted with a
            // Champion message at his next login.
            h.svc().grantOrQueue(cal, "first", untyped);
            assertEquals("first", h.svc().store.data.pendingRewards.get(cal.toString()).get(0).placement);
            h.run("login Cal");
            assertTrue(h.heard("Cal", "Your Champion rewards:"));
            assertEquals(2, h.count("Cal", "minecraft:emerald"));
        }
    }
}
