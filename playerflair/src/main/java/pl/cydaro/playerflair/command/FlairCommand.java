/*
 * Registers /playerflair for sources with permission level 2. The reload branch calls
 * refreshCatalog and refreshTags on the shared FlairManager. The sync branch takes one target
 * string and tries, in order, the literal all, an online player name, then a UUID with or without
 * dashes. Each outcome is reported through sendSuccess with the broadcast flag set.
 */
package pl.cydaro.playerflair.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import pl.cydaro.playerflair.server.FlairManager;

public final class FlairCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("playerflair")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("reload")
                        .executes(ctx -> {
                            FlairManager.get().refreshCatalog();
                            FlairManager.get().refreshTags();
                            ctx.getSource().sendSuccess(() ->
                                    Component.literal("PlayerFlair: odświeżam katalog dekoracji i tagów"), true);
                            return 1;
                        }))
                .then(Commands.literal("sync")
                        .then(Commands.argument("target", StringArgumentType.string())
                                .executes(ctx -> sync(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "target"))))));
    }

    private static int sync(CommandSourceStack source, String target) {
        FlairManager manager = FlairManager.get();
        // all matches in any case and refreshes catalog and tags before syncing everyone.
        if ("all".equalsIgnoreCase(target)) {
            manager.refreshCatalog();
            manager.refreshTags();
            manager.syncAll();
            source.sendSuccess(() -> Component.literal("PlayerFlair: synchronizuję wszystkich graczy"), true);
            return 1;
        }
        // Nick lub UUID.
        ServerPlayer named = source.getServer().getPlayerList().getPlayerByName(target);
        if (named != null) {
            manager.syncPlayer(named.getUUID());
            source.sendSuccess(() -> Component.literal("PlayerFlair: synchronizuję gracza " + target), true);
            return 1;
        }
        UUID fromId = parseUuid(target);
        if (fromId != null) {
            // A parsed UUID is synced only if that player is online.
            ServerPlayer player = source.getServer().getPlayerList().getPlayer(fromId);
            if (player != null) {
                manager.syncPlayer(fromId);
                source.sendSuccess(() -> Component.literal("PlayerFlair: synchronizuję gracza " + fromId), true);
                return 1;
            }
        }
        // Reached for unknown names, malformed UUIDs and offline UUIDs alike.
        source.sendSuccess(() -> Component.literal("PlayerFlair: gracz offline — zsynchronizuje się przy wejściu"), true);
        return 0;
    }

    /**
     * Accepts 32 hex digits with dashes anywhere or none, and rebuilds the 8-4-4-4-12 form:
     * 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef. Any other
     * input returns null.
     */
    private static UUID parseUuid(String raw) {
        String trimmed = raw.replace("-", "");
        if (!trimmed.matches("[0-9a-fA-F]{32}")) return null;
        String dashed = trimmed.replaceFirst(
                "([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{12})",
                "$1-$2-$3-$4-$5");
        // A parse failure returns null instead of throwing.
        try {
            return UUID.fromString(dashed);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private FlairCommand() {}
}
