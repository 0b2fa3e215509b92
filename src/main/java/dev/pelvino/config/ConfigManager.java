/*
 * Reads three JSON settings files from one folder into public fields that callers read after
 * load(). load() first seeds any absent file, plus a README, from bundled resources. It then
 * parses each file through loadOne, which falls back to the value from the previous load or to
 * loadBundled. Most problems are collected as messages rather than thrown, so a reload can leave
 * some fields on old values while others update.
 */
package dev.pelvino.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.pelvino.PelviNo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the three config JSON files from the config folder, writing the bundled defaults for any
 * missing file first. A file that cannot be read keeps the last good version, or falls back to the
 * bundled default.
 */
public final class ConfigManager {

    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * README.txt is only seeded here; load() never parses it.
     */
    private static final String[] FILES = {"config.json", "rules.json", "rewards.json", "README.txt"};

    private final Path dir;

    public GeneralConfig general;
    public RulesConfig rules;
    public RewardsConfig rewards;

    public ConfigManager(Path dir) {
        this.dir = dir;
    }

    public List<String> load() {
        List<String> errors = new ArrayList<>();
        // One try covers the whole loop, so a failing copy stops the seeding of every later file;
        // loadOne then reports each file that is still missing and falls back.
        try {
            Files.createDirectories(dir);
            for (String name : FILES) {
                Path target = dir.resolve(name);
                if (!Files.exists(target)) {
                    copyDefault(name, target);
                }
            }
        } catch (Exception e) {
            errors.add("Could not create config folder " + dir + ": " + e.getMessage());
        }

        general = loadOne("config.json", GeneralConfig.class, general, errors);
        rules = loadOne("rules.json", RulesConfig.class, rules, errors);
        rewards = loadOne("rewards.json", RewardsConfig.class, rewards, errors);

        // rules and rewards are never null here, because loadOne returns a parsed value, the
        // previous value, or a bundled or constructed default.
        if (rules.formats == null || rules.formats.isEmpty()) {
            errors.add("rules.json has no formats.");
        }
        if (rewards.placements == null || rewards.placements.isEmpty()) {
            errors.add("rewards.json has no placements.");
        }
        // An empty list means every file parsed and has formats and placements.
        return errors;
    }

    private <T> T loadOne(String name, Class<T> type, T previous, List<String> errors) {
        Path file = dir.resolve(name);
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            T value = GSON.fromJson(r, type);
            // Gson yields null for an empty file; throwing sends that case into the same fallback
            // as a parse error.
            if (value == null) {
                throw new JsonParseException("file is empty");
            }
            return value;
        } catch (Exception e) {
            errors.add(name + " could not be read (" + e.getMessage() + "). "
                    + (previous != null ? "Keeping the last good version." : "Using built-in defaults."));
            if (previous != null) {
                return previous;
            }
            // Fall back to the bundled default so the mod still starts.
            return loadBundled(name, type);
        }
    }

    private <T> T loadBundled(String name, Class<T> type) {
        try (InputStream in = PelviNo.class.getResourceAsStream("/pelvino/defaults/" + name)) {
            if (in != null) {
                T value = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
                if (value != null) {
                    return value;
                }
            }
        } catch (Exception e) {
            PelviNo.LOG.error("[PelviNo] Built-in default {} is unreadable", name, e);
        }
        // Reached when the resource is absent, unreadable or parses to null; the no-argument
        // constructor gives the field initialisers' values.
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create default " + type.getSimpleName(), e);
        }
    }

    private void copyDefault(String name, Path target) throws Exception {
        try (InputStream in = PelviNo.class.getResourceAsStream("/pelvino/defaults/" + name)) {
            // For a JSON file, a missing resource leaves no file on disk, so loadOne's read fails
            // and it takes the fallback.
            if (in != null) {
                Files.copy(in, target);
            }
        }
    }
}
