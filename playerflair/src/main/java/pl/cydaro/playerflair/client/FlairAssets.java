package pl.cydaro.playerflair.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import pl.cydaro.playerflair.PlayerFlair;
import pl.cydaro.playerflair.client.model.FlairAnimation;
import pl.cydaro.playerflair.client.model.GeoModel;
import pl.cydaro.playerflair.client.model.GeoModelParser;
import pl.cydaro.playerflair.data.Decoration;
import pl.cydaro.playerflair.network.FlairPayloads;

/**
 * Cache dyskowy i HTTP zasobów kosmetyków. Zasób (tekstura/model/animacja) trafia na dysk
 * ({@code <gamedir>/playerflair_cache}) i przy kolejnym uruchomieniu gry jest wczytywany stamtąd —
 * pobierane jest tylko to, czego jeszcze nie ma.
 *
 * <p>Pobranie jest dwustopniowe:
 * <ol>
 *   <li><b>bezpośrednie</b> — klient sam ściąga plik przez HTTP;</li>
 *   <li><b>przez serwer</b> — gdy {@linkplain #directDisabled bezpośrednie nie działa} albo się nie
 *       udało, zasób jest proszony od serwera przez kanał sieciowy ({@link FlairPayloads}) i
 *       przychodzi w kawałkach.</li>
 * </ol>
 * Gdy obie drogi zawiodą, zasób jest ponawiany najwcześniej po minucie.
 */
public final class FlairAssets {

    /**
     * Sixty seconds after a failed load before load() will try the same URL again.
     */
    private static final long RETRY_COOLDOWN_MS = 60_000;
    /**
     * A pending load older than 45 seconds counts as stale, so a later load() call can start it
     * again.
     */
    private static final long PENDING_STALE_MS = 45_000;

    /**
     * Four daemon threads serve the asset tasks, so they never keep the JVM alive on exit. The
     * HttpClient keeps its own executor: these threads block in send() while it finishes the
     * request.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "playerflair-assets");
        t.setDaemon(true);
        return t;
    });

    /**
     * The 5-second connect limit makes an unreachable host fail fast and switch to the server
     * relay. Each request also carries its own 30-second limit.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    /**
     * Czy bezpośrednie pobieranie z panelu przestało działać w tej sesji. Ustawiane przy pierwszym
     * błędzie połączenia, żeby kolejne zasoby nie czekały na timeouty, tylko od razu szły przez serwer.
     */
    private static volatile boolean directDisabled = false;

    private static final Map<String, ResourceLocation> textures = new ConcurrentHashMap<>();
    private static final Map<String, Integer> textureHeights = new ConcurrentHashMap<>();
    private static final Map<String, GeoModel> models = new ConcurrentHashMap<>();
    private static final Map<String, FlairAnimation> animations = new ConcurrentHashMap<>();

    /**
     * One callback per URL. A later load() for the same URL replaces the earlier callback, so only
     * the newest one runs.
     */
    private static final Map<String, Consumer<byte[]>> pendingCallbacks = new ConcurrentHashMap<>();
    private static final Map<String, Long> pendingSince = new ConcurrentHashMap<>();
    private static final Map<String, Long> failedAt = new ConcurrentHashMap<>();

    /** Bufor odbieranego zasobu składanego z kawałków przysłanych przez serwer. */
    private static final class Assembly {
        final byte[] data;
        /**
         * Counts bytes copied, not chunks.
         */
        int received;

        Assembly(int total) {
            this.data = new byte[total];
        }
    }

    private static final Map<String, Assembly> assemblies = new ConcurrentHashMap<>();

