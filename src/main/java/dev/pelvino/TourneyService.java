/*
 * Runs a once-per-second scheduler that turns configured HH:mm slots into tournaments, keeping
 * rule state in the persisted store data (pendingRule, waitingRule, lastFiredSlot,
 * announcedRuleSlot, recentRuleIds, pendingRewards). tick calls scheduleTick, which uses nextSlot
 * to find the next unfired slot, rolls its rule in advance, reveals it and sends reminders, then
 * fires the slot. Firing starts a tournament at once or parks the rule as waitingRule; once enough
 * players are online, a countdown leads to openWaiting and startTournament. Views, login messages,
 * reward queueing, battle hooks and admin commands read and change the same fields. fireSlot
 * records lastFiredSlot before any start, so nextSlot skips that slot afterwards.
 */
package dev.pelvino;

import dev.pelvino.config.ConfigManager;
import dev.pelvino.config.GeneralConfig;
import dev.pelvino.data.DataStore;
import dev.pelvino.data.TourneyData;
import dev.pelvino.rewards.RewardContext;
import dev.pelvino.rewards.RewardService;
import dev.pelvino.rules.DailyRule;
import dev.pelvino.rules.RuleGenerator;
import dev.pelvino.rules.RuleView;
import dev.pelvino.tournament.Tournament;
import dev.pelvino.util.Msg;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Scheduler and owner of tournament state for one running server.
 *
 * Flow:
 * - A periodic tick checks the slot list in the configured timezone.
 * - Within the configured reveal window before a slot, the rule is revealed so players can build teams.
 * - When a slot arrives with enough players online, a tournament is started.
 * - If not enough players are online, the rule is kept as a waiting rule and a
 *   countdown starts once enough players are on.
 */
public final class TourneyService {

    /**
     * Parses schedule entries and builds slot keys. A key is the ISO date, then "T", then this
     * zero-padded hour:minute, so comparing two keys as strings matches comparing them in time.
     */
    private static final DateTimeFormatter SLOT_TIME = DateTimeFormatter.ofPattern("HH:mm");

    public final MinecraftServer server;
    public final ConfigManager config;
    public final DataStore store;
    public final RewardService rewards;

    /**
     * Null when nothing runs; tick drops it once it reaches FINISHED, and adminStop and shutdown
     * drop it directly.
     */
    public Tournament tournament;
    /**
     * True when the last config load reported errors. It pauses scheduleTick, and upcomingView
     * returns only an existing pending rule.
     */
    public boolean configBroken;

    /**
     * Shared by every newRule call as the randomness source for RuleGenerator.
     */
    private final Random rnd = new Random();
    /**
     * Keys of the form slotKey@minutes for slot reminders already broadcast. They are held in
     * memory only, so after a restart a reminder still inside its window can be sent again.
     */
    private final Set<String> reminded = new HashSet<>();
    /**
     * Minute marks (10, 5, 1) already announced for the current countdown; startCountdown empties
     * it.
     */
    private final Set<Integer> countdownRemindersSent = new HashSet<>();
    private int ticks;
    private long lastSave = System.currentTimeMillis();
    private long countdownEndsAt;       // epoch millis; 0 = no countdown running
    private long quietUntil;            // no reveal announcements before this time

    /**
     * Order matters here: config is loaded before configBroken is set, the store is loaded before
     * RewardService receives this, and nextTimeText runs last because it needs both the config and
     * lastFiredSlot.
     */
    TourneyService(MinecraftServer server) {
        this.server = server;
        this.config = new ConfigManager(FMLPaths.CONFIGDIR.get().resolve("pelvino"));
        List<String> errors = this.config.load();
        this.configBroken = !errors.isEmpty();
        errors.forEach(e -> PelviNo.LOG.error("[PelviNo] Config: {}", e));
        if (this.configBroken) {
            PelviNo.LOG.error("[PelviNo] Scheduled tournaments are paused until the config is fixed and /tournament reload is run.");
        }
        // Rule warnings are only logged; unlike load errors, they do not set configBroken.
        RuleGenerator.validate(this.config.rules).forEach(w -> PelviNo.LOG.warn("[PelviNo] rules.json: {}", w));
        // Tournament data lives in the world folder, so each world keeps its own history, while
        // the config is shared from the global config directory.
        this.store = new DataStore(server.getWorldPath(LevelResource.ROOT).resolve("pelvino").resolve("data.json"));
        this.store.load();
        this.rewards = new RewardService(this);
        this.rewards.logReport();
        // Grace period after startup before rule reveals are announced.
        this.quietUntil = System.currentTimeMillis() + 60_000L;
        PelviNo.LOG.info("[PelviNo] Ready. {}", nextTimeText());
    }

