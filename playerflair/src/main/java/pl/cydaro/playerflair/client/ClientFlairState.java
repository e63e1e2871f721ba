/*
 * Holds the client's copy of the decoration catalog, other players' equipped ids and the local
 * player's unlocked and equipped sets, all in static fields. The catalog and own sets are replaced
 * as whole immutable copies in volatile fields, and per-player styles live in a concurrent map.
 * Renderers call getRenderStyle, which merges a wardrobe hover preview only while the
 * preview-rendering flag is on. Listeners run after catalog or own-data changes.
 */
package pl.cydaro.playerflair.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.cydaro.playerflair.data.Decoration;
import pl.cydaro.playerflair.data.DecorationSlot;

/**
 * Stan dekoracji po stronie klienta.
 * Nietrwały; czyszczony przy wylogowaniu.
 */
public final class ClientFlairState {

    /**
     * Replaced as a whole, so readers see either the old map or the new one.
     */
    private static volatile Map<Integer, Decoration> catalog = Map.of();
    /**
     * A missing entry means no decorations; empty lists are removed rather than stored.
     */
    private static final Map<UUID, List<Integer>> playerStyles = new ConcurrentHashMap<>();

    private static volatile Set<Integer> ownUnlocked = Set.of();
    private static volatile Set<Integer> ownEquipped = Set.of();

    /**
     * Copy-on-write lets listeners add or remove themselves during notification without a
     * ConcurrentModificationException.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** Dekoracja podglądana w garderobie (hover) — nakładana "wirtualnie" na model podglądu. */
    private static int hoveredPreviewId = -1;

    /**
     * Any negative id means no preview, as checked in getWardrobePreviewOverride.
     */
    public static void setHoveredPreview(int decorationId) {
        hoveredPreviewId = decorationId;
    }

    /** Włączane na czas renderowania modelu GUI w garderobie, aby podgląd nie dotyczył graczy w świecie. */
    private static boolean renderingWardrobePreview = false;

    /**
     * Callers must set this to true before drawing the GUI model and back to false afterwards, or
     * the preview would reach players in the world.
     */
    public static void setRenderingWardrobePreview(boolean active) {
        renderingWardrobePreview = active;
    }

    /**
     * Dekoracja do "wirtualnego" nałożenia — tylko gdy warstwa modelu GUI jest
     * renderowana w garderobie i gracz najechał na daną dekorację.
     */
    public static Decoration getWardrobePreviewOverride() {
        // Also returns null when the hovered id has no catalog entry.
        if (!renderingWardrobePreview || hoveredPreviewId < 0) return null;
        return catalog.get(hoveredPreviewId);
    }

    /** Styl gracza do renderowania — aktualny styl + ewentualna dekoracja-podgląd (zastępuje ten sam slot). */
    public static List<Integer> getRenderStyle(UUID player) {
        List<Integer> equipped = getPlayerStyle(player);
        Decoration preview = getWardrobePreviewOverride();
        if (preview == null) return equipped;

        // Example: equipped [3, 7] with 7 in CAPE and preview 9 in CAPE gives [3, 9]. Ids missing
        // from the catalog are dropped here, and a preview that is already equipped is re-added
        // once rather than duplicated.
        List<Integer> result = new ArrayList<>(equipped.size() + 1);
        for (int id : equipped) {
            Decoration d = catalog.get(id);
            if (d != null && d.slot() != preview.slot()) result.add(id);
        }
        result.add(preview.id());
        return result;
    }

    /**
     * Czy w danym slocie (np. CAPE) gracz ma cokolwiek nałożonego — uwzględniając
     * podgląd w garderobie.
     */
    public static boolean hasEquippedInSlot(UUID player, DecorationSlot slot) {
        // Ids with no catalog entry are ignored.
        for (int id : getRenderStyle(player)) {
            Decoration d = catalog.get(id);
            if (d != null && d.slot() == slot) return true;
        }
        return false;
    }

    public static void setCatalog(Map<Integer, Decoration> newCatalog) {
        // Map.copyOf isolates the state from later caller changes and throws on null keys or
        // values.
        catalog = Map.copyOf(newCatalog);
        notifyListeners();
    }

    public static Decoration getDecoration(int id) {
        return catalog.get(id);
    }

    public static List<Decoration> catalogSorted() {
        // Sorts by slot declaration order, then sortOrder, with id as the final tie-break so the
        // order is deterministic.
        return catalog.values().stream()
                .sorted(Comparator
                        .comparing((Decoration d) -> d.slot().ordinal())
                        .thenComparingInt(Decoration::sortOrder)
                        .thenComparingInt(Decoration::id))
                .toList();
    }

    public static void setPlayerStyle(UUID player, List<Integer> equipped) {
        // Player-style changes do not notify listeners.
        if (equipped.isEmpty()) playerStyles.remove(player);
        else playerStyles.put(player, List.copyOf(equipped));
    }

    public static List<Integer> getPlayerStyle(UUID player) {
        return playerStyles.getOrDefault(player, List.of());
    }

    public static void setOwnData(List<Integer> unlocked, List<Integer> equipped) {
        ownUnlocked = Set.copyOf(unlocked);
        ownEquipped = Set.copyOf(equipped);
        notifyListeners();
    }

    public static boolean isUnlocked(Decoration deco) {
        // Free decorations count as unlocked without being in the set; calling equals on the
        // constant makes a null unlockType count as not free.
        return ownUnlocked.contains(deco.id()) || Decoration.UNLOCK_FREE.equals(deco.unlockType());
    }

    public static boolean isEquipped(int id) {
        return ownEquipped.contains(id);
    }

    /**
     * Listeners are not notified, and the hover preview id and the rendering flag are left as they
     * are.
     */
    public static void clear() {
        catalog = Map.of();
        playerStyles.clear();
        ownUnlocked = Set.of();
        ownEquipped = Set.of();
    }

    public static void addListener(Runnable listener) { listeners.add(listener); }
    public static void removeListener(Runnable listener) { listeners.remove(listener); }

    private static void notifyListeners() {
        // Listeners run synchronously on the thread that made the change.
        for (Runnable r : listeners) r.run();
    }

    private ClientFlairState() {}
}
