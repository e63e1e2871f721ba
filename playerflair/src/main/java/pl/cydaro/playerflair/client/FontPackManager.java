package pl.cydaro.playerflair.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;

import pl.cydaro.playerflair.PlayerFlair;
import pl.cydaro.playerflair.data.Tag;

/**
 * Buduje wewnętrzny resource pack z tagami-obrazkami jako bitmap fonty (assets/minecraft/...),
 * żeby obrazek wyrenderował się wszędzie, gdzie rysowany jest tekst. Każdy tag = PNG + bitmap-provider.
 */
public final class FontPackManager {

    /**
     * Written to pack.mcmeta only when that file is missing, so changing this value has no effect
     * on a pack already on disk.
     */
    private static final int PACK_FORMAT = 34;
    private static final String TEX_NS = "minecraft";
    private static final String TEX_SUBDIR = "playerflair";

    /**
     * A single thread, so rebuilds and the scheduled safety flushes never run at the same time.
     */
    private static final ScheduledExecutorService EXEC = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "playerflair-fontpack");
        t.setDaemon(true);
        return t;
    });

    private static volatile List<Tag> emojiTags = List.of();
    /**
     * Both lists are replaced as a whole, never changed in place, so readers always see a
     * consistent list.
     */
    private static volatile List<Tag> allTags = List.of();
    private static volatile String lastSignature = null;
    /**
     * Set before the read, so a failed or missing catalog is not retried in the same session.
     */
    private static volatile boolean persistedLoaded = false;
    private static volatile String lastBuiltPresentKey = null;
    private static final int BUILD_SAFETY_SECONDS = 30;

    public static List<Tag> emojiTags() { return emojiTags; }
    public static List<Tag> allTags() { return allTags; }
    public static void clearTags() { emojiTags = List.of(); allTags = List.of(); }

    public static Path packDir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("playerflair_cache").resolve("fontpack");
    }

    private static Path catalogPath() {
        // Stored next to the fontpack directory, in the same playerflair_cache directory that
        // FlairAssets uses.
        return packDir().getParent().resolve("tags.json");
    }

    /** Wczytuje ZAPAMIĘTANY katalog tagów z dysku (zapisany w poprzedniej sesji), więc tagi są
     *  dostępne od razu przy starcie gry. Świeży katalog i tak przychodzi przez {@link #update(List)}.
     *  Działa tylko przy pierwszym wywołaniu. */
    public static synchronized void loadPersisted() {
        if (persistedLoaded) return;
        persistedLoaded = true;
        try {
            Path p = catalogPath();
            if (!Files.isRegularFile(p)) return;
            JsonObject root = JsonParser.parseString(
                    Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Tag> tags = Tag.listFromJson(root.getAsJsonArray("tags"), "");
            allTags = List.copyOf(tags);
            emojiTags = tags.stream().filter(t -> Tag.CATEGORY_EMOJI.equals(t.category())).toList();
            // Zapamiętana sygnatura pozwala update() pominąć przebudowę, gdy katalog się nie zmienił.
            lastSignature = root.has("signature") ? root.get("signature").getAsString() : signature(tags);
            PlayerFlair.LOGGER.info("[PlayerFlair] Wczytano zapamiętany katalog tagów: {} (gotowe od startu gry)", tags.size());
        } catch (Exception e) {
            PlayerFlair.LOGGER.warn("[PlayerFlair] Nie wczytano zapamiętanego katalogu tagów: {}", e.getMessage());
        }
    }

    /** Zapisuje katalog tagów + sygnaturę na dysk (do {@link #loadPersisted()} w następnej sesji). */
    private static void persistCatalog(List<Tag> tags, String sig) {
        try {
            JsonObject root = new JsonObject();
            root.addProperty("signature", sig);
            root.add("tags", Tag.listToJson(tags));
            Files.createDirectories(catalogPath().getParent());
            Files.writeString(catalogPath(), root.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            PlayerFlair.LOGGER.warn("[PlayerFlair] Nie zapisano katalogu tagów: {}", e.getMessage());
        }
    }

    private static Path texturesDir() {
        return packDir().resolve("assets/" + TEX_NS + "/textures/font").resolve(TEX_SUBDIR);
    }

    private static Path fontJsonPath() {
        return packDir().resolve("assets/" + TEX_NS + "/font/default.json");
    }

    /** Tworzy szkielet packa (pack.mcmeta, assets/.../font/default.json), jeśli go brak, i czyści
     *  default.json z wpisów wskazujących na brakujące obrazki. Idempotentne. */
    public static void ensureScaffold() {
        try {
            Files.createDirectories(packDir());
            Path meta = packDir().resolve("pack.mcmeta");
            if (!Files.exists(meta)) {
                JsonObject pack = new JsonObject();
                pack.addProperty("pack_format", PACK_FORMAT);
                pack.addProperty("description", "PlayerFlair — tagi obrazkowe");
                JsonObject root = new JsonObject();
                root.add("pack", pack);
                Files.writeString(meta, root.toString(), StandardCharsets.UTF_8);
            }
            Path font = fontJsonPath();
            if (!Files.exists(font)) {
                Files.createDirectories(font.getParent());
                // An empty provider list, so the pack is valid before any tag has been built.
                Files.writeString(font, "{\"providers\":[]}", StandardCharsets.UTF_8);
            }
            // Usuń z default.json z poprzednich sesji glify, których PNG nie ma na dysku.
            sanitizeFontJson();
        } catch (Exception e) {
            PlayerFlair.LOGGER.warn("[PlayerFlair] Nie utworzono szkieletu font packa: {}", e.getMessage());
        }
    }

    /** Przebudowuje pack, gdy zmieniła się zawartość tagów (sygnatura z pól renderu i URL PNG). Tanie
     *  przy reconnect z tym samym zestawem. Przebudowa idzie na EXEC, poza wątkiem wywołującym. */
    public static void update(List<Tag> tags) {
        // The tag lists are updated at once, before the PNGs and font are ready.
        allTags = List.copyOf(tags);
        emojiTags = tags.stream().filter(t -> Tag.CATEGORY_EMOJI.equals(t.category())).toList();
        String sig = signature(tags);
        // Sygnatura zgodna, default.json istnieje i wszystkie PNG są na dysku — nie przebudowujemy
        // (bez reloadu zasobów).
        if (sig.equals(lastSignature) && Files.exists(fontJsonPath()) && allPngsPresent(tags)) {
            return;
        }
        // The new signature is recorded before the rebuild finishes. A repeat call with the same
        // tags only skips the rebuild if every PNG is already on disk.
        lastSignature = sig;
        persistCatalog(tags, sig); // pamiętaj na następny start gry
        EXEC.execute(() -> rebuild(tags));
    }

    /** Sygnatura obejmuje każde pole renderu (w tym advance) — zmiana czegokolwiek wywołuje przebudowę. */
    private static String signature(List<Tag> tags) {
        StringBuilder sb = new StringBuilder();
        for (Tag t : tags) {
            // Example for one tag: "57344|<url>|9|7|0|emoji|smile;". The order of the list
            // matters, so the same tags in a different order trigger a rebuild.
            sb.append(t.codepoint()).append('|').append(t.imageUrl()).append('|').append(t.height())
                    .append('|').append(t.ascent()).append('|').append(t.advance())
                    .append('|').append(t.category()).append('|').append(t.slug()).append(';');
        }
        return sb.toString();
    }

    private static void rebuild(List<Tag> tags) {
        ensureScaffold();
        // With no tags, the font is rewritten with an empty provider list.
        if (tags.isEmpty()) {
            flush(tags);
            return;
        }

        // Wszystkie PNG równolegle (FlairAssets ma własną pulę), czekamy na komplet, łączymy w JEDNO odświeżenie.
        AtomicInteger remaining = new AtomicInteger(tags.size());
        for (Tag t : tags) {
            // PNGs are named by codepoint, so two tags with the same codepoint overwrite each
            // other's file.
            final Path png = texturesDir().resolve(t.codepoint() + ".png");
            FlairAssets.fetchRaw(t.imageUrl(), bytes -> {
                try {
                    // A newer catalog may have given this codepoint another image: a late download
                    // of the old one is not written over it.
                    if (!allTags.contains(t)) return;
                    Files.createDirectories(png.getParent());
                    Files.write(png, bytes);
                } catch (Exception e) {
                    PlayerFlair.LOGGER.warn("[PlayerFlair] Nie zapisano PNG tagu {}: {}", t.slug(), e.getMessage());
                }
                if (remaining.decrementAndGet() == 0) flush(tags);
            });
        }
        // Gwarant: jeśli jakiś PNG nie przyjdzie, mimo to odświeżenie po krótkim czasie.
        EXEC.schedule(() -> flush(tags), BUILD_SAFETY_SECONDS, TimeUnit.SECONDS);
    }

    /** Zapisuje default.json i przeładowuje zasoby, ale tylko gdy zmienił się zestaw gotowych PNG. */
    private static synchronized void flush(List<Tag> tags) {
        // A build overtaken by a newer catalog writes nothing; the newer build writes the font.
        if (!signature(tags).equals(lastSignature)) return;
        String presentKey = writeFontJson(tags);
        // The present key lists codepoints in tag order. A reload happens only when the set of
        // ready PNGs changes.
        if (!presentKey.equals(lastBuiltPresentKey)) {
            lastBuiltPresentKey = presentKey;
            reload();
        }
    }

    /** Zapisuje default.json z glifami dla GOTOWYCH PNG; zwraca klucz zestawu obecnych PNG. Nie
     *  przeładowuje sam. */
    private static String writeFontJson(List<Tag> tags) {
        StringBuilder presentKey = new StringBuilder();
        int present = 0;
        int skipped = 0;
        try {
            JsonArray providers = new JsonArray();
            JsonObject advances = new JsonObject();
            for (Tag t : tags) {
                // Pomiń tag, którego PNG nie ma albo jest pusty.
                if (!pngOk(t)) { skipped++; continue; }
                present++;
                presentKey.append(t.codepoint()).append(',');
                JsonObject bitmap = new JsonObject();
                bitmap.addProperty("type", "bitmap");
                bitmap.addProperty("file", TEX_NS + ":font/" + TEX_SUBDIR + "/" + t.codepoint() + ".png");
                bitmap.addProperty("ascent", t.ascent());
                bitmap.addProperty("height", t.height());
                JsonArray chars = new JsonArray();
                chars.add(t.glyph());
                bitmap.add("chars", chars);
                providers.add(bitmap);
                // Tags with a non-zero advance add a width entry for their spacer codepoint.
                // Advance 0 adds nothing.
                if (t.advance() != 0) advances.addProperty(new String(Character.toChars(t.spacerCodepoint())), t.advance());
            }
            // The space provider is added only when at least one tag has an advance.
            if (!advances.isEmpty()) {
                JsonObject space = new JsonObject();
                space.addProperty("type", "space");
                space.add("advances", advances);
                providers.add(space);
            }
            JsonObject root = new JsonObject();
            root.add("providers", providers);
            Path font = fontJsonPath();
            Files.createDirectories(font.getParent());
            Files.writeString(font, root.toString(), StandardCharsets.UTF_8);
            PlayerFlair.LOGGER.info("[PlayerFlair] Zbudowano czcionkę tagów: {} glifów{}", present, skipped > 0 ? " (" + skipped + " bez obrazka pominięto)" : "");
        } catch (Exception e) {
            PlayerFlair.LOGGER.error("[PlayerFlair] Nie zapisano czcionki tagów", e);
        }
        return presentKey.toString();
    }

    /** PNG nadaje się do pack fontu: istnieje i NIE jest PUSTY. */
    private static boolean pngOk(Tag t) {
        try {
            Path png = texturesDir().resolve(t.codepoint() + ".png");
            return Files.isRegularFile(png) && Files.size(png) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Czy KAŻDY tag ma niepusty PNG na dysku (= w pełni zbudowana paczka). */
    private static boolean allPngsPresent(List<Tag> tags) {
        for (Tag t : tags) {
            if (!pngOk(t)) return false;
        }
        return true;
    }

    /** Sprawdza zapisany default.json i wycina wpisy bitmap-provider, których PNG nie istnieje albo
     *  jest pusty; pozostałe providery zostają. */
    private static void sanitizeFontJson() {
        try {
            Path font = fontJsonPath();
            if (!Files.isRegularFile(font)) return;
            JsonObject root = JsonParser.parseString(Files.readString(font, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!root.has("providers") || !root.get("providers").isJsonArray()) return;
            JsonArray kept = new JsonArray();
            int dropped = 0;
            for (JsonElement el : root.getAsJsonArray("providers")) {
                if (el.isJsonObject()) {
                    JsonObject o = el.getAsJsonObject();
                    // Only bitmap providers are checked. Space providers and non-object entries
                    // are always kept.
                    boolean bitmap = o.has("type") && "bitmap".equals(o.get("type").getAsString());
                    if (bitmap && o.has("file")
                            && !referencedTextureExists(o.get("file").getAsString())) {
                        dropped++;
                        continue; // brak obrazka → wytnij ten provider
                    }
                }
                kept.add(el);
            }
            // The file is rewritten only when something was actually removed.
            if (dropped > 0) {
                root.add("providers", kept);
                Files.writeString(font, root.toString(), StandardCharsets.UTF_8);
                PlayerFlair.LOGGER.warn("[PlayerFlair] Naprawiono font pack przy starcie: pominięto {} glifów bez obrazka.", dropped);
            }
        } catch (Exception e) {
            PlayerFlair.LOGGER.warn("[PlayerFlair] Nie udało się oczyścić font packa: {}", e.getMessage());
        }
    }

    /** Czy tekstura wskazywana przez {@code "domena:sciezka"} istnieje w packu i nie jest pusta. */
    private static boolean referencedTextureExists(String fileRef) {
        int c = fileRef.indexOf(':');
        // Example: "minecraft:font/playerflair/57344.png" resolves to
        // assets/minecraft/textures/font/playerflair/57344.png. A reference without a colon uses
        // TEX_NS.
        String ns = c >= 0 ? fileRef.substring(0, c) : TEX_NS;
        String path = c >= 0 ? fileRef.substring(c + 1) : fileRef;
        try {
            Path p = packDir().resolve("assets/" + ns + "/textures/" + path);
            return Files.isRegularFile(p) && Files.size(p) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static void reload() {
        Minecraft mc = Minecraft.getInstance();
        // The resource reload is run on the game thread.
        mc.execute(() -> {
            try {
                mc.reloadResourcePacks();
            } catch (Exception e) {
                PlayerFlair.LOGGER.warn("[PlayerFlair] Reload zasobów nie powiódł się: {}", e.getMessage());
            }
        });
    }

    private FontPackManager() {}
}
