/*
 * Runs a panel stub and the game launcher inside the test JVM and gives tests a line-based console
 * on the game. The constructor copies the stub data, starts the panel on a free port, writes the
 * config into a temporary game directory, reroutes System.out and System.err through a capture
 * that echoes each byte and records whole lines, then starts the launcher on a "Game" thread that
 * reads stdin from a queue of byte chunks. send moves the search cursor and queues commands, and
 * awaitLine and assertNoLine look only at lines after that cursor. close ends the game, restores
 * the streams and deletes both temporary directories.
 */
package pl.cydaro.playerflair;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import net.minecraft.core.UUIDUtil;

import stubs.launcher.Launcher;
import stubs.panel.PanelServer;

/**
 * Gra (launcher) i atrapa panelu w tym JVM: panel na wolnym porcie z kopią stubs/panel-data, gra
 * w katalogu tymczasowym z config/playerflair-common.toml, sterowana liniami konsoli. Zbiera linie
 * stdout i stderr (także log moda).
 */
public final class GameHarness implements AutoCloseable {

    /**
     * The same secret is given to the panel stub, written into the config and sent by panelPost,
     * so all three agree.
     */
    public static final String SECRET = "s3cret";
    /** Konfiguracja wskazująca panel; $URL i $SECRET są podmieniane. */
    public static final String CONFIG = "panelUrl = \"$URL\"\npanelSecret = \"$SECRET\"\ncatalogRefreshMinutes = 0\n";
    /**
     * Bounds each awaitLine wait and the game-thread join in close.
     */
    private static final long TIMEOUT_MS = 15_000;

    public final PanelServer panel;
    public final Path dataDir;
    public final Path gameDir;
    /**
     * Guarded by its own monitor: capture threads append to it and notifyAll, and awaitLine waits
     * on it.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Indexes already returned by awaitLine, so two calls with the same text return two different
     * lines.
     */
    private final Set<Integer> taken = new HashSet<>();
    /**
     * Each element is one chunk of stdin; an empty array means end of stream.
     */
    private final BlockingQueue<byte[]> input = new LinkedBlockingQueue<>();
    /**
     * Saved before the constructor replaces the streams, so capture can still echo to the console
     * and close can put them back.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final Thread game;
    /**
     * Index of the first line searched; it stays 0 until the first send, so startup output is
     * searchable.
     */
    private int from;

