package dev.pelvino.rewards;

import com.mojang.brigadier.ParseResults;

import dev.pelvino.PelviNo;
import dev.pelvino.TourneyService;
import dev.pelvino.config.RewardsConfig;
import dev.pelvino.data.TourneyData;
import dev.pelvino.util.Msg;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Turns a placement + the rule's types and themes into actual items.
 *
 * GUARANTEEs use the VALID REWARD rule: an option may only be used if it
 * can really be handed out right now (item registry / tag / command check)
 * and every {type} in it has an actual type value from the roll context. If
 * an option cannot be used, the next fallback option is used.
 *
 * POKEMON BONUS and JACKPOT choose from a weighted pool. A reward that
 * matches one of the rule's themes has a heavier chance. Recently won
 * rewards are skipped unless nothing else is left (no-repeat memory).
 *
 * Command rewards are run through the server's command SYSTEM, so commands
 * using {player} work too.
 */
public final class RewardService {

    public static final List<String> PLACEMENTS =
            List.of("first", "second", "third", "participation");

    /** Upper limit for item reward counts. */
    private static final int MAX_COUNT = 1000;

    private final TourneyService svc;
    private final Random rnd = new Random();

    public RewardService(TourneyService svc) {
        this.svc = svc;
    }

    // ---- resolved reward helpers ------------------------------------------

    /** A concrete thing to hand out, from any of the four kinds. */
    static final class Resolved {
        Item item;
        int count;
        String command; // set for command rewards, item stays null
        String label;

        private Resolved() {}
    }

    // ---- granting ----------------------------------------------------------

    /**
     * Give everything a placement produces, for the ROLL context that applies
     * to this party. Returns the friendly labels for the summary message.
     */
    public List<String> grant(ServerPlayer player, String placement, RewardContext ctx) {
        RewardsConfig rc = svc.config.rewards;
        List<String> given = new ArrayList<>();
        RewardsConfig.Placement pl = rc.placements == null ? null : rc.placements.get(placement);
        String name = player.getGameProfile().getName();

        if (pl == null) {
            PelviNo.LOG.warn("[PelviNo] rewards.json has no placement '{}'; "
                    + "giving a vanilla fallback.", placement);
            giveFallback(player, placement, given);
            return given;
        }

        // 1. GUARANTEED BASE: every slot must produce something.
        if (pl.guaranteed != null) {
            for (List<RewardsConfig.Option> slot : pl.guaranteed) {
                // One type is rolled for each guaranteed slot and shared by all of that slot's
                // fallback options.
                Resolved r = firstValid(slot, name, ctx.randomType(rnd), null);
                if (r != null) {
                    give(player, r);
                    given.add(r.label);
                } else {
                    PelviNo.LOG.warn("[PelviNo] A guaranteed '{}' reward had no "
                            + "valid option; skipped.", placement);
                }
            }
        }

        // 2. POKEMON BONUS: weighted, type-themed when possible, repeat memory.
        TourneyData.PlayerStats stats =
                svc.store.data.player(player.getUUID(), name);
        Set<String> takenNow = new HashSet<>(); // ids already given in THIS grant
        // A negative configured bonusRolls counts as zero; extraBonusRolls from the context is
        // added on top.
        int rolls = Math.max(0, pl.bonusRolls) + ctx.extraBonusRolls;
        for (int i = 0; i < rolls; i++) {
            Picked picked = pick(rc, pl.bonusPool, name, ctx, stats.recentRewards, takenNow);
            if (picked != null) {
                give(player, picked.resolved);
                given.add(picked.resolved.label);
                // Recording the id stops the same entry from being given twice in one grant.
                takenNow.add(picked.entryId);
                // The id goes into the player's persistent memory, so later grants prefer other
                // entries.
                remember(stats, picked.entryId, rc.noRepeatMemory);
            }
        }

        // 3. JACKPOT: rare extra for the listed placements.
        RewardsConfig.Jackpot jp = rc.jackpot;
        if (jp != null && jp.placements != null && jp.placements.contains(placement)
                && rnd.nextDouble() < jp.chance) {
            // The jackpot gets an empty recent list, so it ignores the no-repeat memory. It still
            // avoids ids given by bonus rolls in this same grant.
            Picked picked = pick(rc, jp.pool, name, ctx, List.of(), takenNow);
            if (picked != null) {
                give(player, picked.resolved);
                given.add("JACKPOT: " + picked.resolved.label);
                Msg.broadcast(svc.server, Msg.tag()
                        .append(Msg.text("JACKPOT! ", ChatFormatting.LIGHT_PURPLE)
                                .withStyle(ChatFormatting.BOLD))
                        .append(Msg.text(name + " won " + picked.resolved.label + "!",
                                ChatFormatting.LIGHT_PURPLE)));
            }
        }

        // Nothing produced at all (every guaranteed AND bonus slot failed):
        // still give a few diamonds so participation is never empty-handed.
        if (given.isEmpty()) giveFallback(player, placement, given);

        // The player's recent-reward list may have changed, so the data store is flagged for
        // saving.
        svc.store.markDirty();
        return given;
    }

