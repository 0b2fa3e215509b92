/*
 * Runs one single-elimination tournament through signups, successive rounds of paired matches, and
 * a final champion or an empty result. tickSecond drives it: during SIGNUP it sends reminders and
 * calls closeSignup when time runs out, and during RUNNING it ticks each open Match and calls
 * advance once all are DONE. Player commands (join, leave, ready) and battle callbacks (onVictory,
 * onFled) act on the same shared state: entrants, alive, the current round list and battlesPlayed.
 * finish is the only place a match becomes DONE, and it hands losers to eliminate, which removes
 * them from alive and grants placement points and rewards. Stats go to svc.store, marked dirty
 * after each change.
 */
package dev.pelvino.tournament;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleBuilder;
import com.cobblemon.mod.common.battles.BattleRegistry;

import dev.pelvino.TourneyService;
import dev.pelvino.config.GeneralConfig;
import dev.pelvino.data.TourneyData;
import dev.pelvino.rewards.RewardContext;
import dev.pelvino.rewards.RewardService;
import dev.pelvino.rules.RuleView;
import dev.pelvino.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * One tournament, from opening the signups to crowning a champion.
 *
 * The bracket is single elimination: a round pairs every surviving player,
 * losers drop out, winners carry on. Losing only removes a player from the
 * tournament.
 *
 * Every per-second tick re-checks the live state (is the opponent online,
 * are they ready, is the team still legal, is anyone in battle) instead of
 * trusting stored flags.
 */
public final class Tournament {

    /**
     * Phase only moves forward: closeSignup sets RUNNING or FINISHED, and cancel or advance sets
     * FINISHED.
     */
    public enum Phase { SIGNUP, RUNNING, FINISHED }

    private final TourneyService svc;
    public final RuleView rule;
    private final RewardContext rewardContext;
    /**
     * Used only to shuffle the pool before each round's pairing.
     */
    private final Random rnd = new Random();

    /**
     * join, withdraw, tickSecond, matchForBattle and activeMatch all branch on this, so moving it
     * changes what every entry point accepts.
     */
    public Phase phase = Phase.SIGNUP;
    private final long openedAt;
    private final long signupEndsAt;
    /**
     * One-shot flags, so each signup reminder is broadcast at most once even though tickSecond
     * runs every second.
     */
    private boolean halfwayReminderSent;
    private boolean lastCallSent;

    /** uuid -> name at join time */
    private final Map<UUID, String> entrants = new LinkedHashMap<>();
    /** players still in the tournament */
    private final List<UUID> alive = new ArrayList<>();
    /**
     * Players who already sat out a round; startRound gives the next bye to someone not in this
     * set when it can.
     */
    private final Set<UUID> hadBye = new HashSet<>();
    /** battles started per player; a player at 0 when eliminated gets no reward */
    private final Map<UUID, Integer> battlesPlayed = new HashMap<>();

    /**
     * Replaced wholesale by startRound, so matches from earlier rounds drop out of matchForBattle,
     * activeMatch and status.
     */
    private List<Match> round = new ArrayList<>();
    /**
     * Alive count frozen at round start, so labels and placements stay fixed while players drop
     * mid-round. For example, 4 alive gives "Semifinals", and both losers finish "third".
     */
    private int roundSize;
    /**
     * Starts at 0 and is incremented before each round, so the first round is Round 1.
     */
    private int roundNumber;

    public Tournament(TourneyService svc, RuleView rule, long now) {
        this.svc = svc;
        this.rule = rule;
        this.rewardContext = RewardContext.of(rule);
        this.openedAt = now;
        // signupMinutes is clamped to at least 1. For example, 0 gives a 60,000 ms window and 5
        // gives 300,000 ms.
        this.signupEndsAt = now + 60_000L * Math.max(1, cfg().signupMinutes);
    }

    private GeneralConfig cfg() {
        return svc.config.general;
    }

    // ---------------------------------------------------------------- signups

