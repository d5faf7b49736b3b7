/*
 * Handles a two-block warhead whose yield setting lives in the DIAL property of both blocks.
 * Placement needs the cell ahead to be clear and always starts at the 350 kt dial. m_6402_ then
 * adds the PART 1 block and restores a low dial saved on the item. applyDial rewrites DIAL on both
 * parts, and an empty-handed sneak-click uses it to toggle the setting. Left-click pickup copies
 * the dial into the returned item's "rn_dial" tag before clearing the origin, and replacing either
 * part with another block clears the other through m_6810_.
 */
package dev.norrerel.realnukes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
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
 * SN-2080C cruise-missile warhead. Two blocks laid out along FACING:
 * PART 0 is the origin, PART 1 sits one block ahead of it.
 * Both parts carry a two-position yield dial (DIAL), which is kept on the
 * item when the warhead is picked up and restored when it is placed again.
 */
public class SN2080CBlock extends Block {
    public static final int YIELD_FULL = 10; // 350 kt
    public static final int YIELD_LOW = 11;  //  70 kt

    private static final int DIAL_FULL = 0;
    private static final int DIAL_LOW = 1;

    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 1);
    public static final IntegerProperty DIAL = IntegerProperty.m_61631_("dial", 0, 1); // 0 = 350 kt, 1 = 70 kt
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    public SN2080CBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(0.5f, 1200.0f).m_60955_());
        m_49959_(MC.withDir(MC.withInt(MC.withInt(MC.defaultState(this), PART, 0), DIAL, 0), FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(PART, DIAL, FACING);
    }

    /**
     * Any DIAL value other than DIAL_LOW counts as full yield, so the default state reads as
     * YIELD_FULL.
     */
    public static int yieldIndexOf(BlockState state) {
        return MC.getInt(state, DIAL) == DIAL_LOW ? YIELD_LOW : YIELD_FULL;
    }

    /**
     * PART 1 steps back one block against FACING to reach the origin; PART 0 is already the
     * origin.
     */
    public static BlockPos originOf(BlockPos pos, BlockState state) {
        int part = MC.getInt(state, PART);
        return part == 0 ? pos : B83Block.step(pos, MC.getDir(state, FACING).m_122424_(), part);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        Direction dir = ctx.m_8125_();
        BlockPos pos = MC.ctxPos(ctx);
        // Returning null refuses placement when the cell ahead is occupied.
        if (!MC.isAir(MC.getBlockState(MC.ctxLevel(ctx), B83Block.step(pos, dir, 1)))) return null;
        BlockState s = MC.defaultState(this);
        s = MC.withInt(s, PART, 0);
        s = MC.withInt(s, DIAL, 0); // 350 kt
        s = MC.withDir(s, FACING, dir);
        return s;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (MC.isClientSide(level)) return;
        Direction dir = MC.getDir(state, FACING);
        // The tail copies the origin's state, so it starts with the same FACING and the 350 kt
        // dial.
        MC.setBlock(level, B83Block.step(pos, dir, 1), MC.withInt(state, PART, 1), 3);
        // Restore the dial position carried on the placed item.
        if (!MC.stackEmpty(stack)) {
            CompoundTag tag = MC.tagOrNull(stack);
            // Only a stored DIAL_LOW changes anything. A missing tag, a missing key or any other
            // value leaves the full-yield default already placed.
            if (tag != null && MC.nbtHas(tag, "rn_dial") && MC.nbtGetInt(tag, "rn_dial") == DIAL_LOW) {
                // This runs after the tail has been set, so applyDial finds and updates both
                // parts.
                applyDial(level, pos, MC.getBlockState(level, pos), DIAL_LOW);
            }
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Changing DIAL keeps the same block, so the rewrites done by applyDial pass this test
        // without tearing the warhead down.
        if (MC.block(state) != MC.block(newState) && !MC.isClientSide(level)) {
            BlockPos origin = originOf(pos, state);
            Direction dir = MC.getDir(state, FACING);
            for (int i = 0; i <= 1; i++) {
                BlockPos p = B83Block.step(origin, dir, i);
                // The position being removed is skipped, and the other part is cleared only if it
                // still holds this block with the expected PART.
                if (MC.bx(p) == MC.bx(pos) && MC.by(p) == MC.by(pos) && MC.bz(p) == MC.bz(pos)) continue;
                BlockState s = MC.getBlockState(level, p);
                if (MC.block(s) == this && MC.getInt(s, PART) == i) {
                    MC.setBlock(level, p, Blocks.air(), 3);
                }
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    /**
     * Finds the origin from whichever part keyState describes. It writes the dial into each cell
     * that still holds the same block with the expected PART, so a lone surviving part is updated
     * and unrelated blocks are left untouched.
     */
    private static void applyDial(Level level, BlockPos pos, BlockState keyState, int dial) {
        BlockPos origin = originOf(pos, keyState);
        Direction dir = MC.getDir(keyState, FACING);
        for (int i = 0; i <= 1; i++) {
            BlockPos p = B83Block.step(origin, dir, i);
            BlockState s = MC.getBlockState(level, p);
            if (MC.block(s) == MC.block(keyState) && MC.getInt(s, PART) == i) {
                MC.setBlock(level, p, MC.withInt(s, DIAL, dial), 3);
            }
        }
    }

    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        if (MC.isClientSide(level)) return;
        BlockPos origin = originOf(pos, state);
        BlockState keyState = MC.getBlockState(level, origin);
        // The origin's dial is preferred; if the origin no longer holds this block, the clicked
        // part's own DIAL is used.
        int dial = MC.block(keyState) == this ? MC.getInt(keyState, DIAL) : MC.getInt(state, DIAL);
        if (!MC.isCreative(player)) {
            // The dial position rides along on the returned item.
            ItemStack drop = MC.stackOf(RealNukes.SN2080C_ITEM.get());
            // The tag is set back on the stack so that m_6402_ can read "rn_dial" when the item is
            // placed again.
            CompoundTag tag = MC.tag(drop);
            MC.nbtPutInt(tag, "rn_dial", dial);
            MC.setTag(drop, tag);
            // A full inventory aborts before anything is removed, so the warhead and its dial stay
            // in place.
            if (!MC.giveItem(player, drop)) {
                MC.message(player, "[RealNukes] No room in your inventory.", true);
                return;
            }
        }
        // Clearing the origin also removes the tail through m_6810_.
        MC.setBlock(level, origin, Blocks.air(), 3);
        MC.message(player, "[RealNukes] SN-2080C picked up, still set to "
            + Physics.YIELD_NAMES[dial == DIAL_LOW ? YIELD_LOW : YIELD_FULL] + ".", true);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        boolean client = MC.isClientSide(level);
        ItemStack held = MC.held(player, hand);
        // Only sneaking with an empty hand toggles the dial; sneaking while holding an item falls
        // through to the info message below.
        if (MC.sneaking(player) && MC.stackEmpty(held)) {
            if (!client) {
                // Flips between the two positions: 0 becomes 1 and 1 becomes 0.
                int newDial = MC.getInt(state, DIAL) == DIAL_FULL ? DIAL_LOW : DIAL_FULL;
                // Because applyDial starts from the clicked position and state, it reaches both
                // parts whichever one was clicked.
                applyDial(level, pos, state, newDial);
                int idx = newDial == DIAL_LOW ? YIELD_LOW : YIELD_FULL;
                // The figures for the new yield come from the Physics tables and formulas at the
                // selected index and are rounded to whole metres for the message.
                double kt = Physics.YIELDS_KT[idx];
                MC.message(player, "[RealNukes] Yield select: " + Physics.YIELD_NAMES[idx]
                    + "  (crater r=" + Math.round(Physics.craterRadius(kt))
                    + " m, 20 psi=" + Math.round(Physics.rangeAtPsi(20.0, kt)) + " m"
                    + ", 5 psi=" + Math.round(Physics.rangeAtPsi(5.0, kt)) + " m"
                    + ", wood ignition=" + Math.round(Physics.rangeAtThermal(35.0, kt)) + " m)", false);
                // The higher pitch marks the full-yield setting and the lower one the 70 kt
                // setting.
                Fx.beep(level, pos, newDial == DIAL_FULL ? 1.6f : 1.0f);
            }
            return MC.sidedSuccess(client);
        }
        if (!client) {
            int idx = yieldIndexOf(state);
            MC.message(player, "[RealNukes] SN-2080C cruise-missile warhead - armed at "
                + Physics.YIELD_NAMES[idx]
                + ". Sneak + right-click with an empty hand to switch between 350 kt"
                + " and 70 kt; sneak + right-click with a Radio Detonator to link it.",
                true);
        }
        return MC.sidedSuccess(client);
    }
}