    private void giveFallback(ServerPlayer player, String placement, List<String> given) {
        // The fallback scales with placement: 5, 3 and 2 diamonds for the top three, and 1 for any
        // other name.
        int count = switch (placement) {
            case "first" -> 5;
            case "second" -> 3;
            case "third" -> 2;
            default -> 1;
        };
        Resolved r = new Resolved();
        r.item = Items.DIAMOND;
        r.count = count;
        r.label = count + "x Diamond";
        give(player, r);
        given.add(r.label);
    }

    /** Tell the player what they won. Per-player rewards are silent
     *  elsewhere - only jackpots are broadcast. */
    public void sendSummary(ServerPlayer player, String placementName, List<String> given) {
        Msg.send(player, Msg.good("Your " + placementName + " rewards:"));
        for (String g : given) {
            Msg.send(player, Msg.line("+ " + g));
        }
    }

    private static void remember(TourneyData.PlayerStats stats, String entryId,
                                 int memory) {
        stats.recentRewards.add(entryId);
        // A memory of zero or below keeps nothing, so the entry just added is removed again.
        // Oldest ids are dropped first from the front.
        int keep = Math.max(0, memory);
        while (stats.recentRewards.size() > keep) stats.recentRewards.remove(0);
    }

    // ---- weighted pool picking ----------------------------------------------

    record Picked(String entryId, Resolved resolved) {
    }

    private Picked pick(RewardsConfig rc, String poolName, String playerName,
                        RewardContext ctx, List<String> recent, Set<String> takenNow) {
        List<RewardsConfig.Entry> pool = poolName == null || rc.pools == null
                ? null : rc.pools.get(poolName);
        if (pool == null || pool.isEmpty()) return null;

        List<Candidate> candidates = new ArrayList<>();
        for (RewardsConfig.Entry e : pool) {
            // Entries without an id or with a weight of zero or below are never picked. The id is
            // the key for both no-repeat checks.
            if (e == null || e.id == null || e.weight <= 0) continue;
            if (takenNow.contains(e.id)) continue;           // no doubles in one grant
            // A type is rolled per entry and used to fill its {type} placeholders.
            String type = ctx.randomType(rnd);
            Resolved r = firstValid(e.options, playerName, type, null);
            if (r == null) continue;                         // unusable right now

            // Theme may come from the explicit themes list, OR from the
            // reward using a {type} placeholder.
            boolean themed = usesTypeTemplate(e) && type != null;
            if (!themed && e.themes != null) {
                for (String t : e.themes) {
                    if (t != null && ctx.themes.contains(t.toLowerCase(Locale.ROOT))) themed = true;
                }
            }
            // The multiplier is floored at 1.0, so a themed entry never weighs less than its base
            // weight. With weight 4 and a multiplier of 3, a themed entry counts as 12.
            double weight = e.weight * (themed ? Math.max(1.0, rc.themeWeightMultiplier) : 1.0);
            candidates.add(new Candidate(e, r, weight, recent.contains(e.id)));
        }
        // Prefer fresh (not recently won) rewards; if the whole pool is on
        // no-repeat cooldown, just use the whole pool instead of nothing.
        List<Candidate> fresh = candidates.stream().filter(c -> !c.recent()).toList();
        // If every usable entry was won recently, the whole candidate list is used, so the
        // no-repeat memory never empties a roll. Entries already given in this grant stay excluded
        // either way.
        List<Candidate> choice = fresh.isEmpty() ? candidates : fresh;
        if (choice.isEmpty()) return null;

        // Cumulative walk over the weights, e.g. weights 3, 1 and total 4: a roll of 2.5 lands on
        // the first, a roll of 3.5 on the second.
        double total = choice.stream().mapToDouble(Candidate::weight).sum();
        double roll = rnd.nextDouble() * total;
        for (Candidate c : choice) {
            roll -= c.weight();
            if (roll <= 0) return new Picked(c.entry().id, c.resolved());
        }
        // Floating-point rounding can leave the roll slightly above zero after the last
        // subtraction; the last candidate then takes it instead of returning nothing.
        Candidate last = choice.get(choice.size() - 1);
        return new Picked(last.entry().id, last.resolved());
    }

