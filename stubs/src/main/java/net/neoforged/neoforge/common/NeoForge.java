// Stand-in for NeoForge's game event bus holder, on the real net.neoforged:bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

import org.slf4j.LoggerFactory;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .setExceptionHandler((bus, event, listeners, index, error) -> LoggerFactory.getLogger("EventBus")
                    .error("Exception posting {} to {}", event.getClass().getSimpleName(), listeners[index], error))
            .build();

    private NeoForge() {}
}