    private GeneralConfig cfg() {
        return config.general;
    }

    public ServerPlayer player(UUID id) {
        return id == null ? null : server.getPlayerList().getPlayer(id);
    }

    private int online() {
        return server.getPlayerList().getPlayerCount();
    }

    private int minOnline() {
        // Clamped to at least 1, so a configured 0 or negative value still requires one player
        // online.
        return Math.max(1, cfg().minOnlinePlayers);
    }

    private int countdownMinutes() {
        // Negative values become 0, which startCountdown treats as opening the tournament at once.
        return Math.max(0, cfg().lateStartCountdownMinutes);
    }

    private long revealSeconds() {
        // For example, 2 hours gives 7200 seconds. A zero or negative setting gives 0, so the rule
        // is rolled only inside fireSlot and no reveal phase happens.
        return Math.max(0, cfg().announceRuleHoursBefore) * 3600L;
    }

    // ==================== MAIN TICK ====================

    /** Does its work on every 20th call (once per second at 20 ticks per second). */
    public void tick() {
        // The counter wraps on overflow, but the modulo still matches every multiple of 20.
        if (++this.ticks % 20 != 0) return;
        long now = System.currentTimeMillis();

        // The tournament advances before scheduling, so one that finishes this second is cleared
        // in time for a slot due now to start a new one.
        if (this.tournament != null) {
            this.tournament.tickSecond(now);
            if (this.tournament.phase == Tournament.Phase.FINISHED) this.tournament = null;
        }
        scheduleTick(now);
        // Dirty data is written at most once every 30 seconds here; onLogin and shutdown save
        // directly instead.
        if (this.store.isDirty() && now - this.lastSave > 30_000L) {
            this.store.save();
            this.lastSave = now;
        }
    }

    /**
     * Reads the config on every call, so a reload takes effect at once. A blank or invalid zone id
     * falls back to the system default without a warning.
     */
    private ZoneId zone() {
        String tz = cfg().timezone;
        if (tz != null && !tz.isBlank()) {
            try {
                return ZoneId.of(tz.trim());
            } catch (Exception ignored) {
                // use the system default
            }
        }
        return ZoneId.systemDefault();
    }

    /** A slot is a wall-clock date+time in the game's timezone. */
    private record Slot(String key, ZonedDateTime time) {}

    /** Earliest slot today or tomorrow that has not been fired yet. Returns null when none is scheduled. */
    private Slot nextSlot(ZonedDateTime now) {
        // Only today and tomorrow are searched. Example: at 23:55 with schedule [00:10, 23:50] and
        // today's 23:50 already fired, today's 00:10 key sorts below lastFiredSlot, today's 23:50
        // equals it, and tomorrow's 00:10 is returned.
        List<String> schedule = cfg().schedule;
        if (schedule == null || schedule.isEmpty()) return null;
        Slot best = null;
        for (int dayOffset = 0; dayOffset <= 1; dayOffset++) {
            LocalDate date = now.toLocalDate().plusDays(dayOffset);
            for (String s : schedule) {
                LocalTime time;
                try {
                    // Entries that do not match HH:mm are skipped without any message.
                    time = LocalTime.parse(s.trim(), SLOT_TIME);
                } catch (Exception e) {
                    continue;
                }
                ZonedDateTime at = ZonedDateTime.of(date, time, now.getZone());
                String key = date + "T" + time.format(SLOT_TIME);
                // already handled, or more than 10 minutes in the past
                if (key.compareTo(this.store.data.lastFiredSlot) <= 0) continue;
                // A slot up to 10 minutes late can still fire. Example: after a start at 18:07 the
                // 18:00 slot fires, but at 18:11 it is skipped.
                if (at.isBefore(now.minusMinutes(10))) continue;
                if (best == null || at.isBefore(best.time)) best = new Slot(key, at);
            }
        }
        return best;
    }

