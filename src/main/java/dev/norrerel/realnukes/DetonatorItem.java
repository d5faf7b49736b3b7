/*
 * Links a handheld detonator item to a placed bomb and later fires that bomb. Using the item on a
 * block first resolves the clicked block to the bomb's origin. A firing set is followed to its
 * cabled 8R943, and each multi-block bomb maps its part back through its own originOf or
 * mainPosOf. The origin coordinates, the dimension id and an rn_set flag of 1 are then written
 * into the detonator held in either hand. Right-clicking runs fire on the server, which reads
 * those keys back, checks dimension, loaded chunk, bomb type and readiness, then clears rn_set and
 * calls DetonationManager.detonateNow with the position and yield index.
 */
package dev.norrerel.realnukes;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Radio detonator: right-click a placed bomb (or the firing set cabled to an
 * 8R943) to link it, right-click elsewhere to fire the linked bomb.
 */
public class DetonatorItem extends Item {
    public DetonatorItem(Properties p) { super(p); }

    /** Links the detonator to the clicked bomb. */
    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        // Runs on both sides, but only the server writes the tag and sends chat messages; the
        // handled cases return MC.sidedSuccess with the side flag.
        Level world = MC.ctxLevel(ctx);
        boolean client = MC.isClientSide(world);
        Player player = MC.ctxPlayer(ctx);
        // Without a player there is no hand to search for a detonator, so nothing is linked.
        if (player == null) return MC.sidedSuccess(client);

