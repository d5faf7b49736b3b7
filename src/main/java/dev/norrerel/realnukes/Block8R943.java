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
 * 8R943 20 Mt bare physics package: a 3x3x3 multiblock built up from the
 * bottom-corner cell that was placed.
 *
 *   PART : 0..26   which of the 27 cells this block is (0 = the placed origin cell)
 *   STAGE: 0       no firing set
 *          1       firing set on
 *          2       coded and live
 *   CASED: 0/1     the RV body is lowered over it (no effect on arming)
 *
 * Stage 2 is reached by using the cursed analog coder on a firing set within
 * {@link #LINK_RANGE} blocks of the package.
 */
public class Block8R943 extends Block {

    public final static IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 26);
    public final static IntegerProperty CASED = IntegerProperty.m_61631_("cased", 0, 1);
    public final static IntegerProperty STAGE = IntegerProperty.m_61631_("stage", 0, 2);
    /** Radius (blocks) searched for a package around a firing set. */
    public final static int LINK_RANGE = 8;
    public static final int YIELD_INDEX = 8;

    // PART -> offset from the placed (bottom-corner) block.
    static int dx(int part) {
        // Cells are numbered x fastest, then z, then y: part 14 gives dx 2, dz 1, dy 1.
        return part % 3;
    }

    static int dz(int part) {
        return (part / 3) % 3;
    }

    static int dy(int part) {
        return part / 9;
    }

    /**
     * Inverse of dx, dy and dz for offsets in 0..2: partOf(2, 1, 1) = 9 + 3 + 2 = 14.
     */
    static int partOf(int dx, int dy, int dz) {
        return dy * 9 + dz * 3 + dx;
    }

    public Block8R943() {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(0.5f, 1200.0f).m_60955_());
        m_49959_(MC.withInt(MC.withInt(MC.withInt(MC.defaultState(this), PART, 0), STAGE, 0), CASED, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(PART, STAGE, CASED);
    }

    /** Origin (placed corner) of the package containing a given cell. */
    public static BlockPos originOf(BlockPos pos, BlockState blockState) {
        int part = MC.getInt(blockState, PART);
        // Subtracting the cell's own offset lands on the origin: a part-14 cell at (10, 64, 5) has
        // its origin at (8, 63, 4).
        return new BlockPos(MC.bx(pos) - dx(part), MC.by(pos) - dy(part), MC.bz(pos) - dz(part));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos pos = MC.ctxPos(context);
        Level level = MC.ctxLevel(context);
        // Part 0 is the clicked position itself, so only the other 26 cells must be air. A single
        // non-air cell refuses the whole package with a null state.
        for (int part = 1; part < 27; part++) {
            BlockPos other = new BlockPos(MC.bx(pos) + dx(part), MC.by(pos) + dy(part), MC.bz(pos) + dz(part));
            if (!MC.isAir(MC.getBlockState(level, other))) return null;
        }
        return MC.withInt(MC.withInt(MC.withInt(MC.defaultState(this), PART, 0), STAGE, 0), CASED, 0);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState blockState, LivingEntity entity, ItemStack stack) {
        // Only the server fills the other 26 cells. Each is tagged with its own PART so originOf
        // can find the origin from any of them.
        if (MC.isClientSide(level)) return;
        for (int part = 1; part < 27; part++) {
            BlockPos other = new BlockPos(MC.bx(pos) + dx(part), MC.by(pos) + dy(part), MC.bz(pos) + dz(part));
            MC.setBlock(level, other, MC.withInt(MC.withInt(MC.withInt(MC.defaultState(this), PART, part), STAGE, 0), CASED, 0), 3);
        }
        if (entity instanceof Player p) MC.message(p, "[RealNukes] 8R943 physics package set down - 20 MEGATONS, bare, no RV. Next: place the electronics and firing set within 8 blocks.", false);
    }

    @Override
    public void m_6810_(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs only when the block really changes. applyStage and applyCase swap states of the
        // same block, so they never trigger this clean-up.
        if (MC.block(oldState) != MC.block(newState) && !MC.isClientSide(level)) {
            BlockPos origin = originOf(pos, oldState);
            for (int part = 0; part < 27; part++) {
                BlockPos other = new BlockPos(MC.bx(origin) + dx(part), MC.by(origin) + dy(part), MC.bz(origin) + dz(part));
                // The removed cell is skipped.
                if (MC.bx(other) == MC.bx(pos) && MC.by(other) == MC.by(pos) && MC.bz(other) == MC.bz(pos)) continue;
                BlockState otherState = MC.getBlockState(level, other);
                // A cell is cleared only if it is this block with the PART expected at that spot,
                // so a neighbouring package or an unrelated block is left alone. Each cleared cell
                // re-enters this method, and cells already gone no longer match, so the cascade
                // ends.
                if (MC.block(otherState) == this && MC.getInt(otherState, PART) == part) {
                    MC.setBlock(level, other, Blocks.air(), 3);
                }
            }
        }
        super.m_6810_(oldState, level, pos, newState, isMoving);
    }

    @Override
    public void m_6256_(BlockState blockState, Level level, BlockPos pos, Player player) {
        if (MC.isClientSide(level)) return;
        BlockPos origin = originOf(pos, blockState);
        // Without room nothing is removed, so the package is not lost to a full inventory.
        // Creative players get no items but still remove the package.
        if (!MC.isCreative(player)) {
            // The RV body comes back first, and only if it was lowered on. CASED can be read from
            // the struck cell because applyCase writes the same value to every cell. With no room
            // for the package after its RV body, the package stays, uncased.
            boolean cased = MC.getInt(blockState, CASED) == 1;
            if (cased && !MC.giveItem(player, MC.stackOf(RealNukes.CONTAINER.get()))) {
                MC.message(player, "[RealNukes] No room in your inventory.", true);
                return;
            }
            if (!MC.giveItem(player, MC.stackOf(RealNukes.R8R943_ITEM.get()))) {
                if (cased) applyCase(level, origin, 0);
                MC.message(player, "[RealNukes] No room in your inventory.", true);
                return;
            }
        }
        // Clearing the origin sets off the removal clean-up, which clears the other 26 cells.
        MC.setBlock(level, origin, Blocks.air(), 3);
        MC.message(player, "[RealNukes] 8R943 physics package picked up.", true);
    }

    @Override
    public InteractionResult m_6227_(BlockState blockState, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        boolean client = MC.isClientSide(level);
        ItemStack held = MC.held(player, hand);
        BlockPos origin = originOf(pos, blockState);
        // Order matters: an RV body in hand wins over the bare-hand lift, the coder over the
        // status message, and every branch consumes the click.
        int stage = MC.getInt(blockState, STAGE);

        // RV body - cosmetic option; works at any stage, no effect on arming.
        if (!MC.stackEmpty(held) && MC.stackItem(held) == RealNukes.CONTAINER.get()) {
            if (!client) {
                if (MC.getInt(blockState, CASED) == 0) {
                    applyCase(level, origin, 1);
                    if (!MC.isCreative(player)) held.m_41774_(1);
                    Fx.beep(level, origin, 0.8f);
                    MC.message(player, "[RealNukes] RV body lowered over the 8R943. It arms and fires exactly the same either way.", false);
                } else {
                    MC.message(player, "[RealNukes] The RV body is already down. Strike it with an empty hand to lift it off.", true);
                }
            }
            return MC.sidedSuccess(client);
        }

        // Lift the RV body off with a bare hand.
        if (MC.stackEmpty(held) && MC.getInt(blockState, CASED) == 1) {
            if (!client) {
                // Without room for it the RV body stays on.
                if (!MC.isCreative(player) && !MC.giveItem(player, MC.stackOf(RealNukes.CONTAINER.get()))) {
                    MC.message(player, "[RealNukes] No room in your inventory.", true);
                    return MC.sidedSuccess(client);
                }
                applyCase(level, origin, 0);
                Fx.beep(level, origin, 1.2f);
                MC.message(player, "[RealNukes] RV body lifted off.", false);
            }
            return MC.sidedSuccess(client);
        }

        // The cursed analog coder does NOT code the package body - it must be used on the
        // electronics and firing set, so here it only explains that.
        if (!MC.stackEmpty(held) && MC.stackItem(held) == RealNukes.CODER.get()) {
            if (!client) MC.message(player, stage == 0 ? "[RealNukes] No firing set yet - clamp one on the package or set one on the ground within 8 blocks." : "[RealNukes] The coder goes on the ELECTRONICS AND FIRING SET, not the package.", true);
            return MC.sidedSuccess(client);
        }

        if (!client) MC.message(player, "[RealNukes] 8R943 - bare 20 Mt physics package. " + (stage == 0 ? "No firing set: clamp one on with the firing-set item, or set one on the ground within 8 blocks." : stage == 1 ? "Firing set on. Next: use the cursed analog coder on the FIRING SET." : "Coded and live - link it with the Radio Detonator."), true);
        return MC.sidedSuccess(client);
    }

    /** Code the package via the cursed analog coder, which must be used ON the
     *  electronics and firing set (not the package). stage 0 = no firing set yet. */
    static void tryCode(Level level, BlockPos origin, int stage, Player player) {
        // Only stage 1 advances. Stages 0 and 2 just report, so coding twice changes nothing.
        if (stage == 1) {
            applyStage(level, origin, 2);
            Fx.beep(level, origin, 0.6f);
            MC.message(player, "[RealNukes] Cursed analog coder accepted - 8R943 sequence set, 20 Mt live. Sneak + right-click with a Radio Detonator to link it.", false);
        } else if (stage == 0) {
            MC.message(player, "[RealNukes] Nothing to code into: place the electronics and firing set within 8 blocks of the package first.", true);
        } else {
            MC.message(player, "[RealNukes] The 8R943 is already coded. Link it with the Radio Detonator.", true);
        }
    }

    static void applyStage(Level level, BlockPos origin, int stage) {
        // Every cell carries the same STAGE, so any cell reports the package state. Cells that are
        // no longer the package are skipped.
        for (int part = 0; part < 27; part++) {
            BlockPos other = new BlockPos(MC.bx(origin) + dx(part), MC.by(origin) + dy(part), MC.bz(origin) + dz(part));
            BlockState s = MC.getBlockState(level, other);
            if (MC.block(s) == RealNukes.R8R943.get()) {
                MC.setBlock(level, other, MC.withInt(s, STAGE, stage), 3);
            }
        }
    }

    static void applyCase(Level level, BlockPos origin, int cased) {
        for (int part = 0; part < 27; part++) {
            BlockPos other = new BlockPos(MC.bx(origin) + dx(part), MC.by(origin) + dy(part), MC.bz(origin) + dz(part));
            BlockState s = MC.getBlockState(level, other);
            if (MC.block(s) == RealNukes.R8R943.get()) {
                MC.setBlock(level, other, MC.withInt(s, CASED, cased), 3);
            }
        }
    }

    /** Find the ORIGIN of any 8R943 within {@link #LINK_RANGE} of a position. */
    static BlockPos findPackageNear(Level level, BlockPos p) {
        Block block = RealNukes.R8R943.get();
        // Scans a 17 x 17 x 17 cube (4913 cells) and returns the first package cell found, lowest
        // layer first, so with several packages in range the scan order picks one. The returned
        // origin can lie up to 2 blocks beyond the range. Null when nothing is found.
        for (int dy = -LINK_RANGE; dy <= LINK_RANGE; dy++)
            for (int x = -LINK_RANGE; x <= LINK_RANGE; x++)
                for (int z = -LINK_RANGE; z <= LINK_RANGE; z++) {
                    BlockPos q = new BlockPos(MC.bx(p) + x, MC.by(p) + dy, MC.bz(p) + z);
                    BlockState s = MC.getBlockState(level, q);
                    if (MC.block(s) == block) {
                        return originOf(q, s);
                    }
                }
        return null;
    }

}
