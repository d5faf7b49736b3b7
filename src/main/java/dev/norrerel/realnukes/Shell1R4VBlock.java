/*
 * Runs a round that is one block when bare and two blocks once cased, with CASED held on both
 * blocks. Clicking with the container item cases the round if the cell ahead is clear. An
 * empty-handed click lifts the container back into the inventory, and any other click shows the
 * round's info. applyCase switches the origin and adds or removes the PART 1 block, while m_6810_
 * tears down both blocks only while the round is cased. Left-click pickup returns the container
 * and the round separately, then clears the origin.
 */
package dev.norrerel.realnukes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * 1R4V 152 mm round. A single block while bare; right-clicking it with the
 * transport container item cases it (CASED = 1), which adds a PART 1 block
 * one step ahead along FACING. Right-clicking empty-handed lifts the
 * container off again.
 */
public class Shell1R4VBlock extends Block {
    /**
     * Index into Physics.YIELDS_KT and Physics.YIELD_NAMES, used for the info message.
     */
    public static final int YIELD_INDEX = 0;
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 1);
    /**
     * CASED is stored on both blocks of a cased round, and the teardown checks rely on the tail
     * also carrying 1.
     */
    public static final IntegerProperty CASED = IntegerProperty.m_61631_("cased", 0, 1);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    public Shell1R4VBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(0.5f, 1200.0f).m_60955_());
        m_49959_(MC.withDir(MC.withInt(MC.withInt(MC.defaultState(this), PART, 0), CASED, 0), FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(PART, CASED, FACING);
    }

    /**
     * Only a cased round has a PART 1 block, one step ahead, so stepping back one block against
     * FACING reaches the origin.
     */
    public static BlockPos originOf(BlockPos pos, BlockState state) {
        int part = MC.getInt(state, PART);
        return part == 0 ? pos : B83Block.step(pos, MC.getDir(state, FACING).m_122424_(), part);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // There is no space check here, because a bare round occupies only the clicked cell; the
        // container's cell is checked when casing.
        Direction dir = ctx.m_8125_();
        BlockState s = MC.defaultState(this);
        s = MC.withInt(s, PART, 0);
        s = MC.withInt(s, CASED, 0);
        s = MC.withDir(s, FACING, dir);
        return s;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (MC.block(state) != MC.block(newState) && !MC.isClientSide(level)) {
            // Only the cased state has two parts to break apart; an uncased
            // round is a single block, nothing to tear down here.
            if (MC.getInt(state, CASED) == 1) {
                BlockPos origin = originOf(pos, state);
                Direction dir = MC.getDir(state, FACING);
                for (int i = 0; i <= 1; i++) {
                    BlockPos p = B83Block.step(origin, dir, i);
                    if (MC.bx(p) == MC.bx(pos) && MC.by(p) == MC.by(pos) && MC.bz(p) == MC.bz(pos)) continue;
                    BlockState s = MC.getBlockState(level, p);
                    // Checking CASED on the other part matters because applyCase uncases the
                    // origin before removing the tail. That order keeps lifting the container from
                    // also deleting the round.
                    if (MC.block(s) == this && MC.getInt(s, PART) == i && MC.getInt(s, CASED) == 1) {
                        MC.setBlock(level, p, Blocks.air(), 3);
                    }
                }
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    // Puts the container on (1) or takes it off (0) the round at the origin,
    // adding or removing the PART 1 block ahead of it.
    private void applyCase(Level level, BlockPos pos, Direction dir, int cased) {
        // Does nothing if the origin no longer holds this block.
        BlockState here = MC.getBlockState(level, pos);
        if (MC.block(here) != this) return;
        if (cased == 1) {
            // The origin is marked cased first and then read again, so the tail is an exact copy
            // with PART 1, CASED 1 and the same FACING. The origin keeps the same block, so the
            // block-change test in m_6810_ skips teardown. The cell ahead is overwritten without a
            // check, so the caller must make sure it is clear.
            MC.setBlock(level, pos, MC.withInt(here, CASED, 1), 3);
            BlockState s = MC.withInt(MC.getBlockState(level, pos), PART, 1);
            MC.setBlock(level, B83Block.step(pos, dir, 1), s, 3);
        } else {
            // Uncasing the origin before the tail goes is needed. The tail's removal runs m_6810_
            // with its own CASED 1, and only the origin's CASED 0 stops that from clearing the
            // origin too.
            MC.setBlock(level, pos, MC.withInt(here, CASED, 0), 3);
            BlockPos tail = B83Block.step(pos, dir, 1);
            BlockState tailState = MC.getBlockState(level, tail);
            // The tail is cleared only if it is still this block with PART 1, so an unrelated
            // block ahead is left alone.
            if (MC.block(tailState) == this && MC.getInt(tailState, PART) == 1) {
                MC.setBlock(level, tail, Blocks.air(), 3);
            }
        }
    }

    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        if (MC.isClientSide(level)) return;
        // The container is handed over first, and only when the round was cased. A full
        // inventory aborts with the round still placed; with no room for the round after its
        // container, the round stays placed, uncased.
        BlockPos origin = originOf(pos, state);
        // Whether the round is cased is read from the clicked part, which carries the same CASED
        // value as the origin.
        boolean cased = MC.getInt(state, CASED) == 1;
        if (!MC.isCreative(player)) {
            if (cased && !MC.giveItem(player, MC.stackOf(RealNukes.R1R4V_CASE.get()))) {
                MC.message(player, "[RealNukes] No room in your inventory.", true);
                return;
            }
            if (!MC.giveItem(player, MC.stackOf(RealNukes.R1R4V_ITEM.get()))) {
                // The container is already in the inventory at this point. Uncasing the placed
                // round keeps the container from existing both in the world and in the inventory.
                if (cased) applyCase(level, origin, MC.getDir(state, FACING), 0);
                MC.message(player, "[RealNukes] No room in your inventory.", true);
                return;
            }
        }
        // If the round was cased, clearing the origin also removes the tail through m_6810_, since
        // the origin carries CASED 1.
        MC.setBlock(level, origin, Blocks.air(), 3);
        MC.message(player, cased
            ? "[RealNukes] 1R4V picked up, container and all."
            : "[RealNukes] 1R4V picked up.", true);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        boolean client = MC.isClientSide(level);
        ItemStack held = MC.held(player, hand);
        BlockPos origin = originOf(pos, state);
        Direction dir = MC.getDir(state, FACING);
        boolean cased = MC.getInt(state, CASED) == 1;

        // Holding the container item takes priority over the other branches, whether or not the
        // round is cased.
        if (!MC.stackEmpty(held) && MC.stackItem(held) == RealNukes.R1R4V_CASE.get()) {
            if (!client) {
                if (cased) {
                    MC.message(player, "[RealNukes] It is already in its container. Right-click with an empty hand to lift the container off.", true);
                } else if (!MC.isAir(MC.getBlockState(level, B83Block.step(origin, dir, 1)))) {
                    MC.message(player, "[RealNukes] No room for the container - it needs the block ahead of the round clear.", true);
                } else {
                    applyCase(level, origin, dir, 1);
                    // One container item is used up per casing, except in creative mode.
                    if (!MC.isCreative(player)) held.m_41774_(1);
                    Fx.beep(level, origin, 0.8f);
                    MC.message(player, "[RealNukes] 1R4V lowered into its transport container. It arms and fires exactly the same either way.", false);
                }
            }
            return MC.sidedSuccess(client);
        }
        // An empty hand on a cased round lifts the container, with no sneaking needed. An empty
        // hand on a bare round falls through to the info message.
        if (MC.stackEmpty(held) && cased) {
            if (!client) {
                // Creative players get no container back, matching the casing, where none was taken.
                // Without room for it the container stays on.
                if (!MC.isCreative(player) && !MC.giveItem(player, MC.stackOf(RealNukes.R1R4V_CASE.get()))) {
                    MC.message(player, "[RealNukes] No room in your inventory.", true);
                    return MC.sidedSuccess(client);
                }
                // applyCase is given the origin, so clicking either block lifts the container from
                // the whole round.
                applyCase(level, origin, dir, 0);
                Fx.beep(level, origin, 1.2f);
                MC.message(player, "[RealNukes] Container lifted off the 1R4V.", false);
            }
            return MC.sidedSuccess(client);
        }
        if (!client) {
            // The yield name and crater radius both come from the Physics tables at YIELD_INDEX,
            // and the closing hint depends on whether the round is cased.
            MC.message(player, "[RealNukes] 1R4V 152 mm round - fixed " + Physics.YIELD_NAMES[YIELD_INDEX]
                + " (crater r " + Math.round(Physics.craterRadius(Physics.YIELDS_KT[YIELD_INDEX]))
                + " m). No assembly required: sneak + right-click with a Radio Detonator to link it."
                + (cased ? " Right-click with an empty hand to lift the container off." : " Right-click with the transport container to case it."), true);
        }
        return MC.sidedSuccess(client);
    }
}
