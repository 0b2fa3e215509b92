package dev.pelvino.data;

import dev.pelvino.PelviNo;
import dev.pelvino.config.ConfigManager;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Loads and saves {@link TourneyData} as JSON; callers mark it dirty when they change it. */
public final class DataStore {

    private final Path file;
    public TourneyData data = new TourneyData();
    private boolean dirty;

    public DataStore(Path file) {
        this.file = file;
    }

    /** No file, an empty one or an unreadable one gives fresh data. */
    public void load() {
        // Reset before reading, so a missing or failed file never leaves the previously loaded
        // data in place.
        data = new TourneyData();
        if (!Files.exists(file)) return;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            TourneyData loaded = ConfigManager.GSON.fromJson(r, TourneyData.class);
            // Gson returns null for an empty file; the fresh data is then kept.
            if (loaded != null) data = loaded;
        } catch (Exception e) {
            PelviNo.LOG.error("[PelviNo] Could not read {}; starting with empty data.", file, e);
        }
    }

    /** Writes the file, creating its folder; the data stays dirty when writing fails. */
    public void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, ConfigManager.GSON.toJson(data), StandardCharsets.UTF_8);
            // Cleared only after the write succeeds, so a failed save stays dirty and isDirty
            // still reports it.
            dirty = false;
        } catch (Exception e) {
            PelviNo.LOG.error("[PelviNo] Could not save {}", file, e);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markDirty() {
        dirty = true;
    }
}