    public void announceOpen() {
        // Broadcasts the headline, then each rule line from describeRule, then the Join and Check
        // buttons.
        Msg.broadcast(svc.server,
                Msg.tag().append(Msg.text("A Cobblemon tournament is open! Signups close in "
                        + Math.max(1, cfg().signupMinutes) + " min.", ChatFormatting.GOLD)
                        .withStyle(ChatFormatting.BOLD)));
        for (Component line : svc.describeRule(rule)) Msg.broadcast(svc.server, line);
        Msg.broadcast(svc.server, Component.literal("  ")
                .append(Msg.button("Join", "/tournament join", "Sign up for this tournament", ChatFormatting.GREEN))
                .append(Component.literal(" "))
                .append(Msg.button("Check my team", "/tournament check",
                        "See if your party meets today's rules", ChatFormatting.AQUA)));
    }

    /** Parties are checked at signup and again before each match. */
    public void join(ServerPlayer player) {
        // Joining is only possible while signups are open.
        if (phase != Phase.SIGNUP) { Msg.send(player, Msg.bad("Signups are closed.")); return; }
        // A repeat join is answered with the current count and does not re-run the team check.
        if (entrants.containsKey(player.getUUID())) {
            Msg.send(player, Msg.info("You're already signed up (" + entrants.size() + " players so far)."));
            return;
        }
        // An empty list means the party is legal. Only the first six problems are shown, to keep
        // chat short.
        List<String> problems = rule.check(player, cfg());
        if (!problems.isEmpty()) {
            Msg.send(player, Msg.bad("Your team doesn't meet today's rules yet:"));
            problems.stream().limit(6).forEach(p -> Msg.send(player, Msg.line("- " + p)));
            Msg.send(player, Component.literal("  Fix it, then ").withStyle(ChatFormatting.GRAY)
                    .append(Msg.button("Join", "/tournament join", "Try again", ChatFormatting.GREEN)));
            return;
        }
        // Stores the name at join time; nameOf prefers it, so later messages keep using this name.
        entrants.put(player.getUUID(), player.getGameProfile().getName());
        Msg.broadcast(svc.server, Msg.info(player.getGameProfile().getName()
                + " joined the tournament (" + entrants.size() + ")."));
        Msg.send(player, Msg.line("Keep your party as it is. It's checked again before each match."));
    }

    public void leave(ServerPlayer player) {
        UUID id = player.getUUID();
        // During signup, leaving just drops the entry. The tournaments stat is only bumped in
        // closeSignup, so there is nothing to undo.
        if (phase == Phase.SIGNUP) {
            if (entrants.remove(id) != null) {
                Msg.broadcast(svc.server, Msg.info(player.getGameProfile().getName()
                        + " left the tournament (" + entrants.size() + ")."));
            } else {
                Msg.send(player, Msg.bad("You're not signed up."));
            }
            return;
        }
        // After signup the work goes to withdraw, which returns false once the player is out or
        // the tournament is finished.
        if (!withdraw(id, player.getGameProfile().getName() + " left the tournament")) {
            Msg.send(player, Msg.bad("You're not in this tournament."));
        }
    }

    /** Removes a player for good. Any open match is forfeited rather than voided. */
    public boolean withdraw(UUID id, String reason) {
        long now = System.currentTimeMillis();
        // Unlike leave, a signup-phase withdraw removes the entry without any broadcast.
        if (phase == Phase.SIGNUP) return entrants.remove(id) != null;
        if (phase != Phase.RUNNING || !alive.contains(id)) return false;
        for (Match m : round) {
            if (m.state == Match.State.DONE || !m.involves(id)) continue;
            // The leaving player loses the match to the opponent. eliminate still rewards them if
            // they started a battle in an earlier round.
            finish(m, m.other(id), reason, false, now);
            return true;
        }
        // Not in an open match (a bye, say): just drop them.
        Msg.broadcast(svc.server, Msg.info(reason + "."));
        // A player on a bye has no match to forfeit, so they are eliminated with this round's
        // placement.
        eliminate(id, placementForThisRound());
        return true;
    }

