// Stand-in for NeoForge's FMLPaths: folders under the run folder; not the real loader.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static Path root = Path.of("").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return root.resolve(relative).normalize();
    }

    /** Set by the host before it loads mods. */
    public static void loadAbsolutePaths(Path rootPath) {
        root = rootPath.toAbsolutePath();
    }
}
