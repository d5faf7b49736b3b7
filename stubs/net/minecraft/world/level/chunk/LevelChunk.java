// Stand-in for Minecraft's LevelChunk: 16x384x16 cells in 16-high sections (one state while uniform), and its heightmaps.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk implements ChunkAccess {
    private static final int SECTIONS = (Level.MAX_Y - Level.MIN_Y) / 16;

    private final ChunkPos pos;
    private final BlockState[] uniform = new BlockState[SECTIONS];
    private final BlockState[][] cells = new BlockState[SECTIONS][];
    private final int[][] heights = new int[Heightmap.Types.values().length][256];
    public boolean loaded;

    /** A flat chunk: layers[i] is the state at y = MIN_Y + i. */
    public LevelChunk(ChunkPos pos, BlockState[] layers) {
        this.pos = pos;
        for (int s = 0; s < SECTIONS; s++) {
            uniform[s] = layers[s * 16];
            for (int dy = 1; dy < 16; dy++) {
                if (!layers[s * 16 + dy].equals(uniform[s])) {
                    cells[s] = new BlockState[4096];
                    for (int i = 0; i < 4096; i++) cells[s][i] = layers[s * 16 + (i >> 8)];
                    break;
                }
            }
        }
        for (Heightmap.Types t : Heightmap.Types.values()) {
            int h = Level.MIN_Y;
            for (int y = Level.MAX_Y - 1; y >= Level.MIN_Y; y--) if (t.counts(layers[y - Level.MIN_Y])) { h = y + 1; break; }
            Arrays.fill(heights[t.ordinal()], h);
        }
    }

    @Override public ChunkPos m_7697_() { return pos; }

    /**
     * No range checks here: lx and lz must already be 0 to 15, and a y outside the world throws,
     * where Minecraft masks x and z and returns air.
     */
    public BlockState get(int lx, int y, int lz) {
        int s = (y - Level.MIN_Y) >> 4;
        return cells[s] == null ? uniform[s] : cells[s][((y & 15) << 8) | (lz << 4) | lx];
    }

    public void set(int lx, int y, int lz, BlockState state) {
        int s = (y - Level.MIN_Y) >> 4;
        if (cells[s] == null) {
            cells[s] = new BlockState[4096];
            Arrays.fill(cells[s], uniform[s]);
        }
        cells[s][((y & 15) << 8) | (lz << 4) | lx] = state;
        for (Heightmap.Types t : Heightmap.Types.values()) {
            int[] h = heights[t.ordinal()];
            int i = (lz << 4) | lx;
            if (t.counts(state)) {
                if (y + 1 > h[i]) h[i] = y + 1;
            } else if (y + 1 == h[i]) {
                int top = y - 1;
                while (top >= Level.MIN_Y && !t.counts(get(lx, top, lz))) top--;
                h[i] = top + 1;
            }
        }
    }

    /** Whether the section holding y keeps its cells one by one (a uniform one was never changed). */
    public boolean hasCells(int y) { return cells[(y - Level.MIN_Y) >> 4] != null; }

    /** One above the highest block counting for the map. */
    public int height(Heightmap.Types type, int lx, int lz) { return heights[type.ordinal()][(lz << 4) | lx]; }
}