    /** "Ready up" from the match chat, or /tournament ready. */
    public void ready(ServerPlayer player) {
        Match m = activeMatch(player.getUUID());
        if (m == null || m.state != Match.State.WAITING) {
            Msg.send(player, Msg.bad("You don't have a match waiting right now."));
            return;
        }
        // The ready flag is set even if the team fails the rules. problem() re-checks the team
        // every tick, so the battle cannot start until it is fixed.
        m.setReady(player.getUUID());
        // Zeroing the reminder time makes the next WAITING tick send both players a fresh status
        // if the match still cannot start.
        m.nextReminder = 0;
        List<String> problems = rule.check(player, cfg());
        if (problems.isEmpty()) {
            Msg.send(player, Msg.good("Ready! The battle starts as soon as "
                    + nameOf(m.other(player.getUUID())) + " is ready too."));
        } else {
            Msg.send(player, Msg.bad("You're marked ready, but your team needs fixing first:"));
            problems.stream().limit(6).forEach(p -> Msg.send(player, Msg.line("- " + p)));
        }
    }

    // ------------------------------------------------------------------ state

    public boolean isEntrant(UUID id) { return entrants.containsKey(id); }

    /**
     * Only flips the phase and announces. No points or rewards are granted on this path.
     */
    public void cancel(String reason) {
        phase = Phase.FINISHED;
        Msg.broadcast(svc.server, Msg.bad("The tournament was cancelled: " + reason));
    }

    // -------------------------------------------------------------- heartbeat

    public void tickSecond(long now) {
        if (phase == Phase.SIGNUP) {
            long left = signupEndsAt - now;
            long total = signupEndsAt - openedAt;
            // With a 10-minute signup (total 600,000 ms), this fires once left drops to 300,000
            // ms. With a 1-minute signup the half point is 30,000 ms, which fails the 45,000 ms
            // floor, so only the last call is sent.
            if (!halfwayReminderSent && left <= total / 2 && left > 45_000) {
                halfwayReminderSent = true;
                Msg.broadcast(svc.server, Msg.info("Tournament signups close in "
                        + Msg.duration(left) + " (" + entrants.size() + " joined). ")
                        .append(Msg.button("Join", "/tournament join", "Sign up", ChatFormatting.GREEN)));
            }
            if (!lastCallSent && left <= 30_000) {
                lastCallSent = true;
                Msg.broadcast(svc.server, Msg.info("Last call! Signups close in 30 seconds. ")
                        .append(Msg.button("Join", "/tournament join", "Sign up", ChatFormatting.GREEN)));
            }
            // Runs once, because closeSignup moves the phase out of SIGNUP.
            if (left <= 0) closeSignup(now);
            return;
        }
        if (phase != Phase.RUNNING) return;

        // Iterates over a copy so the loop is unaffected if the round list changes during the
        // tick.
        for (Match m : new ArrayList<>(round)) {
            if (m.state != Match.State.DONE) tickMatch(m, now);
        }
        // advance runs only after every match in the round is DONE, whether by victory, forfeit,
        // timeout or no result.
        if (phase == Phase.RUNNING && round.stream().allMatch(m -> m.state == Match.State.DONE)) {
            advance(now);
        }
    }

    // ------------------------------------------------------------------ flow

    private void closeSignup(long now) {
        List<UUID> present = new ArrayList<>();
        // Only entrants online when signups close take part; offline entrants are dropped without
        // notice.
        for (UUID id : entrants.keySet()) if (svc.player(id) != null) present.add(id);
        // At least two players are always required, whatever the config says.
        int needed = Math.max(2, cfg().minParticipants);
        if (present.size() < needed) {
            phase = Phase.FINISHED;
            Msg.broadcast(svc.server, Msg.bad("Not enough players joined (" + present.size()
                    + "/" + needed + "). The tournament is cancelled."));
            return;
        }
        // The tournaments stat is counted only for the players who actually start.
        for (UUID id : present) svc.store.data.player(id, entrants.get(id)).tournaments++;
        svc.store.markDirty();
        alive.addAll(present);
        phase = Phase.RUNNING;
        Msg.broadcast(svc.server, Msg.good("Signups closed with " + present.size()
                + " players. Let the battles begin!"));
        startRound(now);
    }

