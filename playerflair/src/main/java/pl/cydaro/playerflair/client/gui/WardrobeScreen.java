/*
 * Builds a two-pane wardrobe screen from the client's synced flair state and sends the player's
 * choices to the server. The init method works out the panel geometry and then calls rebuild,
 * which derives the category tabs, wraps them into rows and fills the tile list for the selected
 * category. Each frame, render reports the hovered tile's id back to ClientFlairState, draws the
 * player with temporarily overridden rotations, then draws the tabs and a clipped, scrollable
 * grid. Clicks either start a preview drag, switch the tab, or send an equip, unequip or purchase
 * payload. The listener is registered in init and removed in removed.
 */
package pl.cydaro.playerflair.client.gui;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import pl.cydaro.playerflair.client.ClientFlairState;
import pl.cydaro.playerflair.client.FlairAssets;
import pl.cydaro.playerflair.client.model.FlairAnimation;
import pl.cydaro.playerflair.client.model.GeoModel;
import pl.cydaro.playerflair.client.model.GeoRenderer;
import pl.cydaro.playerflair.data.Decoration;
import pl.cydaro.playerflair.data.DecorationSlot;
import pl.cydaro.playerflair.network.FlairPayloads;

/**
 * The PlayerFlair wardrobe: a two-pane screen.
 *
 * <ul>
 *   <li><b>Left</b> — a live preview of your player. Drag it to rotate. The hovered tile is
 *       reported to {@link ClientFlairState} as the preview decoration.</li>
 *   <li><b>Right</b> — a tab bar (slot categories) and a scrolling grid of decorations
 *       rendered as spinning 3D previews (capes as their texture).</li>
 *   <li>Click a tile to equip/unequip; unowned "item" decorations send a purchase request.</li>
 * </ul>
 *
 * <p>Fully data-driven from the synced {@link ClientFlairState}; state changes trigger a rebuild
 * through a listener — it never touches the network from {@code render()}.</p>
 */
public class WardrobeScreen extends Screen {

    // layout constants
    private static final int TILE_W = 88;
    private static final int TILE_H = 84;
    private static final int THUMB = 44;
    private static final int TAB_H = 16;
    private static final int TAB_GAP = 3;
    /**
     * The grid is always exactly COLS tiles wide, because gridW is COLS * TILE_W (3 * 88 = 264).
     * That makes every later gridW / TILE_W equal to COLS.
     */
    private static final int COLS = 3;

    /**
     * Pseudo-categories that selectedCategory can hold alongside slot ids. They get their own
     * labels and filtering rules.
     */
    private static final String CAT_ALL = "*";
    private static final String CAT_EQUIPPED = "@";

    // panel geometry (resolved in init)
    private int panelW, panelH, panelX, panelY;
    private int previewW;
    /**
     * Bounds of the player preview rectangle. The same bounds are used for drawing, for the
     * scissor and for the drag hit test.
     */
    private int prevX1, prevY1, prevX2, prevY2;
    private int gridX, gridY, gridW, gridH;

    // controls
    private double scroll = 0;      // pixels
    /**
     * The yaw is added to 180 when posing the player, so the starting 200 gives 380, which is 20
     * degrees past facing forward.
     */
    private float dragYaw = 200F;
    /**
     * Kept within ±40 both on drag and again at render time.
     */
    private float dragPitch = -8F;
    /**
     * Set only when a left press lands inside the preview. Cleared on any left release, wherever
     * the cursor is.
     */
    private boolean draggingPreview = false;

    // tab bar layout
    private record TabBtn(String cat, int x, int y, int w, Component label) {}
    private List<String> categories = List.of();
    private String selectedCategory = CAT_ALL;
    private List<TabBtn> tabBtns = List.of();

    // grid content
    private List<Decoration> tiles = List.of();

    /**
     * Held in a field so that init and removed hand ClientFlairState the same Runnable instance.
     */
    private final Runnable refreshListener = this::rebuild;

    public WardrobeScreen() {
        super(Component.translatable("playerflair.gui.title"));
    }

