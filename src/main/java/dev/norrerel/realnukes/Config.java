package dev.norrerel.realnukes;

/**
 * Fixed tuning values for the blast code.
 */
public final class Config {
    private Config() {
    }

    /**
     * Per-tick ceiling on queued block operations.
     */
    public static final int BLOCK_BUDGET_PER_TICK = 14000;
    /** Milliseconds of blast work allowed per server tick.
     */
    public static final long TICK_TIME_BUDGET_MS = 14;

    /** Outer overpressure threshold (psi).
     */
    public static final double OUTER_PSI = 1.0;

    /** Outer overpressure threshold (psi) of the legacy mode.
     */
    public static final double LEGACY_OUTER_PSI = 2.0;

    /**
     * setBlock flags: 2 (send to clients) | 16 (skip neighbour shape updates).
     */
    public static final int SET_FLAGS = 18;

    /** Maximum number of fires placed.
     */
    public static final int MAX_FIRES = 5000;

    /** Fire-placement density per eligible cell.
     */
    public static final double FIRE_DENSITY = 0.10;

    /**
     * Chance a burning-ruin cell (struck but un-melted) becomes its own fire block.
     */
    public static final float BURNING_RUIN_CHANCE = 0.10f;

    /**
     * Detonation effects level.
     */
    public static final int FX_LEVEL = 1;

    /** Cloud lifetime in ticks (75 s at 20 ticks per second).
     */
    public static final int CLOUD_TICKS = 1500;

    /**
     * Soft resistance threshold.
     */
    public static final float SOFT_RES = 0.45f;

    /** Fuse length in ticks (10 s at 20 ticks per second).
     */
    public static final int FUSE_TICKS = 200;
}
