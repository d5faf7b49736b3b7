/*
 * Defines a two-cell weapon block. The main cell (PART 0) sits where the block is placed, and the
 * nose cell (PART 1) sits one step along FACING. Both cells hold the same STAGE, DIAL and BRACKET
 * values: each helper that changes them writes the main cell first, then copies the change to the
 * nose if the nose is still there. Players raise STAGE from 0 to 5 by fitting component items in
 * order, change DIAL by sneaking with an empty hand, and toggle BRACKET with an empty hand.
 * yieldIndexOf turns STAGE and DIAL into an index for the Physics yield tables. Picking the weapon
 * up saves its state in the dropped item's tag, placing that item restores it, and removing either
 * cell clears its partner.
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

public class B83Block extends Block {

    /**
     * Assembly progress: 0 is an empty casing and 5 is fully staged; each component moves it up by
     * exactly one.
     */
    public static final IntegerProperty STAGE = IntegerProperty.m_61631_("stage", 0, 5);
    /**
     * Yield selector. At stages 3 and 4 it only toggles between 0 and 1; at stage 5 it cycles from
     * 0 to 3.
     */
    public static final IntegerProperty DIAL = IntegerProperty.m_61631_("dial", 0, 3);
    /**
     * 0 marks the main cell at the placed position; 1 marks the nose cell one step along FACING.
     */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 1);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    public B83Block() {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(0.5F, 1200.0F).m_60955_());
        // BRACKET starts at 1 (attached), because a value of 0 stops any component from being
        // fitted.
        m_49959_(MC.withDir(MC.withInt(MC.withInt(MC.withInt(MC.withInt(MC.defaultState(this),
                STAGE, 0), DIAL, 0), PART, 0), BRACKET, 1), FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder b) {
        // BRACKET is registered here even though it is declared further down. It is a static
        // field, so it already exists before any instance is built.
        b.m_61104_(STAGE, DIAL, PART, FACING, BRACKET);
    }

    /**
     * Only the four horizontal directions move along x or z; any other direction gives 0 for both.
     */
    static int dirX(Direction f) { return f == Direction.EAST ? 1 : f == Direction.WEST ? -1 : 0; }
    static int dirZ(Direction f) { return f == Direction.SOUTH ? 1 : f == Direction.NORTH ? -1 : 0; }

    /**
     * Moves n blocks horizontally and keeps y. For example, (10,64,5) facing EAST with n = 1 gives
     * (11,64,5).
     */
    static BlockPos step(BlockPos pos, Direction f, int n) {
        return new BlockPos(MC.bx(pos) + dirX(f) * n, MC.by(pos), MC.bz(pos) + dirZ(f) * n);
    }

    /**
     * Gives the nose cell's position for a main cell at part0. Only FACING is read from the state,
     * so either part's state works.
     */
    static BlockPos nosePosOf(BlockPos part0, BlockState any) {
        return step(part0, MC.getDir(any, FACING), 1);
    }

    /**
     * A part-0 state is already at the main position. Otherwise the result is one step along the
     * m_122424_ direction of FACING.
     */
    public static BlockPos mainPosOf(BlockPos pos, BlockState state) {
        if (MC.getInt(state, PART) == 0) return pos;
        return step(pos, MC.getDir(state, FACING).m_122424_(), 1);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The nose goes one block along this direction, and FACING stores the same direction.
        Direction f = ctx.m_8125_();
        BlockPos nose = step(MC.ctxPos(ctx), f, 1);
        // A null result is returned when the nose cell is not air, so no half-placed weapon can
        // overlap another block.
        if (!MC.isAir(MC.getBlockState(MC.ctxLevel(ctx), nose))) return null;
        return MC.withDir(MC.withInt(MC.withInt(MC.withInt(MC.withInt(MC.defaultState(this),
                STAGE, 0), DIAL, 0), PART, 0), BRACKET, 1), FACING, f);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (MC.isClientSide(level)) return;
        // The nose is written before the tag is read, so applyAssembly and setBracketBoth can find
        // a PART 1 cell to mirror onto.
        MC.setBlock(level, nosePosOf(pos, state), MC.withInt(state, PART, 1), 3);
        if (!MC.stackEmpty(stack)) {
            CompoundTag tag = MC.tagOrNull(stack);
            // Only stacks tagged by the pickup handler restore assembly. A plain item keeps the
            // fresh state from placement.
            if (tag != null && MC.nbtHas(tag, "rn_stage")) {
                int stage = MC.nbtGetInt(tag, "rn_stage");
                int dial = MC.nbtGetInt(tag, "rn_dial");
                applyAssembly(level, pos, stage, dial);
            }
            if (tag != null && MC.nbtHas(tag, "rn_bracket")) {
                // The state is read again here rather than reusing state, because applyAssembly
                // has just changed STAGE and DIAL. Writing the old state would undo that.
                setBracketBoth(level, pos, MC.getBlockState(level, pos), MC.nbtGetInt(tag, "rn_bracket"));
            }
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Runs only when the cell turns into a different block, so changes between B83 states
        // (stage, dial or bracket) never remove the partner.
        if (MC.block(state) != MC.block(newState) && !MC.isClientSide(level)) {
            Direction f = MC.getDir(state, FACING);
            BlockPos other = MC.getInt(state, PART) == 0 ? step(pos, f, 1) : step(pos, f.m_122424_(), 1);
            BlockState ob = MC.getBlockState(level, other);
            // The PART check keeps a neighbouring weapon's cell of the same part from being
            // cleared by mistake.
            if (MC.block(ob) == this && MC.getInt(ob, PART) != MC.getInt(state, PART)) {
                MC.setBlock(level, other, Blocks.air(), 3);
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    //<editor-fold defaultstate="collapsed" desc="assembly logic">
    /** Applies stage and dial to the B83 at pos and to its nose part. */
    public static void applyAssembly(Level level, BlockPos pos, int stage, int dial) {
        BlockState s = MC.getBlockState(level, pos);
        if (MC.block(s) != RealNukes.B83.get()) return;
        MC.setBlock(level, pos, MC.withInt(MC.withInt(s, STAGE, stage), DIAL, dial), 3);
        // The nose position is taken from the old state; only FACING is used, and setting STAGE
        // and DIAL does not change it.
        BlockPos nose = nosePosOf(pos, s);
        BlockState ns = MC.getBlockState(level, nose);
        if (MC.block(ns) == RealNukes.B83.get() && MC.getInt(ns, PART) == 1) {
            MC.setBlock(level, nose, MC.withInt(MC.withInt(ns, STAGE, stage), DIAL, dial), 3);
        }
    }

    /** Resolved yield index, or -1 when inert. */
    public static int yieldIndexOf(BlockState s) {
        int stage = MC.getInt(s, STAGE);
        if (stage <= 1) return -1;
        if (stage == 2) return 0;
        if (stage < 5) return MC.getInt(s, DIAL) == 1 ? 1 : 2;
        return 3 + Math.min(3, MC.getInt(s, DIAL));
    }

    private static String loadout(BlockState s) {
        int stage = MC.getInt(s, STAGE);
        int y = yieldIndexOf(s);
        // For stages 0 and 1 yn is "INERT", because yieldIndexOf returns -1 there.
        String yn = y < 0 ? "INERT" : Physics.YIELD_NAMES[y];
        return switch (stage) {
            case 0 -> "empty casing - insert Plutonium Primary. Yield: " + yn;
            case 1 -> "primary seated, INERT - install the Electronics & Firing Set";
            case 2 -> "weapon live. Yield: " + yn + ". Next: Tritium Reservoir";
            case 3 -> "boosted primary (" + yn + ", sneak+empty hand: 20<->10 kt). Next: Interstage Front";
            case 4 -> "Interstage Front fitted. Yield: " + yn + ". Next: Canned Secondary Assembly";
            // Stage 5 falls to the default branch; no other stage value is allowed.
            default -> "FULLY STAGED - CSA dial: " + yn + " (sneak + empty hand to cycle)";
        };
    }

    /**
     * Same as applyAssembly, except the nose check compares against this instance.
     */
    private void applyBoth(Level level, BlockPos pos, BlockState s, int stage, int dial) {
        MC.setBlock(level, pos, MC.withInt(MC.withInt(s, STAGE, stage), DIAL, dial), 3);
        BlockPos nose = nosePosOf(pos, s);
        BlockState ns = MC.getBlockState(level, nose);
        if (MC.block(ns) == this && MC.getInt(ns, PART) == 1) {
            MC.setBlock(level, nose, MC.withInt(MC.withInt(ns, STAGE, stage), DIAL, dial), 3);
        }
    }
    //</editor-fold>

    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        if (MC.isClientSide(level)) return;
        // A click on the nose is redirected to the main cell, whose state is the one saved in the
        // tag.
        BlockPos mainPos = mainPosOf(pos, state);
        BlockState ms = MC.getBlockState(level, mainPos);
        // If the main cell is gone or has been replaced, the clicked cell itself is used.
        if (MC.block(ms) != this) { ms = state; mainPos = pos; }
        if (!MC.isCreative(player)) {
            ItemStack drop = MC.stackOf(RealNukes.B83_ITEM.get());
            CompoundTag tag = MC.tag(drop);
            MC.nbtPutInt(tag, "rn_stage", MC.getInt(ms, STAGE));
            MC.nbtPutInt(tag, "rn_dial", MC.getInt(ms, DIAL));
            MC.nbtPutInt(tag, "rn_bracket", MC.getInt(ms, BRACKET));
            MC.setTag(drop, tag);
            // If the item cannot be given, the method returns before the block is removed, so the
            // weapon and its state stay in the world.
            if (!MC.giveItem(player, drop)) {
                MC.message(player, "[RealNukes] No room in your inventory.", true);
                return;
            }
        }
        // Only the main cell is cleared here; the removal handler then clears the nose cell.
        MC.setBlock(level, mainPos, Blocks.air(), 3);
        MC.message(player, "[RealNukes] B83 picked up, yield and assembly remembered.", true);
    }

    //<editor-fold defaultstate="collapsed" desc="interaction">
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        boolean client = MC.isClientSide(level);
        BlockPos mainPos = mainPosOf(pos, state);
        // The state is read again only when a nose cell was clicked; a click on the main cell
        // already has its state.
        BlockState s = mainPos.equals(pos) ? state : MC.getBlockState(level, mainPos);
        if (MC.block(s) != this) { s = state; mainPos = pos; }

        ItemStack held = MC.held(player, hand);
        int stage = MC.getInt(s, STAGE);

        // --- component fitting ---
        if (!MC.stackEmpty(held)) {
            Item item = MC.stackItem(held);
            Integer nextStage = null;
            // Stays 0 for every component except the Interstage Front. So the reservoir fit starts
            // at full boost (index 2), and the CSA fit starts at dial 0 (index 3).
            int nextDial = 0;
            // msg holds the message for success and refusal alike. Non-null means the held item
            // is a component, and a non-null nextStage means the fit succeeds.
            String msg = null;
            if (item == RealNukes.PRIMARY.get()) {
                if (stage == 0) { nextStage = 1; msg = "Plutonium primary seated. INERT - install the Electronics & Firing Set."; }
                else msg = "Primary already installed.";
            } else if (item == RealNukes.FIRING_SET.get()) {
                if (stage == 1) { nextStage = 2; msg = "Electronics & Firing Set installed - weapon LIVE. Yield: 1 kt (unboosted)."; }
                else msg = stage < 1 ? "Seat the primary first." : "Firing set already installed.";
            } else if (item == RealNukes.RESERVOIR.get()) {
                if (stage == 2) { nextStage = 3; msg = "Tritium reservoir connected - FULL boost. Yield: 20 kt (sneak+empty hand for 10 kt low boost)."; }
                else msg = stage < 2 ? "Primary and firing set required first." : "Reservoir already connected.";
            } else if (item == RealNukes.INTERSTAGE.get()) {
                // Carrying DIAL over keeps the chosen boost level, so the yield index does not
                // change when going from stage 3 to 4.
                if (stage == 3) { nextStage = 4; nextDial = MC.getInt(s, DIAL); msg = "Interstage Front fitted - the radiation channel has its forward end."; }
                else msg = stage < 3 ? "Boosted primary required first (unboosted primaries cannot drive a secondary)." : "Interstage Front already fitted.";
            } else if (item == RealNukes.SECONDARY.get()) {
                if (stage == 4) { nextStage = 5; msg = "Canned Secondary Assembly mated to the Interstage Front. Dial: 100 kt (sneak + empty hand: 100 / 250 / 500 kt / 1.2 Mt)."; }
                else msg = stage < 4 ? "Interstage Front required before the CSA." : "CSA already loaded.";
            }
            // A struck bracket (0) blocks every component use, refusals included. Items that are
            // not components skip this and reach the loadout message at the end.
            if (msg != null && MC.getInt(s, BRACKET) == 0) {
                if (!client) MC.message(player, "[RealNukes] Weapon is sealed. Re-attach the assembly bracket (empty hand) before fitting components.", true);
                return MC.sidedSuccess(client);
            }
            if (msg != null) {
                if (!client) {
                    if (nextStage != null) {
                        applyBoth(level, mainPos, s, nextStage, nextDial);
                        if (!MC.isCreative(player)) held.m_41774_(1);
                        // The value grows with the new stage; for example, stage 3 gives 1.1 +
                        // 0.45 = 1.55.
                        Fx.beep(level, mainPos, 1.1F + 0.15F * nextStage);
                    }
                    MC.message(player, "[RealNukes] " + msg, false);
                }
                return MC.sidedSuccess(client);
            }
        }

        // --- sneak + empty hand ---
        if (MC.sneaking(player) && MC.stackEmpty(held)) {
            if (!client) {
                // Boost toggle: dial 0 (index 2, full) and dial 1 (index 1, low) swap.
                if (stage >= 3 && stage <= 4) {
                    int dial = MC.getInt(s, DIAL) == 0 ? 1 : 0;
                    applyBoth(level, mainPos, s, stage, dial);
                    MC.message(player, "[RealNukes] Boost: " + (dial == 0 ? "FULL - 20 kt" : "LOW - 10 kt"), false);
                    Fx.beep(level, mainPos, dial == 0 ? 1.6F : 1.0F);
                } else if (stage >= 5) {
                    // Cycles 0→1→2→3→0, which gives yield indices 3, 4, 5, 6 and back to 3.
                    int dial = (MC.getInt(s, DIAL) + 1) % 4;
                    applyBoth(level, mainPos, s, stage, dial);
                    // The state is read again after applyBoth so the yield index uses the new
                    // dial, not the one held in s.
                    int y = yieldIndexOf(MC.getBlockState(level, mainPos));
                    double kt = Physics.YIELDS_KT[y];
                    MC.message(player, "[RealNukes] CSA dial: " + Physics.YIELD_NAMES[y]
                            + "  (crater r=" + Math.round(Physics.craterRadius(kt)) + " m"
                            + ", 20 psi=" + Math.round(Physics.rangeAtPsi(20, kt)) + " m"
                            + ", 5 psi=" + Math.round(Physics.rangeAtPsi(5, kt)) + " m"
                            + ", wood ignition=" + Math.round(Physics.rangeAtThermal(35, kt)) + " m)", false);
                    // The value rises with the dial, from 1.0 at dial 0 to 1.75 at dial 3.
                    Fx.beep(level, mainPos, 1.0F + 0.25F * dial);
                } else {
                    MC.message(player, "[RealNukes] " + loadout(s), true);
                }
            }
            return MC.sidedSuccess(client);
        }

        // --- empty hand: strike / re-attach the bracket ---
        if (MC.stackEmpty(held)) {
            if (!client) {
                // Flips the bracket bit; 0 means struck and sealed, 1 means attached.
                int br = MC.getInt(s, BRACKET) == 1 ? 0 : 1;
                setBracketBoth(level, mainPos, s, br);
                Fx.beep(level, mainPos, br == 0 ? 0.7F : 1.3F);
                if (br == 0) {
                    // s holds the bracket value from before the toggle, but STAGE and DIAL are
                    // unchanged, so the yield shown is still correct.
                    int y = yieldIndexOf(s);
                    MC.message(player, "[RealNukes] Assembly bracket struck - weapon sealed. "
                            + (y < 0 ? "WARNING: package is INERT." : "Ready to arm (" + Physics.YIELD_NAMES[y] + ")."), false);
                } else {
                    MC.message(player, "[RealNukes] Assembly bracket re-attached. " + loadout(s), false);
                }
            }
            return MC.sidedSuccess(client);
        }

        // Reached when the held item is not a component; it shows status and changes nothing.
        if (!client) MC.message(player, "[RealNukes] " + loadout(s), true);
        return MC.sidedSuccess(client);
    }
    //</editor-fold>

    public static final IntegerProperty BRACKET = IntegerProperty.m_61631_("bracket", 0, 1);

    /** Mirror the bracket bit to both parts of the weapon. */
    private void setBracketBoth(Level level, BlockPos pos, BlockState s, int br) {
        // Only BRACKET is changed in s, so STAGE, DIAL and FACING stay as they were.
        MC.setBlock(level, pos, MC.withInt(s, BRACKET, br), 3);
        BlockPos nose = nosePosOf(pos, s);
        BlockState ns = MC.getBlockState(level, nose);
        // The nose is updated only if it is still this block with PART 1; a missing nose leaves
        // just the main cell changed.
        if (MC.block(ns) == this && MC.getInt(ns, PART) == 1) {
            MC.setBlock(level, nose, MC.withInt(ns, BRACKET, br), 3);
        }
    }
}
