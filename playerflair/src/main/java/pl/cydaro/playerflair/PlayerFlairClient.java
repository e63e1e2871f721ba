/*
 * Client-only entry point that registers the wardrobe key, puts FlairLayer on every player
 * renderer and exposes a resource pack read from FontPackManager's directory. Cape layers on those
 * renderers are swapped for ConditionalCapeLayer wrappers. Mod-bus listeners handle
 * registration-time events. Game-bus listeners open the wardrobe on key press, feed emoji
 * suggestion and picker input and rendering, and clear client state on logout.
 */
package pl.cydaro.playerflair;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import org.lwjgl.glfw.GLFW;

import pl.cydaro.playerflair.client.ClientFlairState;
import pl.cydaro.playerflair.client.EmojiPicker;
import pl.cydaro.playerflair.client.EmojiSuggestions;
import pl.cydaro.playerflair.client.FontPackManager;
import pl.cydaro.playerflair.client.gui.WardrobeScreen;
import pl.cydaro.playerflair.client.render.ConditionalCapeLayer;
import pl.cydaro.playerflair.client.render.FlairLayer;

@Mod(value = PlayerFlair.MODID, dist = Dist.CLIENT)
public class PlayerFlairClient {

    /**
     * Static so it exists before onRegisterKeyMappings registers it; the default key is G and it
     * is active only in game.
     */
    public static final KeyMapping WARDROBE_KEY = new KeyMapping(
            "key.playerflair.wardrobe",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            "key.categories.playerflair");

    /**
     * Registration events go on the mod bus, while per-tick, render and input events go on the
     * game bus.
     */
    public PlayerFlairClient(ModContainer container, IEventBus modEventBus) {
        modEventBus.addListener(PlayerFlairClient::onRegisterKeyMappings);
        modEventBus.addListener(PlayerFlairClient::onAddLayers);
        modEventBus.addListener(PlayerFlairClient::onAddPackFinders);

        NeoForge.EVENT_BUS.addListener(PlayerFlairClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(PlayerFlairClient::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(EmojiSuggestions::onRenderPost);
        NeoForge.EVENT_BUS.addListener(EmojiSuggestions::onKeyPre);
        NeoForge.EVENT_BUS.addListener(EmojiSuggestions::onMousePre);
        NeoForge.EVENT_BUS.addListener(EmojiPicker::onRenderPost);
        NeoForge.EVENT_BUS.addListener(EmojiPicker::onMousePre);
        NeoForge.EVENT_BUS.addListener(EmojiPicker::onScrollPre);
        NeoForge.EVENT_BUS.addListener(EmojiPicker::onKeyPre);
        NeoForge.EVENT_BUS.addListener(EmojiPicker::onCharPre);
    }

    private static void onAddPackFinders(AddPackFindersEvent event) {
        // Pack finders also fire for server data; only client resources get the font pack.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        FontPackManager.ensureScaffold();
        // Both calls run before the repository source is added, so the on-disk preparation happens
        // before the pack is read.
        FontPackManager.loadPersisted();
        event.addRepositorySource(consumer -> {
            var location = new PackLocationInfo(
                    "playerflair_fontpack",
                    Component.literal("PlayerFlair — tagi"),
                    PackSource.BUILT_IN,
                    Optional.empty());
            // Per PackSelectionConfig's fields, the pack is required (always enabled), placed at
            // the top and fixed in that position.
            var selection = new PackSelectionConfig(
                    true, Pack.Position.TOP, true);
            var pack = Pack.readMetaAndCreate(
                    location,
                    new PathPackResources.PathResourcesSupplier(
                            FontPackManager.packDir()),
                    PackType.CLIENT_RESOURCES,
                    selection);
            // readMetaAndCreate returns null when the pack metadata cannot be read; no pack is
            // offered in that case.
            if (pack != null) consumer.accept(pack);
        });
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(WARDROBE_KEY);
    }

    private static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Counts renderers that received FlairLayer, for the log line.
        int added = 0;
        for (PlayerSkin.Model skin : event.getSkins()) {
            // Only PlayerRenderer instances are changed; any other renderer type for a skin is
            // skipped.
            if (event.getSkin(skin) instanceof PlayerRenderer pr) {
                pr.addLayer(new FlairLayer(pr));
                added++;
                // Zastąp zwykłą warstwę peleryny wersją warunkową
                List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layers = pr.layers;
                // An indexed loop with set keeps the wrapper in the original cape's position in
                // the layer order, and it avoids changing the list through an iterator.
                for (int i = 0; i < layers.size(); i++) {
                    if (layers.get(i) instanceof CapeLayer cape) {
                        // The wrapper receives the original cape layer together with the renderer.
                        layers.set(i, new ConditionalCapeLayer(pr, cape));
                    }
                }
            }
        }
        PlayerFlair.LOGGER.info("[PlayerFlair] Warstwa dekoracji dodana do {} rendererów graczy", added);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Drains every queued press this tick. The screen opens only when no screen is shown and a
        // player exists. After the first open, mc.screen is non-null, so further presses in the
        // same tick do nothing.
        while (WARDROBE_KEY.consumeClick()) {
            if (mc.screen == null && mc.player instanceof AbstractClientPlayer) {
                mc.setScreen(new WardrobeScreen());
            }
        }
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears per-server client data on disconnect so the next server starts without the old
        // catalog, styles, tags or picker state.
        ClientFlairState.clear();
        FontPackManager.clearTags();
        EmojiPicker.reset();
    }
}
