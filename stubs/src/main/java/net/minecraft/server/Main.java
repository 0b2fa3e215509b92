// Stand-in for the dedicated server's main: it does the host's part for this mod and no more.
// It loads the mod's @Mod class, starts a stand-in server in the current folder, ticks it 20
// times a second and reads console lines; see the README for the lines it takes.
package net.minecraft.server;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class Main {
    private static final String MOD_CLASS = "dev.pelvino.PelviNo";
    /** The mod is constructed once per JVM, as the loader does; servers may start again. */
    private static boolean modLoaded;

    public final MinecraftServer server;

    /** Loads the mod if needed and starts a server with runDir as its run folder. */
    public Main(Path runDir) throws ReflectiveOperationException {
        FMLPaths.loadAbsolutePaths(runDir);
        loadMod();
        server = new MinecraftServer(runDir.toAbsolutePath());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    private static synchronized void loadMod() throws ReflectiveOperationException {
        if (modLoaded) return;
        for (String id : new String[]{"minecraft", "neoforge", "cobblemon"}) ModList.get().add(id);
        Class<?> modClass = Class.forName(MOD_CLASS);
        ModList.get().add(modClass.getAnnotation(Mod.class).value());
        // Only a public no-argument constructor is used here. The NeoForge loader can also pass
        // the mod's event bus and container to constructor parameters.
        modClass.getConstructor().newInstance();
        modLoaded = true;
    }

    public static void main(String[] args) throws Exception {
        Main host = new Main(Path.of(""));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // The deadline is counted from the start of each pass, so a slow tick delays every
            // later tick. Minecraft's server keeps a running schedule and catches up instead.
            long next = System.currentTimeMillis() + 50;
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!host.handle(line)) {
                    host.stop();
                    return;
                }
            }
            host.tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    /** One server tick: queued tasks, then the tick event. */
    public void tick() {
        server.runQueuedTasks();
        // Only the Post event is posted here, while NeoForge also posts ServerTickEvent.Pre before
        // each tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
    }

    /** Posts the stopping event; battles still running end with no result. */
    public void stop() {
        // Nothing is saved here, whereas Minecraft's server saves players and worlds when it
        // stops.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.getPlayerList().getPlayers().forEach(Main::endBattleOf);
        server.console("Server stopped.");
    }

    /** Handles one console line; false for "stop". A bad line prints an error. */
    public boolean handle(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "stop" -> {
                    return false;
                }
                case "login" -> login(w[1], w.length > 2 && w[2].equals("op"));
                case "logout" -> logout(player(w[1]));
                case "as" -> run(player(w[1]).createCommandSourceStack(), line.trim().split("\\s+", 3)[2]);
                case "party" -> party(player(w[1]), w);
                case "win", "flee", "noresult" -> endBattle(player(w[1]), w[0]);
                default -> {
                    if (!w[0].startsWith("/")) throw new IllegalArgumentException("Unknown line: " + line.trim());
                    run(server.createCommandSourceStack(), line.trim());
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            server.console("Error: " + (e instanceof IndexOutOfBoundsException ? "missing words in: " + line.trim() : e.getMessage()));
        }
        return true;
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void run(CommandSourceStack source, String command) {
        String text = command.startsWith("/") ? command.substring(1) : command;
        server.getCommands().performCommand(server.getCommands().getDispatcher().parse(text, source), text);
    }

    /** An offline-mode player: the id follows from the name, so it is the same at every login. */
    private void login(String name, boolean op) {
        if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, new GameProfile(id, name), op ? 4 : 0);
        server.getPlayerList().placeNewPlayer(player);
        server.console(name + " joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A battle of a player who leaves ends with no result. */
    private void logout(ServerPlayer player) {
        endBattleOf(player);
        server.getPlayerList().remove(player);
        server.console(player.getGameProfile().getName() + " left the game");
    }

    private static void endBattleOf(ServerPlayer player) {
        PokemonBattle battle = BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(player);
        if (battle != null) battle.end();
    }

    /** party NAME species[:level][@item] ... replaces the whole party, or nothing on a bad word. */
    private void party(ServerPlayer player, String[] w) {
        if (w.length - 2 > PartyStore.SIZE) throw new IllegalArgumentException("A party holds at most " + PartyStore.SIZE);
        List<Pokemon> team = new ArrayList<>();
        for (int i = 2; i < w.length; i++) {
            String[] itemSplit = w[i].split("@", 2);
            String[] levelSplit = itemSplit[0].split(":", 2);
            Species species = PokemonSpecies.getByName(levelSplit[0]);
            if (species == null) throw new IllegalArgumentException("Unknown species: " + levelSplit[0]);
            int level = levelSplit.length > 1 ? Integer.parseInt(levelSplit[1]) : 50;
            if (level < 1 || level > 100) throw new IllegalArgumentException("Level must be 1 to 100: " + w[i]);
            Pokemon pokemon = new Pokemon(species, level);
            if (itemSplit.length > 1) {
                ResourceLocation id = ResourceLocation.tryParse(itemSplit[1]);
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                    throw new IllegalArgumentException("Unknown item: " + itemSplit[1]);
                }
                pokemon.swapHeldItem(new ItemStack(BuiltInRegistries.ITEM.get(id)));
            }
            team.add(pokemon);
        }
        PartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        party.clearParty();
        team.forEach(party::add);
        server.console(player.getGameProfile().getName() + "'s party: " + String.join(" ", List.of(w).subList(2, w.length)));
    }

    private void endBattle(ServerPlayer player, String how) {
        PokemonBattle battle = BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(player);
        if (battle == null) throw new IllegalArgumentException(player.getGameProfile().getName() + " is not in a battle");
        switch (how) {
            case "win" -> battle.win(player.getUUID());
            case "flee" -> battle.flee(player.getUUID());
            default -> battle.end();
        }
        server.console("Battle ended: " + how + " " + player.getGameProfile().getName());
    }
}
