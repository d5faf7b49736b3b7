package dev.norrerel.realnukes;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Adapter layer keeping the mod's Minecraft calls in one place. Each method
 * carries a note on its Mojmap name.
 */
public final class MC {
    private MC() {}

    // ---- Level / world access (Mojmap: Level) ----
    /** Block state at a position. Mojmap: getBlockState. */
    public static BlockState getBlockState(Level level, BlockPos pos) { return level.m_8055_(pos); }
    /** Set a block. Mojmap: setBlock(pos, state, flags). */
    public static boolean setBlock(Level level, BlockPos pos, BlockState state, int flags) { return level.m_7731_(pos, state, flags); }
    /** Ray-trace the world. Mojmap: clip. */
    public static BlockHitResult clip(Level level, ClipContext ctx) { return level.m_45547_(ctx); }
    /** Surface height at a column. Mojmap (Heightmap.Types overload): getHeight. */
    public static int getHeight(Level level, Heightmap.Types type, int x, int z) { return level.m_6924_(type, x, z); }
    /** Bottom of the world. Mojmap: getMinBuildHeight. */
    public static int minY(Level level) { return level.m_141937_(); }
    /** Top of the world. Mojmap: getMaxBuildHeight. */
    public static int maxY(Level level) { return level.m_151558_(); }
    /** Is a chunk loaded (cheap; never generates)? Mojmap: hasChunk. */
    public static boolean hasChunk(Level level, int cx, int cz) { return level.m_7232_(cx, cz); }
    /** Entities overlapping a box. Mojmap: getEntities(exclude, box). */
    public static List<Entity> getEntities(Level level, Entity except, AABB box) { return level.m_45933_(except, box); }
    /** All players. Mojmap: players. */
    public static List<? extends Player> players(Level level) { return level.m_6907_(); }
    /** A generic explosion damage source. Mojmap: damageSources().explosion(null, null). */
    public static DamageSource explosionSource(Level level) { return level.m_269111_().m_269036_(null, null); }
    /** A generic fire damage source. Mojmap: damageSources().inFire(). */
    public static DamageSource fireSource(Level level) { return level.m_269111_().m_269387_(); }
    /** Dimension id string like "minecraft:overworld". Mojmap: dimension().location().toString(). */
    public static String dimensionId(Level level) { return level.m_46472_().m_135782_().toString(); }
    /** null on client. Mojmap: getServer. */
    public static MinecraftServer server(Level level) { return level.m_7654_(); }
    /**
     * A plain field read, not a call.
     */
    public static boolean isClientSide(Level level) { return level.f_46443_; } // Mojmap: isClientSide (it's a plain boolean field)

    /** Play a sound at a position. Mojmap: playSound with a null player, so everyone nearby hears it. */
    public static void playSound(Level level, BlockPos pos, SoundEvent sound, SoundSource src, float vol, float pitch) {
        // A volume above 1 widens the range at which the sound is heard, by about 16 blocks per
        // unit.
        level.m_245803_(null, pos, sound, src, vol, pitch);
    }
    /** Server particle broadcast. Mojmap ServerLevel.sendParticles(ParticleOptions, ...). */
    public static int sendParticles(ServerLevel level, ParticleOptions opts, double x, double y, double z,
                                    int count, double dx, double dy, double dz, double speed) {
        // Returns how many players received the packet. Only players within normal particle range
        // get it.
        return level.m_8767_(opts, x, y, z, count, dx, dy, dz, speed);
    }
    /** Forced variant for one player. Mojmap: ServerLevel.sendParticles(ServerPlayer, ParticleOptions, boolean, ...) */
    public static boolean sendParticlesForce(ServerLevel level, ServerPlayer who, ParticleOptions opts,
                                             double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // force true lets the one player see the particles from much farther than normal range.
        return level.m_8624_(who, opts, true, x, y, z, count, dx, dy, dz, speed);
    }

    // ---- Server (Mojmap: MinecraftServer) ----
    /** World root path. Mojmap: getWorldPath(LevelResource.ROOT). */
    public static Path worldRoot(MinecraftServer server) { return server.m_129843_(LevelResource.f_78182_); }

