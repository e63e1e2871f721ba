/*
 * Client-only entry point that connects this mod's handlers to the mod event bus and the game
 * event bus. During loading it registers the wardrobe key, adds a flair layer to every player
 * renderer and swaps in a conditional cape layer, and offers the tag font pack as a client
 * resource pack. During play a tick handler opens the wardrobe screen on key presses. The emoji
 * suggestion and emoji picker classes receive screen input and render events. On logout, handlers
 * clear the flair state, the font tags and the picker, so the next server starts from nothing.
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

import pl.cydaro.playerflair.client.ClientFlairState;
import pl.cydaro.playerflair.client.EmojiPicker;
import pl.cydaro.playerflair.client.EmojiSuggestions;
import pl.cydaro.playerflair.client.FontPackManager;
import pl.cydaro.playerflair.client.gui.WardrobeScreen;
import pl.cydaro.playerflair.client.render.ConditionalCapeLayer;
import pl.cydaro.playerflair.client.render.FlairLayer;

/**
 * Punkt wejścia po stronie klienta: skrót garderoby, warstwy renderera graczy,
 * rejestracja font packa, listenery czatu i czyszczenie stanu przy wylogowaniu.
 */
@Mod(value = PlayerFlair.MODID, dist = Dist.CLIENT)
public class PlayerFlairClient {

    /** Skrót otwierający garderobę. */
    public static final KeyMapping WARDROBE_KEY = new KeyMapping(
            "key.playerflair.wardrobe",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_G,
            "key.categories.playerflair"
    );

    /**
     * The three mod-bus listeners run once while the mod loads. The listeners on
     * NeoForge.EVENT_BUS fire throughout play, for ticks, logout and the chat emoji handlers.
     */
    public PlayerFlairClient(ModContainer container, IEventBus modEventBus) {
        modEventBus.addListener(PlayerFlairClient::onRegisterKeyMappings);
        modEventBus.addListener(PlayerFlairClient::onAddLayers);
        modEventBus.addListener(PlayerFlairClient::onAddPackFinders);

        NeoForge.EVENT_BUS.addListener(PlayerFlairClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(PlayerFlairClient::onLoggingOut);

        // Sugestie :emoji: w polu czatu
        NeoForge.EVENT_BUS.addListener(EmojiSuggestions::onRenderPost);
        NeoForge.EVENT_BUS.addListener(EmojiSuggestions::onKeyPre);
        NeoForge.EVENT_BUS.addListener(EmojiSuggestions::onMousePre);

        // Selektor emoji
        NeoForge.EVENT_BUS.addListener(EmojiPicker::onRenderPost);
        NeoForge.EVENT_BUS.addListener(EmojiPicker::onMousePre);
        NeoForge.EVENT_BUS.addListener(EmojiPicker::onScrollPre);
        NeoForge.EVENT_BUS.addListener(EmojiPicker::onKeyPre);
        NeoForge.EVENT_BUS.addListener(EmojiPicker::onCharPre);
    }

    /**
     * Rejestruje font pack tagów jako wbudowany, wymagany pakiet zasobów
     * o stałej pozycji na szczycie listy.
     */
    private static void onAddPackFinders(AddPackFindersEvent event) {
        // The same event also fires for server data packs, and the font pack belongs only among
        // client resources.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;

        // Creates pack.mcmeta and an empty font file when they are absent, so the directory
        // already holds valid pack metadata when Pack.readMetaAndCreate reads it below.
        FontPackManager.ensureScaffold();

        event.addRepositorySource(consumer -> {
            var info = new PackLocationInfo(
                    "playerflair_fontpack",
                    Component.literal("PlayerFlair — tagi"),
                    PackSource.BUILT_IN,
                    Optional.empty()
            );
            // (required, position, fixedPosition)
            var selectionConfig = new PackSelectionConfig(true, Pack.Position.TOP, true);
            // With required and fixedPosition both true, the pack cannot be turned off or moved in
            // the pack list, so the tag glyphs stay available.
            var pack = Pack.readMetaAndCreate(
                    info,
                    new PathPackResources.PathResourcesSupplier(FontPackManager.packDir()),
                    PackType.CLIENT_RESOURCES,
                    selectionConfig
            );
            // A null result means the pack metadata could not be read; the game then continues
            // without the font pack instead of failing.
            if (pack != null) {
                consumer.accept(pack);
            }
        });
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(WARDROBE_KEY);
    }

    /**
     * Runs for each skin model the event reports (for example wide and slim arms), so both kinds
     * of player render the flair.
     */
    private static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        int added = 0;
        // added counts only the renderers that are PlayerRenderer, which is the number logged at
        // the end.
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new FlairLayer(renderer));
                added++;

                // Zastępujemy warstwę peleryny jej warunkową wersją.
                List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layers = renderer.layers;
                // Replaces the entry by index, so the cape keeps its place in the layer order, and
                // set() never changes the list size during the loop. The original CapeLayer is
                // passed in so the conditional layer can delegate to it.
                for (int i = 0; i < layers.size(); i++) {
                    if (layers.get(i) instanceof CapeLayer cape) {
                        layers.set(i, new ConditionalCapeLayer(renderer, cape));
                    }
                }
            }
        }
        PlayerFlair.LOGGER.info("[PlayerFlair] Warstwa dekoracji dodana do {} rendererów graczy", added);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The loop drains every press queued since the last tick. Presses made while a screen is
        // open or with no player are dropped, not kept for later.
        while (WARDROBE_KEY.consumeClick()) {
            if (mc.screen == null && mc.player instanceof AbstractClientPlayer) {
                mc.setScreen(new WardrobeScreen());
            }
        }
    }

    /**
     * clearTags also resets the tag signature, so the first catalog on the next server rebuilds
     * the font even if it matches the old one.
     */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientFlairState.clear();
        FontPackManager.clearTags();
        EmojiPicker.reset();
    }
}