    private void scheduleTick(long nowMs) {
        // While paused, a running countdown is not advanced; if it has already expired, it
        // completes on the first tick after scheduling resumes.
        if (!cfg().enabled || this.configBroken) return;
        ZonedDateTime now = ZonedDateTime.now(zone());

        // Finish a running countdown (it always leads to start or wait)
        if (this.countdownEndsAt > 0) countdownTick(nowMs);

        Slot slot = nextSlot(now);
        if (slot != null) {
            // getSeconds truncates toward negative infinity, so a slot reached this second gives 0
            // and fires.
            long secondsUntil = Duration.between(now, slot.time).getSeconds();

            if (secondsUntil <= 0) {
                // Returning here skips reveals, reminders and the waiting block for this second;
                // fireSlot has just reset them all.
                fireSlot(slot, nowMs);
                return;
            }

            // Example: with a 2-hour reveal window and an 18:00 slot, the rule is rolled and
            // revealed from 16:00:00 on.
            if (secondsUntil <= revealSeconds()) {
                ensurePendingRule(slot);
                maybeRevealRule(slot, now, nowMs);
            }
            // Reminders run outside the reveal window as well, as far ahead as the largest
            // configured minute value.
            remindBeforeSlot(slot, secondsUntil, now);
        }

        // If players arrived after they were away, start the waiting tournament with a countdown.
        if (this.store.data.waitingRule != null
                && this.tournament == null
                && this.countdownEndsAt == 0
                && online() >= minOnline()) {
            // The long literal makes the product long, so a large configured minute count cannot
            // overflow int.
            long countdownMs = countdownMinutes() * 60_000L;
            // But do not start a countdown that would run past the next slot.
            boolean fitsBeforeNext = slot == null
                    || nowMs + countdownMs < slot.time.toInstant().toEpochMilli();
            // Example: a 10-minute countdown with the next slot 8 minutes away does not start, and
            // when the slot fires, fireSlot replaces the waiting rule.
            if (fitsBeforeNext) startCountdown(nowMs);
        }
    }

    private void fireSlot(Slot slot, long nowMs) {
        // Called here too, so a slot still gets a rule when the reveal window is 0 and the rule
        // was never rolled ahead.
        ensurePendingRule(slot);
        DailyRule rule = this.store.data.pendingRule;
        this.store.data.pendingRule = null;
        // Recorded before the start decision, so even a slot with no rule or with too few players
        // is not fired again by nextSlot.
        this.store.data.lastFiredSlot = slot.key();
        if (this.store.data.waitingRule != null) {
            PelviNo.LOG.info("[PelviNo] The unplayed tournament from {} was replaced by {}.",
                    this.store.data.waitingRule.slotKey, slot.key());
        }
        this.store.data.waitingRule = null;
        // Firing a slot cancels any countdown for the replaced waiting rule.
        this.countdownEndsAt = 0;
        this.store.markDirty();
        // Holds off the reveal of the following slot for a minute, so it is not announced together
        // with this one.
        this.quietUntil = nowMs + 60_000L;

        if (rule == null) return; // no rule could be generated for this slot

        int online = online();
        // With a tournament still running or too few players online, the rule becomes waitingRule,
        // and scheduleTick's waiting block starts its countdown once the tournament is cleared and
        // enough players are on.
        if (this.tournament == null && online >= minOnline()) {
            startTournament(rule);
        } else {
            this.store.data.waitingRule = rule;
            if (this.tournament != null) {
                Msg.broadcast(this.server, Msg.info("It's tournament time! One is still running, "
                        + "so the next one starts with a " + countdownMinutes() + "-minute countdown after it ends."));
            } else {
                Msg.broadcast(this.server, Msg.info("It's tournament time, but only "
                        + online + "/" + minOnline() + " players are online. "
                        + "As soon as " + minOnline() + " are on, a " + countdownMinutes()
                        + "-minute countdown starts."));
            }
        }
    }

