/*
 * Handles using the coder item on a block. On a firing-set block it looks for an 8R943 package
 * near the firing set and passes the package origin and its current STAGE to Block8R943.tryCode,
 * which advances, refuses or reports. On the package itself it only tells the player to use it on
 * the firing set. On any other block it returns PASS.
 */
package dev.norrerel.realnukes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class CoderItem extends Item {
    public CoderItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = MC.ctxLevel(context);
        Player player = MC.ctxPlayer(context);
        // The messages and tryCode all need a player, so a use with no player is passed on
        // unhandled.
        if (player == null) return InteractionResult.PASS;
        BlockPos pos = MC.ctxPos(context);
        Block clicked = MC.block(MC.getBlockState(level, pos));

        if (clicked == RealNukes.FIRING_SET_BLOCK.get()) {
            if (!MC.isClientSide(level)) {
                // The package is found by scanning around the clicked firing set's front cell. Its
                // STAGE is read from the origin cell.
                BlockPos origin = Block8R943.findPackageNear(level, FiringSetBlock.originOf(pos, MC.getBlockState(level, pos)));
                // findPackageNear scans a cube around that point with offsets -8..8 on each axis
                // (17 × 17 × 17 = 4913 cells), starting from the lowest y. It returns the origin
                // of the first package cell it finds, so null means no package cell lay in range.
                if (origin == null) {
                    MC.message(player, "[RealNukes] This firing set is not cabled to any 8R943 - there is nothing to code.", true);
                } else {
                    Block8R943.tryCode(level, origin, MC.getInt(MC.getBlockState(level, origin), Block8R943.STAGE), player);
                }
            }
            return MC.sidedSuccess(MC.isClientSide(level));
        }
        if (clicked == RealNukes.R8R943.get()) {
            if (!MC.isClientSide(level)) MC.message(player, "[RealNukes] The coder goes on the electronics and firing set, not on the package.", true);
            return MC.sidedSuccess(MC.isClientSide(level));
        }
        // Any other block returns PASS, so the use is left to whatever else handles it.
        return InteractionResult.PASS;
    }
}
