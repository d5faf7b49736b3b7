// Stand-in for Minecraft's BlockPlaceContext: the clicked position is the cell the block goes into.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos target;

    public BlockPlaceContext(UseOnContext ctx, BlockPos target) {
        super(ctx.m_43723_(), ctx.getHand(), ctx.getHitResult());
        this.target = target;
    }

    @Override public BlockPos m_8083_() { return target; }
    /** Mojmap: getHorizontalDirection, the player's facing. */
    public Direction m_8125_() { return m_43723_().facing; }
}
