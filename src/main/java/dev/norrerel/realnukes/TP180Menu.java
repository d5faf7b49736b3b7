package dev.norrerel.realnukes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class TP180Menu extends AbstractContainerMenu {

    public static final int PARTS = TP180Block.SOCKETS;
    public static final int BTN_DIAL = 0;

    private final Level level;
    private final BlockPos pos;
    private final Container parts;
    /**
     * Last dial value received through the data slot.
     */
    private int syncedDial;
    /**
     * Set while paintFromBlock fills the slots, so those writes don't flow back to the block.
     */
    private boolean painting;

    // Client-side constructor: no block access, the dial arrives through the synced data slot.
    public TP180Menu(int id, Inventory inv) {
        this(id, inv, null, null);
    }

    public TP180Menu(int id, Inventory inv, Level level, BlockPos pos) {
        super(RealNukes.TP180_MENU.get(), id);
        this.level = level;
        this.pos = pos;
        // Every slot change pushes the seated run back to the block as its stage.
        this.parts = new SimpleContainer(PARTS) {
            @Override
            public void m_6596_() {
                super.m_6596_();
                writeBack();
            }
        };

        // Component row.
        for (int i = 0; i < PARTS; i++) {
            // Added first, so slot indices 0 to 8 are the components; the screen looks them up by
            // these indices.
            m_38897_(new PartSlot(parts, i, 29 + i * 18, 114));
        }
        // The server reports the block's dial; the client stores what it receives in syncedDial.
        m_38895_(new DataSlot() {
            @Override
            public int m_6501_() { return readDial(); }
            @Override
            public void m_6422_(int v) { syncedDial = v; }
        });

        // Player inventory, then the hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 here, then the hotbar uses 0 to 8.
                m_38897_(new Slot(inv, col + row * 9 + 9, 29 + col * 18, 172 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inv, col, 29 + col * 18, 232));
        }
        // Fill the component row from the block's current stage on opening.
        paintFromBlock();
    }

    // The dial value of the device block; falls back to the synced value when the block is unavailable.
    private int readDial() {
        if (level == null || pos == null) return syncedDial;
        BlockState st = MC.getBlockState(level, pos);
        if (MC.block(st) != RealNukes.TP180.get()) return syncedDial;
        return MC.getInt(st, TP180Block.DIAL);
    }

    // Dial value: the synced copy on the client, the block's own on the server.
    public int dial() { return (level == null) ? syncedDial : readDial(); }
    public int seatedCount() { return seated(); }

    // Length of the run of filled slots starting from the first one.
    private int seated() {
        int n = 0;
        // A gap ends the run: slots 0, 1 and 3 filled give 2. The slot rules keep the row
        // contiguous, so this is also the count.
        while (n < PARTS && !MC.stackEmpty(parts.m_8020_(n))) {
            n++;
        }
        return n;
    }

    // Mirror the block's stage into the slots. Display-only - painting never flows back to the block.
    private void paintFromBlock() {
        if (level == null || pos == null) return;
        BlockState st = MC.getBlockState(level, pos);
        if (MC.block(st) != RealNukes.TP180.get()) return;
        int stage = MC.getInt(st, TP180Block.STAGE);
        painting = true;
        for (int i = 0; i < PARTS; i++) {
            // Without the painting flag, each of these writes would trigger writeBack with a
            // partly painted row.
            parts.m_6836_(i, i < stage ? MC.stackOf(TP180Block.partItem(i)) : ItemStack.f_41583_);
        }
        painting = false;
    }

    // Menu -> block: the seated run becomes the device's stage.
    private void writeBack() {
        // Suppressed while painting, and on the client menu, which has no level.
        if (painting || level == null || pos == null) return;
        // Server side only.
        if (MC.isClientSide(level)) return;
        TP180Block.setStageFromMenu(level, pos, seated());
    }

    private class PartSlot extends Slot {
        private final int idx;
        PartSlot(Container c, int idx, int x, int y) {
            super(c, idx, x, y);
            this.idx = idx;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            if (MC.stackEmpty(stack)) return false;
            // Repainted first, so a row gone stale (another player seated or pulled a part) rules
            // on the block's own stage.
            paintFromBlock();
            // Only the first empty slot accepts, and only its own component.
            return seated() == idx && MC.stackItem(stack) == TP180Block.partItem(idx);
        }

        // Only the last seated component can be taken out.
        @Override
        public boolean m_8010_(Player player) {
            // Only the last filled slot releases, so the row stays a contiguous run from slot 0.
            paintFromBlock();
            return seated() == idx + 1;
        }

        // One component per slot; the rest of a carried stack stays on the cursor.
        @Override
        public int m_6641_() { return 1; }
    }

    // Shift-click moves nothing.
    @Override
    public ItemStack m_7648_(Player player, int idx) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The client menu has no block to check and stays open.
        if (level == null || pos == null) return true;
        // Closes once the player walks away or the block is gone.
        return m_38889_(ContainerLevelAccess.m_39289_(level, pos), player, RealNukes.TP180.get());
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (id != BTN_DIAL) return false;
        // The client reports the click handled without acting; the server copy steps the dial.
        if (level == null || pos == null) return true;
        if (MC.isClientSide(level)) return true;
        TP180Block.stepDialFromMenu(level, pos, player);
        return true;
    }
}