    private void startCountdown(long nowMs) {
        // waitingView may replace a stale waiting rule as a side effect; with no waiting rule at
        // all, nothing happens.
        RuleView view = waitingView();
        if (view == null) return;

        // A zero-minute countdown opens the tournament immediately.
        if (countdownMinutes() == 0) {
            openWaiting();
            return;
        }

        // The long literal makes the product long, so very large minute values do not overflow.
        this.countdownEndsAt = nowMs + countdownMinutes() * 60_000L;
        // Reset so the 10/5/1 reminders of a new countdown are sent again.
        this.countdownRemindersSent.clear();
        // Keeps a rule reveal from being broadcast right on top of the countdown announcement.
        this.quietUntil = nowMs + 60_000L;

        Msg.broadcast(this.server, Msg.tag()
                .append(Msg.text(minOnline() + " players are online. The tournament starts in "
                        + countdownMinutes() + " minutes!", ChatFormatting.GOLD).withStyle(ChatFormatting.BOLD)));
        for (Component line : describeRule(view)) Msg.broadcast(this.server, line);
        Msg.broadcast(this.server, checkButtonLine());
    }

    private void countdownTick(long nowMs) {
        // Negative once the end time has passed, because ticks arrive only about once per second.
        long left = this.countdownEndsAt - nowMs;
        // Pre-start reminders at 10/5/1 minutes before, each sent once. A mark >= the
        // countdown length is skipped, so a 5-minute countdown does not announce "10 min"
        // or "5 min" right after it was started.
        for (int minutes : new int[]{10, 5, 1}) {
            // Example: a 15-minute countdown announces 10, 5 and 1 minutes, a 10-minute countdown
            // only 5 and 1, and a 1-minute countdown none.
            if (minutes >= countdownMinutes()) continue;
            if (left > 0 && left <= minutes * 60_000L && this.countdownRemindersSent.add(minutes)) {
                Msg.broadcast(this.server, Msg.info("The tournament starts in " + minutes + " min! ")
                        .append(Msg.button("Check my team", "/tournament check",
                                "See if your party meets the rules", ChatFormatting.AQUA)));
            }
        }
        if (left > 0) return;

        // Countdown finished: start or wait, depending on who is still online.
        this.countdownEndsAt = 0;
        // An admin may have cleared the waiting rule, or a tournament may have started, during the
        // countdown.
        if (this.tournament != null || this.store.data.waitingRule == null) return;
        // The waiting rule is kept. The waiting block in scheduleTick starts a fresh countdown
        // only when the count is back up, which it is not during this tick.
        if (online() < minOnline()) {
            Msg.broadcast(this.server, Msg.bad("Only " + online() + "/" + minOnline()
                    + " players are online now, so the tournament waits. "
                    + "The countdown restarts when " + minOnline() + " are on."));
            return;
        }
        openWaiting();
    }

    private void openWaiting() {
        // The waiting rule is taken out of the store before the start, so it is consumed whether
        // or not startTournament builds a view.
        DailyRule rule = this.store.data.waitingRule;
        this.store.data.waitingRule = null;
        this.store.markDirty();
        if (rule != null) startTournament(rule);
    }

    private void startTournament(DailyRule rule) {
        // RuleView.of returns null when the stored rule no longer fits the current rules; the
        // replacement is also recorded in recentRuleIds through newRule.
        RuleView view = RuleView.of(rule, this.config.rules);
        if (view == null) {
            // Stale rule after a config change: replace it with a fresh one.
            view = RuleView.of(newRule("replacement-" + System.currentTimeMillis(), LocalDate.now(zone())),
                    this.config.rules);
        }
        // If even a fresh rule cannot be viewed, tournament stays null, which adminStart uses to
        // report failure.
        if (view == null) {
            PelviNo.LOG.error("[PelviNo] Could not build a rule; check rules.json.");
            return;
        }
        this.tournament = new Tournament(this, view, System.currentTimeMillis());
        this.tournament.announceOpen();
    }

    // ==================== REMINDERS AND RULE REVEAL ====================

