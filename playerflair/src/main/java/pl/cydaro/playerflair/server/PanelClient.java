package pl.cydaro.playerflair.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import pl.cydaro.playerflair.Config;
import pl.cydaro.playerflair.PlayerFlair;

/**
 * Klient API panelu (strony): katalog dekoracji, katalog tagów, stan gracza, zapis założeń
 * i zakupów oraz surowe pliki dla relaya zasobów.
 *
 * <p>Każde wywołanie jest asynchroniczne i niesie nagłówek {@code Authorization: Bearer <panelSecret>}
 * (pliki panelu też mogą go wymagać). Odpowiedź spoza 2xx albo błąd I/O kończy future wyjątkiem
 * i zostawia ostrzeżenie w logu.
 *
 * <p>{@link #shutdown()} przerywa trwające zapytania; klient HTTP i jego pula wątków powstają
 * na nowo przy następnym wywołaniu, więc kolejny start serwera w tej samej grze działa dalej.
 */
public final class PanelClient {

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    /** Zapytania w toku — {@link #shutdown()} je anuluje. */
    private final Set<CompletableFuture<?>> inFlight = ConcurrentHashMap.newKeySet();

    private ExecutorService executor;
    private HttpClient http;

    /** Czy ustawiono zarówno panelUrl, jak i panelSecret. */
    public boolean isConfigured() {
        return !baseUrl().isEmpty() && !secret().isEmpty();
    }

    /** Adres panelu bez końcowego ukośnika (pusty, gdy nie ustawiony). */
    public String baseUrl() {
        return Config.panelUrl();
    }

    /** {@code {"decorations":[...]}} */
    public CompletableFuture<JsonObject> getCatalog() {
        return send("GET", baseUrl() + "/api/mc/catalog", null, PanelClient::json);
    }

    /** {@code {"tags":[...]}} */
    public CompletableFuture<JsonObject> getTags() {
        return send("GET", baseUrl() + "/api/mc/tags", null, PanelClient::json);
    }

    /** {@code {"decorations":[{"id":1,"equipped":true}, ...]}} — odblokowane dekoracje gracza. */
    public CompletableFuture<JsonObject> getPlayerDecorations(UUID uuid) {
        return send("GET", baseUrl() + "/api/mc/players/" + uuid, null, PanelClient::json);
    }

    /** Zapisuje założenie/zdjęcie dekoracji; future kończy się błędem, gdy panel nie przyjmie. */
    public CompletableFuture<Void> postEquip(UUID uuid, int decorationId, boolean equip) {
        JsonObject body = new JsonObject();
        body.addProperty("decorationId", decorationId);
        body.addProperty("equip", equip);
        return send("POST", baseUrl() + "/api/mc/players/" + uuid + "/equip", body.toString(), b -> null);
    }

    /** Zapisuje odblokowanie (zakup) dekoracji; future kończy się błędem, gdy panel nie przyjmie. */
    public CompletableFuture<Void> postUnlock(UUID uuid, int decorationId) {
        JsonObject body = new JsonObject();
        body.addProperty("decorationId", decorationId);
        return send("POST", baseUrl() + "/api/mc/players/" + uuid + "/unlock", body.toString(), b -> null);
    }

    /** Surowe bajty pliku spod pełnego adresu (relay zasobów dla klientów). */
    public CompletableFuture<byte[]> fetchRaw(String url) {
        return send("GET", url, null, Function.identity());
    }

    /** Przerywa trwające zapytania i zwalnia pulę wątków. Klient nadaje się do ponownego użycia. */
    public synchronized void shutdown() {
        inFlight.forEach(f -> f.cancel(true));
        inFlight.clear();
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = null;
        http = null;
    }

    private synchronized HttpClient http() {
        if (http == null) {
            executor = Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "playerflair-panel");
                t.setDaemon(true);
                return t;
            });
            http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .executor(executor)
                    .build();
        }
        return http;
    }

    private <T> CompletableFuture<T> send(String method, String url, String body, Function<byte[], T> read) {
        CompletableFuture<HttpResponse<byte[]>> sent;
        try {
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Authorization", "Bearer " + secret());
            if (body != null) {
                req.header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
            } else {
                req.GET();
            }
            synchronized (this) {
                sent = http().sendAsync(req.build(), HttpResponse.BodyHandlers.ofByteArray());
                inFlight.add(sent);
            }
        } catch (Exception e) {
            // A malformed URL fails the future like any other error instead of throwing at the caller.
            sent = CompletableFuture.failedFuture(e);
        }
        CompletableFuture<HttpResponse<byte[]>> request = sent;
        request.whenComplete((r, err) -> inFlight.remove(request));
        return request.thenApply(res -> {
            if (res.statusCode() / 100 != 2) {
                throw new CompletionException(new IOException("HTTP " + res.statusCode()));
            }
            return read.apply(res.body());
        }).whenComplete((r, err) -> {
            if (err == null) {
                return;
            }
            Throwable cause = err instanceof CompletionException && err.getCause() != null ? err.getCause() : err;
            if (cause instanceof CancellationException) {
                PlayerFlair.LOGGER.debug("[PlayerFlair] Panel: {} {} przerwane (zatrzymanie)", method, url);
            } else {
                PlayerFlair.LOGGER.warn("[PlayerFlair] Panel: {} {} nieudane: {}", method, url, cause.toString());
            }
        });
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String secret() {
        return Config.PANEL_SECRET.get().trim();
    }
}
