/*
 * Connects a tournament service to the server lifecycle: server start creates a TourneyService,
 * server stopping clears and shuts it down, and in between ticks, player logins and Cobblemon
 * battle outcomes are forwarded to whichever service is current. Each handler copies the static
 * service field into a local before checking it, so the null check and the call use the same
 * instance even if stop clears the field in between. Battle events are reduced to plain UUIDs,
 * then replayed on the server thread through the stored server reference.
 */
package dev.pelvino;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;

import dev.pelvino.command.TourneyCommand;
import dev.pelvino.util.Safe;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point for PelviNo.
 *
 * Every event handler runs through {@link Safe#run}, so a failure inside
 * this mod is contained instead of propagating to the caller.
 */
@Mod(PelviNo.MOD_ID)
public final class PelviNo {

    public static final String MOD_ID = "pelvino";
    public static final Logger LOG = LoggerFactory.getLogger("PelviNo");

    /**
     * Volatile so event callbacks and scheduled tasks read the latest value written by start or
     * stop.
     */
    private static volatile TourneyService service;
    private static volatile MinecraftServer currentServer;
    /**
     * Subscriptions outlive a server session, so a second subscribe would add a second listener
     * and deliver each outcome twice; this flag stops that across restarts in one JVM.
     */
    private static boolean cobblemonHooked = false;

    /** Returns the running tournament service, or null outside a server session. */
    public static TourneyService service() {
        return service;
    }

    public PelviNo() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class,
                e -> Safe.run("register commands", () -> TourneyCommand.register(e.getDispatcher())));

        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class,
                e -> Safe.run("server started", () -> start(e.getServer())));

        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class,
                e -> Safe.run("server stopping", PelviNo::stop));

        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> {
            TourneyService s = service;
            if (s != null) {
                Safe.run("tick", s::tick);
            }
        });

        // Forward server player logins to the running service.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            TourneyService s = service;
            if (s != null && e.getEntity() instanceof ServerPlayer player) {
                Safe.run("player login", () -> s.onLogin(player));
            }
        });
    }

    private static void start(MinecraftServer server) {
        currentServer = server;
        // Each server session gets a fresh TourneyService instance.
        service = new TourneyService(server);
        hookCobblemon();
    }

    private static void stop() {
        TourneyService s = service;
        // The field is cleared before shutdown, so ticks, logins and battle tasks that run
        // afterwards see null and skip.
        service = null;
        currentServer = null;
        if (s != null) {
            s.shutdown();
        }
    }

    /** Subscribes to Cobblemon's battle outcome events, once per JVM. */
    private static void hookCobblemon() {
        if (cobblemonHooked) {
            return;
        }
        cobblemonHooked = true;

        CobblemonEvents.BATTLE_VICTORY.subscribe(Priority.NORMAL, event -> {
            Safe.run("battle victory event", () -> {
                UUID battleId = event.getBattle().getBattleId();
                // Collects every player UUID of every winning actor; an actor with no player UUIDs
                // adds nothing, so the list can be empty.
                List<UUID> winners = new ArrayList<>();
                for (BattleActor actor : event.getWinners()) {
                    for (UUID id : actor.getPlayerUUIDs()) {
                        winners.add(id);
                    }
                }
                // Only UUIDs are captured for the deferred task, not the event, and the service is
                // reread when the task runs, so an outcome queued just before stop is dropped.
                onMainThread("handle battle victory", () -> {
                    TourneyService s = service;
                    if (s != null) {
                        s.onBattleVictory(battleId, winners);
                    }
                });
            });
            // Cobblemon's subscribe takes a Kotlin function, so the lambda must return Unit.
            return Unit.INSTANCE;
        });

        CobblemonEvents.BATTLE_FLED.subscribe(Priority.NORMAL, event -> {
            Safe.run("battle fled event", () -> {
                UUID battleId = event.getBattle().getBattleId();
                UUID playerId = event.getPlayer().getUuid();
                onMainThread("handle battle fled", () -> {
                    TourneyService s = service;
                    if (s != null) {
                        s.onBattleFled(battleId, playerId);
                    }
                });
            });
            return Unit.INSTANCE;
        });
    }

    /** Schedules the action on the server thread, if a server is running. */
    private static void onMainThread(String what, Runnable action) {
        MinecraftServer server = currentServer;
        if (server != null) {
            // The action is wrapped in Safe again because the outer Safe.run has already returned
            // when the task runs; with no server the action is silently dropped.
            server.execute(() -> Safe.run(what, action));
        }
    }
}