    private void startRound(long now) {
        roundNumber++;
        roundSize = alive.size();
        round = new ArrayList<>();

        List<UUID> pool = new ArrayList<>(alive);
        // Random pairings each round; there is no seeding.
        Collections.shuffle(pool, rnd);
        UUID bye = null;
        if (pool.size() % 2 == 1) {
            // On an odd count, the first shuffled player who hasn't had a bye sits out, or the
            // first in the pool if everyone has. For example, 5 alive shuffled as [C,A,E,B,D] with
            // C already byed gives A the bye, then C–E and B–D.
            bye = pool.stream().filter(id -> !hadBye.contains(id)).findFirst().orElse(pool.get(0));
            pool.remove(bye);
            hadBye.add(bye);
        }
        // One deadline shared by every match in the round, with readyTimeoutSeconds clamped to at
        // least 30. A setting of 20 gives 30,000 ms.
        long deadline = now + 1000L * Math.max(30, cfg().readyTimeoutSeconds);
        // Pairs consecutive players; the bye has already made the pool even.
        for (int i = 0; i + 1 < pool.size(); i += 2) {
            Match m = new Match(pool.get(i), pool.get(i + 1));
            m.deadline = deadline;
            round.add(m);
        }

        Msg.broadcast(svc.server, Msg.tag()
                .append(Msg.text("--- " + roundLabel() + " ---", ChatFormatting.GOLD)
                        .withStyle(ChatFormatting.BOLD)));
        for (Match m : round) {
            Msg.broadcast(svc.server, Msg.line(nameOf(m.a) + "  vs  " + nameOf(m.b)));
        }
        // The bye player stays in alive with no match, so they reach the next round automatically.
        if (bye != null) Msg.broadcast(svc.server, Msg.line(nameOf(bye) + " gets a bye and advances."));

        for (Match m : round) {
            notifyMatch(m, m.a);
            notifyMatch(m, m.b);
        }
    }

    private String roundLabel() {
        // Decided by the count at round start. For example, 3 players is "Semifinals" (one match
        // plus a bye), and 2 is "FINAL".
        if (roundSize <= 2) return "FINAL";
        if (roundSize <= 4) return "Semifinals";
        return "Round " + roundNumber;
    }

    private void notifyMatch(Match m, UUID id) {
        ServerPlayer p = svc.player(id);
        if (p == null) return;
        // Seconds left are rounded down and never negative; this uses the wall clock, not the
        // tick's now.
        long seconds = Math.max(0, (m.deadline - System.currentTimeMillis()) / 1000);
        Msg.send(p, Msg.info("Your match: vs " + nameOf(m.other(id)) + ". Click ")
                .append(Msg.button("Ready", "/tournament ready", "I'm ready to battle", ChatFormatting.GREEN))
                .append(Msg.text(" within " + seconds + "s.", ChatFormatting.YELLOW)));
        if (cfg().arenaHint != null && !cfg().arenaHint.isBlank()) {
            Msg.send(p, Msg.line(cfg().arenaHint));
        }
    }

    // ------------------------------------------------------------------ match