    @Override
    protected void init() {
        // Example for a 480-pixel-high window: panelH = clamp(420, 240, 460) = 420, previewW =
        // clamp(168, 110, 260) = 168, and panelW = 168 + 12 + 264 + 12 = 456.
        panelH = Mth.clamp(height - 60, 240, 460);
        previewW = Mth.clamp(panelH * 2 / 5, 110, 260);
        gridW = COLS * TILE_W;
        panelW = previewW + 12 + gridW + 12;
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;

        prevX1 = panelX + 6;
        prevY1 = panelY + 24;
        prevX2 = panelX + previewW;
        prevY2 = panelY + panelH - 8;

        // Must be set before rebuild, because layoutTabs starts each tab row at gridX.
        gridX = panelX + previewW + 12;

        // Builds the content once immediately, so the first frame has tabs and tiles before any
        // state change arrives.
        rebuild();
        ClientFlairState.addListener(refreshListener);
    }

    @Override
    public void removed() {
        ClientFlairState.removeListener(refreshListener);
        // Clears the hovered preview so no decoration stays previewed after the screen closes.
        ClientFlairState.setHoveredPreview(-1);
    }

    // ---- construction --------------------------------------------------------------------

    private void rebuild() {
        // The order matters. Tabs need the categories, gridY comes from the tab layout, gridH
        // comes from gridY, and rebuildTiles clamps scroll against gridH.
        buildCategories();
        layoutTabs(panelY + 24);
        // grid occupies from gridY to bottom (layoutTabs sets gridY below the rows)
        gridH = (panelY + panelH - 8) - gridY;
        rebuildTiles();
    }

    private void buildCategories() {
        List<String> cats = new ArrayList<>();
        // "All" is always the first tab. "Equipped" appears only if at least one catalog entry is
        // equipped. Slot tabs follow in enum declaration order, and only for slots that have at
        // least one decoration.
        cats.add(CAT_ALL);
        boolean anyEquipped = false;
        EnumSet<DecorationSlot> present = EnumSet.noneOf(DecorationSlot.class);
        for (Decoration d : ClientFlairState.catalogSorted()) {
            present.add(d.slot());
            if (ClientFlairState.isEquipped(d.id())) anyEquipped = true;
        }
        if (anyEquipped) cats.add(CAT_EQUIPPED);
        for (DecorationSlot s : DecorationSlot.values()) if (present.contains(s)) cats.add(s.id());
        categories = cats;
        // If the chosen category has vanished, for example the last equipped piece was removed,
        // the selection falls back to "All".
        if (!categories.contains(selectedCategory)) selectedCategory = CAT_ALL;
    }

    /** Lays out tab buttons wrapping into multiple rows and places the grid below them. */
    private void layoutTabs(int top) {
        List<TabBtn> out = new ArrayList<>();
        int x = gridX;
        int y = top;
        for (String cat : categories) {
            Component label = cat.equals(CAT_ALL) ? Component.translatable("playerflair.gui.all")
                    : cat.equals(CAT_EQUIPPED) ? Component.translatable("playerflair.gui.tab_equipped")
                    : Component.translatable("playerflair.slot." + cat);
            int w = font.width(label) + 10;
            // A tab wraps to a new row only when it would overflow and is not already first in its
            // row. A tab wider than the grid therefore still gets a row of its own rather than
            // looping.
            if (x + w > gridX + gridW && x > gridX) { x = gridX; y += TAB_H + TAB_GAP; }
            out.add(new TabBtn(cat, x, y, w, label));
            x += w + TAB_GAP;
        }
        tabBtns = out;
        // The grid starts 6 pixels below the last tab row, so adding rows pushes the grid down and
        // shrinks gridH.
        gridY = y + TAB_H + 6; // grid starts after the tab rows
    }

