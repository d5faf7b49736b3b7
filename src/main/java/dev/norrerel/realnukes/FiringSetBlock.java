package dev.norrerel.realnukes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The firing set that cables to an 8R943 physics package.
 *
 * When set down, it looks for an 8R943 nearby and links to it on its own,
 * advancing the package to stage 1. The unit is three cells long along X;
 * breaking any cell removes the others. Using the cursed analog coder on it
 * codes the linked package.
 */
public class FiringSetBlock extends Block {

    /** 0 = front (placed block), 1 = middle cell, 2 = rear cell. */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 2);
    /** Whether this unit is currently cabled to an 8R943. */
    public static final IntegerProperty LINKED = IntegerProperty.m_61631_("linked", 0, 1);

    public FiringSetBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60913_(0.5F, 30.0F)              // strength(hardness, resistance)
                .m_60955_());
        // This must match m_5573_: front cell, unlinked.
        m_49959_(MC.withInt(MC.withInt(MC.defaultState(this), PART, 0), LINKED, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // Every property read or set through MC.getInt or MC.withInt must be registered here.
        b.m_61104_(PART, LINKED);
    }

    /** The three cells line up along X, offset from the front cell by their PART. */
    static int dx(int part) { return part; }
    /**
     * The Z offset is always 0, so the set runs along +X whichever way the placer faces.
     */
    static int dz(int part) { return 0; }

    /** The front (player-placed) cell, derived from any cell + its PART. */
    public static BlockPos originOf(BlockPos any, BlockState st) {
        int p = MC.getInt(st, PART);
        // Example: a PART 2 cell at 12 64 5 gives the front cell 10 64 5.
        return new BlockPos(MC.bx(any) - dx(p), MC.by(any), MC.bz(any) - dz(p));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockPos pos = MC.ctxPos(ctx);
        Level level = MC.ctxLevel(ctx);
        // The middle and rear cells must be air. Returning null declines the placement.
        for (int p = 1; p <= 2; p++)
            if (!MC.isAir(MC.getBlockState(level, new BlockPos(MC.bx(pos) + dx(p), MC.by(pos), MC.bz(pos) + dz(p))))) return null;
        return MC.withInt(MC.withInt(MC.defaultState(this), PART, 0), LINKED, 0);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity who, ItemStack stack) {
        // Server only, so the stage change and the chat message happen once.
        if (MC.isClientSide(level)) return;
        BlockPos pkg = Block8R943.findPackageNear(level, pos);
        String msg;
        boolean linked = false;
        if (pkg == null) {
            msg = "[RealNukes] Firing set is loose - no 8R943 within 8 blocks. Place the physics package first, then set this down in front of it.";
        } else {
            // The cable point is one block north (-Z) of the package. For example, a package at 4
            // 64 10 gives 4 64 9.
            BlockPos cable = new BlockPos(MC.bx(pkg), MC.by(pkg), MC.bz(pkg) - 1);
            // Alignment only changes the message. Linking happens wherever the search finds a
            // package.
            boolean aligned = MC.bx(pos) == MC.bx(cable) && MC.by(pos) == MC.by(cable) && MC.bz(pos) == MC.bz(cable);
            BlockState ps = MC.getBlockState(level, pkg);
            // Only a stage 0 package is advanced, and only then is this unit cabled (LINKED 1): a
            // package past stage 0 already has its firing set.
            if (MC.getInt(ps, Block8R943.STAGE) == 0) {
                linked = true;
                Block8R943.applyStage(level, pkg, 1);
                Fx.beep(level, pos, 1.4F);
                msg = aligned
                        ? "[RealNukes] Firing set laid in square with the package - both cables meet. Next: use the cursed analog coder on THIS unit."
                        : "[RealNukes] Firing set cabled to the 8R943. It works here, but for the cables to line up put it at "
                            + MC.bx(cable) + " " + MC.by(cable) + " " + MC.bz(cable) + " - hard against the package's north face. Next: the cursed analog coder on THIS unit.";
            } else {
                msg = "[RealNukes] That 8R943 already has a firing set cabled to it.";
            }
        }
        // Flags 3 notify neighbours and send the change to clients.
        MC.setBlock(level, pos, MC.withInt(state, LINKED, linked ? 1 : 0), 3);
        // The middle and rear cells copy the front cell as it now stands, LINKED included, and
        // differ only in PART.
        for (int p = 1; p <= 2; p++)
            MC.setBlock(level, new BlockPos(MC.bx(pos) + dx(p), MC.by(pos), MC.bz(pos) + dz(p)), MC.withInt(MC.getBlockState(level, pos), PART, p), 3);
        // The placer may be a non-player or null, and then no message is sent.
        if (who instanceof Player pl) MC.message(pl, msg, false);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only a real block change tears the set down. m_6402_ rewrites this same block to flip
        // LINKED, and that also passes through here, so it must not clear the cells or unlink the
        // package.
        if (MC.block(state) != MC.block(newState) && !MC.isClientSide(level)) {
            BlockPos origin = originOf(pos, state);
            // Breaking the placed front block of a cabled set unlinks the package; the other cells
            // are cleared too so the whole set disappears.
            BlockPos pkg = MC.getInt(state, PART) == 0 && MC.getInt(state, LINKED) == 1 ? Block8R943.findPackageNear(level, pos) : null;
            if (pkg != null) {
                BlockState ps = MC.getBlockState(level, pkg);
                // Only an 8R943 past stage 0 is reset, back to 0.
                if (MC.block(ps) == RealNukes.R8R943.get() && MC.getInt(ps, Block8R943.STAGE) != 0) {
                    Block8R943.applyStage(level, pkg, 0);
                }
            }
            for (int p = 0; p < 3; p++) {
                BlockPos c = new BlockPos(MC.bx(origin) + dx(p), MC.by(origin), MC.bz(origin) + dz(p));
                // The cell being removed is skipped because it is already on its way out.
                if (MC.bx(c) == MC.bx(pos) && MC.by(c) == MC.by(pos) && MC.bz(c) == MC.bz(pos)) continue;
                BlockState st = MC.getBlockState(level, c);
                // A cell is cleared only while it is still this block with the expected PART. The
                // nested calls that each setBlock triggers therefore find nothing left to remove
                // and stop.
                if (MC.block(st) == this && MC.getInt(st, PART) == p) {
                    MC.setBlock(level, c, Blocks.air(), 3);
                }
            }
        }
        // super runs last, after the other cells and the package have been handled.
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        if (MC.isClientSide(level)) return;
        BlockPos origin = originOf(pos, state);
        // Outside creative the item must fit; otherwise the block stays and nothing changes.
        // Creative gets no item.
        if (!MC.isCreative(player) && !MC.giveItem(player, MC.stackOf(RealNukes.FIRING_SET_BLOCK_ITEM.get()))) {
            MC.message(player, "[RealNukes] No room in your inventory.", true);
            return;
        }
        // Removing the front cell clears the other cells through m_6810_ above.
        MC.setBlock(level, origin, Blocks.air(), 3);
        MC.message(player, "[RealNukes] Firing set picked up.", true);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        boolean client = MC.isClientSide(level);
        ItemStack held = MC.held(player, hand);
        if (!MC.stackEmpty(held) && MC.stackItem(held) == RealNukes.CODER.get()) {
            if (!client) {
                // Coding uses whatever package is near the front cell now, not the stored LINKED flag.
                BlockPos pkg = Block8R943.findPackageNear(level, originOf(pos, state));
                if (pkg == null) {
                    MC.message(player, "[RealNukes] This firing set is not cabled to any 8R943 - there is nothing to code.", true);
                } else {
                    BlockState ps = MC.getBlockState(level, pkg);
                    Block8R943.tryCode(level, pkg, MC.getInt(ps, Block8R943.STAGE), player);
                }
            }
            // Any coder use reports success on both sides, even when nothing was coded.
            return MC.sidedSuccess(client);
        }
        if (!client) {
            MC.message(player, "[RealNukes] Electronics and firing set - " + (MC.getInt(state, LINKED) == 1
                    ? "cabled to an 8R943. Use the cursed analog coder on this unit."
                    : "not connected. It needs an 8R943 within 8 blocks; break and replace it beside one."), true);
        }
        return MC.sidedSuccess(client);
    }
}