    private GameHarness(String config) throws Exception {
        dataDir = Files.createTempDirectory("pf-panel");
        Path source = Path.of("..", "stubs", "panel-data");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk visits a directory before its contents, so each subdirectory exists
            // before files are copied into it.
            for (Path p : files.toList()) Files.copy(p, dataDir.resolve(source.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // Port 0 lets the system pick a free port, and panel.url() then carries the real one.
        panel = PanelServer.start(0, dataDir, SECRET, false);
        gameDir = Files.createTempDirectory("pf-game");
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/playerflair-common.toml"),
                config.replace("$URL", panel.url()).replace("$SECRET", SECRET));
        System.setOut(new PrintStream(capture(stdout), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(capture(stderr), true, StandardCharsets.UTF_8));
        InputStream in = new InputStream() {
            // Starts empty, so the first read blocks on the queue.
            private byte[] chunk = new byte[0];
            private int pos;

            @Override
            public int read() {
                byte[] one = new byte[1];
                // The & 0xFF maps the byte to 0..255, so a 0xFF byte is not mistaken for end of
                // stream (-1).
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            /** Oddaje tylko to, co już wysłano (nie czeka na zapełnienie bufora). */
            @Override
            public int read(byte[] b, int off, int len) {
                try {
                    // Blocks until a non-empty chunk arrives; the empty chunk queued by close
                    // turns into end of stream.
                    while (pos >= chunk.length) {
                        chunk = input.take();
                        pos = 0;
                        if (chunk.length == 0) return -1;
                    }
                } catch (InterruptedException e) {
                    return -1;
                }
                // Returns only what is left of the current chunk, e.g. "quit\n" gives 5 bytes even
                // when len is 8192.
                int n = Math.min(len, chunk.length - pos);
                System.arraycopy(chunk, pos, b, off, n);
                pos += n;
                return n;
            }
        };
        game = new Thread(() -> {
            try {
                Launcher.run(new String[] {"--gameDir", gameDir.toString()}, in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "Game");
        game.start();
        // The constructor returns only once the launcher reports ready, and it fails the test
        // after TIMEOUT_MS.
        awaitLine("Launcher - Game ready");
    }

    public static GameHarness start() throws Exception {
        return new GameHarness(CONFIG);
    }

    /** Gra z podaną konfiguracją ($URL, $SECRET). */
    public static GameHarness start(String config) throws Exception {
        return new GameHarness(config);
    }

    /** UUID gracza o danym nicku, jak na serwerze offline. */
    public static UUID uuid(String name) {
        // Derived from the name alone, so tests compute the same UUIDs the server assigns.
        return UUIDUtil.createOfflinePlayerUUID(name);
    }

    /** Wysyła linie konsoli; kolejne awaitLine szukają tylko w tym, co przyjdzie po nich. */
    public void send(String... consoleLines) {
        synchronized (lines) {
            // Set before queuing, so any line the commands cause is at or after this index.
            from = lines.size();
        }
        for (String l : consoleLines) input.add((l + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Czeka na jeszcze niewziętą linię zawierającą tekst (od ostatniego send) i ją zwraca. */
    public String awaitLine(String substring) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (lines) {
            while (true) {
                for (int i = from; i < lines.size(); i++) {
                    if (!taken.contains(i) && lines.get(i).contains(substring)) {
                        taken.add(i);
                        return lines.get(i);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                // The failure message lists every line since the cursor, to show what the game
                // printed instead.
                if (left <= 0) fail("No line with \"" + substring + "\" (from " + from + " of " + lines.size() + ") among:\n" + String.join("\n", lines.subList(from, lines.size())));
                // Woken by capture's notifyAll or by the timeout; the loop then rescans and
                // recomputes what time is left.
                lines.wait(left);
            }
        }
    }

    /** Nie ma linii z tym tekstem od ostatniego send. */
    public void assertNoLine(String substring) {
        synchronized (lines) {
            // Checks only lines captured so far and does not wait for more.
            for (String l : lines.subList(from, lines.size())) {
                if (l.contains(substring)) fail("Unexpected line: " + l);
            }
        }
    }

    public List<String> lines() {
        synchronized (lines) {
            return List.copyOf(lines);
        }
    }

    /** POST do API panelu z sekretem (np. stan gracza przed testem). */
    public void panelPost(String path, String json) throws Exception {
        HttpResponse<String> res = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(panel.url() + path))
                .header("Authorization", "Bearer " + SECRET)
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) fail("Panel answered " + res.statusCode() + " to " + path);
    }

    @Override
    public void close() throws Exception {
        send("quit");
        // The empty chunk ends stdin, so the launcher's read loop stops even if quit alone does
        // not end it.
        input.add(new byte[0]);
        // Bounded, so close goes on even if the game thread is still running.
        game.join(TIMEOUT_MS);
        panel.stop();
        System.setOut(stdout);
        System.setErr(stderr);
        for (Path root : List.of(dataDir, gameDir)) {
            try (Stream<Path> files = Files.walk(root)) {
                // Reverse order deletes files before the directories that hold them.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    private OutputStream capture(PrintStream original) {
        return new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                original.write(b);
                // Bytes are buffered up to the newline and decoded together, so multi-byte UTF-8
                // characters are never split.
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                synchronized (lines) {
                    lines.add(line.toString(StandardCharsets.UTF_8));
                    lines.notifyAll();
                }
                line.reset();
            }
        };
    }
}