    private void rebuildTiles() {
        List<Decoration> out = new ArrayList<>();
        for (Decoration d : ClientFlairState.catalogSorted()) {
            // The "Equipped" tab filters by equip state, "All" matches everything, and any other
            // category matches on the slot id.
            boolean match = selectedCategory.equals(CAT_EQUIPPED) ? ClientFlairState.isEquipped(d.id())
                    : selectedCategory.equals(CAT_ALL) || d.slot().id().equals(selectedCategory);
            if (match) out.add(d);
        }
        // Comparing b before a puts equipped tiles first. List.sort is stable, so each group keeps
        // its catalog order.
        out.sort((a, b) -> Boolean.compare(ClientFlairState.isEquipped(b.id()), ClientFlairState.isEquipped(a.id())));
        tiles = out;
        // The list may have shrunk, so scroll is pulled back into the new range.
        clampScroll();
    }

    // ---- rendering -----------------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        // one solid panel with a beveled titled header
        FlairTheme.bevel(g, panelX, panelY, panelX + panelW, panelY + panelH,
                0xFFECE0C2, 0xFFECE0C2, 0xFF2C1F10);
        FlairTheme.bevel(g, panelX, panelY, panelX + panelW, panelY + 20,
                0xFFECC873, 0xFFB9842F, 0xFF2C1F10);
        FlairTheme.centered(g, font, title.getString(), panelX + panelW / 2, panelY + 6, 0xFF2C1F10);

        // hover preview: point the 3D preview at whichever tile the cursor is on
        Decoration hovered = tileAt(mouseX, mouseY);
        // -1 means no tile is hovered. The value is pushed to the shared state on every frame,
        // including when the cursor leaves the grid.
        int hoveredId = hovered != null ? hovered.id() : -1;
        ClientFlairState.setHoveredPreview(hoveredId);

        renderPlayerPreview(g);

        // tabs (wrapped); selected and hovered tabs get their own colours
        for (TabBtn t : tabBtns) {
            boolean sel = t.cat().equals(selectedCategory);
            // Uses the same half-open hit test as mouseClicked, so the highlighted tab is the one
            // a click would select.
            boolean hov = mouseX >= t.x() && mouseX < t.x() + t.w() && mouseY >= t.y() && mouseY < t.y() + TAB_H;
            FlairTheme.bevel(g, t.x(), t.y(), t.x() + t.w(), t.y() + TAB_H,
                    sel ? 0xFF5CB8AC : hov ? 0xFFECC873 : 0xFFE4D4AF,
                    sel ? 0xFF2A6B64 : 0xFFB9842F, 0xFF2C1F10);
            FlairTheme.centered(g, font, t.label().getString(), t.x() + t.w() / 2, t.y() + 4,
                    sel ? 0xFFFFFFFF : 0xFF43331C);
        }

        // With no tiles, the grid and the scrollbar are both skipped and only the empty message is
        // shown.
        if (tiles.isEmpty()) {
            FlairTheme.centered(g, font, Component.translatable("playerflair.gui.empty").getString(),
                    gridX + gridW / 2, gridY + gridH / 2 - 4, 0xFF9A875F);
            return;
        }

        // grid (scissored) — each tile shows its decoration as a 3D preview
        int cols = Math.max(1, gridW / TILE_W);
        g.enableScissor(gridX, gridY, gridX + gridW, gridY + gridH);
        for (int idx = 0; idx < tiles.size(); idx++) {
            int col = idx % cols, row = idx / cols;
            int tx = gridX + col * TILE_W;
            // Rows are offset by the scroll amount in pixels. A row cut by the grid edge is still
            // drawn and then trimmed by the scissor.
            int ty = gridY + row * TILE_H - (int) scroll;
            // Rows lying fully above or below the grid are skipped without being rendered.
            if (ty + TILE_H <= gridY || ty >= gridY + gridH) continue;
            Decoration d = tiles.get(idx);
            renderTile(g, d, tx, ty, hoveredId == d.id());
        }
        g.disableScissor();