    private void tickMatch(Match m, long now) {
        // Players are looked up fresh every tick; null means offline.
        ServerPlayer pa = svc.player(m.a);
        ServerPlayer pb = svc.player(m.b);

        // A live battle resets the counter. Only five consecutive seconds with the battle missing
        // or ended and no victory or flee callback lead to battleVanished.
        if (m.state == Match.State.IN_BATTLE) {
            PokemonBattle b = m.battleId == null ? null
                    : BattleRegistry.INSTANCE.getBattle(m.battleId);
            if (b != null && !b.getEnded()) {
                m.secondsWithoutBattle = 0;
                return;
            }
            m.secondsWithoutBattle++;
            if (m.secondsWithoutBattle >= 5) battleVanished(m, pa, pb, now);
            return;
        }

        // WAITING: every condition below is re-checked live, every second.
        String problemA = problem(m, m.a, pa);
        String problemB = problem(m, m.b, pb);
        // Distance is checked only when both players are otherwise clear, since it needs both
        // online.
        String distance = problemA == null && problemB == null ? distanceProblem(pa, pb) : null;

        // Every blocker is clear and time remains, so a start is attempted, subject to the
        // throttle.
        if (problemA == null && problemB == null && distance == null && now < m.deadline) {
            // Start attempts are throttled by nextStartAttempt, set five seconds ahead on every
            // try. Past the deadline, a start that keeps failing falls to the deadline below.
            if (now >= m.nextStartAttempt) tryStart(m, pa, pb, now);
            return;
        }

        // For example, if A is clear and B is offline at the deadline, A advances "B is offline".
        // If both are blocked, or both are clear but distance or a failing start kept the battle
        // from starting, the match gets the one-time extension, then ends with no winner.
        if (now >= m.deadline) {
            // Whoever was ready takes it. Otherwise one last minute, then the
            // match ends with no winner.
            if (problemA == null && problemB != null) {
                finish(m, m.a, nameOf(m.b) + " " + problemB, false, now);
            } else if (problemA != null && problemB == null) {
                finish(m, m.b, nameOf(m.a) + " " + problemA, false, now);
            } else if (!m.extended && (pa != null || pb != null)) {
                m.extended = true;
                m.deadline = now + 60_000L;
                for (ServerPlayer p : new ServerPlayer[]{pa, pb}) {
                    Msg.send(p, Msg.bad("Last call: 60 seconds to get your match started!"));
                }
            } else {
                // Both players are eliminated with this round's placement.
                finish(m, null, "neither player was ready in time", false, now);
            }
            return;
        }

        // Reminders go out at most every 20 seconds, unless ready() zeroed the timer.
        if (now >= m.nextReminder) {
            m.nextReminder = now + 20_000L;
            remind(m, m.a, pa, problemA, problemB, distance);
            remind(m, m.b, pb, problemB, problemA, distance);
        }
    }

    /** Why this player cannot start right now, or null if nothing blocks them. */
    private String problem(Match m, UUID id, ServerPlayer p) {
        // Checks run in this order, and the first blocker found is the one reported. remind()
        // matches the "is busy" wording.
        if (p == null) return "is offline";
        if (!m.isReady(id)) return "didn't click Ready";
        // Only WAITING matches reach this check, so the match's own battle never counts as another
        // battle.
        if (BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(p) != null) return "is busy in another battle";
        if (!rule.check(p, cfg()).isEmpty()) return "has a team that doesn't meet the rules";
        return null;
    }

    /** The optional distance guard; a max of 0 or less disables it. */
    private String distanceProblem(ServerPlayer a, ServerPlayer b) {
        int max = cfg().maxMatchDistance;
        // Offline players are skipped here because problem() already reports them.
        if (max <= 0 || a == null || b == null) return null;
        if (a.level() != b.level()) return "You need to be in the same dimension.";
        // The cast truncates the distance, so 64.9 blocks shows as 64.
        double d = a.distanceTo(b);
        return d <= max ? null : "You're " + (int) d + " blocks apart (max " + max + ").";
    }

