/*
 * Server-side mod entry point that registers the network payload types and the common config, then
 * forwards game events to the FlairManager singleton. Server start and stop, player login and
 * logout, command registration and chat all pass through here. A tick counter triggers a periodic
 * catalog and tag refresh, and chat text is rewritten whenever replaceEmoji returns a replacement.
 */
package pl.cydaro.playerflair;

import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

import pl.cydaro.playerflair.command.FlairCommand;
import pl.cydaro.playerflair.network.FlairPayloads;
import pl.cydaro.playerflair.server.FlairManager;

@Mod(PlayerFlair.MODID)
public class PlayerFlair {

    public static final String MODID = "playerflair";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Server ticks counted since the last periodic refresh; it is reset to zero only when the
     * threshold is reached.
     */
    private int catalogRefreshTicks = 0;

    @SuppressWarnings("removal")
    public PlayerFlair(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(FlairPayloads::register);
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);

        // Registers this instance so its @SubscribeEvent methods receive game-bus events.
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        FlairManager.get().onServerStarted(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        FlairManager.get().onServerStopped();
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        FlairCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The instanceof check lets only server-side players reach the manager.
        if (event.getEntity() instanceof ServerPlayer player) {
            FlairManager.get().onPlayerJoin(player);
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FlairManager.get().onPlayerLeave(player);
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        int minutes = Config.CATALOG_REFRESH_MINUTES.get();
        // With the option at 0, the counter is left untouched and no refresh happens.
        if (minutes <= 0) return;

        catalogRefreshTicks++;
        // Assumes 20 ticks per second, so 10 minutes gives 10*60*20 = 12000 ticks. The maximum of
        // 1440 gives 1,728,000, which fits in an int.
        if (catalogRefreshTicks >= minutes * 60 * 20) {
            catalogRefreshTicks = 0;
            FlairManager.get().refreshCatalog();
            // The catalog is refreshed before the tags, in the same tick.
            FlairManager.get().refreshTags();
        }
    }

    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        // A null result means nothing was replaced, and the original message is kept.
        String replaced = FlairManager.get().replaceEmoji(event.getRawText());
        if (replaced != null) {
            // The message becomes a plain literal component built from the replaced raw text.
            event.setMessage(Component.literal(replaced));
        }
    }
}
