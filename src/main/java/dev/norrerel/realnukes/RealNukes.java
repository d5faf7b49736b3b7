/*
 * Registers the mod's blocks, items and one menu type through three deferred registers, then wires
 * everything up in the constructor. Each static RegistryObject only records a name and a supplier;
 * the suppliers run later, once the constructor has attached the registers to the mod event bus
 * and Forge fills its registries. Block items call get() on their block's RegistryObject inside
 * the supplier, so they rely on blocks being registered before items. The constructor also defers
 * client screen binding to client setup, fills one creative tab, and hooks DetonationManager to
 * server tick, chunk load and server stop events on the global Forge bus.
 */
package dev.norrerel.realnukes;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Mod entry point: registers blocks, items and menus and hooks up the event listeners.
 */
@SuppressWarnings("removal")
@Mod(RealNukes.MODID)
public class RealNukes {
    public static final String MODID = "realnukes";

    /**
     * Blocks and items sit in separate registers, so a block and its item can share a name, as b83
     * and f485 do, without clashing.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);

    public static final RegistryObject<Block> B83 = BLOCKS.register("b83", B83Block::new);
    /**
     * B83.get() sits inside the supplier, which runs only when the item registry is built after
     * blocks; calling it while the class loads would throw because the block is not yet present.
     */
    public static final RegistryObject<Item> B83_ITEM = ITEMS.register("b83", () -> new BlockItem(B83.get(), new Item.Properties()));
    public static final RegistryObject<Item> DETONATOR = ITEMS.register("detonator", () -> new DetonatorItem(new Item.Properties()));