    // ---- Entity (Mojmap: Entity) ----
    /** Positions / vectors. Mojmap: getX/getY/getZ; getEyePosition(). */
    public static double ex(Entity e) { return e.m_20185_(); }
    public static double ey(Entity e) { return e.m_20186_(); }
    public static double ez(Entity e) { return e.m_20189_(); }
    public static Vec3 eyePos(Entity e) { return e.m_146892_(); }
    /** Mojmap: setSecondsOnFire. */
    public static void igniteEntity(Entity e, int seconds) { e.m_20254_(seconds); }
    /** Mojmap: hurt. */
    public static boolean hurt(Entity e, DamageSource ds, float amount) { return e.m_6469_(ds, amount); }
    /** Mojmap: push(x, y, z). */
    public static void push(Entity e, double vx, double vy, double vz) { e.m_5997_(vx, vy, vz); }
    /** Mojmap: isAlive. */
    public static boolean isAlive(Entity e) { return e.m_6084_(); }
    /** Mojmap: fireImmune. */
    public static boolean fireImmune(Entity e) { return e.m_5825_(); }
    /** Mojmap: isShiftKeyDown. */
    public static boolean sneaking(Entity e) { return e.m_6144_(); }
    /** Mojmap: level(). */
    public static Level level(Entity e) { return e.m_9236_(); }

    // ---- Player / chat ----
    /** Mojmap: displayClientMessage(Component, boolean overlay). */
    public static void message(Player who, String text, boolean overlay) {
        // The text is shown literally, not translated. With overlay true it appears above the
        // hotbar instead of in chat.
        who.m_5661_(Component.m_237113_(text), overlay);
    }
    /** Mojmap: isCreative. */
    public static boolean isCreative(Player who) { return who.m_7500_(); }

    // ---- ItemStack ----
    /** Mojmap: getItemInHand. */
    public static ItemStack held(LivingEntity who, InteractionHand hand) { return who.m_21120_(hand); }
    /** Mojmap: isEmpty. */
    public static boolean stackEmpty(ItemStack s) { return s.m_41619_(); }
    /** Mojmap: getItem. */
    public static Item stackItem(ItemStack s) { return s.m_41720_(); }

    // ---- Block / BlockState ----
    /** Mojmap: defaultBlockState. */
    public static BlockState defaultState(Block b) { return b.m_49966_(); }
    /** Mojmap: getExplosionResistance(). */
    public static float resistance(Block b) { return b.m_7325_(); }
    /** Mojmap: isAir(). */
    public static boolean isAir(BlockState s) { return s.m_60795_(); }
    /** Mojmap: getBlock. */
    public static Block block(BlockState s) { return s.m_60734_(); }
    /** Mojmap: getValue(property). */
    public static int getInt(BlockState s, IntegerProperty p) { return s.m_61143_(p); }
    /** Mojmap: setValue(property, value). */
    public static BlockState withInt(BlockState s, IntegerProperty p, int value) { return s.m_61124_(p, value); }
    /**
     * Same getValue and setValue as getInt and withInt, for direction properties.
     */
    public static Direction getDir(BlockState s, DirectionProperty p) { return s.m_61143_(p); }
    public static BlockState withDir(BlockState s, DirectionProperty p, Direction d) { return s.m_61124_(p, d); }
    /** Forge: isFlammable(level, pos, direction). */
    public static boolean flammable(BlockState s, Level level, BlockPos pos) { return s.isFlammable(level, pos, null); }

    // ---- BlockPos ----
    public static int bx(BlockPos p) { return p.m_123341_(); }
    public static int by(BlockPos p) { return p.m_123342_(); }
    public static int bz(BlockPos p) { return p.m_123343_(); }
    /** Mojmap: MutableBlockPos.set(x,y,z). */
    public static BlockPos.MutableBlockPos setPos(BlockPos.MutableBlockPos m, int x, int y, int z) {
        // Mutates and returns the same object, so a kept reference moves with every set.
        return m.m_122178_(x, y, z);
    }

    // ---- Hit results ----
    /** Mojmap: getType. */
    public static HitResult.Type hitType(HitResult r) { return r.m_6662_(); }
    /** Mojmap: getLocation. */
    public static Vec3 hitLocation(HitResult r) { return r.m_82450_(); }

    // ---- Interaction ----
    /** Mojmap: InteractionResult.sidedSuccess. */
    public static InteractionResult sidedSuccess(boolean client) { return InteractionResult.m_19078_(client); }

