// Stand-in for Forge's FMLJavaModLoadingContext: hands the @Mod constructor its mod bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current;
    private final IEventBus modBus = new EventBus();

    public static FMLJavaModLoadingContext get() { return current; }

    /** The host's side: the context that the next @Mod constructor sees. */
    public static FMLJavaModLoadingContext begin() { return current = new FMLJavaModLoadingContext(); }

    public IEventBus getModEventBus() { return modBus; }
}
