/*
 * Builds the Brigadier tree for the tournament command and routes every executable node through
 * guard, which looks up the current service, refuses when there is none, and turns unexpected
 * errors into a logged failure message. Player leaves check the tournament state held on the
 * service and hand the player to the tournament object, while admin leaves are hidden behind
 * isAdmin and call the service's admin methods, reporting refusals as failures. Each handler
 * returns 1 when it acted and 0 when it refused, which is the count Brigadier reports back.
 */
package dev.pelvino.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.pelvino.PelviNo;
import dev.pelvino.TourneyService;
import dev.pelvino.data.TourneyData;
import dev.pelvino.rewards.RewardContext;
import dev.pelvino.rewards.RewardService;
import dev.pelvino.rules.RuleView;
import dev.pelvino.tournament.Tournament;
import dev.pelvino.util.Msg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Everything under /tournament. Each leaf delegates to {@link TourneyService},
 * and {@link #guard} catches unexpected exceptions so one bad command is logged
 * instead of propagating. The admin permission level is read from the live config
 * in the require clause, so a reload applies.
 */
public final class TourneyCommand {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private TourneyCommand() {}

    /**
     * Running the bare root does the same as "info". The skip and testreward literals have no
     * executes of their own, so they only run once the player argument (and, for testreward, the
     * placement) is given.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("tournament")
                .executes(c -> guard(c, TourneyCommand::info))
                .then(Commands.literal("info").executes(c -> guard(c, TourneyCommand::info)))
                .then(Commands.literal("join").executes(c -> guard(c, TourneyCommand::join)))
                .then(Commands.literal("leave").executes(c -> guard(c, TourneyCommand::leave)))
                .then(Commands.literal("ready").executes(c -> guard(c, TourneyCommand::ready)))
                .then(Commands.literal("check").executes(c -> guard(c, TourneyCommand::check)))
                .then(Commands.literal("leaderboard").executes(c -> guard(c, TourneyCommand::leaderboard)))
                // Admin
                .then(Commands.literal("start").requires(TourneyCommand::isAdmin)
                        .executes(c -> guard(c, TourneyCommand::start)))
                .then(Commands.literal("stop").requires(TourneyCommand::isAdmin)
                        .executes(c -> guard(c, TourneyCommand::stop)))
                .then(Commands.literal("reload").requires(TourneyCommand::isAdmin)
                        .executes(c -> guard(c, TourneyCommand::reload)))
                .then(Commands.literal("reroll").requires(TourneyCommand::isAdmin)
                        .executes(c -> guard(c, TourneyCommand::reroll)))
                .then(Commands.literal("rewards").requires(TourneyCommand::isAdmin)
                        .executes(c -> guard(c, TourneyCommand::rewardReport)))
                .then(Commands.literal("skip").requires(TourneyCommand::isAdmin)
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> guard(c, TourneyCommand::skip))))
                .then(Commands.literal("testreward").requires(TourneyCommand::isAdmin)
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("placement", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                RewardService.PLACEMENTS, b))
                                        .executes(c -> guard(c, TourneyCommand::testReward)))))
        );
    }

    // ------------------------------------------------------------------

    private static boolean isAdmin(CommandSourceStack source) {
        // The service can be null before startup finishes; the check then falls back to level 2,
        // otherwise a config value of 4 means only sources with permission 4 see the admin
        // literals.
        TourneyService svc = PelviNo.service();
        int level = svc == null ? 2 : svc.config.general.adminPermissionLevel;
        return source.hasPermission(level);
    }

    /**
     * Matches the shape of every handler below, so each can be passed as a method reference; it
     * may throw CommandSyntaxException so getPlayerOrException and EntityArgument failures reach
     * guard.
     */
    @FunctionalInterface
    private interface Action { int run(TourneyService svc, CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException; }

    /** Wraps every handler: unexpected failures are logged and reported instead of escaping. */
    private static int guard(CommandContext<CommandSourceStack> ctx, Action action) throws CommandSyntaxException {
        // Without a service no handler runs: the source gets a failure and the command counts as
        // 0.
        TourneyService svc = PelviNo.service();
        if (svc == null) {
            ctx.getSource().sendFailure(Component.literal("Tournaments aren't running yet."));
            return 0;
        }
        try {
            return action.run(svc, ctx);
        } catch (CommandSyntaxException e) {
            throw e;
        } catch (VirtualMachineError e) {
            throw e;
        } catch (Throwable t) {
            // Any other throwable is logged with its stack trace, the sender sees only a generic
            // message, and the command returns 0.
            PelviNo.LOG.error("[PelviNo] Command failed", t);
            ctx.getSource().sendFailure(Component.literal("Something went wrong. Details are in the server log."));
            return 0;
        }
    }

    // ----------------------------------------------------------- player commands

    private static int info(TourneyService svc, CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // getPlayer gives null for a non-player source such as the console, so statusLines may
        // receive a null viewer.
        ServerPlayer viewer = src.getPlayer();
        for (Component line : svc.statusLines(viewer)) src.sendSystemMessage(line);
        // Clickable shortcuts to the check and leaderboard subcommands.
        src.sendSystemMessage(Component.literal("  ")
                .append(Msg.button("Check my team", "/tournament check", "See if your party meets the rules", ChatFormatting.AQUA))
                .append(Component.literal(" "))
                .append(Msg.button("Leaderboard", "/tournament leaderboard", "Top players", ChatFormatting.YELLOW)));
        return 1;
    }

    private static int join(TourneyService svc, CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws for non-player sources; guard rethrows it as a normal command error.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Joining is only accepted while a tournament exists and is in SIGNUP; otherwise the reply
        // includes when the next one is due.
        if (svc.tournament == null || svc.tournament.phase != Tournament.Phase.SIGNUP) {
            Msg.send(player, Msg.bad("There's no tournament signup open right now. " + svc.nextTimeText()));
            return 0;
        }
        svc.tournament.join(player);
        return 1;
    }

    private static int leave(TourneyService svc, CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Only the existence of a tournament is checked here; any phase handling is left to the
        // tournament's own leave method.
        if (svc.tournament == null) {
            Msg.send(player, Msg.bad("There's no tournament running."));
            return 0;
        }
        svc.tournament.leave(player);
        return 1;
    }

    private static int ready(TourneyService svc, CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // As with leave, ready is passed on whatever the phase.
        if (svc.tournament == null) {
            Msg.send(player, Msg.bad("There's no tournament running."));
            return 0;
        }
        svc.tournament.ready(player);
        return 1;
    }

    private static int check(TourneyService svc, CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // A running tournament's rule takes priority; otherwise the upcoming rule is used, which
        // is null until it has been revealed.
        RuleView view = svc.tournament != null ? svc.tournament.rule : svc.upcomingView();
        if (view == null) {
            Msg.send(player, Msg.info("The next rule hasn't been revealed yet. " + svc.nextTimeText()));
            return 0;
        }
        // An empty list means the player's party passes every rule check under the general config.
        List<String> problems = view.check(player, svc.config.general);
        if (problems.isEmpty()) {
            Msg.send(player, Msg.good("Your party meets the rules for " + view.title() + "!"));
        } else {
            Msg.send(player, Msg.bad("Not yet. For " + view.title() + ":"));
            // Cap the list so a long party can't flood the chat.
            problems.stream().limit(8).forEach(p -> Msg.send(player, Msg.line("- " + p)));
        }
        return 1;
    }

    private static int leaderboard(TourneyService svc, CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        List<TourneyData.PlayerStats> all = new ArrayList<>();
        // Players with null stats or zero tournaments played are left off the board.
        for (Map.Entry<String, TourneyData.PlayerStats> e : svc.store.data.players.entrySet()) {
            if (e.getValue() != null && e.getValue().tournaments > 0) all.add(e.getValue());
        }
        // Sorts by titles descending, then points descending: A with 2 titles and 10 points, B
        // with 2 titles and 30 points and C with 3 titles and 0 points come out as C, B, A. Equal
        // pairs keep the map's iteration order because List.sort is stable.
        all.sort(Comparator.<TourneyData.PlayerStats>comparingInt(s -> s.titles).reversed()
                .thenComparing(Comparator.comparingInt((TourneyData.PlayerStats s) -> s.points).reversed()));
        src.sendSystemMessage(Msg.tag()
                .append(Msg.text("Leaderboard", ChatFormatting.GOLD).withStyle(ChatFormatting.BOLD)));
        if (all.isEmpty()) {
            src.sendSystemMessage(Msg.line("No tournaments played yet."));
            return 1;
        }
        int rank = 0;
        for (TourneyData.PlayerStats s : all) {
            // Pre-increment makes the eleventh entry break the loop, so at most 10 lines are sent.
            if (++rank > 10) break;
            src.sendSystemMessage(Msg.line(rank + ". " + s.name + " - " + s.titles + " titles, "
                    + s.runnerUps + " runner-up, " + s.matchWins + " wins, " + s.points + " pts"));
        }
        return 1;
    }

    // ------------------------------------------------------------ admin commands

    private static int start(TourneyService svc, CommandContext<CommandSourceStack> ctx) {
        // A null result means the start went through; any string is the reason it was refused.
        String error = svc.adminStart();
        if (error != null) {
            ctx.getSource().sendFailure(Component.literal(error));
            return 0;
        }
        return 1;
    }

    private static int stop(TourneyService svc, CommandContext<CommandSourceStack> ctx) {
        // False means there was nothing to stop in any state.
        if (!svc.adminStop()) {
            ctx.getSource().sendFailure(Component.literal("There's no tournament running, waiting or counting down."));
            return 0;
        }
        return 1;
    }

    private static int reload(TourneyService svc, CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // reload runs first so that configBroken reflects this reload and not an earlier one.
        List<String> problems = svc.reload();
        if (svc.configBroken) {
            src.sendFailure(Component.literal(
                    "Config has errors; the last good version is still in use and schedules are paused:"));
        } else {
            src.sendSystemMessage(Msg.good("Config reloaded."));
        }
        // Problems from the config reload are listed whether or not the config was accepted.
        problems.forEach(p -> src.sendSystemMessage(Msg.line("- " + p)));
        // Reward-table problems from the reward report are shown here too.
        svc.rewards.report().stream()
                .filter(l -> l.contains("fallback") || l.contains("inactive")
                        || l.contains("no valid") || l.contains("MISSING"))
                .forEach(l -> src.sendSystemMessage(Msg.line(l)));
        return 1;
    }

    private static int reroll(TourneyService svc, CommandContext<CommandSourceStack> ctx) {
        RuleView view = svc.adminReroll();
        ctx.getSource().sendSystemMessage(Msg.good("New rule for the next tournament:"));
        // The heading is sent even when no rule came back, in which case no rule lines follow it.
        if (view != null) svc.describeRule(view).forEach(ctx.getSource()::sendSystemMessage);
        return 1;
    }

    private static int rewardReport(TourneyService svc, CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.sendSystemMessage(Msg.info("Reward check (themed rewards tested as Fire):"));
        // Each report line is sent unfiltered, unlike the reload command's selection.
        svc.rewards.report().forEach(l -> src.sendSystemMessage(Msg.line(l)));
        return 1;
    }

    private static int skip(TourneyService svc, CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        // Short-circuits on a null tournament; otherwise withdraw returns false when the player
        // isn't entered, and the reason string carries their profile name.
        if (svc.tournament == null || !svc.tournament.withdraw(target.getUUID(),
                target.getGameProfile().getName() + " was removed by an admin")) {
            ctx.getSource().sendFailure(Component.literal("That player isn't in the current tournament."));
            return 0;
        }
        return 1;
    }

    private static int testReward(TourneyService svc, CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        String placement = StringArgumentType.getString(ctx, "placement");
        // Suggestions don't limit what a word argument accepts, so the placement is validated
        // against the same list here.
        if (!RewardService.PLACEMENTS.contains(placement)) {
            ctx.getSource().sendFailure(Component.literal(
                    "Placement must be one of " + RewardService.PLACEMENTS));
            return 0;
        }
        // Same rule choice as check; the view passed to RewardContext.of can be null when no rule
        // is known yet.
        RuleView view = svc.tournament != null ? svc.tournament.rule : svc.upcomingView();
        // grant returns the list of rewards given; its size feeds the confirmation, and the
        // target's summary is labelled with the placement's display name plus "(test)".
        List<String> given = svc.rewards.grant(target, placement, RewardContext.of(view));
        svc.rewards.sendSummary(target, RewardService.placementName(placement).getString() + " (test)", given);
        ctx.getSource().sendSystemMessage(Msg.good("Gave " + given.size() + " test rewards to "
                + target.getGameProfile().getName() + "."));
        return 1;
    }
}
