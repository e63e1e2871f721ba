/*
 * Declares the mod's common config spec with the panel address, the panel API secret and the
 * catalog refresh interval, all built once into SPEC, which PlayerFlair registers at construction.
 * panelUrl() gives callers the address in a normalized form.
 */
package pl.cydaro.playerflair;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.ConfigValue<String> PANEL_URL = BUILDER
            .comment("Adres panelu (strony), np. https://panel.example — bez ukośnika na końcu")
            .define("panelUrl", "");

    public static final ModConfigSpec.ConfigValue<String> PANEL_SECRET = BUILDER
            .comment("Sekret API panelu (ten sam co MC_LINK_SECRET na stronie)")
            .define("panelSecret", "");

    /**
     * Range 0 to 1440 minutes; 0 turns off the periodic refresh in PlayerFlair.onServerTick.
     */
    public static final ModConfigSpec.IntValue CATALOG_REFRESH_MINUTES = BUILDER
            .comment("Co ile minut odświeżać katalog dekoracji z panelu (0 = tylko przy starcie i komendą /playerflair reload)")
            .defineInRange("catalogRefreshMinutes", 10, 0, 1440);

    /**
     * Built after every define call, because values defined later would not belong to the spec.
     */
    static final ModConfigSpec SPEC = BUILDER.build();

    /** URL bez końcowego ukośnika. */
    public static String panelUrl() {
        String url = PANEL_URL.get().trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
