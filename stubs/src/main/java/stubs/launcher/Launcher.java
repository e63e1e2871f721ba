// Stand-in for the NeoForge/Minecraft launcher (the game can't be had here): loads the mods, runs the integrated
// server and the 20 TPS game loop, and reads the console verbs.
package stubs.launcher;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.luckperms.LuckPermsStandIn;

/**
 * Runs the game loop on one thread. First, the mods found on the classpath are constructed, each
 * with its own bus, and sent the registration events. Then a server starts, and a daemon thread
 * feeds console lines into a queue. Each 50 ms step ticks server and client, draws one client
 * frame and, unless a wait is pending, performs at most one queued line: either a slash command as
 * the local player or a verb from the shared table. The server, the local player and the operator
 * names are static state that the verbs change.
 */
public final class Launcher {
    private static final Logger LOGGER = LoggerFactory.getLogger("Launcher");
    private static final String MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;";
    private static final String QUIT = "\0quit";
    private static final Map<String, Consumer<String>> VERBS = new LinkedHashMap<>();
    /** Operators by lower-case name, kept across server restarts as ops.json is. */
    private static final Set<String> OPS = new HashSet<>();
    private static volatile MinecraftServer server;
    private static ServerPlayer local;
    private static boolean running;
    private static long holdUntil;

    public static void main(String[] args) throws Exception {
        // Chat glyphs and the mod's Polish log read the same on any console locale.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        run(args, System.in);
        System.exit(0);
    }

    /** Runs the game until `quit` or the end of the input. */
    public static void run(String[] args, InputStream in) throws Exception {
        // The real bus logs through log4j-api, which has no backend here: its simple logger, without the warning.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        int dirArg = Arrays.asList(args).indexOf("--gameDir");
        File gameDir = new File(dirArg >= 0 && dirArg + 1 < args.length ? args[dirArg + 1] : ".").getAbsoluteFile();
        Files.createDirectories(gameDir.toPath());
        ClientHost.start(gameDir);
        List<IEventBus> modBuses = loadMods(gameDir.toPath().resolve("config"));
        for (IEventBus bus : modBuses) {
            bus.post(new RegisterPayloadHandlersEvent());
            ClientHost.registerKeyMappings(bus);
            RenderHost.addLayers(bus);
            RenderHost.addPackFinders(bus);
        }
        LuckPermsStandIn.register();
        startServer();
        registerVerbs();
        ClientHost.registerVerbs(VERBS);
        RenderHost.registerVerbs(VERBS);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                LOGGER.warn("Console closed: {}", e.toString());
            }
            lines.add(QUIT);
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        LOGGER.info("Game ready");
        running = true;
        long next = System.nanoTime();
        while (running) {
            tick();
            // In Minecraft the client draws frames as often as it can between its 20 ticks a
            // second; here exactly one frame is drawn per loop step.
            guard(ClientHost::renderFrame);
            if (System.currentTimeMillis() >= holdUntil) {
                String line = lines.poll();
                if (line == QUIT) running = false;
                else if (line != null) guard(() -> perform(line));
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else next = System.nanoTime();
        }
        if (server != null) stopServer();
        LOGGER.info("Game closed");
    }

    /** Prints one line of what reaches the local client or a command source. */
    public static void out(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }

