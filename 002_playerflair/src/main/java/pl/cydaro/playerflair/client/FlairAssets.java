package pl.cydaro.playerflair.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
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
 * Pobieranie i cache zasobów dekoracji: tekstury 2D oraz modeli/animacji GeckoLib.
 *
 * Kolejność pobierania assetów:
 *   0. cache dyskowy gracza,
 *   1. bezpośrednio z URL-a,
 *   2. FALLBACK przez serwer PlayerFlair (gdy bezpośrednie pobranie się nie uda)
 *      — plik przychodzi jako sekwencja pakietów custom payload.
 * Wynik (dowolnego pochodzenia) trafia do cache'u gracza, więc każdy klient
 * pobiera dany asset co najwyżej raz.
 */
public final class FlairAssets {

    private FlairAssets() {}

    /**
     * After fail(), load() ignores the same URL for 60 s.
     */
    private static final long RETRY_COOLDOWN_MS = 60_000L;
    /** Po tylu ms bez odpowiedzi uznajemy żądanie za zgubione. */
    private static final long PENDING_STALE_MS = 45_000L;

    /**
     * Four daemon threads for downloads and disk I/O, so pending work never keeps the game process
     * alive. The HttpClient keeps its own executor: these threads block in send() while it finishes
     * the request.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "playerflair-assets");
        t.setDaemon(true);
        return t;
    });

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .build();

    private static final Map<String, ResourceLocation> textures = new ConcurrentHashMap<>();
    private static final Map<String, Integer> textureHeights = new ConcurrentHashMap<>();
    private static final Map<String, GeoModel> models = new ConcurrentHashMap<>();
    private static final Map<String, FlairAnimation> animations = new ConcurrentHashMap<>();
    /** Oczekujące żądania: URL → callback na surowe bajty. */
    private static final Map<String, Consumer<byte[]>> pendingCallbacks = new ConcurrentHashMap<>();
    private static final Map<String, Long> pendingSince = new ConcurrentHashMap<>();
    private static final Map<String, Long> failedAt = new ConcurrentHashMap<>();

    /** Bufor odbierania sekwencji pakietów dla jednego URL-a. */
    private static final class Assembly {
        final byte[] data;
        int received;

        Assembly(int total) {
            this.data = new byte[total];
        }
    }

    private static final Map<String, Assembly> assemblies = new ConcurrentHashMap<>();

