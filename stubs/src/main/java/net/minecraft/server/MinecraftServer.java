// Stand-in for Minecraft's MinecraftServer: players, commands, the task queue and the run folder;
// not the real game.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MinecraftServer {
    private final Path runDir;
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(Path runDir) {
        this.runDir = runDir;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** Queues the task for the server thread's next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs what was queued before this call. */
    public void runQueuedTasks() {
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
    }

    public Path getWorldPath(LevelResource resource) {
        // The world folder is always "world" here, while Minecraft takes it from the level-name
        // setting.
        return runDir.resolve("world").resolve(resource.id()).normalize();
    }

    /** The console: permission level 4, output to the server console. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, false);
    }

    public void console(String line) {
        System.out.println(line);
    }
}