    /** The local player's chat line, as its client sends it. */
    public static void chat(String text) {
        ServerPlayer player = requireLocal();
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, Component.literal(text)));
        if (event.isCanceled()) return;
        String line = "[chat] <" + player.getGameProfile().getName() + "> " + event.getMessage().getString();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.hasClient()) out(line);
        }
    }

    /** The local player's command line (without the leading slash). */
    public static void command(String line) {
        ServerPlayer player = requireLocal();
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, player, player.getPermissionLevel()), line);
    }

    /** The running integrated server, or null. */
    public static MinecraftServer server() { return server; }

    /**
     * The server's queued tasks and ServerTickEvent.Post run on this loop's thread. In Minecraft
     * the integrated server ticks on its own thread, and NeoForge also posts ServerTickEvent.Pre
     * before each tick, which this code never posts.
     */
    private static void tick() {
        MinecraftServer srv = server;
        if (srv != null) {
            srv.runAllTasks();
            guard(() -> NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(srv)));
        }
        guard(ClientHost::runTasks);
        guard(ClientHost::tick);
    }

    private static void perform(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            command(line.substring(1));
            return;
        }
        int space = line.indexOf(' ');
        String verb = space < 0 ? line : line.substring(0, space);
        Consumer<String> handler = VERBS.get(verb);
        if (handler == null) {
            LOGGER.warn("Unknown verb '{}'; verbs: {}", verb, VERBS.keySet());
            return;
        }
        handler.accept(space < 0 ? "" : line.substring(space + 1));
    }

    private static void registerVerbs() {
        VERBS.put("login", name -> {
            if (local != null) throw new UsageError("Already logged in as " + local.getGameProfile().getName());
            local = addPlayer(name, true);
        });
        VERBS.put("logout", rest -> {
            ServerPlayer player = requireLocal();
            ClientHost.disconnect();
            local = null;
            removePlayer(player);
        });
        VERBS.put("join", name -> addPlayer(name, false));
        VERBS.put("leave", name -> {
            ServerPlayer player = requirePlayer(name);
            if (player == local) throw new UsageError("Use logout for the local player");
            removePlayer(player);
            ClientHost.otherLeft(player.getUUID());
        });
        VERBS.put("op", name -> {
            OPS.add(name.toLowerCase());
            ServerPlayer player = server != null ? server.getPlayerList().getPlayerByName(name) : null;
            if (player != null) applyOp(player);
            out("[cmd] Made " + name + " a server operator");
        });
        VERBS.put("lp", rest -> {
            String[] a = rest.split(" ");
            LuckPermsStandIn.grant(UUIDUtil.createOfflinePlayerUUID(a[0]), a[1]);
            out("[cmd] Granted " + a[1] + " to " + a[0]);
        });
        VERBS.put("give", rest -> {
            String[] a = rest.split(" ");
            ServerPlayer player = requirePlayer(a[0]);
            ResourceLocation id = ResourceLocation.tryParse(a[1]);
            Item item = id != null ? BuiltInRegistries.ITEM.getOptional(id).orElse(null) : null;
            if (item == null) throw new UsageError("Unknown item " + a[1]);
            int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
            player.getInventory().add(new ItemStack(item, count));
            out("[cmd] Gave " + count + " [" + item + "] to " + player.getGameProfile().getName());
        });
        VERBS.put("say", Launcher::chat);
        VERBS.put("console", line -> requireServer().getCommands().performPrefixedCommand(server.createCommandSourceStack(), line));
        VERBS.put("tick", n -> {
            for (int i = Integer.parseInt(n.isEmpty() ? "1" : n); i > 0; i--) tick();
        });
        VERBS.put("wait", s -> holdUntil = System.currentTimeMillis() + (long) (Double.parseDouble(s) * 1000));
        VERBS.put("stop", rest -> stopServer());
        VERBS.put("start", rest -> {
            if (server != null) throw new UsageError("The server is already running");
            startServer();
        });
        VERBS.put("quit", rest -> running = false);
    }

    private static ServerPlayer addPlayer(String name, boolean withClient) {
        MinecraftServer srv = requireServer();
        if (!name.matches("\\w{1,16}")) throw new UsageError("A player name is 1-16 letters, digits or _: '" + name + "'");
        if (srv.getPlayerList().getPlayerByName(name) != null) throw new UsageError(name + " is already online");
        ServerPlayer player = new ServerPlayer(srv, new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name), withClient);
        if (withClient) {
            ClientHost.connect(name, player.getUUID());
            // A client that connects learns of the players already online.
            for (ServerPlayer p : srv.getPlayerList().getPlayers()) ClientHost.otherJoined(p.getGameProfile().getName(), p.getUUID());
        } else ClientHost.otherJoined(name, player.getUUID());
        if (OPS.contains(name.toLowerCase())) applyOp(player);
        srv.getPlayerList().placeNewPlayer(player);
        LOGGER.info("{} joined the game", name);
        return player;
    }

    private static void removePlayer(ServerPlayer player) {
        player.server.getPlayerList().remove(player);
        LOGGER.info("{} left the game", player.getGameProfile().getName());
    }

    private static void applyOp(ServerPlayer player) {
        player.setPermissionLevel(4);
        if (player.hasClient()) ClientHost.setPermissionLevel(4);
    }

    /**
     * Only RegisterCommandsEvent and ServerStartedEvent are posted. NeoForge also posts
     * ServerAboutToStartEvent and ServerStartingEvent while a server starts, so mods here never
     * receive those.
     */
    private static void startServer() {
        MinecraftServer srv = new MinecraftServer();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(srv.getCommands().getDispatcher()));
        server = srv;
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(srv));
        LOGGER.info("Server started");
    }

    /** The local client disconnects, every player leaves, then ServerStoppedEvent. */
    private static void stopServer() {
        MinecraftServer srv = requireServer();
        if (local != null) {
            ClientHost.disconnect();
            local = null;
        }
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            removePlayer(p);
            if (!p.hasClient()) ClientHost.otherLeft(p.getUUID());
        }
        // No ServerStoppingEvent comes before the players are removed, as it does in NeoForge;
        // mods here see only ServerStoppedEvent once the server is already halted.
        srv.halt();
        server = null;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(srv));
        LOGGER.info("Server stopped");
    }

    private static MinecraftServer requireServer() {
        if (server == null) throw new UsageError("The server is not running (start)");
        return server;
    }

    private static ServerPlayer requireLocal() {
        requireServer();
        if (local == null) throw new UsageError("Not logged in (login NAME)");
        return local;
    }

    private static ServerPlayer requirePlayer(String name) {
        ServerPlayer player = requireServer().getPlayerList().getPlayerByName(name);
        if (player == null) throw new UsageError(name + " is not online");
        return player;
    }

    private static void guard(Runnable step) {
        try {
            step.run();
        } catch (UsageError | NumberFormatException | IndexOutOfBoundsException e) {
            LOGGER.warn("Console: {}", e.getMessage());
        } catch (RuntimeException e) {
            LOGGER.error("Error in the game loop", e);
        }
    }

    /** A console line that can't be carried out (wrong state or arguments). */
    private static final class UsageError extends RuntimeException {
        UsageError(String message) {
            super(message);
        }
    }

    // --- Mod loading -------------------------------------------------------------

    /**
     * For each META-INF/neoforge.mods.toml on the classpath, constructs the @Mod classes of its mod ids
     * found in the same classpath root whose dist includes CLIENT (common ones first), each mod with its own bus.
     */
    private static List<IEventBus> loadMods(Path configDir) throws Exception {
        ClassLoader cl = Launcher.class.getClassLoader();
        List<IEventBus> buses = new ArrayList<>();
        for (URL toml : java.util.Collections.list(cl.getResources("META-INF/neoforge.mods.toml"))) {
            Config descriptor;
            try (var reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
                descriptor = new TomlParser().parse(reader);
            }
            List<Class<?>> modClasses = modClasses(toml, cl);
            for (Config mod : descriptor.<List<Config>>get("mods")) {
                String modId = mod.get("modId");
                IEventBus bus = BusBuilder.builder().build();
                ModContainer container = new ModContainer(modId, bus, configDir);
                List<Class<?>> mine = modClasses.stream()
                        .filter(c -> c.getAnnotation(Mod.class).value().equals(modId)
                                && Arrays.asList(c.getAnnotation(Mod.class).dist()).contains(Dist.CLIENT))
                        .sorted(Comparator.comparing((Class<?> c) -> c.getAnnotation(Mod.class).dist().length).reversed()
                                .thenComparing(Class::getName))
                        .toList();
                for (Class<?> c : mine) {
                    Constructor<?> ctor = c.getConstructors()[0];
                    Object[] args = Arrays.stream(ctor.getParameterTypes())
                            .map(t -> t == IEventBus.class ? bus : t == ModContainer.class ? container : t == Dist.class ? Dist.CLIENT : null)
                            .toArray();
                    ctor.newInstance(args);
                    LOGGER.info("Constructed {} for mod {}", c.getName(), modId);
                }
                buses.add(bus);
            }
        }
        return buses;
    }

    /** The classes of the descriptor's classpath root (a folder or a jar) carrying @Mod. */
    private static List<Class<?>> modClasses(URL toml, ClassLoader cl) throws Exception {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = new JarFile(new File(((JarURLConnection) toml.openConnection()).getJarFileURL().toURI()))) {
                for (var e : java.util.Collections.list(jar.entries())) {
                    if (e.getName().endsWith(".class") && hasMod(jar.getInputStream(e).readAllBytes())) names.add(e.getName());
                }
            }
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                    if (hasMod(Files.readAllBytes(p))) names.add(root.relativize(p).toString().replace(File.separatorChar, '/'));
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String n : names) {
            Class<?> c = Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, cl);
            if (c.isAnnotationPresent(Mod.class)) classes.add(c);
        }
        return classes;
    }

    private static boolean hasMod(byte[] classFile) {
        return new String(classFile, StandardCharsets.ISO_8859_1).contains(MOD_DESCRIPTOR);
    }

    private Launcher() {}
}
