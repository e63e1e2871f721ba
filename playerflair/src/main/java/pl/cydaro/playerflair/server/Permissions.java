package pl.cydaro.playerflair.server;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;

import pl.cydaro.playerflair.PlayerFlair;

/**
 * Sprawdzanie uprawnień (kody rangowe) BEZ twardej zależności od LuckPermsa.
 *
 * LuckPerms to mod opcjonalny, więc WSZYSTKIE odwołania do jego typów idą przez
 * refleksję ze stringiem nazwy klasy (`Class.forName`/`getMethod`). Cały łańcuch
 * (LuckPermsProvider.get -> getPlayerAdapter -> getPermissionData -> checkPermission ->
 * asBoolean) wołamy refleksyjnie i cache-ujemy obiekty `Method`.
 *
 * Gdy klasy/metody LuckPermsa nie istnieją, zapamiętujemy to i zawsze zwracamy
 * `false` (kody rangowe po prostu nikomu nic nie odblokują). Inne błędy są
 * logowane i również dają `false`.
 */
public final class Permissions {

    private Permissions() {
    }

    /** Ustawiane, gdy LuckPerms okaże się nieobecny — potem nie próbujemy ponownie. */
    private static volatile boolean unavailable = false;

    /** Refleksja cache — jeden lookup `Method` na cały czas życia procesu JVM. */
    private static Method getMethod;
    private static Method getPlayerAdapterMethod;
    private static Method getPermissionDataMethod;
    private static Method checkPermissionMethod;
    private static Method asBooleanMethod;

    /** Czy gracz ma dane uprawnienie (przez LuckPerms); bez LuckPermsa zwraca `false`. */
    public static boolean has(ServerPlayer player, String node) {
        if (unavailable || player == null || node == null || node.isEmpty()) {
            return false;
        }
        try {
            ensureInit();
            // LuckPermsProvider.get is static, hence the null receiver.
            Object lp = getMethod.invoke(null);                              // LuckPermsProvider.get()
            Object adapter = getPlayerAdapterMethod.invoke(lp, ServerPlayer.class); // lp.getPlayerAdapter(ServerPlayer.class)
            Object permData = getPermissionDataMethod.invoke(adapter, player); // adapter.getPermissionData(player)
            Object tristate = checkPermissionMethod.invoke(permData, node);    // permData.checkPermission(node)
            Object bool = asBooleanMethod.invoke(tristate);                    // tristate.asBoolean()
            // Any result that is not Boolean true counts as no permission.
            return bool instanceof Boolean b && b;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // LuckPerms (lub któraś z jego klas/metod) nie istnieje — dekoracje
            // 'rank' przestają być odblokowywane po uprawnieniu.
            unavailable = true;
            PlayerFlair.LOGGER.info("[PlayerFlair] LuckPerms nieobecny — dekoracje 'rank' wyłączone");
            return false;
        } catch (Throwable t) {
            // Inne błędy (np. LuckPerms się ładuje, ale rzuca wyjątkiem)
            // nie przerywają działania — tylko log.
            PlayerFlair.LOGGER.warn("[PlayerFlair] Błąd sprawdzania uprawnienia '{}': {}", node, t.toString());
            return false;
        }
    }

    /** Inicjalizuje refleksję raz. Nazwy klas tylko w stringach, więc brak
     *  odwołań do klas LuckPermsa przy kompilacji/linkowaniu. */
    private static synchronized void ensureInit() throws ClassNotFoundException, NoSuchMethodException {
        // The methods are assigned only after every lookup succeeded, so a non-null getMethod
        // means all five are set.
        if (getMethod != null) return;
        Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider");
        Method get = provider.getMethod("get");
        // Each following type is taken from a return type, so only the provider class has to be
        // named.
        Class<?> lpCls = get.getReturnType(); // typ zwracany przez LuckPermsProvider.get()

        Method adapter = lpCls.getMethod("getPlayerAdapter", Class.class);
        Class<?> adapterCls = adapter.getReturnType(); // PlayerAdapter

        // Matched by name and parameter count, so no parameter type has to be named.
        Method permData = findOneArg(adapterCls, "getPermissionData"); // getPermissionData(gracz)
        Class<?> permDataCls = permData.getReturnType(); // PermissionData

        Method check = permDataCls.getMethod("checkPermission", String.class);
        Method asBool = check.getReturnType().getMethod("asBoolean"); // Tristate -> asBoolean()

        // Cache PO komplecie inicjalizacji — jeśli wyżej rzuci, żaden field nie wskazuje na gotowość.
        getMethod = get;
        getPlayerAdapterMethod = adapter;
        getPermissionDataMethod = permData;
        checkPermissionMethod = check;
        asBooleanMethod = asBool;
    }

    /** Pierwsza publiczna metoda o danej nazwie z dokładnie jednym parametrem. */
    private static Method findOneArg(Class<?> cls, String name) throws NoSuchMethodException {
        for (Method m : cls.getMethods()) {
            // getMethods() has no defined order; with several one-argument overloads, any of them
            // may be picked.
            if (m.getName().equals(name) && m.getParameterCount() == 1) return m;
        }
        throw new NoSuchMethodException(name);
    }
}