        // scrollbar
        int contentH = rowCount() * TILE_H;
        if (contentH > gridH) {
            // Example: gridH 300 and 5 rows (contentH 420) give barH = max(20, 300 * 300 / 420) =
            // 214. With scroll 60 of a 120 maximum, barY = gridY + 0.5 * 86 = gridY + 43.
            int barH = Math.max(20, gridH * gridH / contentH);
            int barY = gridY + (int) ((scroll / (contentH - gridH)) * (gridH - barH));
            g.fill(gridX + gridW - 2, gridY, gridX + gridW, gridY + gridH, 0x40000000);
            g.fill(gridX + gridW - 2, barY, gridX + gridW, barY + barH, 0xFFB9842F);
        }
    }

    private void renderPlayerPreview(GuiGraphics g) {
        FlairTheme.slot(g, prevX1, prevY1, prevX2, prevY2);
        LocalPlayer player = minecraft != null ? minecraft.player : null;
        if (player == null) return;

        g.enableScissor(prevX1, prevY1, prevX2, prevY2);
        float cx = (prevX1 + prevX2) / 2.0F;
        float cy = (prevY1 + prevY2) / 2.0F;
        // Clamped again here so the pose never goes past ±40 degrees, whatever dragPitch holds.
        float pitch = Mth.clamp(dragPitch, -40F, 40F);
        // The Z half-turn sets the player upright in GUI space. The camera pitch goes from degrees
        // to radians.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(pitch * Mth.DEG_TO_RAD);
        pose.mul(camera);
        // The live player's rotations are saved, overwritten for the preview, and restored
        // afterwards so the in-world entity is not left turned.
        float oBody = player.yBodyRot, oYRot = player.getYRot(), oXRot = player.getXRot();
        float oHeadO = player.yHeadRotO, oHead = player.yHeadRot;
        player.yBodyRot = 180.0F + dragYaw;
        player.setYRot(180.0F + dragYaw);
        player.setXRot(0F);
        player.yHeadRot = player.getYRot();
        player.yHeadRotO = player.getYRot();
        // Sized from the preview height (0.15 per pixel, about 58 for a 388-pixel box). It is
        // divided by the player's own scale, so scaled players keep the same on-screen size.
        float scale = (prevY2 - prevY1) * 0.15F / player.getScale();
        Vector3f translate = new Vector3f(0F, player.getBbHeight() / 2.0F + 0.0625F, 0F);
        // The flag is raised only for this call. The finally block makes sure it drops even if
        // rendering throws.
        ClientFlairState.setRenderingWardrobePreview(true);
        try {
            InventoryScreen.renderEntityInInventory(g, cx, cy, scale, translate, pose, camera, player);
        } finally {
            ClientFlairState.setRenderingWardrobePreview(false);
        }
        player.yBodyRot = oBody; player.setYRot(oYRot); player.setXRot(oXRot);
        player.yHeadRotO = oHeadO; player.yHeadRot = oHead;
        g.disableScissor();
        FlairTheme.centered(g, font, Component.translatable("playerflair.gui.drag_hint").getString(),
                (prevX1 + prevX2) / 2, prevY2 - 10, 0x80E7F4F0);
    }

    private void renderTile(GuiGraphics g, Decoration deco, int x, int y, boolean hovered) {
        boolean unlocked = ClientFlairState.isUnlocked(deco);
        boolean equipped = ClientFlairState.isEquipped(deco.id());

        // tile chrome
        int bg = equipped ? 0xFFF6E7BD : (hovered ? 0xFFFBF3DA : 0xFFF2E8CD);
        FlairTheme.bevel(g, x + 1, y + 1, x + TILE_W - 2, y + TILE_H - 2, bg, bg,
                equipped ? 0xFF3A9189 : 0xFFCBB98A);

        // live preview
        int thumbX = x + (TILE_W - THUMB) / 2;
        int thumbY = y + 5;
        renderMiniPreview(g, deco, thumbX, thumbY, THUMB);

        // name
        String name = font.plainSubstrByWidth(deco.name(), TILE_W - 6);
        FlairTheme.centered(g, font, name, x + TILE_W / 2, thumbY + THUMB + 3,
                unlocked ? 0xFF43331C : 0xFF9A875F);

        // status / price line
        drawTileStatus(g, deco, x, thumbY + THUMB + 13, unlocked, equipped);
    }

    private void drawTileStatus(GuiGraphics g, Decoration deco, int x, int y, boolean unlocked, boolean equipped) {
        String text; int color;
        // Priority is equipped, then owned, then the decoration's unlock type.
        if (equipped) {
            text = Component.translatable("playerflair.gui.equipped").getString();
            color = 0xFF2A6B64;
        } else if (unlocked) {
            text = Component.translatable("playerflair.gui.owned").getString();
            color = 0xFF2F6DB5;
        } else {
            switch (deco.unlockType()) {
                case Decoration.UNLOCK_ITEM -> {
                    // Shows the count followed by the price item's display name, for example "3×
                    // Diamond".
                    text = deco.priceItemCount() + "× " + priceItemName(deco).getString();
                    color = 0xFFC9962E;
                }
                case "bmac" -> { text = Component.translatable("playerflair.gui.bmac").getString(); color = 0xFF9B6AD6; }
                default -> { text = Component.translatable("playerflair.gui.locked").getString(); color = 0xFF9A875F; }
            }
        }
        FlairTheme.centered(g, font, font.plainSubstrByWidth(text, TILE_W - 4), x + TILE_W / 2, y, color);
    }

    /** A small 3D preview of the decoration itself; capes show their texture instead. */
    private void renderMiniPreview(GuiGraphics g, Decoration deco, int x, int y, int size) {
        FlairTheme.slot(g, x, y, x + size, y + size);

        // A cape shows a flat crop of its texture: a 10×16 cell taken at UV (1,1) from a 64×32
        // sheet, drawn 44 * 10 / 16 = 27 pixels wide. If the texture is not available, only the
        // frame is drawn.
        if (deco.slot() == DecorationSlot.CAPE) {
            ResourceLocation capeTex = FlairAssets.getTexture(deco.textureUrl());
            if (capeTex != null) {
                int w = size * 10 / 16; // cape texture cell is 10×16
                g.blit(capeTex, x + (size - w) / 2, y, w, size, 1F, 1F, 10, 16, 64, 32);
            }
            return;
        }

        GeoModel model = FlairAssets.getModel(deco.geometryUrl());
        ResourceLocation texture = FlairAssets.getTexture(deco.textureUrl());
        // The model and texture are looked up through FlairAssets. If either returns null, the
        // tile shows only its empty frame.
        if (model == null || texture == null) return;

        FlairAnimation anim = deco.animationUrl() != null ? FlairAssets.getAnimation(deco.animationUrl()) : null;

        // item framing: model-space scale so any piece fits + a constant spin
        float dim = Math.max(model.maxDimension(), 0.01F);
        // The model's largest dimension fills 72% of the thumbnail. For example, dim 16 in a
        // 44-pixel thumbnail gives scale 1.98.
        float scale = size * 0.72F / dim;
        // Wrapping the milliseconds every hour keeps float seconds precise. Because 3600 s * 40° =
        // 144000°, which is exactly 400 turns, the spin has no jump at the wrap.
        float time = (Util.getMillis() % 3_600_000L) / 1000.0F;

        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x + size / 2.0F, y + size / 2.0F, 100.0F);
        pose.scale(scale, -scale, -scale);     // flip Y so model +Y points up in the GUI
        pose.mulPose(Axis.XP.rotationDegrees(-20F));           // a touch of down-angle
        pose.mulPose(Axis.YP.rotationDegrees((time * 40F) % 360F)); // the classic spinning item
        // Moving the model's centre to the origin first makes the tilt and spin turn around that
        // centre.
        pose.translate(-model.centerX(), -model.centerY(), -model.centerZ());

        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buffer = g.bufferSource();
        // Full-bright packed light, so previews are not darkened by world light.
        GeoRenderer.render(model, anim, time, pose,
                buffer.getBuffer(RenderType.entityCutout(texture)),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                FlairAssets.getTextureHeight(deco.textureUrl()),
                deco.textureFrametime());
        // The batch is flushed while the inventory-entity lighting is still active, before the
        // lighting is switched back and the pose is popped.
        g.flush();
        Lighting.setupFor3DItems();
        pose.popPose();
    }

    private Component priceItemName(Decoration deco) {
        // Falls back to "?" when no item is set. If the id is set but does not parse or is not
        // registered, the raw id string is shown instead.
        if (deco.priceItemId() == null) return Component.literal("?");
        Item item = null;
        ResourceLocation rl = ResourceLocation.tryParse(deco.priceItemId());
        if (rl != null) item = BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
        return item != null ? new ItemStack(item).getHoverName() : Component.literal(deco.priceItemId());
    }

    // ---- interaction ---------------------------------------------------------------------


    private Decoration tileAt(double mouseX, double mouseY) {
        if (mouseX < gridX || mouseX >= gridX + gridW || mouseY < gridY || mouseY >= gridY + gridH) return null;
        int cols = Math.max(1, gridW / TILE_W);
        int col = (int) (mouseX - gridX) / TILE_W;
        // Scroll is added before dividing, so row 0 is the first content row and not the first
        // visible one.
        int row = (int) ((mouseY - gridY + scroll) / TILE_H);
        if (col >= cols) return null;
        // Example with 3 columns: row 2, column 1 gives index 7. Empty cells in a partly filled
        // last row give null.
        int idx = row * cols + col;
        return (idx >= 0 && idx < tiles.size()) ? tiles.get(idx) : null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here. The preview is checked first, then the tabs, then
        // the tiles.
        if (button == 0) {
            if (mouseX >= prevX1 && mouseX < prevX2 && mouseY >= prevY1 && mouseY < prevY2) {
                draggingPreview = true;
                return true;
            }
            for (TabBtn t : tabBtns) {
                if (mouseX >= t.x() && mouseX < t.x() + t.w() && mouseY >= t.y() && mouseY < t.y() + TAB_H) {
                    selectedCategory = t.cat();
                    // A new tab always starts at the top of its list.
                    scroll = 0;
                    rebuildTiles();
                    return true;
                }
            }
            Decoration d = tileAt(mouseX, mouseY);
            // If handleClick sends nothing, the click is passed on to the base screen.
            if (d != null && handleClick(d)) return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingPreview && button == 0) {
            // Each dragged pixel turns the model 2.5 degrees. The modulo keeps the yaw between
            // -360 and 360.
            dragYaw = (dragYaw + (float) dragX * 2.5F) % 360F;
            dragPitch = Mth.clamp(dragPitch - (float) dragY, -40F, 40F);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) draggingPreview = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /** @return whether the click sent a request; false lets the click fall through. */
    private boolean handleClick(Decoration deco) {
        boolean unlocked = ClientFlairState.isUnlocked(deco);
        boolean equipped = ClientFlairState.isEquipped(deco.id());
        if (equipped) {
            PacketDistributor.sendToServer(new FlairPayloads.EquipPayload(deco.id(), false));
        } else if (unlocked) {
            PacketDistributor.sendToServer(new FlairPayloads.EquipPayload(deco.id(), true));
        } else if (Decoration.UNLOCK_ITEM.equals(deco.unlockType())) {
            PacketDistributor.sendToServer(new FlairPayloads.PurchasePayload(deco.id()));
        } else {
            return false; // bmac / unknown: nothing to request
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int contentH = rowCount() * TILE_H;
        if (contentH > gridH) {
            // Each wheel step moves 20 pixels, and scrolling up lowers the offset. The result is
            // kept within 0 to contentH - gridH.
            scroll = Math.max(0, Math.min(contentH - gridH, scroll - scrollY * 20));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private int rowCount() {
        int cols = Math.max(1, gridW / TILE_W);
        // This is ceiling division: 7 tiles in 3 columns make 3 rows, and 0 tiles make 0 rows.
        return (tiles.size() + cols - 1) / cols;
    }

    private void clampScroll() {
        int contentH = rowCount() * TILE_H;
        // The inner max(0, ...) pins scroll to 0 when the content is shorter than the grid.
        scroll = Math.max(0, Math.min(Math.max(0, contentH - gridH), scroll));
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
