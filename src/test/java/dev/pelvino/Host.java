package dev.pelvino;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;

/** The stand-in server main in a temporary run folder, driven line by line as a person would. */
public final class Host implements AutoCloseable {

    /** No schedule, two signups are enough. */
    public static final String CONFIG = "{\"schedule\": [], \"minParticipants\": 2}";
    /** One format and no twists, so any party of one to six Pokémon passes. */
    public static final String RULES = "{\"minTwists\": 0, \"maxTwists\": 0, \"weeklySpecial\": {\"enabled\": false},"
            + " \"formats\": [{\"id\": \"cup\", \"name\": \"Test Cup\"}]}";

    public final Path dir;
    public final Main main;

    /** Writes the given config files (name, content, ...) before the start. */
    public Host(Path dir, String... files) throws Exception {
        this.dir = dir;
        Path config = dir.resolve("config/pelvino");
        Files.createDirectories(config);
        // Arguments come as name, content pairs; an odd count fails on the last name.
        for (int i = 0; i < files.length; i += 2) Files.writeString(config.resolve(files[i]), files[i + 1]);
        // The files exist before the server starts, so the first config load reads them.
        this.main = new Main(dir);
    }

    /** CONFIG and RULES, then the given files. */
    public static Host plain(Path dir, String... files) throws Exception {
        String[] all = new String[files.length + 4];
        // Defaults are written first, so a caller file with the same name overwrites them.
        System.arraycopy(new String[]{"config.json", CONFIG, "rules.json", RULES}, 0, all, 0, 4);
        System.arraycopy(files, 0, all, 4, files.length);
        return new Host(dir, all);
    }

    public TourneyService svc() {
        return PelviNo.service();
    }

    public Host run(String... lines) {
        for (String line : lines) main.handle(line);
        return this;
    }

    public Host seconds(int n) {
        // Twenty ticks make one second.
        for (int i = 0; i < n * 20; i++) main.tick();
        return this;
    }

    public ServerPlayer player(String name) {
        return main.server.getPlayerList().getPlayerByName(name);
    }

    public List<String> said(String name) {
        return player(name).received;
    }

    public boolean heard(String name, String text) {
        return said(name).stream().anyMatch(s -> s.contains(text));
    }

    public int count(String name, String item) {
        return player(name).getInventory().countItem(BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(item)));
    }

    /** Logs players in, each with a one-Pokémon party; the first is an op. */
    public Host players(String... names) {
        for (int i = 0; i < names.length; i++) {
            // Only the first name gets op, so later players can't use admin commands.
            run("login " + names[i] + (i == 0 ? " op" : ""), "party " + names[i] + " pikachu");
        }
        return this;
    }

    /** Opens a tournament that the given players join, and closes its signups. */
    public Host bracket(String... names) {
        players(names).run("as " + names[0] + " /tournament start");
        for (String name : names) run("as " + name + " /tournament join");
        // An hour ahead is past the signup window, so signups close and the first round is paired
        // now.
        svc().tournament.tickSecond(System.currentTimeMillis() + 3_600_000L);
        return this;
    }

    /** The opponent named in the player's latest match message. */
    public String opponent(String name) {
        List<String> lines = said(name);
        // Newest first, so a later round's pairing wins over an earlier one.
        for (int i = lines.size() - 1; i >= 0; i--) {
            String s = lines.get(i);
            int at = s.indexOf("Your match: vs ");
            // 15 is the length of "Your match: vs "; the name runs up to the next period.
            if (at >= 0) return s.substring(at + 15, s.indexOf('.', at));
        }
        // Null if no pairing message has arrived, as for a player who has a bye.
        return null;
    }

    @Override
    public void close() {
        main.stop();
    }
}