    // ---- Chunks ----
    /** Returns the chunk unchanged. */
    public static ChunkAccess chunk(ChunkAccess c) { return c; }
    public static int chunkX(ChunkPos p) { return p.f_45578_; } // Mojmap field x
    public static int chunkZ(ChunkPos p) { return p.f_45579_; } // Mojmap field z
    public static ChunkPos chunkPos(ChunkAccess c) {
        return c.m_7697_(); // Mojmap: getPos()
    }

    // ---- ItemUseContext ----
    public static Level ctxLevel(UseOnContext ctx) { return ctx.m_43725_(); }
    public static BlockPos ctxPos(UseOnContext ctx) { return ctx.m_8083_(); }
    public static Player ctxPlayer(UseOnContext ctx) { return ctx.m_43723_(); }

    // ---- Inventory / stacks ----
    public static boolean giveItem(Player who, ItemStack stack) {
        // Returns false when the stack could not be fully added.
        return who.m_36356_(stack);
    }
    public static void setTag(ItemStack s, CompoundTag tag) {
        // Replaces the whole tag on the stack.
        s.m_41751_(tag);
    }
    public static ItemStack stackOf(ItemLike item) { return new ItemStack(item); }

    // ---- NBT ----
    public static CompoundTag tag(ItemStack s) {
        // Creates and attaches an empty tag if the stack has none, so it never returns null.
        return s.m_41784_();
    }
    public static CompoundTag tagOrNull(ItemStack s) {
        // Unlike tag(), this leaves the stack untouched and returns null when it has no tag.
        return s.m_41783_();
    }
    public static void nbtPutInt(CompoundTag t, String key, int v) { t.m_128405_(key, v); }
    /**
     * A missing key reads as 0.
     */
    public static int nbtGetInt(CompoundTag t, String key) { return t.m_128451_(key); }
    public static void nbtPutString(CompoundTag t, String key, String v) { t.m_128359_(key, v); }
    /**
     * A missing key reads as an empty string.
     */
    public static String nbtGetString(CompoundTag t, String key) { return t.m_128461_(key); }
    /**
     * Use this to tell a stored 0 or empty string from a missing key.
     */
    public static boolean nbtHas(CompoundTag t, String key) { return t.m_128441_(key); }

    // ---- Registry / id ----
    /** Block -> "namespace:path", or "" if unregistered. Forge: ForgeRegistries.BLOCKS.getKey. */
    public static String blockId(Block b) {
        // An unregistered block gives a null key, which is mapped to an empty string.
        ResourceLocation k = ForgeRegistries.BLOCKS.getKey(b);
        return k == null ? "" : k.toString();
    }
    /** Forge: ForgeRegistries.BLOCKS.getValue. */
    public static Block vanillaBlock(String path) { return ForgeRegistries.BLOCKS.getValue(new ResourceLocation("minecraft", path)); }
    /** Forge: ForgeRegistries.SOUND_EVENTS.getValue. */
    public static SoundEvent sound(String path) { return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("minecraft", path)); }
    /** Forge: ForgeRegistries.PARTICLE_TYPES.getValue -> ParticleOptions. */
    public static ParticleOptions particle(String path) { return (ParticleOptions) ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("minecraft", path)); }

    /**
     * Open the TP180 assembly GUI for a player at the given TP180 block. Server only;
     * a no-op for anything that is not a ServerPlayer.
     *
     * NetworkHooks.openScreen(ServerPlayer, MenuProvider, BlockPos) -> (player, menu, pos).
     */
    public static void openTP180Screen(Level level, BlockPos pos, Player player) {
        // Screens are opened from the server. On the client, or for a player that is not a
        // ServerPlayer, this does nothing.
        if (MC.isClientSide(level) || !(player instanceof ServerPlayer sp)) {
            return;
        }
        // openScreen also sends pos to the client, so the client side can build its menu for the
        // same block.
        NetworkHooks.openScreen(sp, new MenuProvider() {
            @Override
            public Component m_5446_() { return Component.m_237113_("TP-180 Assembly"); }
            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inv, Player pl) {
                // Each open builds a fresh menu bound to this level and position.
                return new TP180Menu(id, inv, level, pos);
            }
        }, pos);
    }
}
