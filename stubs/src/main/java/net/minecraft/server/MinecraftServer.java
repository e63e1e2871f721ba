// Stand-in for Minecraft's (integrated) MinecraftServer (the game can't be had here): players, commands, task queue.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;

import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }

    /** Queues the task for the server thread's next tick; a stopped server drops it. */
    public void execute(Runnable task) {
        if (running) tasks.add(task);
    }

    /** Runs the tasks queued so far (those they queue wait for the next tick). */
    public void runAllTasks() {
        for (int n = tasks.size(); n > 0 && running; n--) {
            Runnable task = tasks.poll();
            try {
                task.run();
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(MinecraftServer.class).error("Error executing task on Server", e);
            }
        }
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null, 4); }

    public void halt() {
        running = false;
        tasks.clear();
    }
}
