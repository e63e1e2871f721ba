// Stand-in for the LuckPerms plugin (it can't be had here): the real API's LuckPermsProvider serves Proxy objects
// whose permission checks answer from the launcher's `lp` grants.
package stubs.luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.platform.PlayerAdapter;
import net.luckperms.api.util.Tristate;
import net.minecraft.world.entity.player.Player;

/**
 * Registers a LuckPerms instance built from proxies through reflection, so a player's permission
 * check answers from the grants added by grant. Unlike LuckPerms, which weighs wildcards,
 * inheritance and negated nodes, a check here is TRUE only for an exactly granted node and
 * otherwise UNDEFINED, never FALSE. Other API calls throw UnsupportedOperationException.
 */
public final class LuckPermsStandIn {
    private static final Map<UUID, Set<String>> GRANTS = new ConcurrentHashMap<>();

    public static void grant(UUID player, String node) {
        GRANTS.computeIfAbsent(player, k -> ConcurrentHashMap.newKeySet()).add(node);
    }

    /** LuckPermsProvider.register is not public: the plugin's loader calls it, here reflection does. */
    public static void register() throws ReflectiveOperationException {
        PlayerAdapter<?> adapter = proxy(PlayerAdapter.class, (name, args) -> name.equals("getPermissionData")
                ? permissionData(((Player) args[0]).getUUID()) : null);
        LuckPerms lp = proxy(LuckPerms.class, (name, args) -> name.equals("getPlayerAdapter") ? adapter : null);
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, lp);
    }

    private static CachedPermissionData permissionData(UUID player) {
        return proxy(CachedPermissionData.class, (name, args) -> name.equals("checkPermission")
                ? GRANTS.getOrDefault(player, Set.of()).contains((String) args[0]) ? Tristate.TRUE : Tristate.UNDEFINED
                : null);
    }

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    /** Only the members the answer knows exist; any other call fails as unsupported. */
    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> {
            switch (m.getName()) {
                case "toString": return "LuckPerms stand-in " + type.getSimpleName();
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                default:
                    Object result = answer.answer(m.getName(), args);
                    if (result == null) throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName() + " (stand-in)");
                    return result;
            }
        }));
    }

    private LuckPermsStandIn() {}
}