        BlockPos pos = MC.ctxPos(ctx);
        BlockState state = MC.getBlockState(world, pos);
        // A click on a firing set is redirected. The firing set's origin is used to search for a
        // nearby 8R943, and that package's position and state replace the clicked ones, so the
        // link lands on the package.
        if (MC.block(state) == RealNukes.FIRING_SET_BLOCK.get()) {
            pos = Block8R943.findPackageNear(world, FiringSetBlock.originOf(pos, state));
            if (pos == null) {
                if (!MC.isClientSide(world)) MC.message(player, "[RealNukes] This firing set is not cabled to any 8R943.", true);
                return MC.sidedSuccess(MC.isClientSide(world));
            }
            state = MC.getBlockState(world, pos);
        } else if (MC.block(state) == RealNukes.R8R943.get()) {
            if (!MC.isClientSide(world)) MC.message(player, "[RealNukes] Link the Radio Detonator at the electronics and firing set, not on the package.", true);
            return MC.sidedSuccess(MC.isClientSide(world));
        }
        // multi-block bombs: resolve the clicked part to the bomb's origin block
        if (MC.block(state) == RealNukes.B83.get() || MC.block(state) == RealNukes.F485.get()
                || MC.block(state) == RealNukes.R8R943.get() || MC.block(state) == RealNukes.SN1044A.get()
                || MC.block(state) == RealNukes.SN2080C.get() || MC.block(state) == RealNukes.TP180.get()
                || MC.block(state) == RealNukes.R1R4V.get()) {
            // Each multi-block bomb keeps a part index in its state, and its own helper maps the
            // clicked part to the origin. The state is re-read there so that later checks see the
            // origin's properties. Example for F485: part 7 at (10,65,20) has dx 1, dz 1, dy 1,
            // which gives origin (9,64,19).
            if (MC.block(state) == RealNukes.B83.get()) {
                BlockPos mp = B83Block.mainPosOf(pos, state);
                if (mp != pos) { pos = mp; state = MC.getBlockState(world, pos); }
            } else if (MC.block(state) == RealNukes.F485.get()) {
                BlockPos op = F485Block.originOf(pos, state);
                if (op != pos) { pos = op; state = MC.getBlockState(world, pos); }
            } else if (MC.block(state) == RealNukes.R8R943.get()) {
                BlockPos op = Block8R943.originOf(pos, state);
                if (op != pos) { pos = op; state = MC.getBlockState(world, pos); }
            } else if (MC.block(state) == RealNukes.SN2080C.get()) {
                BlockPos op = SN2080CBlock.originOf(pos, state);
                if (op != pos) { pos = op; state = MC.getBlockState(world, pos); }
            } else if (MC.block(state) == RealNukes.SN1044A.get()) {
                BlockPos op = SN1044ABlock.originOf(pos, state);
                if (op != pos) { pos = op; state = MC.getBlockState(world, pos); }
            } else if (MC.block(state) == RealNukes.TP180.get()) {
                BlockPos op = TP180Block.originOf(pos, state);
                if (op != pos) { pos = op; state = MC.getBlockState(world, pos); }
            } else if (MC.block(state) == RealNukes.R1R4V.get()) {
                BlockPos op = Shell1R4VBlock.originOf(pos, state);
                if (op != pos) { pos = op; state = MC.getBlockState(world, pos); }
            }
            if (!client) {
                // The detonator is taken from the player's hands rather than from the context. If
                // neither hand holds one, the server passes.
                ItemStack det = findDetonator(player);
                if (det == null) return InteractionResult.PASS;
                // fire later reads back these five keys: rn_set 1 marks a live link,
                // rn_x/rn_y/rn_z hold the origin, and rn_dim is compared with the current
                // dimension.
                CompoundTag tag = MC.tag(det);
                MC.nbtPutInt(tag, "rn_set", 1);
                MC.nbtPutInt(tag, "rn_x", MC.bx(pos));
                MC.nbtPutInt(tag, "rn_y", MC.by(pos));
                MC.nbtPutInt(tag, "rn_z", MC.bz(pos));
                MC.nbtPutString(tag, "rn_dim", MC.dimensionId(world));
                Fx.beep(world, pos, 1.6f);
                boolean isR8R943 = MC.block(state) == RealNukes.R8R943.get();
                boolean isSN1044A = MC.block(state) == RealNukes.SN1044A.get();
                boolean isSN2080C = MC.block(state) == RealNukes.SN2080C.get();
                boolean isTP180 = MC.block(state) == RealNukes.TP180.get();
                boolean isR1R4V = MC.block(state) == RealNukes.R1R4V.get();
                // Any type not matched earlier falls through to "B83"; F485 is shown as "F475".
                String bombName = isR1R4V ? "1R4V" : isTP180 ? "TP-180" : isSN2080C ? "SN-2080C"
                        : isSN1044A ? "SN-1044A" : isR8R943 ? "8R943"
                        : MC.block(state) == RealNukes.F485.get() ? "F475" : "B83";
                // Most labels come from Physics.YIELD_NAMES by index. A negative index from
                // TP180Block or B83Block marks an empty casing and shows "INERT", while 8R943 and
                // F485 use fixed labels.
                String yieldStr = isR1R4V ? Physics.YIELD_NAMES[Shell1R4VBlock.YIELD_INDEX]
                        : isTP180 ? (TP180Block.yieldIndexOf(state) < 0
                            ? "INERT" : Physics.YIELD_NAMES[TP180Block.yieldIndexOf(state)])
                        : isSN2080C ? Physics.YIELD_NAMES[SN2080CBlock.yieldIndexOf(state)]
                        : isSN1044A ? Physics.YIELD_NAMES[SN1044ABlock.YIELD_INDEX]
                        : isR8R943 ? "20 Mt"
                        : MC.block(state) == RealNukes.F485.get() ? "2.5 Mt"
                        : (B83Block.yieldIndexOf(state) < 0
                            ? "INERT" : Physics.YIELD_NAMES[B83Block.yieldIndexOf(state)]);
                MC.message(player, "[RealNukes] Detonator linked to " + bombName
                        + " at " + MC.bx(pos) + " " + MC.by(pos) + " " + MC.bz(pos)
                        + " (" + yieldStr + ")", false);
            }
            return MC.sidedSuccess(client);
        }
        // Blocks that are neither a bomb nor a firing set pass without linking.
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack stack = MC.held(player, hand);
        // Firing happens only on the server; the same stack is returned with the client-side flag.
        if (!MC.isClientSide(world)) fire(world, player, stack);
        return InteractionResultHolder.m_19092_(stack, MC.isClientSide(world));
    }

    /**
     * Checks the main hand first, so it wins when both hands hold a detonator. Returns null when
     * neither hand holds one.
     */
    private static ItemStack findDetonator(Player player) {
        ItemStack main = MC.held(player, InteractionHand.MAIN_HAND);
        if (!MC.stackEmpty(main) && MC.stackItem(main) == RealNukes.DETONATOR.get()) return main;
        ItemStack off = MC.held(player, InteractionHand.OFF_HAND);
        if (!MC.stackEmpty(off) && MC.stackItem(off) == RealNukes.DETONATOR.get()) return off;
        return null;
    }

    /**
     * Fires the linked bomb if it is in this dimension, its chunk is loaded and
     * it is ready to fire. The link is cleared on firing or when the bomb is gone.
     */
    private static void fire(Level world, Player player, ItemStack stack) {
        // A missing tag, or an rn_set other than 1, falls through to the not-linked message at the
        // end.
        CompoundTag tag = MC.tagOrNull(stack);
        if (tag != null && MC.nbtHas(tag, "rn_set")
                && MC.nbtGetInt(tag, "rn_set") == 1) {
            String dim = MC.nbtGetString(tag, "rn_dim");
            // On a dimension mismatch the method returns before touching the tag, so the link is
            // kept.
            if (!dim.equals(MC.dimensionId(world))) {
                MC.message(player, "[RealNukes] No signal: bomb is in " + dim + ".", true);
                return;
            }
            int x = MC.nbtGetInt(tag, "rn_x");
            int y = MC.nbtGetInt(tag, "rn_y");
            int z = MC.nbtGetInt(tag, "rn_z");
            // Shifting by 4 gives chunk coordinates and floors negative values: block x -33
            // becomes chunk -3. An unloaded chunk also keeps the link.
            if (!MC.hasChunk(world, x >> 4, z >> 4)) {
                MC.message(player, "[RealNukes] No signal: bomb chunk not loaded (out of radio range).", true);
                return;
            }
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = MC.getBlockState(world, pos);
            boolean isB83 = MC.block(state) == RealNukes.B83.get();
            boolean isF485 = MC.block(state) == RealNukes.F485.get();
            boolean isR8R943 = MC.block(state) == RealNukes.R8R943.get();
            boolean isSN1044A = MC.block(state) == RealNukes.SN1044A.get();
            boolean isSN2080C = MC.block(state) == RealNukes.SN2080C.get();
            boolean isTP180 = MC.block(state) == RealNukes.TP180.get();
            boolean isR1R4V = MC.block(state) == RealNukes.R1R4V.get();
            // If the stored origin no longer holds any of the seven bomb types, rn_set becomes 0
            // and the next use reports "not linked".
            if (!isB83 && !isF485 && !isR8R943 && !isSN1044A && !isSN2080C
                    && !isTP180 && !isR1R4V) {
                MC.message(player, "[RealNukes] Link dead: no bomb at " + x + " " + y + " " + z + ".", true);
                MC.nbtPutInt(tag, "rn_set", 0);
                return;
            }
            // Each branch below either returns with a message and leaves rn_set at 1, so a later
            // attempt can still fire, or clears rn_set before calling detonateNow.
            if (isR8R943) {
                // Fires only at stage 2. Stage 0 means no firing set, and any other stage means
                // not coded.
                int stage = MC.getInt(state, Block8R943.STAGE);
                if (stage != 2) {
                    MC.message(player, stage == 0
                            ? "[RealNukes] 8R943 has no firing set: place the electronics and firing set within 8 blocks of it."
                            : "[RealNukes] 8R943 is not coded: use the cursed analog coder on its firing set.", true);
                    return;
                }
                MC.nbtPutInt(tag, "rn_set", 0);
                MC.message(player, "[RealNukes] FIRING " + Physics.YIELD_NAMES[Block8R943.YIELD_INDEX]
                        + " at " + x + " " + y + " " + z + ".", false);
                DetonationManager.detonateNow((ServerLevel) world, pos, Block8R943.YIELD_INDEX);
                return;
            }
            // SN-2080C reads its yield index from the block state and has no readiness check.
            if (isSN2080C) {
                int yi = SN2080CBlock.yieldIndexOf(state);
                MC.nbtPutInt(tag, "rn_set", 0);
                MC.message(player, "[RealNukes] FIRING " + Physics.YIELD_NAMES[yi]
                        + " at " + x + " " + y + " " + z + ".", false);
                DetonationManager.detonateNow((ServerLevel) world, pos, yi);
                return;
            }
            // 1R4V and SN-1044A fire at their class's fixed YIELD_INDEX with no readiness check.
            if (isR1R4V) {
                MC.nbtPutInt(tag, "rn_set", 0);
                MC.message(player, "[RealNukes] FIRING " + Physics.YIELD_NAMES[Shell1R4VBlock.YIELD_INDEX]
                        + " at " + x + " " + y + " " + z + ".", false);
                DetonationManager.detonateNow((ServerLevel) world, pos, Shell1R4VBlock.YIELD_INDEX);
                return;
            }
            if (isTP180) {
                int yi = TP180Block.yieldIndexOf(state);
                // A negative yield index means the casing is empty, and the link stays live.
                if (yi < 0) {
                    MC.message(player, "[RealNukes] TP-180 at " + x + " " + y + " " + z
                            + " is an empty casing - fit the primary stage first.", true);
                    return;
                }
                MC.nbtPutInt(tag, "rn_set", 0);
                MC.message(player, "[RealNukes] FIRING " + Physics.YIELD_NAMES[yi]
                        + " at " + x + " " + y + " " + z + ".", false);
                // TP180Block.annihilate runs on the block before detonateNow is called at the same
                // position.
                TP180Block.annihilate(world, pos, state);
                DetonationManager.detonateNow((ServerLevel) world, pos, yi);
                return;
            }
            if (isSN1044A) {
                MC.nbtPutInt(tag, "rn_set", 0);
                MC.message(player, "[RealNukes] FIRING " + Physics.YIELD_NAMES[SN1044ABlock.YIELD_INDEX]
                        + " at " + x + " " + y + " " + z + ".", false);
                DetonationManager.detonateNow((ServerLevel) world, pos, SN1044ABlock.YIELD_INDEX);
                return;
            }
            // A B83 with BRACKET 1 cannot fire; the link stays live.
            if (isB83 && MC.getInt(state, B83Block.BRACKET) == 1) {
                MC.message(player, "[RealNukes] Bomb is still on the assembly bracket - it cannot fire.", true);
                return;
            }
            // F485 fires only when closed, at stage 3.
            if (isF485 && MC.getInt(state, F485Block.STAGE) != 3) {
                MC.message(player, "[RealNukes] RV is open - assemble and close it before firing.", true);
                return;
            }
            // F485 always uses its fixed index. B83 reads its index from the state, where a
            // negative value means empty.
            int yieldIndex = isF485 ? F485Block.YIELD_INDEX : B83Block.yieldIndexOf(state);
            if (yieldIndex < 0) {
                MC.message(player, "[RealNukes] Bomb is an empty casing - assemble it first.", true);
                return;
            }
            MC.nbtPutInt(tag, "rn_set", 0);
            MC.message(player, "[RealNukes] FIRING " + Physics.YIELD_NAMES[yieldIndex]
                    + " at " + x + " " + y + " " + z + ".", false);
            DetonationManager.detonateNow((ServerLevel) world, pos, yieldIndex);
            return;
        }
        // Reached only when there is no tag or rn_set is not 1.
        MC.message(player, "[RealNukes] Detonator not linked. Sneak + right-click a placed B83 first.", true);
    }
}
