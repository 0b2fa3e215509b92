/*
 * Tests startup and restart. A bare folder gets default config files, and a broken reload keeps
 * the previous config and pauses schedules. A second Host on the same folder finds the stats and
 * queued rewards that the first one left behind.
 */
package dev.pelvino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void firstStartWritesDefaultsAndABrokenReloadKeepsTheLastGoodConfig(@TempDir Path dir) throws Exception {
        // This Host is built without Host.plain, so no config files exist beforehand and the
        // defaults are written; the default rules hold two formats.
        try (Host h = new Host(dir).players("Ann")) {
            Path config = dir.resolve("config/pelvino");
            for (String f : new String[]{"config.json", "rules.json", "rewards.json", "README.txt"}) {
                assertTrue(Files.exists(config.resolve(f)), f);
            }
            assertFalse(h.svc().configBroken);
            assertEquals(2, h.svc().config.rules.formats.size());

            String good = Files.readString(config.resolve("rules.json"));
            Files.writeString(config.resolve("rules.json"), "{ broken");
            h.run("as Ann /tournament reload");
            assertTrue(h.heard("Ann", "Config has errors; the last good version is still in use and schedules are paused:"));
            assertTrue(h.svc().configBroken);
            // The format count stays at 2 because the broken rules.json is rejected rather than
            // applied.
            assertEquals(2, h.svc().config.rules.formats.size());
            assertEquals("Scheduled tournaments are paused (config error).", h.svc().nextTimeText());

            Files.writeString(config.resolve("rules.json"), good);
            h.run("as Ann /tournament reload");
            assertFalse(h.svc().configBroken);
            assertTrue(h.svc().nextTimeText().startsWith("Next tournament:"));
        }
    }

    @Test
    void statsAndQueuedRewardsSurviveAStopAndAStart(@TempDir Path dir) throws Exception {
        UUID ben;
        try (Host h = Host.plain(dir).bracket("Ann", "Ben")) {
            ben = h.player("Ben").getUUID();
            // Both players ready up, one second starts the battle, and Ben logs out during it. Six
            // seconds later Ann has won, and Ben's runner-up reward waits in pendingRewards under
            // his UUID string because he is offline.
            h.run("as Ann /tournament ready", "as Ben /tournament ready").seconds(1).run("logout Ben").seconds(6);
            assertTrue(h.svc().store.data.pendingRewards.containsKey(ben.toString()));
        }
        try (Host h = Host.plain(dir).players("Ann")) {
            h.run("as Ann /tournament leaderboard");
            // The points follow the bracket tally also checked in TournamentTest: Ann gets 10 for
            // the title plus 2 for her one win, 12. Ben gets 6 as runner-up with no wins.
            assertTrue(h.heard("Ann", "1. Ann - 1 titles, 0 runner-up, 1 wins, 12 pts"));
            assertTrue(h.heard("Ann", "2. Ben - 0 titles, 1 runner-up, 0 wins, 6 pts"));
            h.run("login Ben");
            assertTrue(h.heard("Ben", "You have tournament rewards waiting!"));
            // Ben's login hands over the queued runner-up reward of three rare candy and removes
            // his queue entry.
            assertEquals(3, h.count("Ben", "cobblemon:rare_candy"));
            assertFalse(h.svc().store.data.pendingRewards.containsKey(ben.toString()));
        }
    }
}