    private void remind(Match m, UUID id, ServerPlayer p, String mine, String theirs, String distance) {
        if (p == null) return;
        long seconds = Math.max(0, (m.deadline - System.currentTimeMillis()) / 1000);
        String opponent = nameOf(m.other(id));
        // An offline player never gets here, because of the early return above. The busy branch
        // depends on problem() keeping the exact "is busy" wording.
        if (mine != null) {
            if (!m.isReady(id)) {
                Msg.send(p, Msg.info("Your match vs " + opponent + " is waiting. ")
                        .append(Msg.button("Ready", "/tournament ready", "I'm ready to battle", ChatFormatting.GREEN))
                        .append(Msg.text(" (" + seconds + "s left)", ChatFormatting.YELLOW)));
            } else if (mine.startsWith("is busy")) {
                Msg.send(p, Msg.bad("Finish your current battle to start your match (" + seconds + "s left)."));
            } else {
                Msg.send(p, Msg.bad("Your team doesn't meet the rules (" + seconds + "s left):"));
                rule.check(p, cfg()).stream().limit(4).forEach(x -> Msg.send(p, Msg.line("- " + x)));
            }
        } else if (theirs != null) {
            // theirs is a phrase from problem(), giving for example "Waiting for Alex, who didn't
            // click Ready (40s left)."
            Msg.send(p, Msg.info("Waiting for " + opponent + ", who " + theirs + " (" + seconds + "s left)."));
        } else if (distance != null) {
            Msg.send(p, Msg.info(distance + " (" + seconds + "s left)"));
            if (cfg().arenaHint != null && !cfg().arenaHint.isBlank()) Msg.send(p, Msg.line(cfg().arenaHint));
        }
    }

    private void tryStart(Match m, ServerPlayer pa, ServerPlayer pb, long now) {
        // Set before the attempt, so the next try waits five seconds whether this one succeeds or
        // fails.
        m.nextStartAttempt = now + 5_000L;
        // Scaled rules never heal before a match; otherwise the config decides.
        boolean heal = !rule.isScaled() && cfg().healBeforeMatch;
        // A one-slot array lets the callback record the battle id. It is read right after and is
        // non-null only if the success callback has run by then.
        final UUID[] started = new UUID[1];
        BattleBuilder.INSTANCE.pvp1v1(pa, pb, null, null, rule.battleFormat(), false, heal)
                .ifSuccessful(battle -> {
                    started[0] = battle.getBattleId();
                    return Unit.INSTANCE;
                });
        if (started[0] != null) {
            m.state = Match.State.IN_BATTLE;
            m.battleId = started[0];
            m.secondsWithoutBattle = 0;
            // Counted when the battle starts, so a player who began one qualifies for a placement
            // reward even if it later vanishes.
            battlesPlayed.merge(m.a, 1, Integer::sum);
            battlesPlayed.merge(m.b, 1, Integer::sum);
            Msg.broadcast(svc.server, Msg.info(nameOf(m.a) + " vs " + nameOf(m.b) + " has begun!"));
        } else {
            // Cobblemon refused to start the battle; it is retried every few
            // seconds while both players stay ready, until the match deadline.
            m.startFailures++;
            // Warns on the first failure and every sixth after it. With five seconds between
            // tries, that is roughly every 30 seconds (failures 1, 6, 12, ...).
            if (m.startFailures == 1 || m.startFailures % 6 == 0) {
                for (ServerPlayer p : new ServerPlayer[]{pa, pb}) {
                    Msg.send(p, Msg.bad("Cobblemon couldn't start the battle yet"
                            + " (a Pok\u00e9mon may be busy or out). Retrying..."));
                }
            }
        }
    }

    /** The battle ended (or vanished) without a victory event. */
    private void battleVanished(Match m, ServerPlayer pa, ServerPlayer pb, long now) {
        // The result depends on who is still online once the battle is gone: the one who stayed
        // wins, or nobody does if both left.
        if (pa != null && pb == null) {
            finish(m, m.a, nameOf(m.b) + " disconnected", true, now);
        } else if (pa == null && pb != null) {
            finish(m, m.b, nameOf(m.a) + " disconnected", true, now);
        } else if (pa == null) {
            finish(m, null, "both players disconnected", true, now);
        } else if (m.replays < 1) {
            // Ended without a result: one rematch.
            m.replays++;
            m.state = Match.State.WAITING;
            m.readyA = false;
            m.readyB = false;
            m.battleId = null;
            m.extended = false;
            m.deadline = now + 1000L * Math.max(30, cfg().readyTimeoutSeconds);
            for (ServerPlayer p : new ServerPlayer[]{pa, pb}) {
                Msg.send(p, Msg.bad("The battle ended without a result. Click ")
                        .append(Msg.button("Ready", "/tournament ready", "Rematch", ChatFormatting.GREEN))
                        .append(Msg.text(" for a rematch.", ChatFormatting.RED)));
            }
        } else {
            // A second battle without a result knocks both players out.
            finish(m, null, "the battle ended without a result twice", true, now);
        }
    }