    private void remindBeforeSlot(Slot slot, long secondsUntil, ZonedDateTime now) {
        // No slot reminders while a tournament runs or a countdown is in progress.
        if (this.tournament != null || this.countdownEndsAt > 0 || cfg().announceMinutesBefore == null) return;
        for (Integer minutes : cfg().announceMinutesBefore) {
            if (minutes == null || minutes <= 0) continue;
            String key = slot.key + "@" + minutes;
            // Each mark has a 120-second window. Example: for 30 minutes it fires once
            // secondsUntil is in (1680, 1800], and reminded blocks repeats inside that window.
            if (secondsUntil <= minutes * 60L && secondsUntil > minutes * 60L - 120
                    && this.reminded.add(key)) {
                // Example: 90 gives "1h 30m", 120 gives "2h", and 45 gives "45 min".
                String when = minutes >= 60
                        ? (minutes / 60) + "h" + (minutes % 60 == 0 ? "" : " " + (minutes % 60) + "m")
                        : minutes + " min";
                Msg.broadcast(this.server, Msg.tag().append(Msg.text("Tournament in " + when + " ("
                        + slot.time.toLocalTime().format(SLOT_TIME) + ")! It needs " + minOnline()
                        + " players online.", ChatFormatting.GOLD)));
                // The format title is added only when pendingView returns a rule.
                RuleView view = pendingView();
                if (view != null) Msg.broadcast(this.server, Msg.line(view.title()));
                Msg.broadcast(this.server, checkButtonLine());
            }
        }
    }

    private DailyRule newRule(String slotKey, LocalDate date) {
        DailyRule rule = RuleGenerator.generate(this.config.rules, this.store.data.recentRuleIds,
                date, slotKey, this.rnd);
        // Remember the whole combination (main format + twists) so it is not repeated soon.
        this.store.data.recentRuleIds.addAll(RuleGenerator.idsOf(rule));
        // Example: recentRuleMemory 3 and maxTwists 2 keep 3 × (1 + 2) = 9 ids. maxTwists below 1
        // counts as 1, and a memory of 0 empties the list after each roll. The oldest ids sit at
        // the front and are removed first.
        int keep = Math.max(0, this.config.rules.recentRuleMemory) * (1 + Math.max(1, this.config.rules.maxTwists));
        while (this.store.data.recentRuleIds.size() > keep) this.store.data.recentRuleIds.remove(0);
        this.store.markDirty();
        return rule;
    }

    /** Rules for the next slot are rolled in advance so teams can be built from them. */
    private void ensurePendingRule(Slot slot) {
        DailyRule pending = this.store.data.pendingRule;
        // The pending rule is reused only for the same slot key and only while it still fits the
        // current rules. Otherwise it is rerolled, and announcedRuleSlot is reset so the new rule
        // gets revealed.
        if (pending != null && slot.key.equals(pending.slotKey)
                && RuleView.of(pending, this.config.rules) != null) {
            return;
        }
        this.store.data.pendingRule = newRule(slot.key, slot.time.toLocalDate());
        this.store.data.announcedRuleSlot = "";
    }

    private void maybeRevealRule(Slot slot, ZonedDateTime now, long nowMs) {
        // Revealed once per slot key. Because announcedRuleSlot is set only after the checks pass,
        // a reveal blocked by the quiet period or a countdown is retried every second.
        if (slot.key.equals(this.store.data.announcedRuleSlot)) return;
        if (this.tournament != null || this.countdownEndsAt > 0 || nowMs < this.quietUntil) return;
        RuleView view = pendingView();
        if (view == null) return;

        this.store.data.announcedRuleSlot = slot.key;
        this.store.markDirty();
        Msg.broadcast(this.server, Msg.tag().append(Msg.text(
                "Next tournament: " + whenText(slot.time, now) + ". Rules revealed!", ChatFormatting.GOLD)
                .withStyle(ChatFormatting.BOLD)));
        for (Component line : describeRule(view)) Msg.broadcast(this.server, line);
        Msg.broadcast(this.server, checkButtonLine());
    }

    // ==================== VIEWS ====================

    public RuleView pendingView() {
        // Null both when no rule is pending and when the pending rule no longer fits the rules.
        return this.store.data.pendingRule == null ? null
                : RuleView.of(this.store.data.pendingRule, this.config.rules);
    }

