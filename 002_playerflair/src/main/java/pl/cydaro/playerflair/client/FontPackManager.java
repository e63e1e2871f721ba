/*
 * Keeps the tag catalog in memory and turns it into a client font pack on disk. When the tag
 * signature changes, update() stores new tag lists and queues a rebuild on one background thread.
 * The rebuild downloads each tag image through FlairAssets into the pack's texture folder, named
 * by codepoint. It then writes font/default.json with one bitmap provider per tag and an optional
 * space provider, and asks the client thread to reload resource packs. Finalizing happens once per
 * build: after the last download callback, or after an 8-second watchdog if some callbacks never
 * arrive. packDir() is the directory that the client entry point registers as the resource pack.
 */
package pl.cydaro.playerflair.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;

import pl.cydaro.playerflair.PlayerFlair;
import pl.cydaro.playerflair.data.Tag;

/**
 * Buduje i odświeża font pack PlayerFlair z tagów katalogu: pobiera obrazki
 * (pliki PNG nazwane codepointem), zapisuje font/default.json i przeładowuje
 * zasoby. Rebuild następuje tylko przy zmianie sygnatury tagów.
 *
 * Praca na osobnym wątku; reload zasobów na wątku klienta.
 */
public final class FontPackManager {

    private FontPackManager() {}

    /**
     * Written only when pack.mcmeta does not exist yet, so changing this value does not alter an
     * existing file.
     */
    private static final int PACK_FORMAT = 34;
    /**
     * The texture path built in texturesDir() and the "file" value in writeFontJson must use these
     * same two names, or the font will point at missing images.
     */
    private static final String TEX_NS = "minecraft";
    private static final String TEX_SUBDIR = "playerflair";

