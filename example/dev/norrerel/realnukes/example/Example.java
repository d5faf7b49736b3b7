// The example: boots the mod as the host does, starts the stand-in server with one player and plays the
// host's part from commands typed on standard input, one a line. Not part of the mod's jar.
package dev.norrerel.realnukes.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.norrerel.realnukes.RealNukes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Each instance owns one server, its overworld and one player, while the boot flag and TABS are
 * static and filled once for every instance in the JVM.
 */
public final class Example {
    /** What each creative tab received when it was built. */
    public static final Map<ResourceKey<CreativeModeTab>, List<Item>> TABS = new HashMap<>();
    /**
     * Set by the first boot; later calls from any Example or test return at once.
     */
    private static boolean booted;

    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    /**
     * Pre-incremented for names, so summons are mob1, mob2 and so on; tests look mobs up by these
     * names.
     */
    private int mobs;

    /** Loads the mod once: its @Mod class in a loading context, registration, client setup, the creative tabs. */
    public static synchronized void boot() {
        if (booted) return;
        booted = true;
        try {
            // The loading context is begun before the mod class is constructed, so its constructor
            // runs with a mod event bus in place.
            IEventBus modBus = FMLJavaModLoadingContext.begin().getModEventBus();
            Class<?> mod = RealNukes.class;
            // A mismatched @Mod value stops boot with "mod id" before the mod is constructed.
            if (!mod.getAnnotation(Mod.class).value().equals(RealNukes.MODID)) throw new IllegalStateException("mod id");
            mod.getDeclaredConstructor().newInstance();
            // Blocks, items and menu types are registered before client setup, so the TP180 menu
            // type exists when its screen is bound.
            modBus.post(new RegisterEvent(ForgeRegistries.BLOCKS));
            modBus.post(new RegisterEvent(ForgeRegistries.ITEMS));
            modBus.post(new RegisterEvent(ForgeRegistries.MENU_TYPES));
            modBus.post(new FMLClientSetupEvent());
            // Each vanilla tab key gets its own build event, and the entries the mod added are
            // stored in TABS under that key.
            for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.allTabs()) {
                BuildCreativeModeTabContentsEvent e = new BuildCreativeModeTabContentsEvent(tab);
                modBus.post(e);
                TABS.put(tab, e.entries);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Boots the mod and starts a server on the world folder, with the player at 0.5 61 0.5 facing north in survival. */
    public Example(Path world) {
        boot();
        server = new MinecraftServer(world);
        level = server.overworld;
        // The player stands on ground whose top is at y 60, which test scripts click to set things
        // down.
        player = server.addPlayer(0.5, 61, 0.5);
        // Binds the client to this player; gui reads the open screen from it.
        Minecraft.start(player);
    }

    /**
     * Every reply goes to server.record; nothing is printed here.
     */
    private void out(String line) { server.record(line); }

    /**
     * Reads three integers from a[i]: "use 0 60 0" with i = 1 gives 0 60 0. A missing or
     * non-numeric word throws, and run reports it.
     */
    private static BlockPos pos(String[] a, int i) { return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2])); }

    /**
     * An optional count follows the id: "give minecraft:stone 64" makes 64 and "give
     * realnukes:b83" one. An unknown id throws.
     */
    private static ItemStack stack(String[] a, int i) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(a[i]));
        if (item == null) throw new IllegalArgumentException("no item " + a[i]);
        return new ItemStack(item, a.length > i + 1 ? Integer.parseInt(a[i + 1]) : 1);
    }

    private static Block block(String id) {
        Block b = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
        if (b == null) throw new IllegalArgumentException("no block " + id);
        return b;
    }

    /** Runs one console command; false once the server has stopped. */
    public boolean run(String line) {
        // An empty line yields the single word "", which the first case ignores, as it does a
        // first word of exactly "#".
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "", "#" -> { }
                case "give" -> out("give: " + (player.m_36356_(stack(a, 1)) ? "ok" : "inventory full"));
                // Overwrites the selected slot; with no id it gets ItemStack.f_41583_, which is
                // how scripts empty the hand.
                case "hold" -> { player.inventory.items[player.inventory.selected] = a.length > 1 ? stack(a, 1) : ItemStack.f_41583_; out("holding " + player.inventory.getSelected()); }
                // The slot number is stored as given, with no range check.
                case "select" -> { player.inventory.selected = Integer.parseInt(a[1]); out("selected slot " + a[1] + ": " + player.inventory.getSelected()); }
                case "inv" -> {
                    Inventory inv = player.inventory;
                    // Lists only slots for which m_41619_ is false, then the offhand.
                    for (int i = 0; i < inv.items.length; i++) if (!inv.items[i].m_41619_()) out("slot " + i + ": " + inv.items[i]);
                    if (!inv.offhand.m_41619_()) out("offhand: " + inv.offhand);
                }
                case "tp" -> {
                    // An optional fifth word such as "east" sets the facing before the move; an
                    // unknown name throws.
                    if (a.length > 4) player.facing = Direction.valueOf(a[4].toUpperCase());
                    player.teleportTo(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                    out("at " + a[1] + " " + a[2] + " " + a[3] + " facing " + player.facing.getName());
                }
                case "sneak" -> { player.sneaking = a[1].equals("on"); out("sneaking " + a[1]); }
                case "creative" -> { player.creative = a[1].equals("on"); out("creative " + a[1]); }
                // The face defaults to UP, so "use 0 60 0" clicks the top of that block.
                case "use" -> out("use: " + player.gameMode.useItemOn(pos(a, 1), a.length > 4 ? Direction.valueOf(a[4].toUpperCase()) : Direction.UP));
                case "useair" -> out("useair: " + player.gameMode.useItem());
                case "attack" -> { player.gameMode.attack(pos(a, 1)); out("attacked " + pos(a, 1)); }
                case "setblock" -> { level.m_7731_(pos(a, 1), block(a[4]).m_49966_(), 3); out("set " + pos(a, 1) + " " + a[4]); }
                case "fill" -> {
                    BlockPos p1 = pos(a, 1), p2 = pos(a, 4);
                    // Each axis runs from the smaller corner to the larger one inclusive, so "fill
                    // -2 61 27 2 64 27" sets 5 x 4 x 1 = 20 cells. The id is looked up before each
                    // cell, so an unknown one fails before anything changes.
                    for (int x = Math.min(p1.m_123341_(), p2.m_123341_()); x <= Math.max(p1.m_123341_(), p2.m_123341_()); x++)
                        for (int y = Math.min(p1.m_123342_(), p2.m_123342_()); y <= Math.max(p1.m_123342_(), p2.m_123342_()); y++)
                            for (int z = Math.min(p1.m_123343_(), p2.m_123343_()); z <= Math.max(p1.m_123343_(), p2.m_123343_()); z++)
                                level.m_7731_(new BlockPos(x, y, z), block(a[7]).m_49966_(), 3);
                    out("filled " + p1 + " to " + p2 + " " + a[7]);
                }
                case "summon" -> {
                    // The last argument, 10, is the starting health an unhurt mob reports in
                    // BlastTest.
                    LivingEntity mob = new LivingEntity(level, "mob" + ++mobs, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), 10);
                    level.entities.add(mob);
                    out("summoned " + mob);
                }
                case "entities" -> {
                    for (Entity e : level.entities) {
                        // Entities that are not LivingEntity report health 0.
                        out(String.format("%s at %.2f %.2f %.2f health %.2f fire %d motion %s", e, e.x, e.y, e.z,
                                e instanceof LivingEntity l ? l.health : 0f, e.secondsOnFire, e.motion));
                    }
                }
                case "block" -> out("block " + pos(a, 1) + ": " + level.m_8055_(pos(a, 1)));
                case "top" -> {
                    int x = Integer.parseInt(a[1]), z = Integer.parseInt(a[2]);
                    // One is subtracted from the surface height to reach the topmost block:
                    // untouched ground prints 60.
                    int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                    out("top " + x + " " + z + ": " + y + " " + level.m_8055_(new BlockPos(x, y, z)));
                }
                // "tick" alone runs one tick and "tick 100" a hundred, with one reply at the end.
                case "tick" -> { int n = a.length > 1 ? Integer.parseInt(a[1]) : 1; for (int i = 0; i < n; i++) server.tick(); out("ticked " + n); }
                case "gui" -> gui(a);
                case "stop" -> { server.stop(); out("server stopped"); return false; }
                default -> out("unknown command: " + a[0]);
            }
        } catch (RuntimeException e) {
            // Any runtime failure becomes one "error:" line and the console carries on.
            out("error: " + e);
        }
        return true;
    }

    private void gui(String[] a) {
        if (!(Minecraft.m_91087_().screen instanceof AbstractContainerScreen<?> screen)) { out("gui: no screen open"); return; }
        switch (a[1]) {
            // Offsets are relative to leftPos and topPos, so "gui click 10 20" presses 10 and 20
            // pixels inside the container; the result is echoed.
            case "click" -> out("gui click: " + screen.m_6375_(screen.leftPos() + Double.parseDouble(a[2]), screen.topPos() + Double.parseDouble(a[3]), 0));
            // Renders with the mouse at 0 0 and echoes each recorded drawing as a line.
            case "render" -> { GuiGraphics g = new GuiGraphics(); screen.render(g, 0, 0); g.drawn.forEach(this::out); }
            case "close" -> { player.closeContainer(); out("gui closed"); }
            default -> out("unknown gui command: " + a[1]);
        }
    }

    public static void main(String[] args) throws IOException {
        // Uses the path after --world only when both words are given, otherwise a new temporary
        // folder.
        Path world = args.length > 1 && args[0].equals("--world") ? Path.of(args[1]) : Files.createTempDirectory("realnukes-world");
        Files.createDirectories(world);
        Example ex = new Example(world);
        ex.out("world " + world + "; player at 0.5 61 0.5 facing north");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!ex.run(line)) return;
        }
        // Reached only when input ends without stop, so the server stops either way.
        ex.run("stop");
    }
}
