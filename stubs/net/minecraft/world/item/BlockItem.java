// Stand-in for Minecraft's BlockItem: places its block as the game does.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) { super(properties); this.block = block; }

    public Block getBlock() { return block; }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        BlockPos clicked = ctx.m_8083_();
        // The clicked cell when it can be replaced, else its neighbour on the clicked face.
        BlockPos target = level.m_8055_(clicked).m_60734_().properties().replaceable
                ? clicked : clicked.relative(ctx.getClickedFace());
        if (!level.m_8055_(target).m_60734_().properties().replaceable) return InteractionResult.FAIL;
        BlockPlaceContext place = new BlockPlaceContext(ctx, target);
        BlockState state = block.m_5573_(place);
        if (state == null) return InteractionResult.FAIL;
        // Unlike the game's BlockItem, this places with no check that an entity blocks the cell or
        // that the state can survive there, and plays no place sound.
        if (!level.m_7731_(target, state, 11)) return InteractionResult.FAIL;
        Player player = ctx.m_43723_();
        ItemStack stack = ctx.getItemInHand();
        block.m_6402_(level, target, level.m_8055_(target), player, stack);
        if (player == null || !player.m_7500_()) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
