// Stand-in for the game's handling of a player's clicks, in the game's order.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    /** Right-click on a block: per hand, the block's use (unless sneaking with something held), then the item's useOn, then its use. */
    public InteractionResult useItemOn(BlockPos pos, Direction face) {
        Level level = player.m_9236_();
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5), face, pos, false);
        boolean holding = !player.m_21120_(InteractionHand.MAIN_HAND).m_41619_() || !player.m_21120_(InteractionHand.OFF_HAND).m_41619_();
        try {
            for (InteractionHand hand : InteractionHand.values()) {
                if (!(player.m_6144_() && holding)) {
                    BlockState state = level.m_8055_(pos);
                    InteractionResult r = state.m_60734_().m_6227_(state, level, pos, player, hand, hit);
                    if (r.consumesAction()) return r;
                }
                ItemStack stack = player.m_21120_(hand);
                if (stack.m_41619_()) continue;
                int count = stack.getCount();
                InteractionResult r = stack.m_41720_().m_6225_(new UseOnContext(player, hand, hit));
                if (player.m_7500_()) stack.setCount(count);
                if (r == InteractionResult.FAIL || r.consumesAction()) return r;
                r = use(hand);
                if (r.consumesAction()) return r;
            }
            return InteractionResult.PASS;
        } finally {
            player.syncMenu();
        }
    }

    /** Right-click in the air: the item's use, main hand, then off hand. */
    public InteractionResult useItem() {
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult r = use(hand);
            if (r.consumesAction()) return r;
        }
        return InteractionResult.PASS;
    }

    /**
     * Has no item cooldown check and no creative count restore, both of which Minecraft's useItem
     * applies.
     */
    private InteractionResult use(InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_()) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> h = stack.m_41720_().m_7203_(player.m_9236_(), player, hand);
        if (h.getObject() != stack) player.setItemInHand(hand, h.getObject());
        return h.getResult();
    }

    /** Left-click on a block: the block's attack in survival; in creative the block is destroyed. */
    public void attack(BlockPos pos) {
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        // Creative sets air directly, skipping the held item's canAttackBlock check and the
        // block's playerWillDestroy that Minecraft's destroyBlock runs.
        if (player.m_7500_()) level.m_7731_(pos, Blocks.get("air").m_49966_(), 3);
        else state.m_60734_().m_6256_(state, level, pos, player);
        player.syncMenu();
    }
}
