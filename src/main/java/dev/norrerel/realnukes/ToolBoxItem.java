/*
 * Lets a held tool box take components out of two multiblock warhead blocks one at a time. The use
 * handler finds the clicked block and, on the server side only, passes it to a per-block
 * extractor. Each extractor reads the stage property from the multiblock's main or origin block,
 * gives the matching component item and lowers the stage by one. The item is given before the
 * stage changes, so a full inventory leaves the block as it was.
 */
package dev.norrerel.realnukes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ToolBoxItem extends Item{
    public ToolBoxItem(Item.Properties props){
        super(props);
    }

    /**
     * Returns PASS when there is no player or for unhandled blocks; for handled blocks both sides
     * return the sided success result, but only the server changes the world or sends messages.
     */
    public InteractionResult m_6225_(UseOnContext ctx){
        final Level level = MC.ctxLevel(ctx);
        final Player player = MC.ctxPlayer(ctx);
        if(player==null) return InteractionResult.PASS;
        final boolean remote = MC.isClientSide(level);
        final BlockPos pos = MC.ctxPos(ctx);
        final BlockState st = MC.getBlockState(level, pos);
        final Block block = MC.block(st);

        if(block==RealNukes.B83.get()){
            if(!remote) extractB83(level, pos, st, player);
            return MC.sidedSuccess(remote);
        }
        if(block==RealNukes.F485.get()){
            if(!remote) extractF475(level, pos, st, player);
            return MC.sidedSuccess(remote);
        }
        if(block==RealNukes.R8R943.get() || block==RealNukes.FIRING_SET_BLOCK.get()){
            if(!remote) MC.message(player, "[RealNukes] No tool needed here - the 8R943 and its firing set are separate blocks. A bare hand separates them and picks them up.", true);
            return MC.sidedSuccess(remote);
        }
        return InteractionResult.PASS;
    }

    private static void extractB83(Level level, BlockPos pos, BlockState st, Player player){
        // A click on any part of the B83 is redirected to its main block, which holds the stage,
        // bracket and dial properties; if that position no longer holds a B83, nothing happens.
        final BlockPos main = B83Block.mainPosOf(pos, st);
        final BlockState bs = MC.getBlockState(level, main);
        if(MC.block(bs)!=RealNukes.B83.get()) return;
        if(MC.getInt(bs, B83Block.BRACKET)==0){
            MC.message(player, "[RealNukes] The B83 is sealed. Open it first - empty hand puts it back on the assembly bracket.", true);
            return;
        }
        final int stage = MC.getInt(bs, B83Block.STAGE);
        if(stage<=0){
            MC.message(player, "[RealNukes] The B83 is an empty casing - nothing left inside. Break it by hand to take it.", true);
            return;
        }
        final Item comp;
        final String label;
        // Components come out in reverse stage order: stage 5 yields the secondary, and stage 1 or
        // any value without a case yields the primary.
        switch(stage){
            case 5: comp = RealNukes.SECONDARY.get(); label = "Canned Secondary Assembly"; break;
            case 4: comp = RealNukes.INTERSTAGE.get(); label = "Interstage Front"; break;
            case 3: comp = RealNukes.RESERVOIR.get(); label = "Tritium Reservoir"; break;
            case 2: comp = RealNukes.FIRING_SET.get(); label = "Electronics & Firing Set"; break;
            default: comp = RealNukes.PRIMARY.get(); label = "Plutonium Primary"; break;
        }
        // A refused give returns here before any state is written.
        if(!MC.giveItem(player, MC.stackOf(comp))){ full(player); return; }
        final int newStage = stage - 1;
        // the dial setting is only kept while the stage is still 3 or higher
        final int newDial = newStage>=3 ? MC.getInt(bs, B83Block.DIAL) : 0;
        // For example, at stage 3 the reservoir is removed, newStage is 2, and the dial is written
        // back as 0.
        B83Block.applyAssembly(level, main, newStage, newDial);
        Fx.beep(level, main, 1f);
        MC.message(player, "[RealNukes] "+label+" removed. "+(newStage==0?"The casing is empty.":"Still inside: "+newStage+" component(s)."), false);
    }

    private static void extractF475(Level level, BlockPos pos, BlockState st, Player player){
        final BlockPos origin = F485Block.originOf(pos, st);
        final BlockState bs = MC.getBlockState(level, origin);
        if(MC.block(bs)!=RealNukes.F485.get()) return;
        final int stage = MC.getInt(bs, F485Block.STAGE);
        // Stage 3 is closed and 0 is empty; stage 2 yields the firing unit and any other stage
        // yields the package, so stage 1 drops to 0.
        if(stage==3){
            MC.message(player, "[RealNukes] The RV is closed. Open it first - empty hand.", true);
            return;
        }
        if(stage==0){
            MC.message(player, "[RealNukes] The RV is empty. Break it by hand to take it.", true);
            return;
        }
        final Item comp;
        final String label;
        if(stage==2){
            comp = RealNukes.RV_FIRING.get();
            label = "Electronics and Firing Unit";
        } else {
            comp = RealNukes.RV_PACKAGE.get();
            label = "F475 Physics Package";
        }
        if(!MC.giveItem(player, MC.stackOf(comp))){ full(player); return; }
        // The new stage goes to every F485 block in the multiblock, not only the origin.
        setStage(level, origin, stage-1);
        Fx.beep(level, origin, 1f);
        MC.message(player, "[RealNukes] "+label+" lifted out.", false);
    }

    private static void full(Player player){
        MC.message(player, "[RealNukes] No room in your inventory - nothing was removed.", true);
    }

    private static void setStage(Level level, BlockPos origin, int stage){
        // walk the 2x3x2 multiblock (x, y, z) starting at the origin
        for(int i=0;i<12;i++){
            // The bits of i give the offset: i=6 (binary 110) gives x+0, z+1, y+1. Since i stops
            // at 11, y offsets reach 2, and positions that no longer hold an F485 are skipped.
            final BlockPos p = new BlockPos(MC.bx(origin)+(i&1), MC.by(origin)+(i>>2), MC.bz(origin)+((i>>1)&1));
            final BlockState st = MC.getBlockState(level, p);
            if(MC.block(st)==RealNukes.F485.get()) MC.setBlock(level, p, MC.withInt(st, F485Block.STAGE, stage), 3);
        }
    }
}