    private RuleView waitingView() {
        if (this.store.data.waitingRule == null) return null;
        // A stale waiting rule is rerolled under its old slot key, dated today; newRule marks the
        // store dirty.
        RuleView view = RuleView.of(this.store.data.waitingRule, this.config.rules);
        if (view == null) {
            this.store.data.waitingRule = newRule(this.store.data.waitingRule.slotKey, LocalDate.now(zone()));
            view = RuleView.of(this.store.data.waitingRule, this.config.rules);
        }
        return view;
    }

    /** The rule a player should plan for now (waiting tournament or next scheduled one). */
    public RuleView upcomingView() {
        // A waiting tournament comes first because it is the next one to be played.
        RuleView waiting = waitingView();
        if (waiting != null) return waiting;
        // While scheduling is off, no new rule is rolled; only an already pending one is shown.
        if (!cfg().enabled || this.configBroken) return pendingView();
        // Do not reveal a rule earlier than the normal reveal window just because a
        // player asked first.
        ZonedDateTime now = ZonedDateTime.now(zone());
        Slot slot = nextSlot(now);
        if (slot == null) return null;
        // Returning null makes statusLines print the reveal-hours hint instead of a rule.
        if (Duration.between(now, slot.time).getSeconds() > revealSeconds()) return null;
        // Asking inside the reveal window may roll the pending rule early, as a side effect.
        ensurePendingRule(slot);
        return pendingView();
    }

