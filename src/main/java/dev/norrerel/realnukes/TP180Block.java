/*
 * Models a two-block assembly whose block states record how many of nine components are seated, a
 * yield dial, which half a cell is, and its facing. Placement writes a pivot cell and a front cell
 * one step ahead of it. Every later change to stage or dial goes through the apply helpers, which
 * find the pivot from either half and rewrite both halves so they stay equal. The stage sets a
 * ceiling on the dial through maxDial, and dial readings are mapped through DIAL_YIELD to a yield
 * index. The pick-up path stores stage and dial in the item's tag, and placing that item again
 * restores the stage before the dial.
 */
package dev.norrerel.realnukes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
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
 * Both halves are instances of this block and are told apart by PART. The apply helpers and the
 * removal handler check both the block and PART before writing the other half, so a half belonging
 * to an adjacent device is left alone.
 */
public class TP180Block extends Block {

    // Yield-table index for each dial step.
    private static final int[] DIAL_YIELD = {0, 1, 2, 11, 3, 4, 10};

    /**
     * Count of seated components, from 0 to 9. While it is below 9 it also indexes PART_NAME and
     * partItem as the next component to seat.
     */
    public static final IntegerProperty STAGE = IntegerProperty.m_61631_("stage", 0, 9);
    /**
     * Listed in seating order: entry n names the component that takes the stage from n to n+1.
     */
    public static final String[] PART_NAME = {
            "Plutonium Pit", "Beryllium Neutron Reflector", "Explosive Lens Charge",
            "Multipoint Initiation Tiles", "Tritium System and Neutron Guns",
            "Primary Channel Filler", "Interstage Assembly",
            "Secondary Assembly", "Secondary Channel Filler"};
    public static final int SOCKETS = 9;
    public static final int YIELD_FULL = 10;

    /**
     * Matches PART_NAME by index. Every value outside 0 to 7 falls to the default, so 8, and also
     * 9 or above, give the last component; the interaction handler tests the stage against SOCKETS
     * before calling this.
     */
    public static Item partItem(int part) {
        switch (part) {
            case 0: return RealNukes.TP_PIT.get();
            case 1: return RealNukes.TP_REFL.get();
            case 2: return RealNukes.TP_CHARGE.get();
            case 3: return RealNukes.TP_MPI.get();
            case 4: return RealNukes.TP_TRITIUM.get();
            case 5: return RealNukes.TP_FILLER.get();
            case 6: return RealNukes.TP_INTERSTAGE.get();
            case 7: return RealNukes.TP_SECONDARY.get();
            default: return RealNukes.TP_FILLER2.get();
        }
    }

    // Highest dial step the seated components allow; -1 while the device is inert.
    public static int maxDial(int stage) {
        // Worked values: stages 0 to 3 give -1, stage 4 gives 0, stages 5 to 8 give 1, and only
        // the full stage 9 opens all seven steps.
        if (stage < 4) return -1;
        if (stage == 4) return 0;
        if (stage < 9) return 1;
        return 6;
    }

