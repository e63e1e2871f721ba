// Stand-in for the Minecraft client's renderers and resource packs: the launcher drives them through it.
package stubs.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;

/**
 * Builds the two player renderers once, each with a cape layer, and hands every mod bus its own
 * copy of them in AddLayers. It then gathers the client packs the mods offer into an ordered
 * enabled list and reports what each pack's font file holds. The look verb renders every known
 * player into a buffer and prints, per texture, the quad count and the coordinate bounds.
 */
public final class RenderHost {
    private static final Map<PlayerSkin.Model, PlayerRenderer> RENDERERS = new EnumMap<>(PlayerSkin.Model.class);
    private static final List<Pack> ENABLED = new ArrayList<>();
    private static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("minecraft", "font/default.json");

    /** AddLayers on the mod's bus with the player renderers (made once: skin and cape textures, a CapeLayer each). */
    public static void addLayers(IEventBus modBus) {
        if (RENDERERS.isEmpty()) {
            // The skins and the cape are flat colour blocks painted in memory, not the textures
            // Minecraft loads from its assets.
            paint(PlayerSkin.WIDE_SKIN, 64, 64, 0xFF00A8A8);
            paint(PlayerSkin.SLIM_SKIN, 64, 64, 0xFF5D8B3A);
            paint(PlayerSkin.VANILLA_CAPE, 64, 32, 0xFFB02E26);
            for (PlayerSkin.Model model : PlayerSkin.Model.values()) {
                PlayerRenderer renderer = new PlayerRenderer(model == PlayerSkin.Model.SLIM);
                renderer.addLayer(new CapeLayer(renderer));
                RENDERERS.put(model, renderer);
            }
            // The players the client knows age one tick per client tick (the layers' animation clock).
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                    e -> Minecraft.getInstance().knownPlayers().forEach(p -> p.tickCount++));
        }
        modBus.post(new EntityRenderersEvent.AddLayers(new EnumMap<>(RENDERERS)));
    }

    /** Hair on the top rows, skin tone, the given colour on body and sleeves, blue legs; a cape is all colour. */
    private static void paint(ResourceLocation id, int w, int h, int color) {
        NativeImage img = new NativeImage(w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean cloth = h == 32 || (y >= 16 && y < 32 && x >= 16) || (y >= 48 && x >= 32 && x < 48);
                boolean legs = h == 64 && ((y >= 16 && y < 32 && x < 16) || (y >= 48 && x >= 16 && x < 32));
                img.setPixel(x, y, legs ? 0xFF3C3C9C : cloth ? color : y < 8 ? 0xFF4A2E1A : 0xFFC8926A);
            }
        }
        DynamicTexture texture = new DynamicTexture(img);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        texture.upload();
    }

    public static PlayerRenderer renderer(PlayerSkin.Model model) {
        return RENDERERS.get(model);
    }

    /** AddPackFindersEvent for data and for client resources; the client packs offered become the enabled ones. */
    public static void addPackFinders(IEventBus modBus) {
        modBus.post(new AddPackFindersEvent(PackType.SERVER_DATA));
        AddPackFindersEvent client = modBus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES));
        for (RepositorySource source : client.sources()) {
            source.loadPacks(pack -> {
                boolean top = pack.getDefaultPosition() == Pack.Position.TOP;
                ENABLED.add(top ? ENABLED.size() : 0, pack);
                Launcher.out("[resources] pack " + pack.getId() + " offered: " + pack.location().source()
                        + (pack.isRequired() ? ", required" : "") + ", " + pack.getDefaultPosition()
                        + (pack.isFixedPosition() ? ", fixed" : "") + "; enabled packs: "
                        + ENABLED.stream().map(Pack::getId).toList());
            });
        }
        // The game's first resource load.
        reloadResourcePacks();
    }

    /** Re-reads every enabled pack and reports its assets/minecraft/font/default.json. */
    public static void reloadResourcePacks() {
        for (Pack pack : ENABLED) {
            try (PathPackResources res = pack.open()) {
                byte[] json = res.getResource(PackType.CLIENT_RESOURCES, FONT);
                if (json == null) {
                    Launcher.out("[resources] reload " + pack.getId() + ": no font/default.json");
                    continue;
                }
                List<String> glyphs = new ArrayList<>();
                Map<String, Integer> advances = new TreeMap<>();
                JsonObject root = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement el : root.getAsJsonArray("providers")) {
                    JsonObject p = el.getAsJsonObject();
                    if ("bitmap".equals(p.get("type").getAsString())) {
                        String chars = p.getAsJsonArray("chars").get(0).getAsString();
                        ResourceLocation file = ResourceLocation.tryParse(p.get("file").getAsString());
                        byte[] png = res.getResource(PackType.CLIENT_RESOURCES,
                                ResourceLocation.fromNamespaceAndPath(file.getNamespace(), "textures/" + file.getPath()));
                        glyphs.add(codepoints(chars) + " " + file + " " + image(png));
                    } else if ("space".equals(p.get("type").getAsString())) {
                        p.getAsJsonObject("advances").entrySet().forEach(e ->
                                advances.put(codepoints(e.getKey()), e.getValue().getAsInt()));
                    }
                }
                Launcher.out("[resources] reload " + pack.getId() + ": font " + glyphs.size()
                        + " bitmap glyphs " + glyphs + ", space advances " + advances);
            } catch (Exception e) {
                Launcher.out("[resources] reload " + pack.getId() + " failed: " + e);
            }
        }
    }

    private static String codepoints(String s) {
        return String.join("", s.codePoints().mapToObj(c -> String.format("U+%04X", c)).toList());
    }

    private static String image(byte[] png) {
        if (png == null) return "missing";
        try {
            NativeImage img = NativeImage.read(new ByteArrayInputStream(png));
            return img.getWidth() + "x" + img.getHeight();
        } catch (Exception e) {
            return "unreadable";
        }
    }

    public static void registerVerbs(Map<String, Consumer<String>> verbs) {
        verbs.put("look", rest -> look());
    }

    /** Renders each known player on its own and reports, per texture, the quads and their bounds. */
    private static void look() {
        List<AbstractClientPlayer> players = Minecraft.getInstance().knownPlayers();
        Launcher.out("[look] " + players.size() + " players");
        for (AbstractClientPlayer player : players) {
            MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
            renderer(player.getSkin().model()).render(player, 0f, 1f, new PoseStack(), buffers, 15728880);
            Map<String, float[]> byTexture = new TreeMap<>();
            for (MultiBufferSource.Quad q : buffers.quads()) {
                float[] b = byTexture.computeIfAbsent(String.valueOf(q.texture()), k -> new float[] {0, Float.MAX_VALUE, -Float.MAX_VALUE,
                        Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE});
                b[0]++;
                for (int i = 0; i < 4; i++) {
                    float[] c = {q.x()[i], q.y()[i], q.z()[i], q.v()[i]};
                    for (int a = 0; a < 4; a++) {
                        b[1 + 2 * a] = Math.min(b[1 + 2 * a], c[a]);
                        b[2 + 2 * a] = Math.max(b[2 + 2 * a], c[a]);
                    }
                }
            }
            String name = player.getGameProfile().getName();
            byTexture.forEach((tex, b) -> Launcher.out(String.format(java.util.Locale.ROOT,
                    "[look] %s %s: %d quads x %.2f..%.2f y %.2f..%.2f z %.2f..%.2f v %.2f..%.2f",
                    name, tex, (int) b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8])));
            Launcher.out("[look] " + name + " vanilla cape: "
                    + (byTexture.containsKey(String.valueOf(player.getSkin().capeTexture())) ? "drawn" : "not drawn"));
        }
    }

    private RenderHost() {}
}