    // Warhead component items.
    public static final RegistryObject<Item> PRIMARY = ITEMS.register("plutonium_primary", () -> new Item(new Item.Properties()));
    /**
     * Like the rest of this group, a plain Item with default properties: it stacks and has no use
     * action of its own.
     */
    public static final RegistryObject<Item> RESERVOIR = ITEMS.register("tritium_reservoir", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> INTERSTAGE = ITEMS.register("interstage", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SECONDARY = ITEMS.register("thermonuclear_secondary", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> FIRING_SET = ITEMS.register("electronics_firing_set", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> RV_PACKAGE = ITEMS.register("f475_physics_package", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> RV_FIRING = ITEMS.register("f475_firing_unit", () -> new Item(new Item.Properties()));

    public static final RegistryObject<Block> F485 = BLOCKS.register("f485", F485Block::new);
    /**
     * Same block-then-item pattern as b83, with the item's supplier resolving F485 only at
     * registration time.
     */
    public static final RegistryObject<Item> F485_ITEM = ITEMS.register("f485", () -> new BlockItem(F485.get(), new Item.Properties()));

    /**
     * Registry names must be lowercase, so the id is r8r943 while the field keeps the uppercase
     * form.
     */
    public static final RegistryObject<Block> R8R943 = BLOCKS.register("r8r943", Block8R943::new);
    public static final RegistryObject<Item> R8R943_ITEM = ITEMS.register("r8r943", () -> new BlockItem(R8R943.get(), new Item.Properties()));

    // 8R943 firing set block.
    public static final RegistryObject<Block> FIRING_SET_BLOCK = BLOCKS.register("firing_set_8r943", FiringSetBlock::new);
    /**
     * The item's id repeats the block's id exactly, which lets the placed block and the held item
     * share one name.
     */
    public static final RegistryObject<Item> FIRING_SET_BLOCK_ITEM = ITEMS.register("firing_set_8r943", () -> new BlockItem(FIRING_SET_BLOCK.get(), new Item.Properties()));

    // Soviet container item.
    public static final RegistryObject<Item> CONTAINER = ITEMS.register("soviet_container", () -> new Item(new Item.Properties()));

    // Set-up tools: Tool Box and Coder.
    public static final RegistryObject<Item> TOOLBOX = ITEMS.register("tool_box", () -> new ToolBoxItem(new Item.Properties()));
    /**
     * The id cursed_analog_coder differs from the field name CODER; anything looking the item up
     * by id must use the registry name.
     */
    public static final RegistryObject<Item> CODER = ITEMS.register("cursed_analog_coder", () -> new CoderItem(new Item.Properties()));

    // SN-1044A block.
    public static final RegistryObject<Block> SN1044A = BLOCKS.register("sn1044a", SN1044ABlock::new);
    public static final RegistryObject<Item> SN1044A_ITEM = ITEMS.register("sn1044a", () -> new BlockItem(SN1044A.get(), new Item.Properties()));

    // SN-2080C block.
    public static final RegistryObject<Block> SN2080C = BLOCKS.register("sn2080c", SN2080CBlock::new);
    public static final RegistryObject<Item> SN2080C_ITEM = ITEMS.register("sn2080c", () -> new BlockItem(SN2080C.get(), new Item.Properties()));

    // TP-180 block.
    public static final RegistryObject<Block> TP180 = BLOCKS.register("tp180", TP180Block::new);
    public static final RegistryObject<Item> TP180_ITEM = ITEMS.register("tp180", () -> new BlockItem(TP180.get(), new Item.Properties()));

    // TP-180 component items.
    public static final RegistryObject<Item> TP_PIT = ITEMS.register("tp180_pit", () -> new Item(new Item.Properties()));
    /**
     * Plain component items with default properties, registered like the warhead components above.
     */
    public static final RegistryObject<Item> TP_REFL = ITEMS.register("tp180_refl", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TP_CHARGE = ITEMS.register("tp180_charge", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TP_MPI = ITEMS.register("tp180_mpi", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TP_TRITIUM = ITEMS.register("tp180_tritium", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TP_INTERSTAGE = ITEMS.register("tp180_interstage", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TP_FILLER = ITEMS.register("tp180_filler", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TP_FILLER2 = ITEMS.register("tp180_filler2", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TP_SECONDARY = ITEMS.register("tp180_secondary", () -> new Item(new Item.Properties()));
    // 1R4V shell block and its case.
    public static final RegistryObject<Block> R1R4V = BLOCKS.register("1r4v", Shell1R4VBlock::new);
    /**
     * Registry names may begin with a digit, as 1r4v does, but Java identifiers cannot, hence the
     * field name R1R4V.
     */
    public static final RegistryObject<Item> R1R4V_ITEM = ITEMS.register("1r4v", () -> new BlockItem(R1R4V.get(), new Item.Properties()));
    public static final RegistryObject<Item> R1R4V_CASE = ITEMS.register("1r4v_case", () -> new Item(new Item.Properties()));

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, MODID);
    /**
     * IForgeMenuType.create passes the client factory a window id, the player inventory and an
     * extra data buffer; the buffer is ignored, so the client menu is built from the id and
     * inventory alone.
     */
    public static final RegistryObject<MenuType<TP180Menu>> TP180_MENU = MENUS.register("tp180",
            () -> IForgeMenuType.create((windowId, inv, data) -> new TP180Menu(windowId, inv)));

    public RealNukes() {
        // The constructor runs once when the loader builds the mod, early enough for the registers
        // to be attached before any registry event fires.
        final IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        MENUS.register(modBus);
        // This event fires only on the client, so TP180Screen is never loaded on a dedicated
        // server; enqueueWork runs RNClient.init on the main thread instead of the parallel setup
        // worker.
        modBus.addListener((FMLClientSetupEvent e) -> e.enqueueWork(RNClient::init));
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            // The listener is called once per creative tab; only the tab whose key equals
            // CreativeModeTabs.f_256797_ receives items, and every other tab gets nothing from
            // this mod.
            if (e.getTabKey() == CreativeModeTabs.f_256797_) {
                // Items are passed one call each in this order; an item left off this list is
                // still registered but does not show in the tab.
                e.m_246326_(B83_ITEM.get());
                e.m_246326_(DETONATOR.get());
                e.m_246326_(PRIMARY.get());
                e.m_246326_(RESERVOIR.get());
                e.m_246326_(INTERSTAGE.get());
                e.m_246326_(SECONDARY.get());
                e.m_246326_(FIRING_SET.get());
                e.m_246326_(F485_ITEM.get());
                e.m_246326_(RV_PACKAGE.get());
                e.m_246326_(RV_FIRING.get());
                e.m_246326_(R8R943_ITEM.get());
                e.m_246326_(FIRING_SET_BLOCK_ITEM.get());
                e.m_246326_(CODER.get());
                e.m_246326_(CONTAINER.get());
                e.m_246326_(TOOLBOX.get());
                e.m_246326_(SN1044A_ITEM.get());
                e.m_246326_(SN2080C_ITEM.get());
                e.m_246326_(TP180_ITEM.get());
                e.m_246326_(TP_PIT.get());
                e.m_246326_(TP_REFL.get());
                e.m_246326_(TP_CHARGE.get());
                e.m_246326_(TP_MPI.get());
                e.m_246326_(TP_TRITIUM.get());
                e.m_246326_(TP_INTERSTAGE.get());
                e.m_246326_(TP_FILLER.get());
                e.m_246326_(TP_FILLER2.get());
                e.m_246326_(TP_SECONDARY.get());
                e.m_246326_(R1R4V_ITEM.get());
                e.m_246326_(R1R4V_CASE.get());
            }
        });
        // These go on the global Forge bus rather than the mod bus because ticks, chunk loads and
        // server stopping are game events; addListener infers each event type from the method
        // reference's parameter.
        MinecraftForge.EVENT_BUS.addListener(DetonationManager::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(DetonationManager::onChunkLoad);
        MinecraftForge.EVENT_BUS.addListener(DetonationManager::onServerStopping);
    }
}
