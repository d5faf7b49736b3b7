/*
 * Places and removes a three-block package as one unit. Placement checks the two cells ahead of
 * the clicked spot. Once the package is placed, those cells are filled with PART 1 and PART 2
 * copies of the origin's state. When any part is replaced by another block, m_6810_ clears the
 * other parts. Left-click pickup only sets the origin to air and leaves that cascade to remove the
 * rest. The removal and pickup handlers use originOf to find the origin from whichever part they
 * were given.
 */
package dev.norrerel.realnukes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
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
 * SN-1044A physics package. Three blocks laid out along FACING:
 * PART 0 is the origin, PARTs 1 and 2 follow it in the facing direction.
 * Breaking any part removes the whole package.
 */
public class SN1044ABlock extends Block {
    public static final int YIELD_INDEX = 9; // 9 Mt

    /**
     * PART counts steps ahead of the origin, so the range 0 to 2 covers exactly the three cells of
     * the package.
     */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 2);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    public SN1044ABlock() {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(0.5f, 1200.0f).m_60955_());
        m_49959_(MC.withDir(MC.withInt(MC.defaultState(this), PART, 0), FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(PART, FACING);
    }

    /**
     * Walks back PART steps against FACING. For example, a PART 2 block at z=10 facing north
     * (toward -z) has its origin two steps south, at z=12.
     */
    public static BlockPos originOf(BlockPos pos, BlockState state) {
        int part = MC.getInt(state, PART);
        return part == 0 ? pos : B83Block.step(pos, MC.getDir(state, FACING).m_122424_(), part);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Both blocks ahead of the origin must be free.
        Direction dir = ctx.m_8125_();
        BlockPos pos = MC.ctxPos(ctx);
        Level level = MC.ctxLevel(ctx);
        // Returning null makes the game refuse the placement, so the package is never placed with
        // a part blocked.
        for (int i = 1; i <= 2; i++)
            if (!MC.isAir(MC.getBlockState(level, B83Block.step(pos, dir, i)))) return null;
        BlockState s = MC.defaultState(this);
        s = MC.withInt(s, PART, 0);
        s = MC.withDir(s, FACING, dir);
        return s;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Only the server places the extra parts.
        if (MC.isClientSide(level)) return;
        Direction dir = MC.getDir(state, FACING);
        for (int i = 1; i <= 2; i++) {
            // Each part is the origin's state with only PART changed, so all three share the
            // FACING chosen at placement.
            MC.setBlock(level, B83Block.step(pos, dir, i), MC.withInt(state, PART, i), 3);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos,
                        BlockState newState, boolean moved) {
        // Only a change to a different block tears the package down; a change of state within this
        // block passes this test and keeps the parts.
        if (MC.block(state) != MC.block(newState) && !MC.isClientSide(level)) {
            BlockPos origin = originOf(pos, state);
            Direction dir = MC.getDir(state, FACING);
            for (int i = 0; i <= 2; i++) {
                BlockPos p = B83Block.step(origin, dir, i);
                // Skips the position being removed, since that block is already handled by the
                // call this method is running in.
                if (MC.bx(p) == MC.bx(pos) && MC.by(p) == MC.by(pos) && MC.bz(p) == MC.bz(pos)) continue;
                BlockState s = MC.getBlockState(level, p);
                // Requiring both this block and the expected PART keeps the loop from clearing a
                // neighbour that is not part of this package. It also lets the removal chain set
                // off by each setBlock stop once the other parts are gone.
                if (MC.block(s) == this && MC.getInt(s, PART) == i) {
                    MC.setBlock(level, p, Blocks.air(), 3);
                }
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        if (MC.isClientSide(level)) return;
        BlockPos origin = originOf(pos, state);
        // Creative players receive nothing. Others must receive the item first, and a full
        // inventory leaves the whole package in place.
        if (!MC.isCreative(player)) {
            if (!MC.giveItem(player, MC.stackOf(RealNukes.SN1044A_ITEM.get()))) {
                MC.message(player, "[RealNukes] No room in your inventory.", true);
                return;
            }
        }
        // Clearing the origin is enough, because its removal runs m_6810_, which clears PARTs 1
        // and 2.
        MC.setBlock(level, origin, Blocks.air(), 3);
        MC.message(player, "[RealNukes] SN-1044A picked up.", true);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        boolean client = MC.isClientSide(level);
        if (!client) {
            MC.message(player, "[RealNukes] SN-1044A physics package - fixed 9 Mt (crater r 401 m, depth 192 m)."
                + " No assembly required: sneak + right-click with a Radio Detonator to link it.",
                true);
        }
        // Success is returned on both sides, while the message is sent only from the server so it
        // appears once.
        return MC.sidedSuccess(client);
    }
}
