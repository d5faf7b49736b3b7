/*
 * Implements a twelve-block RV in which every block carries a PART index (0 at the origin corner)
 * and a shared STAGE. Placement requires the eleven other cells to be air; the placed hook then
 * fills them and rewrites the origin with the stage remembered on the item. Replacing any part
 * with a different block clears the rest of the structure. Right-clicks with the package item, the
 * firing-unit item or an empty hand move STAGE up or down through applyStage, which rewrites every
 * part so they agree. m_6256_ gives back an item tagged with the origin's stage and removes the
 * structure.
 */
package dev.norrerel.realnukes;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * F485 (shown as F475): a 2x2x3 Soviet RV assembled in stages:
 * seat the physics package -> set the electronics + firing unit (cables them)
 * -> close it with an empty hand. An empty hand on a closed RV opens it again.
 */
public class F485Block extends Block {
    /**
     * Fixed index into Physics.YIELD_NAMES used when the detonator fires this RV.
     */
    public static final int YIELD_INDEX = 7;
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 11);
    /** 0 empty, 1 package seated, 2 fully assembled, 3 closed. */
    public static final IntegerProperty STAGE = IntegerProperty.m_61631_("stage", 0, 3);

    public F485Block() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60913_(0.5F, 1200.0F)
                .m_60955_());
        // The default state is part 0 at stage 3, which is closed.
        m_49959_(MC.withInt(MC.withInt(MC.defaultState(this), PART, 0), STAGE, 3));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(PART, STAGE);
    }

    // block-grid offsets of each part from the main corner (x fastest)
    static int dx(int i) { return i & 1; }
    /**
     * Part index bits: bit 0 is x, bit 1 is z, and the bits above are the layer. Part 11 (binary
     * 1011) gives dx 1, dz 1, dy 2, and partOf(1,2,1) returns 11.
     */
    static int dz(int i) { return (i >> 1) & 1; }
    static int dy(int i) { return i >> 2; }
    static int partOf(int dx, int dy, int dz) { return 4 * dy + 2 * dz + dx; }

    public static BlockPos originOf(BlockPos p, BlockState s) {
        // Subtracts the part's offsets. Example: part 6 at (5,70,8) has dx 0, dz 1, dy 1, so the
        // origin is (5,69,7).
        int part = MC.getInt(s, PART);
        return new BlockPos(MC.bx(p) - dx(part), MC.by(p) - dy(part), MC.bz(p) - dz(part));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockPos origin = MC.ctxPos(ctx);
        Level level = MC.ctxLevel(ctx);
        // Parts 1 to 11 must all sit on air; otherwise returning null refuses the placement.
        for (int p = 1; p < 12; p++) {
            BlockPos q = new BlockPos(MC.bx(origin) + dx(p), MC.by(origin) + dy(p), MC.bz(origin) + dz(p));
            if (!MC.isAir(MC.getBlockState(level, q))) return null;
        }
        // placed empty; the stage stored on the item is applied once placed
        return MC.withInt(MC.withInt(MC.defaultState(this), PART, 0), STAGE, 0);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Server only. Any failure to read a stage leaves it at 0, an empty RV.
        if (MC.isClientSide(level)) return;
        // empty unless the item remembers an assembly stage
        int stage = 0;
        if (!MC.stackEmpty(stack)) {
            CompoundTag tag = MC.tagOrNull(stack);
            if (tag != null && MC.nbtHas(tag, "rn_stage")) stage = MC.nbtGetInt(tag, "rn_stage");
        }
        // The other parts are written first, then the origin, which was placed at stage 0, is
        // rewritten so all twelve cells carry the same stage.
        for (int p = 1; p < 12; p++) {
            BlockPos q = new BlockPos(MC.bx(pos) + dx(p), MC.by(pos) + dy(p), MC.bz(pos) + dz(p));
            MC.setBlock(level, q, MC.withInt(MC.withInt(MC.defaultState(this), PART, p), STAGE, stage), 3);
        }
        MC.setBlock(level, pos, MC.withInt(MC.withInt(MC.defaultState(this), PART, 0), STAGE, stage), 3);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Runs only when the block becomes a different block. applyStage's same-block rewrites
        // therefore never tear the structure down.
        if (MC.block(state) != MC.block(newState)) {
            if (!MC.isClientSide(level)) {
                BlockPos origin = originOf(pos, state);
                for (int p = 0; p < 12; p++) {
                    BlockPos q = new BlockPos(MC.bx(origin) + dx(p), MC.by(origin) + dy(p), MC.bz(origin) + dz(p));
                    // The cell being removed is skipped.
                    if (MC.bx(q) == MC.bx(pos) && MC.by(q) == MC.by(pos) && MC.bz(q) == MC.bz(pos)) continue;
                    BlockState sp = MC.getBlockState(level, q);
                    // Only cells that still hold this block with the expected PART are cleared, so
                    // adjacent blocks of the same type in other positions are left alone.
                    if (MC.block(sp) == this && MC.getInt(sp, PART) == p)
                        MC.setBlock(level, q, Blocks.air(), 3);
                }
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        if (MC.isClientSide(level)) return;
        BlockPos origin = originOf(pos, state);
        BlockState os = MC.getBlockState(level, origin);
        // Reads the stage from the origin while it is still this block, and falls back to the hit
        // part's own stage otherwise.
        int stage = (MC.block(os) == this) ? MC.getInt(os, STAGE) : MC.getInt(state, STAGE);
        // returns the F485 item remembering its stage
        if (!MC.isCreative(player)) {
            ItemStack drop = MC.stackOf(RealNukes.F485_ITEM.get());
            CompoundTag ct = MC.tag(drop);
            MC.nbtPutInt(ct, "rn_stage", stage);
            MC.setTag(drop, ct);
            // If the inventory cannot take the item, the structure stays in place.
            if (!MC.giveItem(player, drop)) {
                MC.message(player, "[RealNukes] No room in your inventory.", true);
                return;
            }
        }
        // Only the origin is set to air; the removal hook above then clears the other eleven
        // parts.
        MC.setBlock(level, origin, Blocks.air(), 3);
        MC.message(player, "[RealNukes] F475 picked up, assembly remembered.", true);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        boolean client = MC.isClientSide(level);
        ItemStack held = MC.held(player, hand);
        BlockPos origin = originOf(pos, state);
        // applyStage keeps every part at the same stage, so any clicked part gives the structure's
        // value.
        int stage = MC.getInt(state, STAGE);

        if (!MC.stackEmpty(held)) {
            Item item = MC.stackItem(held);
            // Transitions: the package moves stage 0 to 1, the firing unit moves 1 to 2, and an
            // empty hand moves 2 to 3 (close) or 3 to 2 (open). Any other combination only shows a
            // hint.
            if (item == RealNukes.RV_PACKAGE.get()) {
                if (!client) {
                    if (stage == 0) {
                        applyStage(level, origin, 1);
                        // One item is consumed unless the player is in creative mode.
                        if (!MC.isCreative(player)) held.m_41774_(1);
                        Fx.beep(level, origin, 1.1f);
                        MC.message(player, "[RealNukes] F475 physics package seated. Next: the electronics and firing unit.", false);
                    } else {
                        MC.message(player, "[RealNukes] " + (stage == 3
                                ? "RV is closed - open it (empty hand) to work inside."
                                : "The physics package is already seated."), true);
                    }
                }
                return MC.sidedSuccess(client);
            }
            if (item == RealNukes.RV_FIRING.get()) {
                if (!client) {
                    if (stage == 1) {
                        applyStage(level, origin, 2);
                        if (!MC.isCreative(player)) held.m_41774_(1);
                        Fx.beep(level, origin, 1.4f);
                        MC.message(player, "[RealNukes] Electronics and firing unit set on the package, cable run made. Empty hand closes the RV.", false);
                    } else {
                        MC.message(player, "[RealNukes] " + (stage == 0
                                ? "Seat the F475 physics package first."
                                : stage == 3
                                ? "RV is closed - open it (empty hand) to work inside."
                                : "The firing unit is already fitted."), true);
                    }
                }
                return MC.sidedSuccess(client);
            }
        } else {
            if (!client) {
                if (stage == 2) {
                    applyStage(level, origin, 3);
                    Fx.beep(level, origin, 0.7f);
                    MC.message(player, "[RealNukes] RV closed - F475 complete, 2.5 Mt. Sneak + right-click with a Radio Detonator to link it.", false);
                } else if (stage == 3) {
                    applyStage(level, origin, 2);
                    Fx.beep(level, origin, 1.3f);
                    MC.message(player, "[RealNukes] RV opened.", false);
                } else {
                    MC.message(player, "[RealNukes] Soviet RV - " + (stage == 0
                            ? "empty. Right-click with the F475 physics package."
                            : "package seated. Right-click with the electronics and firing unit."), true);
                }
            }
            return MC.sidedSuccess(client);
        }
        // Any other held item gets the information message.
        if (!client) MC.message(player, "[RealNukes] Soviet RV, F475 - fixed 2.5 Mt (crater r 262 m, depth 125 m).", true);
        return MC.sidedSuccess(client);
    }

    /** Rewrite the STAGE prop of every part of the RV. */
    private void applyStage(Level level, BlockPos origin, int stage) {
        // Cells that no longer hold this block are skipped, so a partly broken structure is
        // updated only where it still stands.
        for (int p = 0; p < 12; p++) {
            BlockPos q = new BlockPos(MC.bx(origin) + dx(p), MC.by(origin) + dy(p), MC.bz(origin) + dz(p));
            BlockState ps = MC.getBlockState(level, q);
            if (MC.block(ps) == this) MC.setBlock(level, q, MC.withInt(ps, STAGE, stage), 3);
        }
    }
}
