// Stand-in for FML's ModContainer (the game can't be had here): registerConfig reads <gameDir>/config/<modid>-<type>.toml.
package net.neoforged.fml;

import com.electronwill.nightconfig.toml.TomlParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * registerConfig here reads the TOML file at once and leaves a missing file uncreated; NeoForge
 * registers the config and writes absent files with their defaults.
 */
public class ModContainer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModContainer");
    private final String modId;
    private final IEventBus eventBus;
    private final Path configDir;

    public ModContainer(String modId, IEventBus eventBus, Path configDir) {
        this.modId = modId;
        this.eventBus = eventBus;
        this.configDir = configDir;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        Path file = configDir.resolve(modId + "-" + type.extension() + ".toml");
        if (!Files.isRegularFile(file)) {
            LOGGER.info("No {}: defaults kept", file);
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            spec.load(new TomlParser().parse(reader));
            LOGGER.info("Loaded config {}", file);
        } catch (Exception e) {
            LOGGER.warn("Could not read {}: defaults kept ({})", file, e.toString());
        }
    }
}