    /** Called when a battle ends with winners. */
    public void onVictory(UUID battleId, List<UUID> winners) {
        // Only an IN_BATTLE match of the current round can be matched; anything else is ignored.
        Match m = matchForBattle(battleId);
        if (m == null) return;
        // If neither match player is among the winners, nothing changes here; the ended battle is
        // later handled by the vanish check in tickMatch.
        UUID winner = winners.contains(m.a) ? m.a : winners.contains(m.b) ? m.b : null;
        if (winner != null) finish(m, winner, "won the battle", true, System.currentTimeMillis());
    }

    public void onFled(UUID battleId, UUID fledPlayer) {
        Match m = matchForBattle(battleId);
        if (m == null || !m.involves(fledPlayer)) return;
        // The player who fled loses, and the opponent advances.
        finish(m, m.other(fledPlayer), nameOf(fledPlayer) + " forfeited", true, System.currentTimeMillis());
    }

    private Match matchForBattle(UUID battleId) {
        if (phase != Phase.RUNNING || battleId == null) return null;
        for (Match m : round) {
            if (m.state == Match.State.IN_BATTLE && battleId.equals(m.battleId)) return m;
        }
        return null;
    }

    private void finish(Match m, UUID winner, String reason, boolean battled, long now) {
        // Finishing is idempotent, so a late victory callback after a withdrawal or timeout is
        // ignored.
        if (m.state == Match.State.DONE) return;
        m.state = Match.State.DONE;
        m.winner = winner;
        // Losers' placement comes from the round size. For example, both semifinal losers in a
        // 4-player round finish "third".
        String placement = placementForThisRound();
        if (winner != null) {
            UUID loser = m.other(winner);
            // The winner earns a match win and perMatchWin points now; title points come only in
            // advance.
            TourneyData.PlayerStats stats = svc.store.data.player(winner, nameOf(winner));
            stats.matchWins++;
            stats.points += cfg().points.perMatchWin;
            svc.store.markDirty();
            // The exact reason text from onVictory selects the "defeated" wording; any other
            // reason is shown as an advance.
            if ("won the battle".equals(reason)) {
                Msg.broadcast(svc.server, Msg.good(nameOf(winner) + " defeated " + nameOf(loser) + "!"));
            } else {
                Msg.broadcast(svc.server, Msg.info(nameOf(winner) + " advances: " + reason + "."));
            }
            eliminate(loser, placement);
        } else {
            // No winner: both players are out.
            Msg.broadcast(svc.server, Msg.info("Nobody advances from " + nameOf(m.a) + " vs "
                    + nameOf(m.b) + ": " + reason + "."));
            // Without a winner, both players leave with the same placement.
            eliminate(m.a, placement);
            eliminate(m.b, placement);
        }
    }

    private String placementForThisRound() {
        if (roundSize <= 2) return "second";
        if (roundSize <= 4) return "third";
        return "participation";
    }