    /** Zwraca zarejestrowaną w TextureManager teksturę; pobiera ją, jeśli trzeba. */
    public static ResourceLocation getTexture(String url) {
        // Returns null until the texture is registered. Callers are expected to ask again, and
        // load() drops repeated requests.
        ResourceLocation ready = textures.get(url);
        if (ready != null) return ready;
        load(url, bytes -> {
            try {
                NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes));
                // Registration and upload run on the client thread. The height is stored before
                // the location, so once getTexture returns a location, getTextureHeight is already
                // non-zero.
                Minecraft.getInstance().execute(() -> {
                    // cacheName yields only lowercase a-z, 0-9, '_', '.' and '-', which keeps the
                    // path valid for a ResourceLocation.
                    ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(PlayerFlair.MODID, "dl/" + cacheName(url));
                    DynamicTexture dynTex = new DynamicTexture(image);
                    Minecraft.getInstance().getTextureManager().register(rl, dynTex);
                    dynTex.upload();
                    textureHeights.put(url, image.getHeight());
                    textures.put(url, rl);
                });
            } catch (Exception e) {
                parseFail(url, e);
            }
        });
        return null;
    }

    /** Wysokość zarejestrowanej tekstury w px (0, gdy jeszcze niezaładowana). */
    public static int getTextureHeight(String url) {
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
     * Pobiera wszystkie assety katalogu do cache'u DYSKOWEGO z ograniczoną
     * równoległością (4 wątki) i BEZ trzymania zawartości w RAM — celem jest
     * tylko uprzedzające ściągnięcie plików, żeby podglądy w garderobie
     * ładowały się od razu. Pliki już na dysku są pomijane.
     */
    public static void prefetch(Iterable<Decoration> catalog) {
        if (catalog == null) return;
        for (Decoration d : catalog) {
            prefetchToDisk(d.textureUrl());
            prefetchToDisk(d.geometryUrl());
            prefetchToDisk(d.animationUrl());
        }
    }

    private static void prefetchToDisk(String url) {
        if (url == null || url.isEmpty()) return;
        // Skips URLs already decoded in memory. Files already on disk are checked again on the
        // worker thread.
        if (textures.containsKey(url) || models.containsKey(url) || animations.containsKey(url)) return;
        EXECUTOR.execute(() -> {
            try {
                Path cacheFile = cacheDir().resolve(cacheName(url));
                if (Files.isRegularFile(cacheFile)) return;
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(30)).GET().build();
                HttpResponse<byte[]> res = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
                if (res.statusCode() != 200) return; // fallback przez serwer robi load() przy prawdziwym użyciu
                Files.createDirectories(cacheDir());
                // Written to a temporary file and moved in whole, so a reader never sees part of it.
                Path part = Files.write(Files.createTempFile(cacheDir(), "dl", ".part"), res.body());
                Files.move(part, cacheFile, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                PlayerFlair.LOGGER.debug("[PlayerFlair] Prefetch nieudany {}: {}", url, e.getMessage());
            }
        });
    }

    /** Surowe pobranie assetu (bezpośrednio lub przez serwer) — np. PNG tagów font packa. */
    public static void fetchRaw(String url, Consumer<byte[]> onLoaded) {
        load(url, onLoaded);
    }

    /**
     * Gate order: failure cooldown, then a pending request younger than 45 s. A request older than
     * that counts as lost and is sent again.
     */
    private static void load(String url, Consumer<byte[]> onLoaded) {
        if (url == null || url.isEmpty()) return;
        long now = System.currentTimeMillis();
        Long fail = failedAt.get(url);
        // parseFail stores a time one hour ahead, so now - fail stays under the cooldown. A URL
        // failing to parse at t is blocked until t + 3,600,000 + 60,000 ms, about 61 minutes.
        if (fail != null && now - fail < RETRY_COOLDOWN_MS) return;
        Long since = pendingSince.get(url);
        if (since != null && now - since < PENDING_STALE_MS) return; // żądanie w toku
        // Marked pending before the async work starts, so calls on the following frames don't
        // queue duplicate downloads.
        pendingSince.put(url, now);
        pendingCallbacks.put(url, onLoaded);
        failedAt.remove(url);

        EXECUTOR.execute(() -> {
            // 1) cache dyskowy gracza (pliki pobrane poprzednio)
            try {
                Path cacheFile = cacheDir().resolve(cacheName(url));
                if (Files.isRegularFile(cacheFile)) {
                    // A cache hit is not written back to disk.
                    complete(url, Files.readAllBytes(cacheFile), false);
                    return;
                }
            } catch (Exception cacheEx) {
                // ignoruj — spróbujemy z sieci/serwera
            }
            // 2) bezpośrednio z URL-a
            try {
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(30)).GET().build();
                HttpResponse<byte[]> res = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
                // Any non-200 status drops through to the server fallback below.
                if (res.statusCode() != 200) throw new RuntimeException("HTTP " + res.statusCode());
                complete(url, res.body(), true);
            } catch (Exception httpErr) {
                PlayerFlair.LOGGER.info("[PlayerFlair] Bezpośrednie pobranie nieudane ({}), proszę serwer o {}",
                        httpErr.getMessage(), url);
                // 3) FALLBACK przez serwer — klient tylko wysyła prośbę
                Minecraft.getInstance().execute(() -> {
                    // Runs on the client thread. Without a connection the URL fails and enters the
                    // 60 s cooldown.
                    if (Minecraft.getInstance().getConnection() != null) {
                        PacketDistributor.sendToServer(new FlairPayloads.AssetRequestPayload(url));
                    } else {
                        fail(url, "brak połączenia z serwerem");
                    }
                });
            }
        });
    }

    /** Przyjmuje kawałek pliku od serwera; po kompletnym odbiorze → callback + cache. */
    public static void handleServerChunk(String url, int totalSize, int offset, byte[] part) {
        if (!pendingCallbacks.containsKey(url)) return; // nikt nie czeka (np. po reconnect)
        if (totalSize < 0 || totalSize > 8_388_608) return; // limit 8 MiB
        // An empty file is treated as a failure, so it won't be retried until the cooldown passes.
        if (totalSize == 0) {
            fail(url, "pusty plik");
            return;
        }
        // The buffer size is fixed by the first chunk. Later chunks declaring a different total
        // are dropped.
        Assembly assembly = assemblies.computeIfAbsent(url, k -> new Assembly(totalSize));
        if (assembly.data.length != totalSize || offset < 0 || offset + part.length > totalSize) return;
        System.arraycopy(part, 0, assembly.data, offset, part.length);
        assembly.received += part.length;
        if (assembly.received >= totalSize) {
            // Removed before completion, so a new sequence for the same URL starts with a fresh
            // buffer.
            assemblies.remove(url);
            // Completion runs off the packet-handling thread because it writes the cache file.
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
        // remove() hands the callback out once, so it fires at most once per request.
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
        assemblies.remove(url);
        PlayerFlair.LOGGER.warn("[PlayerFlair] Nie udało się załadować {}: {} (ponowię za {} s)",
                url, reason, RETRY_COOLDOWN_MS / 1000);
    }

    private static void parseFail(String url, Exception e) {
        failedAt.put(url, System.currentTimeMillis() + 3_600_000L); // uszkodzony plik → nie ponawiaj przez godzinę
        // The bad copy leaves the disk cache, so the next try downloads the file again.
        try {
            Files.deleteIfExists(cacheDir().resolve(cacheName(url)));
        } catch (Exception ignored) {
            // ignoruj — cache jest opcjonalny
        }
        PlayerFlair.LOGGER.warn("[PlayerFlair] Błąd parsowania {}: {}", url, e.getMessage());
    }

    /**
     * Shared root with the font pack, which lives in the "fontpack" subfolder.
     */
    private static Path cacheDir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("playerflair_cache");
    }

    /**
     * The file part after the last '/' is lowercased, with other characters turned into '_'.
     * ".../Hat.PNG?v=2" gives "hat.png_v_2". The hash prefix keeps equal file names from different
     * URLs apart. Masking the sign bit keeps the prefix between 0 and 7fffffff.
     */
    private static String cacheName(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).toLowerCase();
        String safe = name.replaceAll("[^a-z0-9_.-]", "_");
        return Integer.toHexString(url.hashCode() & 0x7FFFFFFF) + "_" + safe;
    }
}
