/*
 * Tests the scheduler by putting a slot at the current clock minute into config.json and ticking
 * the server for one second. With two players online the slot opens signups. With only one online
 * it stores a waiting rule instead, and a second login starts the late countdown rather than a
 * tournament.
 */
package dev.pelvino;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScheduleTest {

    /**
     * The slot is the local time formatted as HH:mm, so it matches only during the minute in which
     * the test runs.
     */
    private static String configWithSlotNow() {
        return "{\"schedule\": [\"" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
                + "\"], \"minOnlinePlayers\": 2, \"lateStartCountdownMinutes\": 20}";
    }

    @Test
    void aSlotAtTheCurrentMinuteOpensATournamentWhenEnoughAreOnline(@TempDir Path dir) throws Exception {
        try (Host h = Host.plain(dir, "config.json", configWithSlotNow()).players("Ann", "Ben").seconds(1)) {
            assertNotNull(h.svc().tournament);
            assertTrue(h.heard("Ben", "A Cobblemon tournament is open!"));
        }
    }

    @Test
    void tooFewOnlineMakesTheRuleWaitUntilACountdownStarts(@TempDir Path dir) throws Exception {
        try (Host h = Host.plain(dir, "config.json", configWithSlotNow()).players("Ann").seconds(1)) {
            assertNull(h.svc().tournament);
            assertNotNull(h.svc().store.data.waitingRule);
            assertTrue(h.heard("Ann", "It's tournament time, but only 1/2 players are online."));
            // Ben's login brings the count to 2/2, so the waiting rule moves to the 20-minute
            // countdown and the tournament is still null.
            h.players("Ben").seconds(1);
            assertTrue(h.heard("Ben", "2 players are online. The tournament starts in 20 minutes!"));
            assertNull(h.svc().tournament);
        }
    }
}