    /**
     * 0 marks the pivot cell and 1 marks the front cell one step ahead along FACING.
     */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 1);
    /**
     * New devices start at 6, the top step. yieldIndexOf clamps the dial when it reads it, without
     * rewriting it, so a dial of 6 at stage 5 reads as step 1.
     */
    public static final IntegerProperty DIAL = IntegerProperty.m_61631_("dial", 0, 6);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    public TP180Block() {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(0.5f, 1200.0f).m_60955_());
        m_49959_(MC.withDir(MC.withInt(MC.withInt(MC.withInt(MC.defaultState(this), PART, 0), DIAL, 6), STAGE, 0), FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(PART, DIAL, STAGE, FACING);
    }

    // Yield index for a raw dial setting, clamped to the seven steps.
    public static int dialYield(int dial) {
        // Unlike yieldIndexOf, this ignores the stage, so a caller must clamp to the ceiling
        // first; for example, dialYield(3) gives 11 whatever is seated.
        if (dial < 0) dial = 0;
        if (dial > 6) dial = 6;
        return DIAL_YIELD[dial];
    }

    // Yield index the dial is selecting, clamped to what the seated components allow; -1 while inert.
    public static int yieldIndexOf(BlockState state) {
        // Example: stage 5 gives a ceiling of 1, so a stored dial of 6 is cut to 1 and the result
        // is DIAL_YIELD[1] = 1. Stage 2 returns -1 before the dial is read.
        int max = maxDial(MC.getInt(state, STAGE));
        if (max < 0) return -1;
        int d = MC.getInt(state, DIAL);
        if (d < 0) d = 0;
        if (d > max) d = max;
        return DIAL_YIELD[d];
    }

    // Obliterate the whole two-block device, pivot included.
    public static void annihilate(Level level, BlockPos any, BlockState state) {
        if (MC.isClientSide(level)) return;
        BlockPos pivot = originOf(any, state);
        Direction facing = MC.getDir(state, FACING);
        // Clears the front cell before the pivot, and only cells that still hold this same block,
        // so a half that is already gone or replaced is not overwritten with air.
        for (int i = 1; i >= 0; i--) {
            BlockPos part = B83Block.step(pivot, facing, i);
            if (MC.block(MC.getBlockState(level, part)) == MC.block(state)) {
                MC.setBlock(level, part, Blocks.air(), 3);
            }
        }
    }

    // Pivot (part 0) position from either half.
    public static BlockPos originOf(BlockPos any, BlockState state) {
        // Part 0 is already the pivot. For part 1 it steps back along the opposite of FACING by
        // the PART count, which reverses the step that placement used to put the front half in.
        if (MC.getInt(state, PART) == 0) return any;
        return B83Block.step(any, MC.getDir(state, FACING).m_122424_(), MC.getInt(state, PART));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        Direction facing = ctx.m_8125_();
        BlockPos pivot = MC.ctxPos(ctx);
        // Refuses placement by returning null when the cell one step ahead along the chosen facing
        // is not air, so the front half never replaces an existing block.
        if (!MC.isAir(MC.getBlockState(MC.ctxLevel(ctx), B83Block.step(pivot, facing, 1)))) {
            return null;
        }
        return MC.withDir(MC.withInt(MC.withInt(MC.withInt(MC.defaultState(this), PART, 0), DIAL, 6), STAGE, 0), FACING, facing);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (MC.isClientSide(level)) return;
        // The front half is a copy of the placed state with PART set to 1, so at this moment it
        // shares the stage, dial and facing.
        BlockPos front = B83Block.step(pos, MC.getDir(state, FACING), 1);
        MC.setBlock(level, front, MC.withInt(state, PART, 1), 3);

        // A stored assembly survives pick-up in the item: the stage comes back first, then the dial.
        if (!MC.stackEmpty(stack)) {
            CompoundTag tag = MC.tagOrNull(stack);
            if (tag != null && MC.nbtHas(tag, "rn_stage")) {
                int s = MC.nbtGetInt(tag, "rn_stage");
                // A stored stage outside the range is clamped into 0 to SOCKETS; for example, 12
                // becomes 9.
                if (s < 0) s = 0;
                if (s > SOCKETS) s = SOCKETS;
                applyStage(level, pos, MC.getBlockState(level, pos), s);
            }
            if (tag != null && MC.nbtHas(tag, "rn_dial")) {
                int d = MC.nbtGetInt(tag, "rn_dial");
                // An out-of-range dial falls back to the default 6 instead of being clamped; for
                // example, -1 becomes 6. The state is read again so the stage written just above
                // is kept.
                if (d < 0 || d > 6) d = 6;
                applyDial(level, pos, MC.getBlockState(level, pos), d);
            }
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Acts only when the cell becomes a different block. Stage and dial rewrites keep the same
        // block and change only properties, so they do not tear the device down.
        if (MC.block(state) != MC.block(newState) && !MC.isClientSide(level)) {
            BlockPos pivot = originOf(pos, state);
            Direction facing = MC.getDir(state, FACING);
            for (int i = 0; i <= 1; i++) {
                BlockPos part = B83Block.step(pivot, facing, i);
                // Skips the cell being removed by this call, comparing its coordinates one by one.
                if (MC.bx(part) == MC.bx(pos) && MC.by(part) == MC.by(pos) && MC.bz(part) == MC.bz(pos)) {
                    continue;
                }
                BlockState other = MC.getBlockState(level, part);
                // The other cell is cleared only if it holds this block with the matching PART
                // index, so a half of a neighbouring device stays standing.
                if (MC.block(other) == this && MC.getInt(other, PART) == i) {
                    MC.setBlock(level, part, Blocks.air(), 3);
                }
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    private static void applyStage(Level level, BlockPos any, BlockState state, int stage) {
        BlockPos pivot = originOf(any, state);
        Direction facing = MC.getDir(state, FACING);
        for (int i = 0; i <= 1; i++) {
            BlockPos part = B83Block.step(pivot, facing, i);
            BlockState s = MC.getBlockState(level, part);
            if (MC.block(s) == MC.block(state) && MC.getInt(s, PART) == i) {
                MC.setBlock(level, part, MC.withInt(s, STAGE, stage), 3);
            }
        }
    }

    // Write the dial value to the whole two-block device.
    private static void applyDial(Level level, BlockPos any, BlockState state, int dial) {
        BlockPos pivot = originOf(any, state);
        Direction facing = MC.getDir(state, FACING);
        for (int i = 0; i <= 1; i++) {
            BlockPos part = B83Block.step(pivot, facing, i);
            BlockState s = MC.getBlockState(level, part);
            if (MC.block(s) == MC.block(state) && MC.getInt(s, PART) == i) {
                MC.setBlock(level, part, MC.withInt(s, DIAL, dial), 3);
            }
        }
    }

    // Menu sync: set the assembly stage (seated components) for the whole device.
    public static void setStageFromMenu(Level level, BlockPos pos, int stage) {
        if (MC.isClientSide(level)) return;
        BlockState anchor = MC.getBlockState(level, pos);
        if (MC.block(anchor) != RealNukes.TP180.get()) return;
        if (stage < 0) stage = 0;
        if (stage > SOCKETS) stage = SOCKETS;
        // An unchanged stage returns early, so repeated menu syncs cause no block updates and no
        // dial clamping.
        if (MC.getInt(anchor, STAGE) == stage) return;
        applyStage(level, pos, anchor, stage);
        // Seating or pulling a component can lower the dial ceiling; keep the dial within it.
        int cap = maxDial(stage);
        // The state is read again because applyStage replaced it. Example: pulling the last
        // component takes stage 9 to 8, the ceiling drops from 6 to 1, and a dial of 6 is set to
        // 1. When the ceiling is -1, the dial is left as stored.
        if (cap >= 0 && MC.getInt(MC.getBlockState(level, pos), DIAL) > cap) {
            applyDial(level, pos, MC.getBlockState(level, pos), cap);
        }
    }

    // GUI yield-dial button: cycle the dial through the settings the seated components allow.
    public static void stepDialFromMenu(Level level, BlockPos any, Player player) {
        if (MC.isClientSide(level)) return;
        BlockState anchor = MC.getBlockState(level, any);
        if (MC.block(anchor) != RealNukes.TP180.get()) return;
        int cap = maxDial(MC.getInt(anchor, STAGE));
        if (cap < 0) {
            MC.message(player, "[RealNukes] Nothing to select - the pit is not in yet.", true);
            return;
        }
        // Wraps past the ceiling to 0. With a cap of 1 the dial goes 0, 1, 0; with a cap of 6, a
        // dial of 6 becomes 0. A stored dial above the ceiling, such as 6 at a cap of 1, gives
        // (6+1)%2 = 1.
        int next = (MC.getInt(anchor, DIAL) + 1) % (cap + 1);
        applyDial(level, any, anchor, next);
        int yi = DIAL_YIELD[next];
        MC.message(player, "[RealNukes] Yield select: " + Physics.YIELD_NAMES[yi], true);
        // The pitch rises with the step, from 0.8 at step 0 to 1.64 at step 6.
        Fx.beep(level, any, 0.8f + 0.14f * next);
    }

    // Breaking the device hands it back as an item carrying its assembly stage and dial.
    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        if (MC.isClientSide(level)) return;
        BlockPos pivot = originOf(pos, state);
        BlockState ps = MC.getBlockState(level, pivot);
        // Prefers the pivot's dial, since the apply helpers write both halves alike. The clicked
        // cell's own value is used only when the pivot no longer holds this block.
        int dial = (MC.block(ps) == this) ? MC.getInt(ps, DIAL) : MC.getInt(state, DIAL);
        if (!MC.isCreative(player)) {
            ItemStack drop = MC.stackOf(RealNukes.TP180_ITEM.get());
            CompoundTag tag = MC.tag(drop);
            MC.nbtPutInt(tag, "rn_dial", dial);
            MC.nbtPutInt(tag, "rn_stage", MC.getInt(ps, STAGE));
            MC.setTag(drop, tag);
            // When the item cannot be given, the method returns before clearing anything, so the
            // device stays in place.
            if (!MC.giveItem(player, drop)) {
                MC.message(player, "[RealNukes] No room in your inventory.", true);
                return;
            }
        }
        MC.setBlock(level, pivot, Blocks.air(), 3);
        // The yield told is the one the dial selects within the seated parts' ceiling; none while inert.
        int yi = yieldIndexOf(MC.block(ps) == this ? ps : state);
        MC.message(player, "[RealNukes] TP-180 picked up" + (yi < 0 ? ", inert."
                : ", still set to " + Physics.YIELD_NAMES[yi] + "."), true);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        boolean client = MC.isClientSide(level);
        ItemStack held = MC.held(player, hand);
        int stage = MC.getInt(state, STAGE);

        // The test stage < SOCKETS comes first because partItem maps every index from 8 up to the
        // last component. Without it, a full device would accept one more and push STAGE past its
        // range of 0 to 9.
        if (!MC.stackEmpty(held) && stage < SOCKETS && MC.stackItem(held) == partItem(stage)) {
            if (!client) {
                applyStage(level, pos, state, stage + 1);
                if (!MC.isCreative(player)) held.m_41774_(1);
                Fx.beep(level, pos, 0.75f + 0.06f * stage);
                // Reports the ceiling of the new stage. Seating the tritium system takes stage 4
                // to 5 and lifts the ceiling from step 0 to step 1, named through DIAL_YIELD[1].
                int cap = maxDial(stage + 1);
                MC.message(player, "[RealNukes] " + PART_NAME[stage] + " seated (" + (stage + 1) + " of 9). "
                        + (cap < 0 ? "Inert - the pit is not in yet."
                                : "Yield ceiling now " + Physics.YIELD_NAMES[DIAL_YIELD[cap]] + "."), true);
            }
            return MC.sidedSuccess(client);
        }
        if (!MC.stackEmpty(held)) {
            // Reached only when the held item is not the next component. Any other component item
            // is refused here with a hint, so it never falls through to the status message below.
            for (int i = 0; i < SOCKETS; i++) {
                if (MC.stackItem(held) == partItem(i)) {
                    if (!client) {
                        MC.message(player, stage >= SOCKETS
                                ? "[RealNukes] The device is complete."
                                : "[RealNukes] " + PART_NAME[i] + " does not go in yet - next is " + PART_NAME[stage]
                                        + ". Use the Tool Box to pull components back out.", true);
                    }
                    return MC.sidedSuccess(client);
                }
            }
        }
        // Uses the same wrap rule as stepDialFromMenu, and also reports crater and blast ranges
        // that Physics computes for the new yield.
        if (MC.sneaking(player) && MC.stackEmpty(held)) {
            if (!client) {
                int cap = maxDial(stage);
                if (cap < 0) {
                    // Example: at stage 2 this reports 7 components missing and names the
                    // Explosive Lens Charge as next.
                    MC.message(player, "[RealNukes] Nothing to select - " + (SOCKETS - stage)
                            + " components still missing, next is " + PART_NAME[stage] + ".", true);
                    return MC.sidedSuccess(false);
                }
                int next = (MC.getInt(state, DIAL) + 1) % (cap + 1);
                applyDial(level, pos, state, next);
                int yi = DIAL_YIELD[next];
                double kt = Physics.YIELDS_KT[yi];
                MC.message(player, "[RealNukes] Yield select: " + Physics.YIELD_NAMES[yi] + "  (crater r=" + Math.round(Physics.craterRadius(kt))
                        + " m, 20 psi=" + Math.round(Physics.rangeAtPsi(20.0, kt))
                        + " m, 5 psi=" + Math.round(Physics.rangeAtPsi(5.0, kt))
                        + " m, wood ignition=" + Math.round(Physics.rangeAtThermal(35.0, kt)) + " m)", false);
                Fx.beep(level, pos, 0.8f + 0.14f * next);
            }
            return MC.sidedSuccess(client);
        }
        // Empty hand on the assembly: open the assembly screen.
        if (MC.stackEmpty(held) && !MC.sneaking(player)) {
            if (!client) MC.openTP180Screen(level, pos, player);
            return MC.sidedSuccess(client);
        }
        // Reached only when the held item is not a component. It prints status, naming the next
        // component while the device is inert or the armed yield otherwise.
        if (!client) {
            int yi = yieldIndexOf(state);
            // yi is negative only for stages 0 to 3, so PART_NAME[stage] is always in range here.
            if (yi < 0) {
                MC.message(player, "[RealNukes] TP-180 - " + stage + " of 9 components seated. Next: "
                        + PART_NAME[stage] + ". Inert until the pit is in.", true);
                return MC.sidedSuccess(false);
            }
            MC.message(player, "[RealNukes] TP-180 cruise-missile warhead - armed at " + Physics.YIELD_NAMES[yi]
                    + ". Sneak + right-click with an empty hand to step the dial through 1 / 10 / 20 / 70 / 100 / 250 / 350 kt; sneak + right-click with a Radio Detonator to link it.",
                    true);
        }
        return MC.sidedSuccess(client);
    }
}
