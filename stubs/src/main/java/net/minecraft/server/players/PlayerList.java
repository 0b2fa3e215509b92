// Stand-in for Minecraft's PlayerList: who is online; not the real game.
package net.minecraft.server.players;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.put(player.getUUID(), player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player.getUUID());
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players.values()) {
            if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public List<ServerPlayer> getPlayers() {
        return new ArrayList<>(players.values());
    }

    /** Every online player receives it; the console shows it once. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        // The overlay flag is ignored here, whereas Minecraft shows an overlay message on the
        // action bar instead of in chat.
        for (ServerPlayer p : players.values()) p.received.add(message.getString());
        server.console("[all] " + message.getString());
    }
}