    /** Removes a player from the bracket and rewards them if they battled; they stay on the server. */
    private void eliminate(UUID id, String placement) {
        // Returns if the player is already out, so no player is rewarded twice.
        if (!alive.remove(id)) return;
        ServerPlayer p = svc.player(id);
        // A player who never started a battle gets only the message: no points, no runner-up
        // count, no reward.
        if (battlesPlayed.getOrDefault(id, 0) == 0) {
            Msg.send(p, Msg.info("You're out of the tournament. No reward, since you didn't battle this time."));
            return;
        }
        TourneyData.PlayerStats stats = svc.store.data.player(id, nameOf(id));
        GeneralConfig.Points pts = cfg().points;
        // "second" and "third" map to their point values; any other placement earns participation
        // points.
        stats.points += switch (placement) {
            case "second" -> pts.second;
            case "third" -> pts.third;
            default -> pts.participation;
        };
        if ("second".equals(placement)) stats.runnerUps++;
        svc.store.markDirty();
        Msg.send(p, Msg.info("You're out, finishing as " + RewardService.placementName(placement).getString()
                + ". Well battled!"));
        // The reward context was built once from the rule in the constructor, so every placement
        // in this tournament uses it.
        svc.grantOrQueue(id, placement, rewardContext);
    }

    private void advance(long now) {
        // Two or more survivors play another round, even if a bye or no-result matches left an odd
        // number.
        if (alive.size() >= 2) {
            startRound(now);
            return;
        }
        phase = Phase.FINISHED;
        // Possible when the last match ended with no winner and both players were eliminated.
        if (alive.isEmpty()) {
            Msg.broadcast(svc.server, Msg.info("The tournament ended without a champion."));
            return;
        }
        // The single survivor is champion and earns a title, first-place points and the "first"
        // reward.
        UUID champ = alive.get(0);
        TourneyData.PlayerStats stats = svc.store.data.player(champ, nameOf(champ));
        stats.titles++;
        stats.points += cfg().points.first;
        svc.store.markDirty();
        // An empty line spaces out the champion announcement.
        Msg.broadcast(svc.server, Component.literal(""));
        Msg.broadcast(svc.server, Msg.tag()
                .append(Msg.text(nameOf(champ) + " is the tournament CHAMPION!", ChatFormatting.GOLD)
                        .withStyle(ChatFormatting.BOLD)));
        Msg.broadcast(svc.server, Msg.line(rule.title() + "  |  Titles: " + stats.titles));
        for (ServerPlayer p : svc.server.getPlayerList().getPlayers()) {
            p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.MASTER, 0.8f, 1f);
        }
        svc.grantOrQueue(champ, "first", rewardContext);
    }

    // ------------------------------------------------------------------ views

    public List<Component> status(UUID viewer) {
        List<Component> lines = new ArrayList<>();
        if (phase == Phase.SIGNUP) {
            lines.add(Msg.info("Signups open: " + entrants.size() + " joined, closing in "
                    + Msg.duration(signupEndsAt - System.currentTimeMillis()) + "."));
            // A null viewer, or one already signed up, gets no Join button.
            if (viewer != null && !entrants.containsKey(viewer)) {
                lines.add(Component.literal("  ").append(
                        Msg.button("Join", "/tournament join", "Sign up", ChatFormatting.GREEN)));
            }
        } else if (phase == Phase.RUNNING) {
            lines.add(Msg.info(roundLabel() + " in progress, " + alive.size() + " players remaining."));
            for (Match m : round) {
                // Each match shows as waiting, battling, its winner, or "no result".
                String state = switch (m.state) {
                    case WAITING -> "waiting";
                    case IN_BATTLE -> "battling";
                    case DONE -> m.winner == null ? "no result" : nameOf(m.winner) + " won";
                };
                lines.add(Msg.line(nameOf(m.a) + " vs " + nameOf(m.b) + ": " + state));
            }
        }
        return lines;
    }

    private Match activeMatch(UUID id) {
        if (phase != Phase.RUNNING) return null;
        // A player has at most one open match per round, so the first found is theirs.
        for (Match m : round) if (m.state != Match.State.DONE && m.involves(id)) return m;
        return null;
    }

    private String nameOf(UUID id) {
        // Tries the name stored at join, then the online profile name, then "?".
        String n = entrants.get(id);
        if (n != null) return n;
        ServerPlayer p = svc.player(id);
        return p != null ? p.getGameProfile().getName() : "?";
    }
}