    /** True when the reward's own item/tag/command names a {type}. */
    private static boolean usesTypeTemplate(RewardsConfig.Entry e) {
        if (e.options == null) return false;
        for (RewardsConfig.Option o : e.options) {
            if (o == null) continue;
            if ((o.item != null && o.item.contains("{type}"))
                    || (o.tag != null && o.tag.contains("{type}"))
                    || (o.command != null && o.command.contains("{type}"))) return true;
        }
        return false;
    }

    // ---- resolving ----------------------------------------------------------

    /**
     * First option in a list that can be handed out right now. Both GUARANTEE
     * options and POOL entries use this - a reward is only usable when every
     * {type} in it has a known value. For each option that cannot be used, a
     * short reason is appended to {@code reasons} (for the report).
     */
    private Resolved firstValid(List<RewardsConfig.Option> options, String playerName,
                                String type, List<String> reasons) {
        if (options == null) return null;
        for (RewardsConfig.Option o : options) {
            Resolved r = resolve(o, playerName, type, reasons);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Validate ONE option and return what it gives, or null if it cannot be
     * used right now. This is the VALID REWARD rule in code.
     */
    private Resolved resolve(RewardsConfig.Option o, String playerName, String type,
                             List<String> reasons) {
        if (o == null) return fail(reasons, "empty option");
        // Count is clamped to 1..MAX_COUNT, so a missing, zero or negative count gives 1, and 5000
        // gives 1000.
        int count = Math.max(1, Math.min(MAX_COUNT, o.count));

        // Only the first field that is set counts, in the order item, tag, anyOf, command; any
        // other fields on the option are ignored.
        if (o.item != null) {
            String id = fill(o.item, playerName, type, reasons);
            if (id == null) return null;
            Item item = item(id);
            if (item == null) return fail(reasons, "item not found: " + id);
            return ofItem(item, count);
        }
        if (o.tag != null) {
            // Every '#' is removed, not just a leading one, so "#mod:gems" and "mod:gems" name the
            // same tag.
            String id = fill(o.tag.replace("#", ""), playerName, type, reasons);
            if (id == null) return null;
            ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl == null) return fail(reasons, "bad tag id: " + id);
            var set = BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, rl));
            if (set.isEmpty() || set.get().size() == 0)
                return fail(reasons, "tag missing or empty: #" + id);
            // A tag gives one random member each time it is resolved, so repeated grants can hand
            // out different items.
            Holder<Item> holder = set.get().get(rnd.nextInt(set.get().size()));
            if (holder.value() == Items.AIR) return fail(reasons, "tag contained air: #" + id);
            return ofItem(holder.value(), count);
        }
        if (o.anyOf != null) {
            // Keep the items that exist, pick one at random, fail when none
            // exist. Failures of single ids are not reported.
            List<Item> existing = new ArrayList<>();
            for (String raw : o.anyOf) {
                // A null reasons list here keeps a bad or untyped id from adding to the report.
                // Only the all-missing case is reported.
                String id = raw == null ? null : fill(raw, playerName, type, null);
                Item item = id == null ? null : item(id);
                if (item != null) existing.add(item);
            }
            if (existing.isEmpty()) return fail(reasons, "none of the anyOf items exist");
            return ofItem(existing.get(rnd.nextInt(existing.size())), count);
        }
        if (o.command != null) {
            // A leading slash is removed, because the dispatcher parses commands without it.
            String cmd = fill(o.command.startsWith("/") ? o.command.substring(1) : o.command,
                    playerName, type, reasons);
            if (cmd == null) return null;
            // Commands are checked by parsing when resolved, so a command that does not parse is
            // treated like a missing item and the next fallback is tried.
            if (!commandValid(cmd)) return fail(reasons, "command not available or invalid: /" + cmd);
            Resolved r = new Resolved();
            r.command = cmd;
            r.label = (o.label == null || o.label.isBlank()) ? "/" + cmd : o.label;
            return r;
        }
        return fail(reasons, "option has no item, tag, anyOf or command");
    }

    private static Resolved fail(List<String> reasons, String why) {
        if (reasons != null) reasons.add(why);
        return null;
    }

    /**
     * Fill {type} and {player}. Returns null (does NOT blow up) when {type} is
     * used but the context has no random type, so the caller skips it.
     */
    private static String fill(String s, String playerName, String type, List<String> reasons) {
        String out = s;
        // {type} is checked before {player}, so a missing type stops the fill even when {player}
        // could have been replaced.
        if (out.contains("{type}")) {
            if (type == null) {
                fail(reasons, "only used when the rule has types");
                return null;
            }
            // The type is put in lower case, so "Fire" gives ids like "mod:fire_gem".
            out = out.replace("{type}", type.toLowerCase(Locale.ROOT));
        }
        out = out.replace("{player}", playerName);
        return out;
    }

    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // containsKey is checked first because a registry lookup of an unknown id may return a
        // default instead of null. Air is also rejected, as it cannot be handed out.
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) return null;
        Item item = BuiltInRegistries.ITEM.get(rl);
        return item == Items.AIR ? null : item;
    }

    private static Resolved ofItem(Item item, int count) {
        Resolved r = new Resolved();
        r.item = item;
        r.count = count;
        r.label = count + "x " + new ItemStack(item).getHoverName().getString();
        return r;
    }

    /** Does this command parse against the real command tree (so it can run)? */
    private boolean commandValid(String cmd) {
        try {
            CommandSourceStack source = svc.server.createCommandSourceStack().withSuppressedOutput();
            ParseResults<CommandSourceStack> parse =
                    svc.server.getCommands().getDispatcher().parse(cmd, source);
            // Valid means the whole input was read, nothing failed, and the last node is
            // executable. A command that is only a prefix such as "give" fails this.
            return !parse.getReader().canRead() && parse.getExceptions().isEmpty()
                    && parse.getContext().getLastChild().getCommand() != null;
        } catch (Throwable t) {
            // Any exception while parsing counts as an invalid command, so a bad config entry
            // cannot break the grant.
            return false;
        }
    }

    // ---- giving --------------------------------------------------------------

    private void give(ServerPlayer player, Resolved r) {
        if (r.command != null) {
            // Real command system, run as the server; output suppressed so the
            // dispatch stays quiet.
            CommandSourceStack source = svc.server.createCommandSourceStack().withSuppressedOutput();
            ParseResults<CommandSourceStack> parse =
                    svc.server.getCommands().getDispatcher().parse(r.command, source);
            // The command is parsed again when it runs, not reused from the check, so it runs
            // against the server's command tree at that moment.
            svc.server.getCommands().performCommand(parse, r.command);
            return;
        }
        // Split the count into stacks of at most the item's max stack size.
        int left = r.count;
        // Splitting keeps every ItemStack within its maximum stack size, e.g. 100 ender pearls
        // with a max of 16 become six stacks of 16 and one of 4.
        int maxStack = Math.max(1, new ItemStack(r.item).getMaxStackSize());
        while (left > 0) {
            int n = Math.min(left, maxStack);
            left -= n;
            ItemStack stack = new ItemStack(r.item, n);
            player.getInventory().add(stack);
            // add shrinks the stack by however much fit, so what is left is dropped at the player.
            if (!stack.isEmpty()) player.drop(stack, false); // inventory full - drop the rest
        }
    }

    // ---- report ---------------------------------------------------------------

    /**
     * Check every reward entry once, using a test player and the "fire" type,
     * so broken rules are visible in console instead of failing mid-tourney.
     */
    public List<String> report() {
        RewardsConfig rc = svc.config.rewards;
        List<String> lines = new ArrayList<>();
        // Fixed names stand in for the player and the type, so {player} and {type} options can be
        // checked without a real tournament.
        String testPlayer = "TourneyCheck";

        if (rc.placements != null) {
            for (String placement : PLACEMENTS) {
                RewardsConfig.Placement pl = rc.placements.get(placement);
                if (pl == null) {
                    lines.add(placement + ": MISSING (a few diamonds will be given instead)");
                    continue;
                }
                int slotNo = 0;
                if (pl.guaranteed != null) for (List<RewardsConfig.Option> slot : pl.guaranteed) {
                    slotNo++;
                    List<String> reasons = new ArrayList<>();
                    Resolved r = null;
                    String result;
                    if (slot == null) result = "no valid option!";
                    else {
                        int i = 0;
                        for (RewardsConfig.Option o : slot) {
                            // Runs each option itself, not through firstValid, so the index of the
                            // option that worked can be reported as the fallback number.
                            r = resolve(o, testPlayer, "fire", reasons);
                            if (r != null) break;
                            i++;
                        }
                        result = r == null ? "no valid option!"
                                : (i == 0 ? "OK (" + describe(slot.get(0)) + ")"
                                : "using fallback #" + (i + 1) + " (" + describe(slot.get(i)) + ")");
                    }
                    lines.add(placement + " slot " + slotNo + ": " + result
                            + (reasons.isEmpty() ? "" : " - skipped: " + String.join("; ", reasons)));
                }
            }
        }

        if (rc.pools != null) {
            for (var poolEntry : rc.pools.entrySet()) {
                int ok = 0;
                List<String> bad = new ArrayList<>();
                // The usable count covers non-null entries only, while the total counts the whole
                // list, nulls included.
                for (RewardsConfig.Entry e : poolEntry.getValue()) {
                    if (e == null) continue;
                    List<String> reasons = new ArrayList<>();
                    if (firstValid(e.options, testPlayer, "fire", reasons) != null) ok++;
                    else bad.add(e.id + " (" + String.join("; ", reasons) + ")");
                }
                lines.add("pool '" + poolEntry.getKey() + "': " + ok + "/"
                        + poolEntry.getValue().size() + " usable"
                        + (bad.isEmpty() ? "" : " - inactive: " + String.join(", ", bad)));
            }
        }
        return lines;
    }

    private static String describe(RewardsConfig.Option o) {
        if (o.item != null) return o.item;
        if (o.tag != null) return "#" + o.tag.replace("#", "");
        if (o.anyOf != null) return "one of " + o.anyOf.size() + " items";
        if (o.command != null) return "/" + o.command;
        return "?";
    }

    /** Print the report to the server console. */
    public void logReport() {
        for (String line : report()) {
            PelviNo.LOG.info("[PelviNo] Rewards: {}", line);
        }
    }

    // ---- misc -------------------------------------------------------------------

    public static Component placementName(String placement) {
        return Component.literal(switch (placement) {
            case "first" -> "Champion";
            case "second" -> "Runner-up";
            case "third" -> "Semifinalist";
            default -> "Participation";
        });
    }
}