    /** Zwraca zarejestrowany w TextureManagerze {@link ResourceLocation} tekstury lub {@code null},
     *  gdy jeszcze się nie pobrała (wtedy zleca pobranie). */
    public static ResourceLocation getTexture(String url) {
        ResourceLocation ready = textures.get(url);
        if (ready != null) return ready;
        // The image is decoded on an asset thread. Texture registration and upload run on the game
        // thread.
        load(url, bytes -> {
            try {
                NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes));
                Minecraft.getInstance().execute(() -> {
                    ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(PlayerFlair.MODID, "dl/" + cacheName(url));
                    DynamicTexture dynTex = new DynamicTexture(image);
                    Minecraft.getInstance().getTextureManager().register(rl, dynTex);
                    dynTex.upload();
                    // The height is stored before the location, so a caller that sees the texture
                    // also sees its height.
                    textureHeights.put(url, image.getHeight());
                    textures.put(url, rl);
                });
            } catch (Exception e) {
                parseFail(url, e);
            }
        });
        return null;
    }

    public static int getTextureHeight(String url) {
        // Returns 0 until the texture has loaded.
        return textureHeights.getOrDefault(url, 0);
    }

    public static GeoModel getModel(String url) {
        GeoModel ready = models.get(url);
        if (ready != null) return ready;
        load(url, bytes -> {
            try {
                models.put(url, GeoModelParser.parse(new String(bytes, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                parseFail(url, e);
            }
        });
        return null;
    }

    public static FlairAnimation getAnimation(String url) {
        FlairAnimation ready = animations.get(url);
        if (ready != null) return ready;
        load(url, bytes -> {
            try {
                animations.put(url, FlairAnimation.parse(new String(bytes, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                parseFail(url, e);
            }
        });
        return null;
    }

    /**
     * Rozgrzewa cache dla całego katalogu — pobiera na dysk wszystkie zasoby wszystkich kosmetyków
     * (nie tylko założonych), więc później wczytują się bez czekania na sieć. Pobieranie idzie na
     * puli wątków.
     */
    public static void prefetch(Iterable<Decoration> catalog) {
        if (catalog == null) return;
        for (Decoration d : catalog) {
            prefetchToDisk(d.textureUrl());
            prefetchToDisk(d.geometryUrl());
            prefetchToDisk(d.animationUrl());
        }
    }

    /** Pobiera zasób na dysk i nic więcej — bez callbacka i bez udziału wątku gry. Tylko bezpośrednio
     *  przez HTTP; gdy panel jest niedostępny, nic nie robi. */
    private static void prefetchToDisk(String url) {
        // The directDisabled check is repeated inside the task because another task may set it
        // while this one waits in the queue.
        if (url == null || url.isEmpty() || directDisabled) return;
        // Only the disk is warmed here. The memory maps are filled later by the get* methods.
        if (textures.containsKey(url) || models.containsKey(url) || animations.containsKey(url)) return;
        EXECUTOR.execute(() -> {
            if (directDisabled) return;
            try {
                Path cacheFile = cacheDir().resolve(cacheName(url));
                if (Files.isRegularFile(cacheFile)) return;
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(30)).GET().build();
                HttpResponse<byte[]> res = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
                // A non-200 answer is skipped silently and does not start the cooldown.
                if (res.statusCode() != 200) return;
                Files.createDirectories(cacheDir());
                // Written to a temporary file and moved in whole, so a reader never sees part of it.
                Path part = Files.write(Files.createTempFile(cacheDir(), "dl", ".part"), res.body());
                Files.move(part, cacheFile, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                // Brak łączności z panelem wyłącza w tej sesji bezpośrednie pobieranie.
                if (isConnectFailure(e)) {
                    directDisabled = true;
                    PlayerFlair.LOGGER.info("[PlayerFlair] Brak bezpośredniej łączności z panelem ({}). Zasoby pobiorę przez relay serwera.", e.getMessage());
                }
                PlayerFlair.LOGGER.debug("[PlayerFlair] Prefetch nieudany {}: {}", url, e.getMessage());
            }
        });
    }

    /** Publiczne pobranie SUROWYCH bajtów (do odbudowy czcionki obrazków). Idzie tą samą drogą:
     *  cache dyskowy / HTTP / serwer. */
    public static void fetchRaw(String url, Consumer<byte[]> onLoaded) {
        load(url, onLoaded);
    }

    private static void load(String url, Consumer<byte[]> onLoaded) {
        if (url == null || url.isEmpty()) return;

        long now = System.currentTimeMillis();
        Long fail = failedAt.get(url);
        // parseFail stores a time one hour ahead. That makes now - fail negative, so the URL stays
        // blocked until 60 s after that time (61 minutes in all).
        if (fail != null && now - fail < RETRY_COOLDOWN_MS) return;
        Long since = pendingSince.get(url);
        // A duplicate request inside the stale window returns without registering its callback.
        if (since != null && now - since < PENDING_STALE_MS) return;
        pendingSince.put(url, now);
        pendingCallbacks.put(url, onLoaded);
        // Clears any earlier failure, so a request that ends in fail() or parseFail() starts a
        // fresh cooldown.
        failedAt.remove(url);

        EXECUTOR.execute(() -> {
            // Dysk.
            try {
                Path cacheFile = cacheDir().resolve(cacheName(url));
                if (Files.isRegularFile(cacheFile)) {
                    // Bytes read from disk are not written back to the cache.
                    complete(url, Files.readAllBytes(cacheFile), false);
                    return;
                }
            } catch (Exception ignored) {
                // cache jest opcjonalny
            }

            // Bezpośrednie pobranie z panelu, chyba że już wiemy, że nie zadziała. Błąd połączenia
            // wyłącza tę drogę na resztę sesji.
            if (!directDisabled) {
                try {
                    HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                            .timeout(Duration.ofSeconds(30)).GET().build();
                    HttpResponse<byte[]> res = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
                    if (res.statusCode() != 200) throw new RuntimeException("HTTP " + res.statusCode());
                    complete(url, res.body(), true);
                    return;
                } catch (Exception httpErr) {
                    if (isConnectFailure(httpErr)) {
                        directDisabled = true;
                        PlayerFlair.LOGGER.info("[PlayerFlair] Brak bezpośredniej łączności z panelem ({}). Przełączam pobieranie zasobów na relay przez serwer.", httpErr.getMessage());
                    } else {
                        PlayerFlair.LOGGER.debug("[PlayerFlair] Bezpośrednie pobranie nieudane ({}), proszę serwer o {}", httpErr.getMessage(), url);
                    }
                }
            }

            // Drugi tor: poproś serwer o wysłanie zasobu przez kanał.
            Minecraft.getInstance().execute(() -> {
                if (Minecraft.getInstance().getConnection() != null) {
                    PacketDistributor.sendToServer(new FlairPayloads.AssetRequestPayload(url));
                } else {
                    // Without a server connection the relay cannot run, so the URL goes into the
                    // normal cooldown.
                    fail(url, "brak połączenia z serwerem");
                }
            });
        });
    }

    /** Czy wyjątek oznacza brak łączności z panelem — wtedy warto od razu przestawić się na relay,
     *  a nie czekać na kolejne timeouty. */
    private static boolean isConnectFailure(Throwable e) {
        // Walks the whole cause chain, because HttpClient often wraps the socket exception.
        for (Throwable c = e; c != null; c = c.getCause()) {
            if (c instanceof HttpConnectTimeoutException
                    || c instanceof ConnectException
                    || c instanceof UnknownHostException
                    || c instanceof NoRouteToHostException
                    || c instanceof SocketTimeoutException) {
                return true;
            }
            // Matching on message text also catches failures that are reported only by their
            // message.
            String m = c.getMessage();
            if (m != null) {
                String lm = m.toLowerCase();
                if (lm.contains("connect") || lm.contains("unreachable") || lm.contains("timed out")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Wywoływane, gdy dochodzi kawałek zasobu przysłanego przez serwer. */
    public static void handleServerChunk(String url, int totalSize, int offset, byte[] part) {
        // Chunks for URLs with no waiting callback are dropped, including chunks that arrive after
        // fail().
        if (!pendingCallbacks.containsKey(url)) return;
        // Totals above 8 MiB (8,388,608 bytes) are rejected before any buffer is allocated.
        if (totalSize < 0 || totalSize > 8 * 1024 * 1024) return;
        if (totalSize == 0) {
            fail(url, "pusty plik");
            return;
        }

        // The first chunk fixes the buffer size. Later chunks with a different total, or ones that
        // would overrun the buffer, are dropped.
        Assembly assembly = assemblies.computeIfAbsent(url, k -> new Assembly(totalSize));
        if (assembly.data.length != totalSize || offset < 0 || offset + part.length > totalSize) return;
        System.arraycopy(part, 0, assembly.data, offset, part.length);
        assembly.received += part.length;

        if (assembly.received >= totalSize) {
            assemblies.remove(url);
            // The disk write and callback run on the asset pool, not on the thread that delivered
            // the chunk.
            EXECUTOR.execute(() -> complete(url, assembly.data, true));
        }
    }

    private static void complete(String url, byte[] bytes, boolean writeCache) {
        if (writeCache) {
            try {
                Files.createDirectories(cacheDir());
                Path part = Files.write(Files.createTempFile(cacheDir(), "dl", ".part"), bytes);
                Files.move(part, cacheDir().resolve(cacheName(url)), StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                PlayerFlair.LOGGER.warn("[PlayerFlair] Nie zapisano cache {}: {}", url, e.getMessage());
            }
        }
        // Removing the callback first means a second completion for the same URL finds null and
        // does nothing.
        Consumer<byte[]> callback = pendingCallbacks.remove(url);
        pendingSince.remove(url);
        if (callback != null) {
            callback.accept(bytes);
            PlayerFlair.LOGGER.info("[PlayerFlair] Załadowano zasób: {}", url);
        }
    }

    private static void fail(String url, String reason) {
        failedAt.put(url, System.currentTimeMillis());
        pendingCallbacks.remove(url);
        pendingSince.remove(url);
        // Drops a half-built assembly, so a retry starts with an empty buffer.
        assemblies.remove(url);
        PlayerFlair.LOGGER.warn("[PlayerFlair] Nie udało się załadować {}: {} (ponowię za {} s)",
                url, reason, RETRY_COOLDOWN_MS / 1000);
    }

    private static void parseFail(String url, Exception e) {
        // Uszkodzone pliki nie naprawią się same — nie ponawiamy co minutę, tylko po godzinie.
        failedAt.put(url, System.currentTimeMillis() + 60L * 60_000L);
        // The bad copy leaves the disk cache, so the next try downloads the file again.
        try {
            Files.deleteIfExists(cacheDir().resolve(cacheName(url)));
        } catch (Exception ignored) {
            // cache jest opcjonalny
        }
        PlayerFlair.LOGGER.warn("[PlayerFlair] Błąd parsowania {}: {}", url, e.getMessage());
    }

    private static Path cacheDir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("playerflair_cache");
    }

    /** Prefiks z hasha URL-a zapobiega kolizjom plików o tej samej nazwie spod różnych adresów. */
    private static String cacheName(String url) {
        // Example: ".../Foo Bar.png" becomes "foo_bar.png", giving the file "<hex>_foo_bar.png".
        // The mask keeps the hex prefix free of a minus sign.
        String name = url.substring(url.lastIndexOf('/') + 1).toLowerCase();
        String safe = name.replaceAll("[^a-z0-9_.-]", "_");
        // Every name contains "_", so it cannot clash with "tags.json" or "fontpack" in the same
        // directory.
        return Integer.toHexString(url.hashCode() & 0x7fffffff) + "_" + safe;
    }

    private FlairAssets() {}
}