    /**
     * A single thread runs rebuilds and watchdog tasks one after another; as a daemon it does not
     * keep the game process alive.
     */
    private static final ScheduledExecutorService EXEC =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "playerflair-fontpack");
                t.setDaemon(true);
                return t;
            });

    /** Tagi z kategorii emoji. */
    private static volatile List<Tag> emojiTags = List.of();
    /** Wszystkie tagi katalogu. */
    private static volatile List<Tag> allTags = List.of();
    /**
     * Null compares unequal to every signature, so the first update after startup or clearTags()
     * always rebuilds, even for an empty list.
     */
    private static volatile String lastSignature = null;

    public static List<Tag> emojiTags() {
        return emojiTags;
    }

    public static List<Tag> allTags() {
        return allTags;
    }

    /** Czyści tagi i sygnaturę, więc następna aktualizacja wymusi rebuild. */
    public static void clearTags() {
        emojiTags = List.of();
        allTags = List.of();
        lastSignature = null;
    }

    public static Path packDir() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("playerflair_cache").resolve("fontpack");
    }

    private static Path texturesDir() {
        return packDir().resolve("assets").resolve(TEX_NS).resolve("textures")
                .resolve("font").resolve(TEX_SUBDIR);
    }

    private static Path fontJsonPath() {
        return packDir().resolve("assets").resolve(TEX_NS).resolve("font").resolve("default.json");
    }

    /** Tworzy pack.mcmeta i szkielet default.json (gdy całkiem brak). */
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
                // An empty providers array keeps the pack valid, with no glyphs, before the first
                // build has written anything.
                Files.writeString(font, "{\"providers\":[]}", StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            PlayerFlair.LOGGER.warn("[PlayerFlair] Nie utworzono szkieletu font packa: {}", e.getMessage());
        }
    }

    /** Rebuild tylko przy zmianie sygnatury tagów. */
    public static void update(List<Tag> tags) {
        // Tag order is part of the signature, so the same tags in a different order still trigger
        // a rebuild.
        String sig = signature(tags);
        if (sig.equals(lastSignature)) return;
        lastSignature = sig;

        // allTags is set before the rebuild starts. Download callbacks check it to find out
        // whether a newer catalog has replaced their tag.
        allTags = List.copyOf(tags);
        emojiTags = tags.stream().filter(t -> Tag.CATEGORY_EMOJI.equals(t.category())).toList();

        EXEC.execute(() -> rebuild(tags));
    }

    /**
     * Example: a tag with codepoint 57344, image url u, height 9, ascent 8, advance 0, category
     * emoji and slug smile gives "57344|u|9|8|0|emoji|smile;". One such entry is added for each
     * tag.
     */
    private static String signature(List<Tag> tags) {
        StringBuilder sb = new StringBuilder();
        for (Tag t : tags) {
            sb.append(t.codepoint()).append('|').append(t.imageUrl()).append('|')
              .append(t.height()).append('|').append(t.ascent()).append('|')
              .append(t.advance()).append('|').append(t.category()).append('|')
              .append(t.slug()).append(';');
        }
        return sb.toString();
    }

    private static void rebuild(List<Tag> tags) {
        ensureScaffold();

        // Both the last download callback and the watchdog call finalizeBuild; compareAndSet lets
        // only the first one write the font and reload.
        AtomicBoolean done = new AtomicBoolean(false);
        Runnable finalizeBuild = () -> {
            // A build overtaken by a newer catalog writes nothing; the newer build writes the font.
            if (!signature(tags).equals(lastSignature)) return;
            if (!done.compareAndSet(false, true)) return;
            writeFontJson(tags);
            reload();
        };

        // With no tags there is nothing to download, so the font is written at once with no
        // providers. Old PNG files stay on disk.
        if (tags.isEmpty()) {
            finalizeBuild.run();
            return;
        }

        // Wszystkie tagi w jednym packu (nazwa pliku = codepoint)
        AtomicInteger remaining = new AtomicInteger(tags.size());
        for (Tag t : tags) {
            Path png = texturesDir().resolve(t.codepoint() + ".png");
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
                // The count sits outside the try, so a failed PNG write still counts toward
                // finishing the build.
                if (remaining.decrementAndGet() == 0) finalizeBuild.run();
            });
        }

        // Watchdog: po 8 s font powstaje nawet bez wszystkich PNG.
        EXEC.schedule(finalizeBuild, 8, TimeUnit.SECONDS);
    }

    private static void writeFontJson(List<Tag> tags) {
        try {
            JsonArray providers = new JsonArray();

            // Szerokości spacerów dla tagów z niezerowym advance.
            JsonObject advances = new JsonObject();

            for (Tag t : tags) {
                JsonObject bitmap = new JsonObject();
                bitmap.addProperty("type", "bitmap");
                // A bitmap file path is relative to the textures folder, so this points at the PNG
                // that rebuild saved under textures/font/playerflair.
                bitmap.addProperty("file", TEX_NS + ":font/" + TEX_SUBDIR + "/" + t.codepoint() + ".png");
                bitmap.addProperty("ascent", t.ascent());
                bitmap.addProperty("height", t.height());
                JsonArray chars = new JsonArray();
                chars.add(t.glyph());
                bitmap.add("chars", chars);
                providers.add(bitmap);

                // The spacer uses its own codepoint, separate from the glyph. All spacers share
                // one space provider, which maps each spacer to its width in pixels.
                if (t.advance() != 0) {
                    advances.addProperty(new String(Character.toChars(t.spacerCodepoint())), t.advance());
                }
            }

            // Provider "space" rejestruje glify spacerów z podanymi szerokościami.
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
            // The whole file is overwritten, so glyphs of tags no longer in the list disappear
            // from the font.
            Files.writeString(font, root.toString(), StandardCharsets.UTF_8);
            PlayerFlair.LOGGER.info("[PlayerFlair] Zbudowano czcionkę tagów: {} glifów", tags.size());
        } catch (Exception e) {
            PlayerFlair.LOGGER.error("[PlayerFlair] Nie zapisano czcionki tagów", e);
        }
    }

    /**
     * Resource reloads must run on the client thread. reloadResourcePacks reloads every pack, and
     * that reload makes the new font file take effect.
     */
    private static void reload() {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            try {
                mc.reloadResourcePacks();
            } catch (Exception e) {
                PlayerFlair.LOGGER.warn("[PlayerFlair] Reload zasobów nie powiódł się: {}", e.getMessage());
            }
        });
    }

}