    public List<Component> describeRule(RuleView v) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("  Format: ").withStyle(ChatFormatting.GRAY)
                .append(Msg.text(v.title(), ChatFormatting.WHITE)));
        for (String twist : v.twistLines()) {
            lines.add(Component.literal("  Twist: ").withStyle(ChatFormatting.GRAY)
                    .append(Msg.text(twist, ChatFormatting.AQUA)));
        }
        // A scaled format shows the common battle level; otherwise the level cap and the heal
        // setting are shown.
        if (v.isScaled()) {
            lines.add(Msg.line("Everyone battles at level " + v.format.levelScale
                    + ". Your real Pok\u00e9mon aren't damaged."));
        } else {
            // A maxLevel of 0 or below means no cap is mentioned.
            String cap = v.format.maxLevel > 0 ? " (max level " + v.format.maxLevel + ")" : "";
            lines.add(Msg.line("Real levels" + cap + ": your Pok\u00e9mon battle as they are. "
                    + (cfg().healBeforeMatch ? "Teams are healed before each match."
                    : "Damage carries over, so heal between matches.")));
        }
        return lines;
    }

    private Component checkButtonLine() {
        return Component.literal("  ").append(Msg.button("Check my team", "/tournament check",
                "See if your party meets the rules", ChatFormatting.AQUA));
    }

    private static String whenText(ZonedDateTime at, ZonedDateTime now) {
        // Counts calendar days, not elapsed time. Example: from 23:55, a slot at 00:10 reads
        // "tomorrow" although it is 15 minutes away. Two or more days give the English weekday
        // name.
        long days = ChronoUnit.DAYS.between(now.toLocalDate(), at.toLocalDate());
        String day;
        if (days == 0) day = "today";
        else if (days == 1) day = "tomorrow";
        else day = at.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        return day + " at " + at.toLocalTime().format(SLOT_TIME);
    }

    public String nextTimeText() {
        // Checked in this order, so a disabled and broken config reports "turned off".
        if (!cfg().enabled) return "Scheduled tournaments are turned off.";
        if (this.configBroken) return "Scheduled tournaments are paused (config error).";
        ZonedDateTime now = ZonedDateTime.now(zone());
        Slot slot = nextSlot(now);
        if (slot == null) return "No tournaments are scheduled.";
        return "Next tournament: " + whenText(slot.time, now) + " (in "
                + Msg.duration(Duration.between(now, slot.time).toMillis()) + ").";
    }

    /** Info screen content for /tournament. */
    public List<Component> statusLines(ServerPlayer viewer) {
        List<Component> lines = new ArrayList<>();
        if (this.tournament != null) {
            lines.add(Msg.tag().append(Msg.text("Current tournament", ChatFormatting.GOLD)));
            lines.addAll(describeRule(this.tournament.rule));
            lines.addAll(this.tournament.status(viewer == null ? null : viewer.getUUID()));
        } else if (this.store.data.waitingRule != null) {
            RuleView view = waitingView();
            // The time left is computed from the wall clock at the moment of the call.
            lines.add(this.countdownEndsAt > 0
                    ? Msg.info("The tournament starts in " + Msg.duration(this.countdownEndsAt - System.currentTimeMillis()) + "!")
                    : Msg.info("A tournament is waiting for players: " + online() + "/" + minOnline()
                    + " online. When " + minOnline() + " are on, a " + countdownMinutes() + "-minute countdown starts."));
            if (view != null) lines.addAll(describeRule(view));
        }
        lines.add(Msg.info(nextTimeText()));
        // The upcoming rule is shown only when nothing is running or waiting; if it is not yet
        // revealable, only the reveal-hours hint appears.
        if (this.tournament == null && this.store.data.waitingRule == null) {
            RuleView next = upcomingView();
            if (next != null) {
                lines.addAll(describeRule(next));
            } else {
                lines.add(Msg.line("Its rules are revealed " + cfg().announceRuleHoursBefore + "h before."));
            }
        }
        return lines;
    }

    // ==================== LOGIN ====================

    /** Called when a player joins: grant queued rewards and show a quick reminder. */
    public void onLogin(ServerPlayer player) {
        // Removing the entry means the rewards are handed out only on this login, and the
        // immediate save keeps the on-disk copy from still holding them.
        List<TourneyData.PendingReward> pending = this.store.data.pendingRewards.remove(player.getUUID().toString());
        if (pending != null && !pending.isEmpty()) {
            this.store.markDirty();
            Msg.send(player, Msg.good("You have tournament rewards waiting!"));
            for (TourneyData.PendingReward pr : pending) {
                List<String> given = this.rewards.grant(player, pr.placement, RewardContext.of(pr));
                this.rewards.sendSummary(player, RewardService.placementName(pr.placement).getString(), given);
            }
            this.store.save();
        }

        // Admins get this warning even when the next-tournament login message is turned off.
        if (this.configBroken && player.hasPermissions(cfg().adminPermissionLevel)) {
            Msg.send(player, Msg.bad("PelviNo config has errors; scheduled tournaments are paused. "
                    + "See the server log, then /tournament reload."));
        }
        if (!cfg().showNextTournamentOnLogin || !cfg().enabled || this.configBroken) return;
        // Only the first matching case is shown: signup open, then countdown, then waiting
        // tournament, then next slot.
        if (this.tournament != null && this.tournament.phase == Tournament.Phase.SIGNUP) {
            Msg.send(player, Msg.info("A tournament is open for signups! ")
                    .append(Msg.button("Join", "/tournament join", "Sign up", ChatFormatting.GREEN)));
        } else if (this.countdownEndsAt > 0) {
            Msg.send(player, Msg.info("A tournament starts in "
                    + Msg.duration(this.countdownEndsAt - System.currentTimeMillis()) + "! ")
                    .append(Msg.button("Info", "/tournament", "Rules and details", ChatFormatting.YELLOW)));
        } else if (this.store.data.waitingRule != null && this.tournament == null) {
            Msg.send(player, Msg.info("A tournament is waiting for players (" + online() + "/" + minOnline()
                    + " online). ").append(Msg.button("Info", "/tournament", "Rules and details", ChatFormatting.YELLOW)));
        } else if (this.tournament == null) {
            // upcomingView can roll the pending rule, and both it and the slot must exist before
            // the line is sent.
            RuleView next = upcomingView();
            ZonedDateTime now = ZonedDateTime.now(zone());
            Slot slot = nextSlot(now);
            if (next != null && slot != null) {
                Msg.send(player, Msg.info("Next tournament " + whenText(slot.time, now) + ": " + next.title() + " ")
                        .append(Msg.button("Info", "/tournament", "Rules and details", ChatFormatting.YELLOW)));
            }
        }
    }

    // ==================== REWARDS ====================

    /** Give a placement reward now if the player is online, otherwise queue it for login. */
    public void grantOrQueue(UUID id, String placement, RewardContext ctx) {
        ServerPlayer p = player(id);
        // Offline players get the reward queued under their UUID string; onLogin grants it and
        // then clears it.
        if (p == null) {
            this.store.data.pendingRewards.computeIfAbsent(id.toString(), k -> new ArrayList<>())
                    .add(ctx.toPending(placement));
            this.store.markDirty();
            return;
        }
        List<String> given = this.rewards.grant(p, placement, ctx);
        this.rewards.sendSummary(p, RewardService.placementName(placement).getString(), given);
    }

    // ==================== BATTLE HOOKS ====================

    public void onBattleVictory(UUID battleId, List<UUID> winners) {
        // Battle results are ignored when no tournament is running.
        if (this.tournament != null) this.tournament.onVictory(battleId, winners);
    }

    public void onBattleFled(UUID battleId, UUID player) {
        if (this.tournament != null) this.tournament.onFled(battleId, player);
    }

    // ==================== ADMIN API ====================

    /** Start a tournament right now. Returns null on success, otherwise an error message. */
    public String adminStart() {
        if (this.tournament != null) return "A tournament is already running.";
        DailyRule rule = this.store.data.waitingRule;
        // A waiting rule is preferred and its countdown cancelled. Otherwise a "manual-" key is
        // used, which is not written to lastFiredSlot, so the schedule is unaffected.
        if (rule != null) {
            this.store.data.waitingRule = null;
            this.countdownEndsAt = 0;
        } else {
            rule = newRule("manual-" + System.currentTimeMillis(), LocalDate.now(zone()));
        }
        this.store.markDirty();
        startTournament(rule);
        // Success is read from whether startTournament set the tournament.
        return this.tournament == null ? "Could not build a rule. Check rules.json." : null;
    }

    public boolean adminStop() {
        if (this.tournament != null) {
            this.tournament.cancel("stopped by an admin");
            this.tournament = null;
            return true;
        }
        // Only the waiting rule and countdown are cleared; pendingRule stays, so the next slot
        // still fires with its rule.
        if (this.store.data.waitingRule != null || this.countdownEndsAt > 0) {
            this.store.data.waitingRule = null;
            this.countdownEndsAt = 0;
            this.store.markDirty();
            Msg.broadcast(this.server, Msg.bad("The upcoming tournament was cancelled by an admin."));
            return true;
        }
        return false;
    }

    /** Roll a fresh rule for the waiting tournament, or for the next slot. */
    public RuleView adminReroll() {
        if (this.store.data.waitingRule != null) {
            // The rerolled waiting rule keeps its slot key but is dated today.
            this.store.data.waitingRule = newRule(this.store.data.waitingRule.slotKey, LocalDate.now(zone()));
            return waitingView();
        }
        Slot slot = nextSlot(ZonedDateTime.now(zone()));
        String key = slot != null ? slot.key : "manual-" + System.currentTimeMillis();
        LocalDate date = slot != null ? slot.time.toLocalDate() : LocalDate.now(zone());
        this.store.data.pendingRule = newRule(key, date);
        // Resetting this lets maybeRevealRule announce the rerolled rule again within the reveal
        // window; the returned view may be null if the new rule does not fit.
        this.store.data.announcedRuleSlot = "";
        return pendingView();
    }

    /** Reload configs. Returns all errors and warnings; empty = success. */
    public List<String> reload() {
        List<String> errors = this.config.load();
        // Recomputed on each reload, so a fixed config resumes scheduling at once. Rule warnings
        // are returned but do not set configBroken.
        this.configBroken = !errors.isEmpty();
        List<String> out = new ArrayList<>(errors);
        RuleGenerator.validate(this.config.rules).forEach(w -> out.add("rules.json: " + w));
        // A pending rule that no longer fits rules.json is dropped.
        if (this.store.data.pendingRule != null
                && RuleView.of(this.store.data.pendingRule, this.config.rules) == null) {
            this.store.data.pendingRule = null;
            this.store.markDirty();
        }
        return out;
    }

    public void shutdown() {
        // A running tournament is not saved; it is simply discarded.
        this.tournament = null;
        this.store.save();
    }
}
