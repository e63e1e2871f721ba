// Stand-in for Minecraft's client (the game can't be had here).
package net.minecraft.client;

import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;

import stubs.launcher.ClientHost;
import stubs.launcher.Launcher;
import stubs.launcher.RenderHost;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public LocalPlayer player;
    public Screen screen;
    private ClientPacketListener connection;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<AbstractClientPlayer> knownPlayers = new CopyOnWriteArrayList<>();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, ClientHost.GUI_WIDTH, ClientHost.GUI_HEIGHT);
        Launcher.out("[screen] " + (next == null ? "none" : next.getClass().getSimpleName()));
    }

    /** Queues the task for the game thread's next client tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the tasks queued so far; the host calls it on the game thread. */
    public void runTasks() {
        // Only tasks queued before this call starts are run; tasks they queue wait for the next
        // call. The game runs an execute call made on its own thread at once when no task is
        // running, but here every task waits for this.
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("Error executing task on Client: " + e);
                e.printStackTrace();
            }
        }
    }

    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public TextureManager getTextureManager() { return textureManager; }

    public CompletableFuture<Void> reloadResourcePacks() {
        RenderHost.reloadResourcePacks();
        return CompletableFuture.completedFuture(null);
    }

    /** The players this client knows: the local player first, then the others that joined. */
    public List<AbstractClientPlayer> knownPlayers() { return knownPlayers; }
}
