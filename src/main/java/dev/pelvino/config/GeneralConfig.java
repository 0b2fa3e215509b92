package dev.pelvino.config;

import java.util.ArrayList;
import java.util.List;

/** config.json — schedule, pacing and balance settings. */
public class GeneralConfig {

    /**
     * A missing key in the JSON keeps this initialiser's value, because Gson only sets the fields
     * present in the file.
     */
    public boolean enabled = true;

    /** HH:MM start times (24h), e.g. ["20:00"]. */
    public List<String> schedule = new ArrayList<>(List.of("20:00"));
    /** Timezone id for the schedule; blank = the server's clock. */
    public String timezone = "";

    /**
     * Two separate thresholds: players online on the server, and players who actually signed up.
     */
    public int minOnlinePlayers = 3;
    public int minParticipants = 3;

    /** Hours before a slot that the rule is revealed. */
    public int announceRuleHoursBefore = 24;
    /** Minutes before a slot to send a reminder. */
    public List<Integer> announceMinutesBefore = new ArrayList<>(List.of(60, 10, 1));

    /** Countdown length in minutes for a late start. */
    public int lateStartCountdownMinutes = 20;

    /** Tell joining players when the next tournament is. */
    public boolean showNextTournamentOnLogin = true;

    /**
     * Length of the signup window, in minutes.
     */
    public int signupMinutes = 5;
    /** How long a paired player has to get ready before a forfeit. */
    public int readyTimeoutSeconds = 150;
    /** Maximum distance between matched players. */
    public int maxMatchDistance = 0;
    /** Sent to every pair, e.g. "Arena is the two big grey buildings past the fountain." */
    public String arenaHint = "";

    /** Heal the players' teams before a match. */
    public boolean healBeforeMatch = true;
    /** Enforce the species clause. */
    public boolean speciesClause = true;
    /** Species that may not be used. */
    public List<String> bannedSpecies = new ArrayList<>();

    /** Who can run /tournament admin subcommands. */
    public int adminPermissionLevel = 2;

    /**
     * Points awarded per placement, plus a bonus for each match won.
     */
    public Points points = new Points();

    public static class Points {
        public int first = 10;
        public int second = 6;
        public int third = 4;
        public int participation = 1;
        public int perMatchWin = 2;
    }
}
