/*
 * Plays whole brackets through the Host: players ready up, battles end by win, flee or noresult,
 * and ticks move the clock forward. It checks advancement messages, byes, the ready deadline and
 * its single extra minute, battles that never start and the single rematch. It also checks the
 * points, stats and items handed out. Tests that need exact timing call tickSecond with times
 * counted from about when signups closed.
 */
package dev.pelvino.tournament;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;

import dev.pelvino.Host;
import dev.pelvino.data.TourneyData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TournamentTest {

    /**
     * Player stats are keyed by the UUID as a string.
     */
    private static TourneyData.PlayerStats stats(Host h, String name) {
        return h.svc().store.data.players.get(h.player(name).getUUID().toString());
    }

    @Test
    void bracketRunsFromReadyToChampionWithPlacementsPointsAndRewards(@TempDir Path dir) throws Exception {
        try (Host h = Host.plain(dir).bracket("Ann", "Ben", "Cal", "Dee")) {
            // Ann's opponent is read from her latest match message, and the other two names make
            // up the second match.
            String annFoe = h.opponent("Ann");
            List<String> rest = new ArrayList<>(List.of("Ben", "Cal", "Dee"));
            rest.remove(annFoe);
            h.run("as Ann /tournament ready", "as " + annFoe + " /tournament ready",
                    "as " + rest.get(0) + " /tournament ready", "as " + rest.get(1) + " /tournament ready").seconds(1);
            assertTrue(h.heard("Ann", "Ann vs " + annFoe + " has begun!") || h.heard("Ann", annFoe + " vs Ann has begun!"));

            // Ann wins her battle and rest.get(0) flees, so rest.get(1) advances by forfeit. Ann's
            // beaten opponent finishes as Semifinalist with two cobblemon:exp_candy_l.
            h.run("win Ann", "flee " + rest.get(0)).seconds(1);
            assertTrue(h.heard("Ann", "Ann defeated " + annFoe + "!"));
            assertTrue(h.heard("Ann", rest.get(1) + " advances: " + rest.get(0) + " forfeited."));
            assertTrue(h.heard(annFoe, "finishing as Semifinalist"));
            assertEquals(2, h.count(annFoe, "cobblemon:exp_candy_l"));

            // One second lets the final be paired, both players ready up, another second starts
            // the battle, and Ann's win ends the bracket.
            h.seconds(1).run("as Ann /tournament ready", "as " + rest.get(1) + " /tournament ready").seconds(1).run("win Ann").seconds(1);
            assertTrue(h.heard("Ann", "Ann is the tournament CHAMPION!"));
            assertEquals(5, h.count("Ann", "cobblemon:rare_candy"));
            assertEquals(3, h.count(rest.get(1), "cobblemon:rare_candy"));
            assertEquals(1, stats(h, "Ann").titles);
            // Points add up as follows. The champion gets 10 plus 2 per win, and Ann has 2 wins,
            // so 14. The runner-up gets 6 plus 2 for the win by forfeit, so 8. The semifinalist
            // has no win and gets 4.
            assertEquals(10 + 2 * 2, stats(h, "Ann").points);
            assertEquals(1, stats(h, rest.get(1)).runnerUps);
            assertEquals(6 + 2, stats(h, rest.get(1)).points);
            assertEquals(4, stats(h, annFoe).points);
            assertNull(h.seconds(1).svc().tournament);
        }
    }

    @Test
    void aSecondByeGoesToSomeoneWhoHasNotHadOne(@TempDir Path dir) throws Exception {
        String[] names = {"Ann", "Ben", "Cal", "Dee", "Eve"};
        try (Host h = Host.plain(dir).bracket(names)) {
            // With five entrants, round one has two matches and a bye. Only the alphabetically
            // earlier name of each pair sends win, so each match is ended once. A player with no
            // match message reads as null.
            for (String n : names) h.run("as " + n + " /tournament ready");
            h.seconds(1);
            for (String n : names) {
                String foe = h.opponent(n);
                if (foe != null && n.compareTo(foe) < 0) h.run("win " + n);
            }
            h.seconds(2);
            // Round two has three players, so a second bye follows, and it must name a different
            // player from the first.
            List<String> byes = h.said("Ann").stream().filter(l -> l.endsWith(" gets a bye and advances.")).toList();
            assertEquals(2, byes.size());
            assertNotEquals(byes.get(0), byes.get(1));
        }
    }

    @Test
    void readyTimeoutsForfeitTheUnreadyPlayerOrGiveOneLastMinute(@TempDir Path dir) throws Exception {
        try (Host h = Host.plain(dir).bracket("Ann", "Ben")) {
            // This is close to the time Host.bracket ticked to, and the offsets below are counted
            // from it.
            long closedAt = System.currentTimeMillis() + 3_600_000L;
            Tournament t = h.svc().tournament;
            // At 200 seconds the ready deadline has passed with Ben unready, so the match gets its
            // one extra minute and a last call.
            t.tickSecond(closedAt + 200_000L);
            assertTrue(h.heard("Ann", "Last call: 60 seconds"));
            h.run("as Ann /tournament ready");
            // At 270 seconds the extra minute has run out as well. Ann is ready and Ben is not, so
            // Ben forfeits without a battle and gets no reward.
            t.tickSecond(closedAt + 270_000L);
            assertTrue(h.heard("Ann", "Ann advances: Ben didn't click Ready."));
            assertTrue(h.heard("Ben", "No reward, since you didn't battle"));
            assertEquals(0, h.count("Ben", "cobblemon:rare_candy"));
        }
    }

    @Test
    void aBattleThatCannotStartStillEndsAtTheDeadline(@TempDir Path dir) throws Exception {
        try (Host h = Host.plain(dir).bracket("Ann", "Ben")) {
            // Ann's only Pokémon has fainted, so the battle cannot start. One second in, the match
            // reports this; past the deadline and the extra minute, it ends with no winner and
            // therefore no champion.
            Cobblemon.INSTANCE.getStorage().getParty(h.player("Ann")).iterator().next().setCurrentHealth(0);
            long closedAt = System.currentTimeMillis() + 3_600_000L;
            Tournament t = h.run("as Ann /tournament ready", "as Ben /tournament ready").svc().tournament;
            t.tickSecond(closedAt + 1_000L);
            assertTrue(h.heard("Ann", "Cobblemon couldn't start the battle yet"));
            t.tickSecond(closedAt + 200_000L);
            t.tickSecond(closedAt + 270_000L);
            assertTrue(h.heard("Ann", "The tournament ended without a champion."));
        }
    }

    @Test
    void aBattleWithoutResultGetsOneRematchThenNobodyAdvances(@TempDir Path dir) throws Exception {
        try (Host h = Host.plain(dir).bracket("Ann", "Ben")) {
            // The first battle without a result is replayed: both players ready again, and a tick
            // 10 seconds ahead starts the rematch.
            h.run("as Ann /tournament ready", "as Ben /tournament ready").seconds(1).run("noresult Ann").seconds(6);
            assertTrue(h.heard("Ann", "The battle ended without a result."));
            h.run("as Ann /tournament ready", "as Ben /tournament ready");
            h.svc().tournament.tickSecond(System.currentTimeMillis() + 10_000L);
            // A second battle without a result ends the match with nobody advancing, so one more
            // second ends the tournament without a champion.
            h.run("noresult Ben").seconds(6);
            assertTrue(h.heard("Ann", ": the battle ended without a result twice."));
            assertTrue(h.seconds(1).heard("Ann", "The tournament ended without a champion."));
        }
    }
}
