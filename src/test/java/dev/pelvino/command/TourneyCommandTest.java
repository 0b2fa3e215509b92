/*
 * Runs /tournament subcommands as plain players and as the op Ann, checking the chat replies and
 * the service state behind them. It covers signups, the team check, leaderboard order from a
 * seeded data file, and the admin subcommands from reroll to skip. Each command is also tried
 * where it must be refused.
 */
package dev.pelvino.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pelvino.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TourneyCommandTest {

    @Test
    void infoJoinLeaveAndCheckDuringSignups(@TempDir Path dir) throws Exception {
        // Cal logs in with an empty party, so his check and his join both fail the one-Pokémon
        // minimum.
        try (Host h = Host.plain(dir).players("Ann", "Ben").run("login Cal", "party Cal")) {
            // The plain config has an empty schedule and nothing has been started yet, which the
            // two replies report.
            h.run("as Ben /tournament", "as Ben /tournament join");
            assertTrue(h.heard("Ben", "No tournaments are scheduled."));
            assertTrue(h.heard("Ben", "There's no tournament signup open right now."));

            h.run("as Ann /tournament start", "as Ben /tournament join", "as Ben /tournament info");
            assertTrue(h.heard("Ann", "Ben joined the tournament (1)."));
            assertTrue(h.heard("Ben", "Signups open: 1 joined"));
            // The second leave finds Ben already gone and only answers him; the broadcast count is
            // back to 0.
            h.run("as Ben /tournament leave", "as Ben /tournament leave");
            assertTrue(h.heard("Ann", "Ben left the tournament (0)."));
            assertTrue(h.heard("Ben", "You're not signed up."));

            h.run("as Cal /tournament check", "as Cal /tournament join");
            assertTrue(h.heard("Cal", "Not yet. For Test Cup:"));
            assertTrue(h.heard("Cal", "Your team doesn't meet today's rules yet:"));
            assertTrue(h.heard("Cal", "- You need at least 1 Pokémon in your party."));
            // A failed team check refuses the join, so Cal is not an entrant.
            assertFalse(h.svc().tournament.isEntrant(h.player("Cal").getUUID()));
            h.run("party Cal eevee", "as Cal /tournament check");
            assertTrue(h.heard("Cal", "Your party meets the rules for Test Cup!"));
        }
    }

    @Test
    void leaderboardRanksByTitlesThenPoints(@TempDir Path dir) throws Exception {
        // data.json is written into world/pelvino before the Host starts, so the store loads these
        // four records on start.
        Files.createDirectories(dir.resolve("world/pelvino"));
        Files.writeString(dir.resolve("world/pelvino/data.json"), "{\"players\": {"
                + "\"00000000-0000-0000-0000-00000000000a\": {\"name\": \"A\", \"tournaments\": 4, \"titles\": 2, \"points\": 10},"
                + "\"00000000-0000-0000-0000-00000000000b\": {\"name\": \"B\", \"tournaments\": 4, \"titles\": 2, \"points\": 30},"
                + "\"00000000-0000-0000-0000-00000000000c\": {\"name\": \"C\", \"tournaments\": 4, \"titles\": 3},"
                + "\"00000000-0000-0000-0000-00000000000d\": {\"name\": \"D\", \"tournaments\": 0, \"titles\": 9}}}");
        try (Host h = Host.plain(dir).players("Ann")) {
            h.run("as Ann /tournament leaderboard");
            List<String> said = h.said("Ann");
            // C leads with 3 titles despite having no points. B and A tie on 2 titles, and B's 30
            // points beat A's 10. Because C is numbered 1, D, with 9 titles but 0 tournaments, is
            // left off the board. Absent fields read as 0.
            assertEquals(List.of("  1. C - 3 titles, 0 runner-up, 0 wins, 0 pts", "  2. B - 2 titles, 0 runner-up, 0 wins, 30 pts",
                    "  3. A - 2 titles, 0 runner-up, 0 wins, 10 pts"), said.subList(said.size() - 3, said.size()));
        }
    }

    @Test
    void adminCommandsAreHiddenFromPlayersAndAnswerAdmins(@TempDir Path dir) throws Exception {
        try (Host h = Host.plain(dir).players("Ann", "Ben")) {
            // Ben is not an op, so the admin subcommand is answered as unknown and nothing starts.
            h.run("as Ben /tournament start");
            assertTrue(h.heard("Ben", "Unknown or incomplete command"));
            assertNull(h.svc().tournament);

            h.run("as Ann /tournament reroll", "as Ann /tournament reload", "as Ann /tournament rewards");
            assertTrue(h.heard("Ann", "New rule for the next tournament:"));
            assertNotNull(h.svc().store.data.pendingRule);
            assertTrue(h.heard("Ann", "Config reloaded."));
            // No rewards.json was written, so the report describes the default rewards, whose pool
            // 'pokemon' has 10 of 10 entries usable.
            assertTrue(h.heard("Ann", "pool 'pokemon': 10/10 usable"));

            h.run("as Ann /tournament testreward Ben fourth", "as Ann /tournament testreward Ben second");
            assertTrue(h.heard("Ann", "Placement must be one of [first, second, third, participation]"));
            // "fourth" is rejected with the list of allowed names, while "second" grants Ben the
            // second-place reward of three rare candy.
            assertEquals(3, h.count("Ben", "cobblemon:rare_candy"));

            h.run("as Ann /tournament start", "as Ann /tournament start");
            assertTrue(h.heard("Ann", "A tournament is already running."));
            // The first stop cancels the tournament and tells everyone; the second stop finds
            // nothing to stop.
            h.run("as Ann /tournament stop", "as Ann /tournament stop");
            assertTrue(h.heard("Ben", "The tournament was cancelled: stopped by an admin"));
            assertTrue(h.heard("Ann", "There's no tournament running, waiting or counting down."));

            h.run("as Ann /tournament start", "as Ann /tournament join", "as Ben /tournament join");
            // A tick an hour ahead passes the signup window and closes signups, as Host.bracket
            // does.
            h.svc().tournament.tickSecond(System.currentTimeMillis() + 3_600_000L);
            // Removing Ben leaves Ann alone in a two-player bracket, so after one second she is
            // champion.
            h.run("as Ann /tournament skip Ben").seconds(1);
            assertTrue(h.heard("Ann", "Ann advances: Ben was removed by an admin."));
            assertTrue(h.heard("Ann", "Ann is the tournament CHAMPION!"));
            h.run("as Ann /tournament skip Ben");
            assertTrue(h.heard("Ann", "That player isn't in the current tournament."));
        }
    }
}
