/*
 * Runs one explosion in a ServerLevel as a resumable job. The constructor samples the terrain
 * around ground zero once and derives the radii, depths, flood level and cave extent. After that,
 * tick is called repeatedly with a block budget and a nanoTime deadline, and each call does only a
 * bounded slice of work. Phase 0 fires the flash or the underground effect. Phase 1 walks chunks
 * outward ring by ring through processChunkSlice and processColumn. Phase 2 floods the crater,
 * audits processed chunks and collapses caves. The shock front, the lazy queue and magma cooling
 * run alongside, and their progress is kept in cursor fields and ChunkBits sets so an interrupted
 * slice resumes on the next call.
 */
package dev.norrerel.realnukes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLongArray;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A single in-progress detonation, advanced by a budgeted slice of work each tick.
 */
public final class Detonation {

	// ---- Identity ----------------------------------------------------------

	public final ServerLevel level;
	/**
	 * Block coordinates of ground zero; gy - 1 is the base from which burst height above ground is
	 * measured.
	 */
	public final int gx, gy, gz;
	/**
	 * Index into Physics.YIELDS_KT; wKt is the value read from that table and is the yield passed
	 * to every Physics formula below.
	 */
	public final int yieldIdx;
	public final double wKt;
	/** Burst height in blocks above ground; negative when the device is buried. */
	public final int hob;
	/**
	 * Scaled height from Physics.scaledHeight(hob, wKt); for airbursts it selects blast efficiency
	 * and crater factor, and it sets hWeight.
	 */
	public final double sh;
	/**
	 * True when hob >= 6. Then wBlast is reduced by blastEfficiency(sh), craterCf comes from
	 * craterFactor(sh), and columns within 8 blocks of ground zero get a cleared void.
	 */
	public final boolean airburst;
	/**
	 * Yield used for overpressure ranges and psiGround; equals wKt unless the burst is an
	 * airburst.
	 */
	public final double wBlast;
	/**
	 * Multiplier on crater radius, depth, lip and ejecta: 1 for a surface burst, buriedFactor for
	 * a buried one, craterFactor(sh) for an airburst. At 0.01 or less the site skips ruggedness
	 * sampling and, unless contained, cave collapse.
	 */
	private final double craterCf;
	/**
	 * Weight on hob for overpressure: 0.3 up to sh 220, 1 from sh 420, linear between. For
	 * example, sh 320 gives 0.3 + 0.7 * 100 / 200 = 0.65. Thermal ranges use the full hob instead.
	 */
	private final double hWeight;
	/**
	 * Reference ground level: the median seafloor for a water burst, otherwise gy - 1 - hob. A
	 * saved value replaces it on recovery.
	 */
	final int groundY;

	// ---- Derived ranges -----------------------------------------------------

	private final double fireballG;
	/**
	 * Crater bowl radius and depth in blocks. For a buried burst the radius is at least depth /
	 * 1.2.
	 */
	public final double craterR, craterD;
	/**
	 * Outer edge of the raised lip on flat ground; columns between craterR and lipR are heaped
	 * rather than carved.
	 */
	public final double lipR;
	/**
	 * Scaled by craterCf in the same way as lipR.
	 */
	public final double ejectaR;
	/**
	 * Computed as 70 * wKt^0.4; for example, wKt 32 gives 70 * 4 = 280. Within this range a column
	 * whose walk found no terrain still looks up its surface block for scorching.
	 */
	public final double fireballR;
	/**
	 * r20 and r5 are horizontal ranges for 20 and 5 psi at the weighted height; rIgnite is the
	 * thermal-35 range at full hob, inside which ignitionP is 1.
	 */
	public final double r20, r5, rIgnite;
	/**
	 * Outer edge of ignition: ignitionP falls linearly from 1 at rIgnite to 0 here. Entities
	 * inside it are set alight for 8 and take 12 fire damage.
	 */
	public final double r3;
	/**
	 * Not reduced by surfCf. Entities between r3 and r2b are set alight for 4 and take 6 fire
	 * damage.
	 */
	public final double r2b;
	/**
	 * Outermost thermal range; the flash skips entities beyond it and its entity query reaches
	 * max(r1b, 64).
	 */
	public final double r1b;
	/**
	 * Outer radius of the column rebuild and at least 1. Contained bursts use ceil(max(cavityR,
	 * subsidR)) + 4; others use the ground range for Config.OUTER_PSI.
	 */
	public final int maxR;
	/**
	 * Radius the shock front travels to (the 1.2 psi ground range); shockStep reads arrival[front
	 * + 1] up to front = shockR - 1.
	 */
	public final int shockR;
	/**
	 * The scorch band runs from scorchInner (the lip radius) to scorchR; processColumn maps a
	 * column's place in it to t in 0..1.
	 */
	private final double scorchInner, scorchDense, scorchR;
	/**
	 * treeR is the 3 psi range. deadR = min(treeR, 2.4 * scorchR) bounds the outer ring where soil
	 * is only stripped to dirt.
	 */
	private final double treeR, deadR;

	// ---- Pacing state -------------------------------------------------------

	private int fxTick = 0;

	// ---- Phase machine ----------------------------------------------

	public int phase = 0;
	/**
	 * The first tick number passed to tick; shockStep measures elapsed seconds from it.
	 */
	private long startTick = -1;
	/**
	 * Index of the current chunk ring, or -1 before the first. The build cursor uses it, and
	 * auditStep reuses it after resetting it.
	 */
	private int ring = -1;
	/**
	 * Position in ringChunks; it advances by 2 per chunk because entries are x,z pairs.
	 */
	private int ringIdx = 0;
	/**
	 * Flat x,z pairs of the chunks on the current ring's perimeter, filled by buildRing.
	 */
	private int[] ringChunks = new int[0];
	/**
	 * Last ring to walk: (maxR >> 4) + 2. For example, maxR 1000 gives 62 + 2 = 64.
	 */
	private final int maxChunkRing;
	/**
	 * curCx == Integer.MIN_VALUE means no chunk is in progress. curCol is the next column (0..255)
	 * of the current chunk, so work cut short by the budget resumes there.
	 */
	private int curCx = Integer.MIN_VALUE, curCz, curCol = 0;
	/**
	 * Chunks fully rebuilt, or outside the footprint; the audit and verifyAround may remove
	 * entries to force a rebuild.
	 */
	public final ChunkBits processedChunks;
	/**
	 * Chunk keys waiting to be rebuilt, drained by tick in any phase. Duplicates and already
	 * processed keys are dropped when they reach the head.
	 */
	public final ConcurrentLinkedQueue<Long> lazyQueue = new ConcurrentLinkedQueue<>();
	/** Ring positions advanceCursor may still walk this tick. */
	private int scanBudget = 0;
	/**
	 * Bounds verifyOnly; beyond this many entries, requeued chunks are no longer shielded from a
	 * second crater carve.
	 */
	private static final int VERIFY_CAP = 65536;
	/** Chunks requeued by verification; the crater carve is not repeated for these. */
	private final Set<Long> verifyOnly = ConcurrentHashMap.newKeySet();

	// ---- Scheduled shock wave ---------------------------------------------------

	private float[] arrival;
	/**
	 * Radius the front had reached at the previous step. Entities in the shell between it and the
	 * new front are hit once.
	 */
	private int shockPrevR = 0;
	/** Entities in shock range, re-snapshotted every 60 ticks while the front moves. */
	private List<Entity> shockTargets = null;

	// ---- Counters ---------------------------------------------------------

	private int firesPlaced = 0;
	/**
	 * Unseeded, so block scatter, fires and magma timing differ between runs, including after
	 * recovery.
	 */
	private final Random rng = new Random();

	// ---- Reusable mutable-pos objects -------------------------------------

	private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
	/**
	 * Separate scratch position for openAt and shatterGlazing, so neighbour checks during a column
	 * walk do not overwrite cursor.
	 */
	private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

	// ---- Construction -----------------------------------------------------

	public Detonation(ServerLevel level, int gx, int gy, int gz, int yieldIdx) {
		// Starts a fresh detonation: recovered is false, so every value is sampled from the world
		// and the MIN_VALUE arguments are ignored.
		this(level, gx, gy, gz, yieldIdx, false, -1, false, Integer.MIN_VALUE, false, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	/**
	 * When recovered is true, the sampled height, ruggedness, flood level, sea level and ground
	 * level are taken from the arguments instead of being read again from a world the blast has
	 * already changed. Field order matters: later fields read earlier ones, and the sampling
	 * helpers read craterR, craterD and groundY.
	 */
	public Detonation(ServerLevel level, int gx, int gy, int gz, int yieldIdx, boolean recovered,
			int recoveredHob, boolean recoveredRugged, int recoveredFloodY, boolean recoveredFloodDone,
			int recoveredSeaY, int recoveredGroundY) {
		this.level = level;
		this.gx = gx;
		this.gy = gy;
		this.gz = gz;
		this.yieldIdx = yieldIdx;
		wKt = Physics.YIELDS_KT[yieldIdx];

		// Two height estimates: above the 4th-lowest WORLD_SURFACE top 7 blocks out, and above the
		// ground found under trees and buildings at ground zero. The max uses the lower ground,
		// giving the larger height.
		int sampled = (gy - 1) - sampleGroundY();
		int voted = (gy - 1) - voteGroundY(gx, gz, MC.minY(level));
		hob = recovered ? recoveredHob : Math.max(sampled, voted);
		// Positive only when hob is negative; for example, hob -12 gives dob 12.
		dob = Math.max(0, -hob);
		// Contained when buried at least Physics.containDepth deep. Such a burst carves a cavity
		// and a subsidence bowl instead of a crater.
		contained = dob > 0 && dob >= Physics.containDepth(wKt);
		cavityR = contained ? Physics.cavityRadius(wKt) : 0;
		// Subsidence reaches 2.15 cavity radii with a depth of half a radius; for example, cavityR
		// 20 gives 43 and 10.
		subsidR = contained ? cavityR * 2.15 : 0;
		subsidD = contained ? cavityR * 0.5 : 0;
		// Halves most ground ranges for a shallow buried burst below 2500 yield; 1 otherwise.
		surfCf = (dob > 0 && !contained && wKt < 2500) ? 0.5 : 1;
		sh = Physics.scaledHeight(hob, wKt);
		airburst = hob >= 6;
		wBlast = airburst ? wKt * Physics.blastEfficiency(sh) : wKt;
		craterCf = airburst ? Physics.craterFactor(sh) : (dob > 0 ? Physics.buriedFactor(dob, wKt) : 1);
		hWeight = sh <= 220 ? 0.3 : sh >= 420 ? 1 : 0.3 + 0.7 * (sh - 220) / 200;
		double crR = Physics.craterRadius(wKt) * craterCf;
		// Buried bursts scale depth by craterCf^1.11 instead of craterCf.
		double crDraw = Physics.craterDepth(wKt) * (dob > 0 ? Math.pow(craterCf, 1.11) : craterCf);
		// For a buried burst with craterCf >= 0.35, the depth is raised to at least dob + 4 but
		// capped at max(8, room above minY less 2). For example, crDraw 10 with dob 20 and plenty
		// of room gives 24.
		double crDrawCapped = dob > 0 && craterCf >= 0.35
				? Math.min(Math.max(crDraw, dob + 4), Math.max(8, (gy - 1) - hob - MC.minY(level) - 2)) : crDraw;
		// A buried crater is at least depth / 1.2 wide; for example, depth 36 forces a radius of
		// at least 30.
		craterR = dob > 0 && craterCf > 0 ? Math.max(crR, crDrawCapped / 1.20) : crR;
		craterD = crDrawCapped;
		lipR = Physics.lipRadius(wKt) * craterCf;
		ejectaR = Physics.ejectaRadius(wKt) * craterCf;
		fireballR = 70 * Math.pow(wKt, 0.4);
		fireballG = groundRangeH(fireballR, hob) * surfCf;
		// Reference crater radius without craterCf, enlarged by up to 25% as craterCf falls;
		// craterCf 0.2 gives a factor of 1.2.
		double scorchScale = Physics.craterRadius(wKt) * (1 + 0.25 * (1 - craterCf));
		scorchInner = lipR;
		scorchDense = scorchInner + 3 * scorchScale;
		double scorchDraw = (scorchInner + 5 * scorchScale) * surfCf;
		// The outer scorch edge is the inner edge plus 5 scorch scales, times surfCf. For buried
		// bursts it is at least 2.7 times the scaled crater radius.
		scorchR = dob > 0 ? Math.max(scorchDraw, Physics.craterRadius(wKt) * craterCf * 2.7) : scorchDraw;
		// The flood cursor starts at the corner of the square that bounds the crater disc, which
		// is at least 1 block in radius.
		floodFX = -(int) Math.ceil(Math.max(1, craterR));
		floodFZ = -(int) Math.ceil(Math.max(1, craterR));
		// Ocean sampling runs only for new detonations with craterR >= 4. The result packs the sea
		// surface in the high 32 bits and the floor in the low 32.
		long burst = (recovered || craterR < 4) ? Long.MIN_VALUE : sampleOceanBurst();
		// Integer.MIN_VALUE means no water burst; a recovered detonation supplies its saved sea
		// level directly.
		int seaYSampled = recovered ? recoveredSeaY : (burst == Long.MIN_VALUE ? Integer.MIN_VALUE : (int) (burst >> 32));
		waterBurst = seaYSampled != Integer.MIN_VALUE;
		seaY = seaYSampled;
		// A water burst uses the seafloor median (the low 32 bits of burst) as ground; others use
		// gy - 1 - hob. A recovered value replaces it unless it is MIN_VALUE.
		groundY = recovered ? (recoveredGroundY != Integer.MIN_VALUE ? recoveredGroundY : (gy - 1) - hob)
				: (waterBurst ? (int) burst : (gy - 1) - hob);
		// Water bursts always count as rugged; sites with craterCf <= 0.01 or craterR < 4 never
		// do; otherwise the ring sampling decides.
		rugged = recovered ? recoveredRugged
				: (waterBurst ? true
				: ((craterCf <= 0.01 || craterR < 4) ? false : sampleRugged()));
		// A water burst floods to sea level; a dry site floods to the nearby water level found by
		// sampleAdjacentWater, or MIN_VALUE for none.
		int floodYSampled = recovered ? recoveredFloodY
				: (waterBurst ? seaY : (craterR < 4 ? Integer.MIN_VALUE : sampleAdjacentWater()));
		// On rugged dry ground, the flood level is lowered to the lowest rim gate from spillLevel
		// when that gate is below the water found.
		if (!recovered && !waterBurst && rugged && floodYSampled != Integer.MIN_VALUE) {
			int spill = spillLevel();
			if (spill != Integer.MIN_VALUE && spill < floodYSampled) floodYSampled = spill;
		}
		floodPlanned = floodYSampled != Integer.MIN_VALUE;
		// Without a planned flood, floodY falls back to groundY; caveStep fills caves only when
		// floodPlanned is set.
		floodY = floodPlanned ? floodYSampled : groundY;
		// A water burst turns its carved cells below seaY into water while carving, so floodStep
		// has nothing left to do.
		floodDone = waterBurst || (recovered && recoveredFloodDone);
		// floodSwept lets caveStep start without waiting for a flood pass, for water bursts and
		// recovered detonations.
		floodSwept = waterBurst || recovered;
		// Weighted height used for every overpressure range here, matching psiGround.
		double eff = hob * hWeight;
		r20 = groundRangeH(Physics.rangeAtPsi(20, wBlast), eff) * surfCf;
		r5 = groundRangeH(Physics.rangeAtPsi(5, wBlast), eff) * surfCf;
		rIgnite = groundRangeH(Physics.rangeAtThermal(35, wKt, airburst), hob) * surfCf;
		r3 = groundRangeH(Physics.rangeAtThermal(Physics.q3rd(wKt), wKt, airburst), hob) * surfCf;
		r2b = groundRangeH(Physics.rangeAtThermal(Physics.q2nd(wKt), wKt, airburst), hob);
		r1b = groundRangeH(Physics.rangeAtThermal(Physics.q1st(wKt), wKt, airburst), hob);
		maxR = contained ? Math.max(1, (int) Math.ceil(Math.max(cavityR, subsidR)) + 4)
				: Math.max(1, (int) Math.ceil(groundRangeH(Physics.rangeAtPsi(Config.OUTER_PSI, wBlast), eff) * surfCf));
		treeR = groundRangeH(Physics.rangeAtPsi(3, wBlast), eff) * surfCf;
		deadR = Math.min(treeR, scorchR * 2.4);
		shockR = Math.max(1, (int) Math.ceil(groundRangeH(Physics.rangeAtPsi(1.2, wBlast), eff) * surfCf));

		maxChunkRing = (maxR >> 4) + 2;
		// Covers a square of maxChunkRing chunks each way around the chunk of ground zero.
		processedChunks = new ChunkBits(gx >> 4, gz >> 4, maxChunkRing);

		double crBase = Physics.craterRadius(wKt);
		// Cave extent: twice the reference crater radius if contained; at least 1.5 reference
		// radii if buried; otherwise craterR.
		caveScaleR = contained ? crBase * 2.0 : (dob > 0 ? Math.max(craterR, crBase * 1.5) : craterR);
		caveScaleD = contained ? dob + 2.0 * cavityR : craterD;
		// Chunk radius covering 4.5 cave radii, plus 2; for example, caveScaleR 100 gives (450 >>
		// 4) + 2 = 30.
		caveCR = ((int) Math.ceil(caveScaleR * 4.5) >> 4) + 2;
		collapseBits = new ChunkBits(gx >> 4, gz >> 4, caveCR);
		// 0 waits for the flood sweep, 1 runs, 3 is finished. Recovered detonations, and
		// uncontained ones with craterCf <= 0.01, start at 3 and skip collapse.
		cavePhase = !recovered && (!(craterCf <= 0.01) || contained) ? 0 : 3;
		// The cave cursor starts at the corner of the (2 * caveCR + 1) square of chunks.
		caveCx = -caveCR;
		caveCz = -caveCR;
	}

	// ---- Cheap containment set -------------------------------------------

	public static final class ChunkBits {

		/**
		 * A set of chunk keys inside a (2R+1) square centred on chunk gcx,gcz, one bit per chunk
		 * in an AtomicLongArray. Keys outside the square are ignored by add and remove, and
		 * contains returns false for them.
		 */
		public final int gcx, gcz, R, side;
		private final AtomicLongArray w;

		public ChunkBits(int gcx, int gcz, int R) {
			this.gcx = gcx;
			this.gcz = gcz;
			this.R = R;
			this.side = 2 * R + 1;
			long bits = (long) side * side;
			// Words needed are ceil(side² / 64); for example, R 64 gives side 129, 16641 bits and
			// 261 words. Falls back to one word if the count would not fit in an int.
			w = new AtomicLongArray((bits + 63) >>> 6 > Integer.MAX_VALUE ? 1 : (int) ((bits + 63) >>> 6));
		}

		/**
		 * Maps a key to the row-major bit dz * side + dx, or -1 outside the square.
		 */
		private int idx(long columnKey) {
			// Key layout is cx in the high 32 bits and cz in the low 32, as built by key.
			int cx = (int) (columnKey >> 32);
			int cz = (int) columnKey;
			int dx = cx - gcx + R, dz = cz - gcz + R;
			if (dx < 0 || dz < 0 || dx >= side || dz >= side) return -1;
			return dz * side + dx;
		}

		public boolean contains(long columnKey) {
			int b = idx(columnKey);
			if (b < 0) return false;
			// Bit b lives in word b >>> 6 at position b & 63.
			return (w.get(b >>> 6) >>> (b & 63) & 1L) != 0;
		}

		public void add(long columnKey) {
			int b = idx(columnKey);
			if (b < 0) return;
			int i = b >>> 6;
			long m = 1L << (b & 63);
			// Compare-and-set loop: it retries until this call sets the bit or finds it already
			// set, so concurrent adds to the same word keep each other's bits.
			for (; ; ) {
				long cur = w.get(i);
				if ((cur & m) != 0) return;
				if (w.compareAndSet(i, cur, cur | m)) return;
			}
		}

		/**
		 * Mirror of add: it clears the bit with a compare-and-set retry and returns at once if the
		 * bit is already clear.
		 */
		public void remove(long columnKey) {
			int b = idx(columnKey);
			if (b < 0) return;
			int i = b >>> 6;
			long m = 1L << (b & 63);
			for (; ; ) {
				long cur = w.get(i);
				if ((cur & m) == 0) return;
				if (w.compareAndSet(i, cur, cur & ~m)) return;
			}
		}

		/**
		 * Sets every word to all ones, marking every chunk in the square along with the padding
		 * bits past side².
		 */
		public void fill() {
			for (int i = 0; i < w.length(); i++) w.set(i, -1L);
		}

		/**
		 * Number of backing 64-bit words, the same length words() returns.
		 */
		public int size() {
			return w.length();
		}

		/**
		 * Copies the words out one by one for saving; setWords restores them, copying only as many
		 * words as both arrays hold.
		 */
		public long[] words() {
			long[] out = new long[w.length()];
			for (int i = 0; i < out.length; i++) out[i] = w.get(i);
			return out;
		}

		public void setWords(long[] words) {
			int n = Math.min(words.length, w.length());
			for (int i = 0; i < n; i++) w.set(i, words[i]);
		}

		/**
		 * Re-maps bits saved under another radius oldR around the same centre chunk: each set bit
		 * is decoded to dx,dz in the old square and re-added. For example, oldR 2 gives side 5, so
		 * bit 12 decodes to dz 2, dx 2, the centre chunk. Chunks outside the new square are
		 * dropped by add.
		 */
		public void importFrom(int oldR, long[] ow) {
			int oldSide = 2 * oldR + 1;
			long total = (long) oldSide * oldSide;
			for (int a = 0; a < ow.length; a++) {
				long v = ow[a];
				while (v != 0) {
					int b = Long.numberOfTrailingZeros(v);
					// Clears the lowest set bit, so the loop visits only set bits.
					v &= v - 1;
					long bit = ((long) a << 6) + b;
					// Bits at or past oldSide² are padding in the last word, which ends the scan.
					if (bit >= total) break;
					int dz = (int) (bit / oldSide);
					int dx = (int) (bit % oldSide);
					add(key(gcx + dx - oldR, gcz + dz - oldR));
				}
			}
		}
	}

	// ---- Tick-----------------------------------------------

	public boolean isDone() {
		// Flood and cave-collapse progress is not part of this test.
		return phase >= 2 && lazyQueue.isEmpty();
	}

	/**
	 * Compares the chunk centre with a circle of maxR + 12 around ground zero; for example, maxR
	 * 100 accepts chunk centres within 112 blocks.
	 */
	public boolean withinFootprint(int cx, int cz) {
		double dx = (cx << 4) + 8 - gx;
		double dz = (cz << 4) + 8 - gz;
		return dx * dx + dz * dz <= (double) (maxR + 12) * (maxR + 12);
	}

	/**
	 * The mask stops a negative cz from sign-extending over cx; for example, cx 1, cz -1 gives
	 * 0x00000001FFFFFFFF.
	 */
	public static long key(int cx, int cz) {
		return (long) cx << 32 | cz & 0xFFFFFFFFL;
	}

	/**
	 * Does one call's share of work and returns the number of block changes. budget bounds block
	 * changes and deadline bounds wall time; both are shared by every step below.
	 */
	public int tick(long tick, int budget, long deadline) {
		// The first call fixes the time origin for the shock front.
		if (startTick < 0) startTick = tick;
		// Counts calls; magma cooling times are measured in these, not in world ticks.
		lifeTicks++;
		if (phase == 0) {
			// Phase 0 fires the flash once; phase 1 rebuilds chunks ring by ring;
			// phase 2 floods, audits and collapses caves.
			if (contained) Fx.undergroundFx(this); else flash();
			phase = 1;
		}

		int modified = 0;
		// The shock front advances on every call, before any budgeted work.
		shockStep(tick);

		// Big craters rebuild with a gentler column rate and a much smaller water budget.
		int buildBudget = budget, floodBudget = 18000;
		// Example: craterR 524 gives g = 0.5, so the build budget is max(4000, budget / 2) and the
		// flood budget is max(3500, 18000 * 0.25) = 4500.
		if (craterR > 262) {
			double g = 262 / craterR;
			buildBudget = (int) Math.max(4000, Math.round(budget * g));
			floodBudget = (int) Math.max(3500, Math.round(18000 * g * g));
		}
		// ---- Phase 1: chunk column rebuild via ring cursor ---------------------
		scanBudget = 40000; // caps how many ring positions this tick will walk
		while (phase == 1 && modified < buildBudget && System.nanoTime() < deadline) {
			// A new chunk is fetched only when none is in progress; otherwise the partly done
			// chunk continues.
			if (curCx == Integer.MIN_VALUE) {
				int r = advanceCursor();
				// -1 means every ring has been walked, so the build ends; 0 means this call's scan
				// budget ran out with no chunk found.
				if (r < 0) { phase = 2; break; }
				if (r == 0) break;
			}
			// The slice may stop early on budget or deadline, leaving curCx set so the same chunk
			// resumes.
			modified += processChunkSlice(curCx, curCz, buildBudget - modified, deadline);
		}

		// Lazy re-fill queue (runs in any phase — chunks can load after flash)
		while (modified < buildBudget && System.nanoTime() < deadline && !lazyQueue.isEmpty()) {
			// The queue head stays in place until its chunk completes, so a chunk cut short by the
			// budget resumes on the next call and is polled only once curCx is cleared.
			if (curCx == Integer.MIN_VALUE) {
				Long entry = lazyQueue.peek();
				if (entry == null) break;
				long k = entry;
				int cx = (int) (k >> 32), cz = (int) k;
				// Already processed or not loaded: drop it.
				if (processedChunks.contains(k) || !MC.hasChunk(level, cx, cz)) {
					lazyQueue.poll();
					continue;
				}
				curCx = cx;
				curCz = cz;
				curCol = 0;
			}
			modified += processChunkSlice(curCx, curCz, buildBudget - modified, deadline);
			if (curCx == Integer.MIN_VALUE) lazyQueue.poll();
		}

		// ---- Phase 2: flood, audit and cave collapse -------------------------------

		if (phase >= 2) {
			// The flood and cave caps are taken from the remaining plain budget, not from
			// buildBudget.
			modified += floodStep(Math.min(floodBudget, budget - modified), deadline);
			// The audit has no block budget; it is limited by its own chunk count and tick gate.
			auditStep();
			modified += caveStep(Math.min(6000, budget - modified), deadline);
		}

		// Magma cooling runs on every call, at most 300 blocks, outside the budget.
		modified += coolMagmaStep();
		return modified;
	}

	// ---- Ring cursor -------------------------------------------------

	/** Advance the ring cursor to the next loaded, within-footprint chunk. */
	private int advanceCursor() {
		// Every ring position costs one unit of scanBudget, including skipped ones, so huge rings
		// of unloaded chunks cannot stall a tick.
		while (--scanBudget >= 0) {
			if (ringIdx >= ringChunks.length) {
				ring++;
				// Past the last ring there is nothing left to build.
				if (ring > maxChunkRing) return -1;
				buildRing(ring);
				ringIdx = 0;
				if (ringChunks.length == 0) continue;
			}
			int cx = ringChunks[ringIdx++], cz = ringChunks[ringIdx++];
			long key = key(cx, cz);
			if (processedChunks.contains(key)) continue;
			// Chunks outside the footprint are marked processed so the audit and the lazy queue
			// pass over them.
			if (!withinFootprint(cx, cz)) { processedChunks.add(key); continue; }
			// Unloaded chunks are left unmarked so verifyAround or the audit can queue them later.
			if (MC.hasChunk(level, cx, cz)) {
				curCx = cx;
				curCz = cz;
				curCol = 0;
				return 1;
			}
			// otherwise unloaded, skip — lazy queue will catch it later.
		}
		return 0;
	}

	/**
	 * Fills ringChunks with the perimeter of the (2r+1) square around the chunk of ground zero:
	 * the top and bottom rows, then the side columns without corners. Ring r holds 8r chunks, for
	 * example 8 for r = 1, so 16r ints; ring 0 is the centre chunk only.
	 */
	private void buildRing(int r) {
		int ccx = gx >> 4, ccz = gz >> 4;
		if (r == 0) {
			ringChunks = new int[]{ccx, ccz};
			ringIdx = 0;
			return;
		}
		int need = 8 * r * 2;
		if (ringChunks.length != need) ringChunks = new int[need];
		int k = 0;
		for (int d = -r; d <= r; d++) {
			ringChunks[k++] = ccx + d;
			ringChunks[k++] = ccz - r;
			ringChunks[k++] = ccx + d;
			ringChunks[k++] = ccz + r;
		}
		for (int d = -r + 1; d <= r - 1; d++) {
			ringChunks[k++] = ccx - r;
			ringChunks[k++] = ccz + d;
			ringChunks[k++] = ccx + r;
			ringChunks[k++] = ccz + d;
		}
		ringIdx = 0;
	}

	/**
	 * Runs columns from curCol in order until all 256 are done or the budget or deadline stops it,
	 * returning block changes. Budget is checked before each column, so one column may overshoot
	 * it.
	 */
	private int processChunkSlice(int cx, int cz, int budget, long deadline) {
		if (!MC.hasChunk(level, cx, cz)) {
			// chunk went away since the cursor started — abandon it, lazy queue will catch it.
			curCx = Integer.MIN_VALUE;
			curCol = 0;
			return 0;
		}
		int modified = 0;
		int x0 = cx << 4, z0 = cz << 4;
		while (curCol < 256) {
			if (modified >= budget || System.nanoTime() >= deadline) return modified;
			// Column index to local coordinates; for example, curCol 37 gives lx 5, lz 2.
			int lx = curCol & 15, lz = curCol >> 4;
			curCol++;
			modified += processColumn(x0 + lx, z0 + lz);
		}
		// Entities are hurt, and the chunk is marked processed, only after all 256 columns are
		// done, and not again when verification requeues it. A chunk abandoned midway is redone
		// from column 0.
		if (!contained && !verifyOnly.contains(key(cx, cz))) damageEntitiesIn(cx, cz);
		processedChunks.add(key(cx, cz));
		curCx = Integer.MIN_VALUE;
		curCol = 0;
		return modified;
	}

	/**
	 * Applies every effect to one x,z column in this order: contained cavity and subsidence (then
	 * returns), airburst void, crater bowl or lip (then returns), rugged slope cut, top-down
	 * overpressure walk, surface scorch, ground fire, buried-burst spoil. Returns the number of
	 * block changes.
	 */
	private int processColumn(int x, int z) {
		// Horizontal distance between block centres; height does not enter it.
		double dx = (x + 0.5) - (gx + 0.5), dz = (z + 0.5) - (gz + 0.5);
		double dist = Math.sqrt(dx * dx + dz * dz);
		if (dist > maxR) return 0;
		int modified = 0;
		int minY = MC.minY(level);
		int maxY = MC.maxY(level) - 1;

		if (contained) {
			// Subsidence depth follows 1 - smoothstep(t). For example, at t = 0.5 the bell is 0.5,
			// so sink = round(subsidD * 0.5 with up to half a block of jitter).
			if (dist < subsidR) {
				double t = dist / subsidR;
				double bell = 1 - (t * t * (3 - 2 * t));
				int sink = (int) Math.round(subsidD * bell + rng.nextFloat() - 0.5);
				if (sink > 0) {
					int settle = settleY(x, z, minY);
					// Cleared cells become water when the block above settled ground is water,
					// otherwise air.
					BlockState fill = MC.block(MC.getBlockState(level, MC.setPos(cursor, x, settle + 1, z))) == Blocks.WATER
							? MC.defaultState(Blocks.WATER)
							: Blocks.AIR;
					// Clears up to 40 solid blocks from the surface down to settled ground,
					// passing over air and water and stopping at resistance >= 100000.
					int above = Math.min(maxY, MC.getHeight(level, Heightmap.Types.WORLD_SURFACE, x, z) - 1);
					for (int y = above, n = 0; y > settle && n < 40; y--, n++) {
						BlockState b = MC.getBlockState(level, MC.setPos(cursor, x, y, z));
						if (MC.isAir(b) || MC.block(b) == Blocks.WATER) continue;
						if (MC.resistance(MC.block(b)) >= 100000) break;
						MC.setBlock(level, new BlockPos(x, y, z), fill, Config.SET_FLAGS);
						modified++;
					}
					// Keeps the settled top block if it is solid, not water and weaker than 100,
					// to re-cap the sunken column.
					BlockState top = MC.getBlockState(level, MC.setPos(cursor, x, settle, z));
					boolean capped = !MC.isAir(top) && MC.block(top) != Blocks.WATER
							&& MC.resistance(MC.block(top)) < 100;
					int y = settle, n = 0;
					// Removes up to sink blocks downward from settled ground, stopping at air,
					// water, very hard blocks or two above minY.
					for (; n < sink && y > minY + 1; n++, y--) {
						BlockState b = MC.getBlockState(level, MC.setPos(cursor, x, y, z));
						if (MC.isAir(b) || MC.block(b) == Blocks.WATER) break;
						if (MC.resistance(MC.block(b)) >= 100000) break;
						// water if this column sank below the water table, else air
						MC.setBlock(level, new BlockPos(x, y, z), fill, Config.SET_FLAGS);
						modified++;
					}
					// Writes the saved surface block at y, the first position below the cleared
					// run, so the column keeps its surface material.
					if (capped && n > 0 && y > minY + 1) {
						MC.setBlock(level, new BlockPos(x, y, z), top, Config.SET_FLAGS);
						modified++;
					}
				}
			}
			if (dist >= cavityR) return modified;
			// Half-height of the spherical cavity at this distance; for example, cavityR 10 and
			// dist 6 give 8, so gy - 8 to gy + 8 is cleared.
			int half = (int) Math.floor(Math.sqrt(cavityR * cavityR - dist * dist));
			int top = Math.min(maxY, gy + half), floor = Math.max(minY + 1, gy - half);
			for (int y = top; y >= floor; y--) {
				BlockState b = MC.getBlockState(level, MC.setPos(cursor, x, y, z));
				if (MC.isAir(b)) continue;
				float res = MC.resistance(MC.block(b));
				// Blocks with resistance >= 100000 or below 0 are left in place.
				if (res >= 100000 || res < 0) continue;
				MC.setBlock(level, new BlockPos(x, y, z), Blocks.AIR, Config.SET_FLAGS);
				modified++;
			}
			if (floor - 1 > minY) {
				float r = rng.nextFloat();
				// Cavity floor: magma 2%, blackstone 32%, basalt 66%. Magma is queued to cool 1200
				// to 3599 calls later.
				Block floorBlock = r < 0.02f ? Blocks.MAGMA : (r < 0.34f ? Blocks.BLACKSTONE : Blocks.BASALT);
				MC.setBlock(level, new BlockPos(x, floor - 1, z), MC.defaultState(floorBlock), Config.SET_FLAGS);
				modified++;
				if (floorBlock == Blocks.MAGMA)
					magmaQueue.add(new long[]{packPos(x, floor - 1, z), lifeTicks + 1200 + rng.nextInt(2400)});
			}
			return modified;
		}

		// ---- Void below an airburst ---------------------------------------------------------------

		if (airburst && dist < 8) {
			// Clears from gy + 16 down to just above groundY; on a water burst, cells at or below
			// seaY are set to water instead.
			int top = Math.min(maxY, gy + 16);
			int bot = Math.max(minY + 1, groundY + 1);
			for (int y = top; y >= bot; y--) {
				boolean floodCell = waterBurst && y <= seaY;
				BlockState b = MC.getBlockState(level, MC.setPos(cursor, x, y, z));
				if (MC.isAir(b)) {
					if (!floodCell) continue;
				} else {
					Block blk = MC.block(b);
					if (floodCell && blk == Blocks.WATER) continue;
					float res = MC.resistance(blk);
					if (res >= 100000 || res < 0) continue;
				}
				MC.setBlock(level, new BlockPos(x, y, z),
						floodCell ? MC.defaultState(Blocks.WATER) : Blocks.AIR, Config.SET_FLAGS);
				modified++;
			}
		}

		// ---- Crater bowl + lip ---------------------------------------

		// A buried crater widened past the lip radius is still carved out to its rim.
		double rLip = rugged ? craterR : Math.max(craterR, lipR);
		// Chunks requeued by verification skip the carve, so the bowl is not cut twice.
		if (dist < rLip && !verifyOnly.contains(key(x >> 4, z >> 4))) {
			// A water burst measures from the seabed (bedY); otherwise from the world surface.
			int floor = waterBurst ? bedY(x, z, minY, maxY) : surfaceY(x, z, minY, maxY);
			// Rugged columns use their own terrain height under trees, and a rugged water burst
			// uses the lower of seabed and terrain; flat sites use groundY.
			int colTop = rugged
					? (waterBurst ? Math.min(floor, terrainY(x, z, minY)) : terrainY(x, z, minY))
					: groundY;
			int bottom;
			if (dist < craterR) {
				int bowl = (int) Math.round(bowlDepthAt(dist));
				// The bowl floor lies bowlDepthAt(dist) below the lower of the column top and
				// groundY, but never below minY + 1.
				bottom = Math.max(minY + 1, Math.min(colTop, groundY) - bowl);
			} else {
				// Lip height comes from lipHeightAt at dist / craterCf, scaled back by craterCf;
				// 35% of columns get one extra block. This local shadows the ring field.
				int ring = groundY
						+ (int) Math.round(
						Physics.lipHeightAt(craterCf > 0 ? dist / craterCf : dist, wKt) * craterCf)
						+ (rng.nextFloat() < 0.35f ? 1 : 0);
				bottom = Math.min(maxY - 1, ring);
			}
			// Clearing starts high enough to cut hills: rugged sites use colTop + max(12, 0.3 *
			// craterD), flat ones groundY + max(30, craterR). For example, craterR 50 gives
			// groundY + 50.
			int clearTop = rugged ? colTop + Math.max(12, (int) (craterD * 0.3))
					: groundY + Math.max(30, (int) Math.max(8, craterR));
			// The clear starts at least 4 blocks above the measured floor and stops just above the
			// bowl bottom or lip height.
			for (int y = Math.min(maxY, Math.max(floor + 4, clearTop)); y > bottom; y--) {
				// Below sea level on a water burst the carved cells become water.
				boolean floodCell = waterBurst && y <= seaY;
				BlockState b = MC.getBlockState(level, MC.setPos(cursor, x, y, z));
				if (MC.isAir(b)) {
					if (!floodCell) continue;
				} else {
					Block blk = MC.block(b);
					if (floodCell && blk == Blocks.WATER) continue;
					float res = MC.resistance(blk);
					if (res >= 100000 || res < 0) continue;
				}
				MC.setBlock(level, new BlockPos(x, y, z),
						floodCell ? MC.defaultState(Blocks.WATER) : Blocks.AIR, Config.SET_FLAGS);
				modified++;
			}
			if (dist < craterR) {
				// Melt on the bowl floor: 42% of columns get magma, blackstone or basalt.
				float r = rng.nextFloat();
				if (r < 0.42f) {
					Block melt = r < 0.02f ? Blocks.MAGMA
							: (r < 0.20f ? Blocks.BLACKSTONE : Blocks.BASALT);
					MC.setBlock(level, new BlockPos(x, bottom, z), MC.defaultState(melt), Config.SET_FLAGS);
					modified++;
					if (melt == Blocks.MAGMA)
						magmaQueue.add(new long[]{packPos(x, bottom, z), lifeTicks + 1200 + rng.nextInt(2400)});
				}
			} else {
				// Lip: strata blocks heaped from the surface up to the lip height.
				for (int ly = surfaceY(x, z, minY, maxY) + 1; ly <= bottom && ly <= maxY; ly++) {
					float r = rng.nextFloat();
					// Lip mix: cobblestone 32%, coarse dirt 30%, blackstone 18%, basalt 13%, dirt
					// 7%.
					Block b = r < 0.32f ? Blocks.COBBLESTONE
							: (r < 0.62f ? Blocks.COARSE_DIRT
							: (r < 0.80f ? Blocks.BLACKSTONE : (r < 0.93f ? Blocks.BASALT : Blocks.DIRT)));
					MC.setBlock(level, new BlockPos(x, ly, z), MC.defaultState(b), Config.SET_FLAGS);
					modified++;
				}
				// Scorched cap on some of the lip columns.
				if (rng.nextFloat() < 0.30f) {
					int sy = surfaceY(x, z, minY, maxY);
					BlockState sb = MC.getBlockState(level, MC.setPos(cursor, x, sy, z));
					// The cap replaces only solid blocks weaker than 100.
					if (!MC.isAir(sb) && MC.resistance(MC.block(sb)) < 100) {
						Block cap = rng.nextFloat() < 0.6f ? Blocks.BASALT : Blocks.BLACKSTONE;
						MC.setBlock(level, new BlockPos(x, sy, z), MC.defaultState(cap), Config.SET_FLAGS);
						modified++;
					}
				}
			}
			return modified;
		}

		// ---- Rugged terrain: cut slopes back just outside the crater ----------------------------

		if (rugged && dist >= craterR && dist < craterR * 2.2) {
			// The cut-back plane starts at sea level or groundY and rises 0.9 blocks per block
			// beyond the rim; for example, 10 blocks out it is base + 9, and everything above is
			// cleared.
			int plane = (waterBurst ? seaY : groundY)
					+ (int) Math.round((dist - craterR) * 0.9);
			for (int y = Math.min(maxY, surfaceY(x, z, minY, maxY)); y > plane && y > minY; y--) {
				BlockState b = MC.getBlockState(level, MC.setPos(cursor, x, y, z));
				if (MC.isAir(b)) continue;
				float res = MC.resistance(MC.block(b));
				if (res >= 100000 || res < 0) continue;
				MC.setBlock(level, new BlockPos(x, y, z), Blocks.AIR, Config.SET_FLAGS);
				modified++;
			}
		}

		// ---- Blast damage by overpressure ----------------------------------------------

		double psi = psiGround(dist);
		float maxRes = Physics.maxResistanceAt(psi);
		int structCap = Physics.structureCapAt(psi);
		// With nothing breakable and beyond rIgnite, the column gets no scorch, fire or spoil.
		if (maxRes <= 0 && dist > rIgnite) return modified;

		int top = surfaceY(x, z, minY, maxY);
		Block surfaceBlock = null;
		int surfaceBlockY = Integer.MIN_VALUE;
		int structuresBroken = 0;

		if (maxRes > 0) {
			int y = top;
			int steps = 0;
			boolean leavesSeen = false;
			// Per-column structure budget: structCap times 0.62 to 1.17, clamped to 1..structCap.
			// For example, structCap 10 with a draw of 0.5 gives round(8.95) = 9.
			int structBudget = Math.max(1, (int) Math.round(
					structCap * (0.62 + 0.55 * rng.nextDouble())));
			if (structBudget > structCap) structBudget = structCap;
			boolean panelSeen = false;
			// Height at which tree trunks snap; it is set at the first log below seen leaves and
			// kept for the rest of the column.
			int cutY = Integer.MIN_VALUE;
			boolean torchDrawn = false;
			// Near a rugged crater, ambiguous blocks skip the panel and roof tests and count as
			// terrain.
			boolean ringBand = rugged && dist < craterR * 2.2;
			// Walks down from the surface for at most 64 blocks; air only moves the walk down.
			while (y > minY && steps++ < 64) {
				BlockState st = MC.getBlockState(level, MC.setPos(cursor, x, y, z));
				if (MC.isAir(st)) {
					y--;
					continue;
				}
				Block blk = MC.block(st);
				if (blk == Blocks.WATER || blk == Blocks.LAVA) break;
				if (Blocks.SEA_PLANTS.contains(blk)) break;
				// Ambiguous blocks that form a wall panel or a roof count as building, not terrain.
				boolean buildable = Blocks.BUILD_AMBIGUOUS.contains(blk);
				boolean panel = false;
				boolean roof = false;
				// Once a panel has been seen, further ambiguous blocks below count as roof, that
				// is building.
				if (buildable && !ringBand) {
					if (panelSeen) roof = true;
					else {
						panel = buildPanel(x, y, z);
						roof = panel || buildRoof(x, y, z, Blocks.BULK_ROCK.contains(blk));
					}
				}
				// Reaching terrain ends the walk and records the block for the scorch pass.
				if (Blocks.TERRAIN.contains(blk) && !roof) {
					surfaceBlock = blk;
					surfaceBlockY = y;
					break;
				}
				if (buildable && panel) panelSeen = true;
				// Ice breaks at 1.5 psi or more and counts toward structCap.
				if (Blocks.isIce(blk) && psi >= 1.5) {
					boolean meltToWater =
							MC.block(MC.getBlockState(level, MC.setPos(cursor, x, y - 1, z))) == Blocks.WATER;
					MC.setBlock(level, new BlockPos(x, y, z),
							meltToWater ? MC.defaultState(Blocks.WATER) : Blocks.AIR, Config.SET_FLAGS);
					modified++;
					// Ice over water turns to water and ends the column.
					if (meltToWater) break;
					if (++structuresBroken >= structCap) break;
					y--;
					continue;
				}
				if (Blocks.isLog(blk) && leavesSeen) {
					// Trunks under a canopy: below 3 psi they stand, otherwise they snap at a
					// random height and the stump may catch fire.
					if (psi < 3) break;
					if (cutY == Integer.MIN_VALUE) {
						// Between 3 and 5 psi, cutY = MAX_VALUE keeps every trunk block standing
						// and only allows a stump fire.
						if (psi < 5) cutY = Integer.MAX_VALUE;
						else {
							// Snap fraction: 0 at 30 psi or more, 0.28 * (30 - psi) / 20 from 10
							// to 30, 0.60 - 0.32 * (psi - 5) / 5 from 5 to 10. For example, psi 20
							// gives 0.14, then jitter of 0.55 to 1.45 and a clamp to 0..1.
							double probH = psi >= 30 ? 0 : (psi >= 10 ? (0.28 * (30 - psi) / 20) : (0.60 - 0.32 * (psi - 5) / 5));
							probH *= (0.55 + 0.9 * rng.nextDouble());
							if (probH < 0) probH = 0; else if (probH > 1) probH = 1;
							int base = terrainY(x, z, minY);
							// The snap height is that fraction of the trunk above terrain, minus
							// one; for a 0 fraction it lies just below the terrain top.
							cutY = base + (int) Math.round(probH * Math.max(1, y - base + 1)) - 1;
						}
					}
					// Trunk at or below the snap height stays; the first such block, the stump
					// top, may get a fire with chance 0.45 * ignitionP.
					if (y <= cutY) {
						if (!torchDrawn) {
							modified += torch(x, y, z, dist, 0.45);
							torchDrawn = true;
						}
						y--;
						continue;
					}
					MC.setBlock(level, new BlockPos(x, y, z), Blocks.AIR, Config.SET_FLAGS);
					modified++;
					structuresBroken++;
					y--;
					if (structuresBroken >= structCap) break;
					continue;
				}
				float blastRes = Blocks.blastRes(blk);
				// A block stronger than maxRes, or with negative blast resistance, ends the walk
				// after weak blocks below it are cleared.
				if (blastRes < 0 || blastRes > maxRes) {
					// Too strong to break: clear the weak blocks beneath it instead.
					modified += shatterGlazing(x, y - 1, z, minY, psi);
					break;
				}
				// Soft blocks are removed without counting toward the structure budget.
				if (blastRes <= Config.SOFT_RES) {
					// Weak blocks go; leaves hold below 3 psi and some short grass survives.
					if (psi < 3 && Blocks.isLeaves(blk)) break;
					if (Blocks.isLeaves(blk)) leavesSeen = true;
					// Short grass below 20 psi survives with chance 0.30 * (1 - psi / 20); for
					// example, 15% at 10 psi.
					if (Blocks.SHORT_GRASS.contains(blk) && psi < 20
							&& rng.nextFloat() < 0.30f * (1 - (float) Math.min(1, psi / 20))) {
						y--;
						continue;
					}
					MC.setBlock(level, new BlockPos(x, y, z), Blocks.AIR, Config.SET_FLAGS);
					modified++;
					y--;
					continue;
				}
				// Any other solid that is not terrain, vegetation or frozen marks a panel, so
				// ambiguous blocks below count as building.
				if (!Blocks.TERRAIN.contains(blk) && !Blocks.isLog(blk) && !Blocks.isLeaves(blk)
						&& !Blocks.isFrozen(blk)) panelSeen = true;
				// Breakable blocks stop once the randomized structure budget is spent.
				if (structuresBroken >= structBudget) break;
				// Broken blocks weak enough (3.5 or less) may become fire with chance
				// BURNING_RUIN_CHANCE * ignitionP, until MAX_FIRES; fire uses flag 3 instead of
				// SET_FLAGS.
				boolean flamed = firesPlaced < Config.MAX_FIRES && blastRes <= 3.5f
						&& rng.nextDouble() < Config.BURNING_RUIN_CHANCE * ignitionP(dist);
				MC.setBlock(level, new BlockPos(x, y, z),
						flamed ? Blocks.FIRE : Blocks.AIR,
						flamed ? 3 : Config.SET_FLAGS);
				if (flamed) firesPlaced++;
				modified++;
				structuresBroken++;
				y--;
			}
		}

		// When the walk ended without reaching terrain, the surface block is used for scorching
		// inside fireball or ignition range.
		if (surfaceBlock == null && dist <= Math.max(fireballR, rIgnite)) {
			int s = surfaceY(x, z, minY, maxY);
			BlockState b = MC.getBlockState(level, MC.setPos(cursor, x, s, z));
			Block blk = MC.block(b);
			if (!MC.isAir(b) && Blocks.TERRAIN.contains(blk)) {
				surfaceBlock = blk;
				surfaceBlockY = s;
			}
		}

		// Surface changes apply only where the block above is air.
		if (surfaceBlock != null && surfaceBlockY > minY
				&& MC.isAir(MC.getBlockState(level, MC.setPos(cursor, x, surfaceBlockY + 1, z)))) {
			float r = rng.nextFloat();
			Block place = null;
			boolean isSoil = surfaceBlock == Blocks.GRASS_BLOCK || surfaceBlock == Blocks.DIRT
					|| surfaceBlock == Blocks.PODZOL || surfaceBlock == Blocks.MYCELIUM
					|| surfaceBlock == Blocks.COARSE_DIRT;
			boolean isStone = surfaceBlock == Blocks.STONE;
			boolean isSand = surfaceBlock == Blocks.SAND || surfaceBlock == Blocks.RED_SAND;
			boolean isSnowCover = surfaceBlock == Blocks.SNOW_BLOCK || surfaceBlock == Blocks.POWDER_SNOW;
			// Position in the scorch band: 0 at the inner edge, 1 at scorchR, with a denominator
			// of at least 1.
			double t = (dist - scorchInner) / Math.max(scorchR - scorchInner, 1);
			if (t < 0) t = 0;
			if (t < 1) {
				// Scorch chance is 1 up to t = 0.6, then 1 - ((t - 0.6) / 0.4)²; for example, t =
				// 0.8 gives 0.75.
				double scorchP = t <= 0.6 ? 1 : 1 - sq((t - 0.6) / 0.4);
				if (r < scorchP) {
					float r2 = rng.nextFloat();
					// The blackstone share falls from 0.62 as t grows. Past t = 0.6, transRamp
					// grows to 0.55 and sends the top draws to material-specific blocks; for
					// example, t = 0.8 gives 0.275, so draws of 0.725 or more do.
					float blackT = (float) (0.62 * (1 - t * 0.85));
					float transRamp = t <= 0.6 ? 0f : (float) (0.55 * (t - 0.6) / 0.4);
					if (r2 < blackT) place = Blocks.BLACKSTONE;
					else if (r2 < 1.0f - transRamp) place = Blocks.BASALT;
					else if (isStone) place = r2 < 1.0f - transRamp * 0.45f ? Blocks.COBBLESTONE : Blocks.GRAVEL;
					else if (isSand) place = r2 < 1.0f - transRamp * 0.45f ? Blocks.TERRACOTTA : null;
					else if (isSoil) place = r2 < 1.0f - transRamp * 0.40f ? Blocks.BROWN_TERRACOTTA : Blocks.COARSE_DIRT;
					else if (isSnowCover) place = Blocks.COARSE_DIRT;
				} else {
					if (isSoil || isSnowCover) place = r < 0.34f ? Blocks.COARSE_DIRT : Blocks.DIRT;
				}
			} else if (dist < deadR) {
				double t2 = (dist - scorchR) / Math.max(deadR - scorchR, 1);
				if (isSoil || isSnowCover) {
					// In the inner 40% of this band soil always changes; further out the chance
					// falls linearly to 0.
					if (t2 < 0.4 || r < 1.0 - (t2 - 0.4) / 0.6)
						place = r < 0.16f * (1 - (float) t2) ? Blocks.COARSE_DIRT : Blocks.DIRT;
				} else if (isStone && t2 < 0.45) {
					double cobbleP = 0.60 * (1 - t2 / 0.45);
					if (r < cobbleP) place = r < 0.22f ? Blocks.GRAVEL : Blocks.COBBLESTONE;
				}
			}
			if (place != null && place != surfaceBlock) {
				MC.setBlock(level, new BlockPos(x, surfaceBlockY, z),
						MC.defaultState(place), Config.SET_FLAGS);
				modified++;
			}

			// Columns with 3 or more broken structure blocks inside scorchR get a rubble cap 18%
			// of the time, over whatever was placed.
			if (structuresBroken >= 3 && dist <= scorchR) {
				if (rng.nextFloat() < 0.18f) {
					Block hard = rng.nextFloat() < 0.7f ? Blocks.COBBLESTONE : Blocks.BLACKSTONE;
					MC.setBlock(level, new BlockPos(x, surfaceBlockY, z),
							MC.defaultState(hard), Config.SET_FLAGS);
					modified++;
				}
			}
		}

		// Ground fire chance is FIRE_DENSITY * ignitionP, on a flammable surface with air above,
		// until MAX_FIRES.
		if (dist < r3 && firesPlaced < Config.MAX_FIRES) {
			double p = Config.FIRE_DENSITY * ignitionP(dist);
			if (p > 0 && rng.nextDouble() < p) {
				int fs = surfaceY(x, z, minY, maxY);
				if (fs > minY && fs < maxY) {
					BlockState grass = MC.getBlockState(level, MC.setPos(cursor, x, fs, z));
					BlockState abv = MC.getBlockState(level, MC.setPos(cursor, x, fs + 1, z));
					BlockPos here = new BlockPos(x, fs, z);
					boolean onFlammable = MC.flammable(grass, level, here);
					if (!MC.isAir(grass) && MC.isAir(abv) && onFlammable) {
						MC.setBlock(level, new BlockPos(x, fs + 1, z),
								Blocks.FIRE, 3);
						modified++;
						firesPlaced++;
					}
				}
			}
		}

		// Spoil piles for buried, uncontained bursts between lipR and 3.2 * lipR. The chance is
		// 0.17 * (1 - t)² with t = (dist - lipR) / max(1, 2.2 * lipR); for example, 0.0425 at dist
		// = 2.1 * lipR.
		if (dob > 0 && !contained && craterR >= 4 && dist >= lipR && dist < lipR * 3.2) {
			double t = (dist - lipR) / Math.max(1, lipR * 2.2);
			double p = 0.17f * (1 - t) * (1 - t);
			if (rng.nextFloat() < p) {
				int ls = surfaceY(x, z, minY, maxY);
				BlockState bs = MC.getBlockState(level, MC.setPos(cursor, x, ls, z));
				if (!MC.isAir(bs) && MC.resistance(MC.block(bs)) < 100) {
					int n = 1 + rng.nextInt(5);
					for (int i = 0; i < n && ls + i <= maxY; i++) {
						// Buried bursts throw short basalt/blackstone spoil piles around the lip.
						Block vb = rng.nextFloat() < 0.55f ? Blocks.BASALT : Blocks.BLACKSTONE;
						MC.setBlock(level, new BlockPos(x, ls + i, z),
								MC.defaultState(vb), Config.SET_FLAGS);
						modified++;
					}
				}
			}
		}

		return modified;
	}

	// ---- Flood sampling ----------------------------------------------------

	/** Lowest of the per-direction rim heights around the crater, or MIN_VALUE when no rim
	 *  sample is loaded. */
	private int spillLevel() {
		int minY = MC.minY(level);
		// In each of 64 directions, the gate is the highest loaded terrain sample at 1, 1.35 and
		// 1.75 crater radii, the height water must clear to leave that way; the lowest gate over
		// all directions wins.
		double[] rings = {1.0, 1.35, 1.75};
		int best = Integer.MAX_VALUE;
		int open = 0;
		for (int i = 0; i < 64; i++) {
			double a = 2 * Math.PI * i / 64;
			int gate = Integer.MIN_VALUE;
			int openAll = 0;
			for (double k : rings) {
				int ax = gx + (int) Math.round(Math.cos(a) * craterR * k);
				int az = gz + (int) Math.round(Math.sin(a) * craterR * k);
				// Samples in unloaded chunks are ignored, and a direction with none loaded does
				// not count.
				if (MC.hasChunk(level, ax >> 4, az >> 4)) {
					int top = terrainY(ax, az, minY);
					if (top > minY) {
						openAll++;
						if (top > gate) gate = top;
					}
				}
			}
			if (openAll != 0) {
				open++;
				if (gate < best) best = gate;
			}
		}
		if (open == 0) return Integer.MIN_VALUE;
		return best;
	}

	/**
	 * Samples 5 rings from 0.5 to 2.2 crater radii in 48 directions each, the angle offset by the
	 * ring factor, for water or ice over water at heights within groundY - 0.8 * craterD to
	 * groundY + 6. It needs at least 4 hits and returns the highest water level, capped at
	 * groundY.
	 */
	private int sampleAdjacentWater() {
		int hits = 0, bestY = Integer.MIN_VALUE;
		int lowestY = groundY - (int) Math.round(craterD * 0.8);
		int highestY = groundY + 6;
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (double k : new double[]{0.5, 1.0, 1.45, 1.9, 2.2}) {
			for (int i = 0; i < 48; i++) {
				double a = 2 * Math.PI * i / 48 + k;
				int px = gx + (int) (Math.cos(a) * craterR * k);
				int pz = gz + (int) (Math.sin(a) * craterR * k);
				int wy = MC.getHeight(level, Heightmap.Types.WORLD_SURFACE, px, pz) - 1;
				if (wy < lowestY || wy > highestY) continue;
				Block b = MC.block(MC.getBlockState(level, MC.setPos(p, px, wy, pz)));
				boolean under = Blocks.isIce(b)
						&& MC.block(MC.getBlockState(level, MC.setPos(p, px, wy - 1, pz))) == Blocks.WATER;
				if (b != Blocks.WATER && !under) continue;
				hits++;
				// For ice over water, the water level is the block below the ice.
				int s = b == Blocks.WATER ? wy : wy - 1;
				if (s > bestY) bestY = s;
			}
		}
		if (hits < 4) return Integer.MIN_VALUE;
		return Math.min(groundY, bestY);
	}

	/**
	 * Linear between rIgnite and r3; for example, rIgnite 100, r3 200 and dist 150 give 0.5.
	 */
	private double ignitionP(double dist) {
		if (dist >= r3) return 0;
		if (dist <= rIgnite) return 1;
		return (r3 - dist) / Math.max(1, r3 - rIgnite);
	}

	/** Maybe sets fire on top of the given block. Returns 1 when placed. */
	private int torch(int x, int y, int z, double dist, double chance) {
		if (firesPlaced >= Config.MAX_FIRES) return 0;
		double tp = chance * ignitionP(dist);
		if (tp <= 0 || rng.nextDouble() >= tp) return 0;
		// Fire goes only into air above the block, with flag 3.
		if (!MC.isAir(MC.getBlockState(level, MC.setPos(cursor, x, y + 1, z)))) return 0;
		MC.setBlock(level, new BlockPos(x, y + 1, z), Blocks.FIRE, 3);
		firesPlaced++;
		return 1;
	}

	/**
	 * Three bowl profiles. A surface burst uses Physics.craterDepthAt directly. A buried burst
	 * rescales distance to the reference crater and depth to craterD. An airburst uses craterD *
	 * (1 - (d / R)^p), with p from 2 to 3.6 as craterCf falls; for example, craterCf 0.5 gives p
	 * 2.8, and at d = R / 2 about 0.86 * craterD.
	 */
	private double bowlDepthAt(double d) {
		if (craterR <= 0 || d >= craterR) return 0;
		if (!airburst && dob == 0) return Physics.craterDepthAt(d, wKt);
		if (!airburst) {
			double dSc = Physics.craterDepth(wKt), rSc = Physics.craterRadius(wKt);
			if (dSc <= 0 || craterR <= 0 || rSc <= 0) return 0;
			double k = craterD / dSc;
			return Physics.craterDepthAt(d * rSc / craterR, wKt) * k;
		}
		double p = 2 + 1.6 * (1 - craterCf);
		return craterD * (1 - Math.pow(d / craterR, p));
	}

	/** 8-point ring, 4th order statistic. */
	private int sampleGroundY() {
		// Eight top-block heights 7 blocks out; WORLD_SURFACE counts trees and water, and the
		// sorted s[3] is the 4th lowest.
		int[] s = new int[8];
		for (int i = 0; i < 8; i++) {
			double a = 2 * Math.PI * i / 8;
			int px = gx + (int) (Math.cos(a) * 7);
			int pz = gz + (int) (Math.sin(a) * 7);
			s[i] = MC.getHeight(level, Heightmap.Types.WORLD_SURFACE, px, pz) - 1;
		}
		Arrays.sort(s);
		return s[3];
	}

	/**
	 * Horizontal range where a sphere of radius r around a point h above ground meets the ground:
	 * sqrt(r² - h²), or 0 when h >= r. For example, r 500 and h 300 give 400; a negative h gives
	 * the same result.
	 */
	private static double groundRangeH(double r, double h) {
		double s = r * r - h * h;
		return s <= 0 ? 0 : Math.sqrt(s);
	}

	/** Slant PSI at ground point {@code dist} from GZ, using the burst's effective height. */
	double psiGround(double dist) {
		// Uses the same weighted height as r20, r5 and maxR, so pressures agree with those radii.
		double eff = hob * hWeight;
		return Physics.psiAt(Math.sqrt(dist * dist + eff * eff), wBlast);
	}

	/**
	 * Unloaded neighbours read as not open, and probe leaves the caller's cursor untouched.
	 */
	private boolean openAt(int x, int y, int z) {
		if (!MC.hasChunk(level, x >> 4, z >> 4)) return false;
		return MC.isAir(MC.getBlockState(level, MC.setPos(probe, x, y, z)));
	}

	/** True when the block is open on both sides along x or along z, i.e. a thin wall panel.
	 * Unloaded neighbours count as closed. */
	private boolean buildPanel(int x, int y, int z) {
		return (openAt(x - 1, y, z) && openAt(x + 1, y, z))
				|| (openAt(x, y, z - 1) && openAt(x, y, z + 1));
	}

	/** Roof check: a non-bulk-rock block with open space within three blocks below it. */
	private boolean buildRoof(int x, int y, int z, boolean bulkRock) {
		if (bulkRock) return false;
		return openAt(x, y - 1, z) || openAt(x, y - 2, z) || openAt(x, y - 3, z);
	}

	/** Clears weak blocks (blast resistance at most 0.45) for up to 24 blocks down a column,
	 * stopping at water or lava. */
	private int shatterGlazing(int x, int y, int z, int minY, double psi) {
		int hits = 0;
		// Starts one block below the strong block; it passes over air and, below 3 psi, leaves,
		// and counts only removals.
		for (int n = 0; y > minY && n < 24; y--, n++) {
			BlockState st = MC.getBlockState(level, MC.setPos(probe, x, y, z));
			if (MC.isAir(st)) continue;
			Block b = MC.block(st);
			if (b == Blocks.WATER || b == Blocks.LAVA) break;
			// Leaves survive below 3 psi.
			if (psi < 3 && Blocks.isLeaves(b)) continue;
			if (Blocks.blastRes(b) > Config.SOFT_RES) continue;
			MC.setBlock(level, new BlockPos(x, y, z), Blocks.AIR, Config.SET_FLAGS);
			hits++;
		}
		return hits;
	}

	/** Ground height under a column, skipping logs, leaves, built materials and weak non-terrain
	 * blocks; water counts as ground. */
	private int voteGroundY(int x, int z, int minY) {
		// Walks down from the top non-leaf motion-blocking block for at most 96 steps, and returns
		// the height where the walk ends if nothing qualifies.
		int h = MC.getHeight(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int n = 0; h > minY && n < 96; n++, h--) {
			BlockState st = MC.getBlockState(level, MC.setPos(p, x, h, z));
			if (MC.isAir(st)) continue;
			Block b = MC.block(st);
			// && binds tighter than ||, so water qualifies on its own; any other block must be
			// neither log nor leaves, must be stronger than 2 or terrain, and must not be built
			// material.
			if (b == Blocks.WATER || !Blocks.isLog(b) && !Blocks.isLeaves(b)
					&& (!(MC.resistance(b) <= 2) || Blocks.TERRAIN.contains(b))
					&& !Blocks.BUILT_MATERIAL.contains(b)) return h;
		}
		return h;
	}

	/** Median ground height at ground zero and at eight points 7 blocks out; points in unloaded
	 * chunks are skipped unless {@code probeChunks}. */
	private int voteRefY(int minY, boolean probeChunks) {
		int[] rel = new int[9];
		int n = 0;
		rel[n++] = voteGroundY(gx, gz, minY);
		for (int i = 0; i < 8; i++) {
			double a = 2 * Math.PI * i / 8;
			int px = gx + (int) (Math.cos(a) * 7);
			int pz = gz + (int) (Math.sin(a) * 7);
			if (probeChunks || MC.hasChunk(level, px >> 4, pz >> 4)) rel[n++] = voteGroundY(px, pz, minY);
		}
		Arrays.sort(rel, 0, n);
		// Median of the heights taken: index n >> 1, which is 4 of 9, or 0 when only ground zero
		// was sampled.
		return rel[n >> 1];
	}

	/** Top of settled ground under a column: walks down past water, logs, leaves and weak
	 * non-terrain blocks. Falls back to the heightmap after more than 12 air blocks or 64 steps. */
	private int settleY(int x, int z, int minY) {
		int h = MC.getHeight(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
		int floor = MC.getHeight(level, Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
		// Starts at the lower of the two heightmaps, so water columns begin at the bed.
		if (floor < h) h = floor;
		int start = h;
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		int n = 0, run = 0;
		for (; h > minY && n < 64; n++, h--) {
			BlockState st = MC.getBlockState(level, MC.setPos(p, x, h, z));
			if (MC.isAir(st)) {
				if (++run > 12) return start;
			} else {
				run = 0;
				Block b = MC.block(st);
				if (b != Blocks.WATER && !Blocks.isLog(b) && !Blocks.isLeaves(b)
						&& (MC.resistance(b) > 2 || Blocks.TERRAIN.contains(b))) break;
			}
		}
		// A walk of 64 steps that found no ground falls back to the starting height.
		if (n >= 64) return start; // nothing found within 64 — trust the heightmap
		return h;
	}

	/** Material floor under the canopy — flood levels must not read tree tips. */
	private int terrainY(int x, int z, int minY) {
		// Unlike settleY, water ends the walk here and there is no air fallback; it stops at minY
		// or after 64 steps.
		int h = MC.getHeight(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		int n = 0;
		while (h > minY && n++ < 64) {
			BlockState st = MC.getBlockState(level, MC.setPos(p, x, h, z));
			if (!MC.isAir(st)) {
				Block b = MC.block(st);
				if (b == Blocks.WATER || !Blocks.isLog(b) && !Blocks.isLeaves(b)
						&& (MC.resistance(b) > 2 || Blocks.TERRAIN.contains(b))) break;
			}
			h--;
		}
		return h;
	}

	// ---- Ocean sample ------------------------------------------

	/** Returns packed {@code surfaceY << 32 | floorY} as medians over the water samples in the
	 * crater disc, or {@code Long.MIN_VALUE} when the site is not mostly water or the water is
	 * shallower than 4 blocks. */
	private long sampleOceanBurst() {
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		int minY = MC.minY(level), waterSeen = 0;
		// Quick check of 16 points, at 7 and then 24 blocks in 8 directions; it stops at the first
		// water or ice.
		for (int i = 0; i < 8 && waterSeen == 0; i++) {
			double a = 2 * Math.PI * i / 8;
			for (int d = 7; d <= 24 && waterSeen == 0; d += 17) {
				int px = gx + (int) (Math.cos(a) * d);
				int pz = gz + (int) (Math.sin(a) * d);
				int wy = MC.getHeight(level, Heightmap.Types.WORLD_SURFACE, px, pz) - 1;
				Block b = MC.block(MC.getBlockState(level, MC.setPos(p, px, wy, pz)));
				if (b == Blocks.WATER || Blocks.isIce(b)) waterSeen = 1;
			}
		}
		// No water or ice near ground zero: not a water burst.
		if (waterSeen == 0) return Long.MIN_VALUE;
		// The full sample is 4 rings at 0.30 to 1.00 crater radii times 24 directions, 96 points,
		// angle offset by the ring factor.
		final double[] RINGS = {0.30, 0.55, 0.80, 1.00};
		final int N = 24;
		int n = 0, floors = 0, bottoms = 0;
		int[] surf = new int[RINGS.length * N];
		int[] floor = new int[RINGS.length * N];
		for (double k : RINGS) {
			for (int i = 0; i < N; i++) {
				double a = 2 * Math.PI * i / N + k;
				int px = gx + (int) (Math.cos(a) * craterR * k);
				int pz = gz + (int) (Math.sin(a) * craterR * k);
				int wy = MC.getHeight(level, Heightmap.Types.WORLD_SURFACE, px, pz) - 1;
				n++;
				Block b = MC.block(MC.getBlockState(level, MC.setPos(p, px, wy, pz)));
				if (b == Blocks.WATER || Blocks.isIce(b)) {
					surf[floors++] = wy;
					// When OCEAN_FLOOR reads the surface itself (e.g. ice), scan down through
					// air, water and ice for the real floor.
					int bot = MC.getHeight(level, Heightmap.Types.OCEAN_FLOOR, px, pz) - 1;
					if (bot >= wy) {
						bot = wy;
						int f = 0;
						while (bot > minY && f++ < 160) {
							BlockState ss = MC.getBlockState(level, MC.setPos(p, px, bot, pz));
							if (MC.isAir(ss)) {
								bot--;
								continue;
							}
							Block bb = MC.block(ss);
							if (bb != Blocks.WATER && !Blocks.isIce(bb)) break;
							bot--;
						}
					}
					floor[bottoms++] = bot;
				}
			}
		}
		// At least half of the points must be water or ice; 48 of 96.
		if (floors * 2 < n) return Long.MIN_VALUE;
		Arrays.sort(surf, 0, floors);
		Arrays.sort(floor, 0, bottoms);
		int med = surf[floors / 2];
		int floorY = floor[bottoms / 2];
		// Water shallower than 4 blocks is not a water burst.
		if (med - floorY < 4) return Long.MIN_VALUE;
		// The floor is masked so a negative value does not overwrite the surface bits.
		return ((long) med << 32) | (floorY & 0xFFFFFFFFL);
	}

	// ---- Ground sample --------------------------------------------

	/** Uses the loaded-chunk sample when it has enough points, otherwise samples every point. */
	private boolean sampleRugged() {
		boolean[] loaded = new boolean[1];
		boolean nearby = sampleRugged(false, loaded);
		// loaded[0] is set when the loaded-chunk pass took 24 or more samples.
		if (loaded[0]) return nearby;
		return sampleRugged(true, new boolean[1]);
	}

	/** Counts ring samples whose ground height differs from the reference height by more than
	 * the tolerance; the site is rugged when enough samples overall, and in the two inner rings,
	 * differ. Bigger craters need more differing samples. {@code rim[0]} reports whether at
	 * least 24 samples were taken. */
	private boolean sampleRugged(boolean wide, boolean[] rim) {
		int minY = MC.minY(level);
		// A height difference counts when it exceeds max(5, 0.3 * craterD); for example, craterD
		// 40 gives 12.
		int tol = (int) Math.max(5, craterD * 0.3);
		int inTot = 0, all = 0, tot = 0;
		int ref = voteRefY(minY, wide);
		final double[] RINGS = {0.55, 1.0, 1.3, 1.6};
		int N = 8;
		for (int r = 0; r < RINGS.length; r++) {
			double k = RINGS[r];
			for (int i = 0; i < N; i++) {
				double a = 2 * Math.PI * i / N + k;
				int px = gx + (int) (Math.cos(a) * craterR * k);
				int pz = gz + (int) (Math.sin(a) * craterR * k);
				if (!wide && !MC.hasChunk(level, px >> 4, pz >> 4)) continue;
				tot++;
				if (Math.abs(voteGroundY(px, pz, minY) - ref) > tol) {
					all++;
					if (r < 2) inTot++;
				}
			}
		}
		// sizeT is 0 up to craterR 262 and 1 from 520. The overall threshold rises from 10/32 to
		// 16/32 of samples and the inner one from 0 to 6/32; for example, 32 samples at craterR
		// 262 need 10 differing overall.
		double sizeT = Math.min(1, Math.max(0, (craterR - 262) / 258));
		int allNum = 10 + (int) Math.round(6 * sizeT);
		int innNum = (int) Math.round(6 * sizeT);
		rim[0] = tot >= 24;
		return tot != 0 && all * 32 >= allNum * tot && inTot * 32 >= innNum * tot;
	}

	// ---- Phase 2: flood ---------------------------------------------------------

	/** Fills the crater disc with water up to floodY, one column at a time, within the budget
	 * and deadline. Sweeps again when a column's chunk was unloaded. */
	private int floodStep(int budget, long deadline) {
		if (!floodPlanned || floodDone) return 0;
		int ir = (int) Math.ceil(craterR);
		int modified = 0;
		int iters = 0;
		int minY = MC.minY(level);
		// At most 4096 cursor steps per call, including columns skipped outside the disc.
		while (modified < budget && iters < 4096 && System.nanoTime() < deadline) {
			iters++;
			// The cursor sweeps x outer and z inner across -ir..ir. floodSwept is set after the
			// first full pass, and an unloaded column forces one more pass.
			if (floodFX > ir) {
				floodSwept = true;
				// Some columns were unloaded: sweep once more.
				if (floodSawPending) {
					floodSawPending = false;
					floodFX = -ir;
					floodFZ = -ir;
					continue;
				}
				floodDone = true;
				break;
			}
			int x = gx + floodFX, z = gz + floodFZ;
			floodFZ++;
			if (floodFZ > ir) {
				floodFZ = -ir;
				floodFX++;
			}
			double dx = x - gx, dz = z - gz;
			// Only columns inside the crater disc are flooded.
			if (dx * dx + dz * dz > (double) ir * ir) continue;
			if (!MC.hasChunk(level, x >> 4, z >> 4)) { floodSawPending = true; continue; }
			// Clear up to 24 water blocks standing above the flood level.
			int foamed = floodY + 1;
			for (int n = 0; n < 24 && MC.block(MC.getBlockState(level,
					MC.setPos(cursor, x, foamed, z))) == Blocks.WATER; foamed++, n++) {
				MC.setBlock(level, new BlockPos(x, foamed, z),
						Blocks.AIR, Config.SET_FLAGS);
				modified++;
			}
			// Fills down from floodY until the first non-air block, so water already present stops
			// the fill at once; magma there becomes blackstone.
			for (int y = floodY; y > minY; y--) {
				BlockState b = MC.getBlockState(level, MC.setPos(cursor, x, y, z));
				if (!MC.isAir(b)) {
					// Magma under the new water cools to blackstone.
					if (MC.block(b) == Blocks.MAGMA) {
						MC.setBlock(level, new BlockPos(x, y, z),
								MC.defaultState(Blocks.BLACKSTONE), Config.SET_FLAGS);
						modified++;
					}
					break;
				}
				MC.setBlock(level, new BlockPos(x, y, z),
						MC.defaultState(Blocks.WATER), Config.SET_FLAGS);
				modified++;
			}
		}
		return modified;
	}

	// ---- Chunk-load re-fill -------------------------------------

	/** Queues unprocessed chunks within ±2 of the given chunk, and requeues processed ones whose
	 * surface still shows missing damage. Requeued chunks are recorded in verifyOnly (up to
	 * VERIFY_CAP entries) so the crater carve is not repeated there. */
	public void verifyAround(int cx, int cz) {
		for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
			int nx = cx + dx, nz = cz + dz;
			if (!withinFootprint(nx, nz)) continue;
			if (!MC.hasChunk(level, nx, nz)) continue;
			long k = key(nx, nz);
			int wx = (nx << 4) + 8, wz = (nz << 4) + 8;
			double ddx = wx - gx, ddz = wz - gz;
			double dist = Math.sqrt(ddx * ddx + ddz * ddz);
			// A chunk centre beyond maxR is skipped even when it passes the footprint test at maxR
			// + 12.
			if (dist > maxR) continue;
			if (!processedChunks.contains(k)) { lazyQueue.add(k); continue; }
			if (damageMissing(dist, wx, wz)) {
				if (verifyOnly.size() < VERIFY_CAP) verifyOnly.add(k);
				// The chunk is rebuilt through the lazy queue; verifyOnly keeps the crater carve
				// and entity damage from repeating.
				processedChunks.remove(k);
				lazyQueue.add(k);
			}
		}
	}

	/** Cheap probe of a column top: true when the surface still shows something the blast
	 * should have removed at this distance. */
	private boolean damageMissing(double dist, int x, int z) {
		if (contained) return false;
		if (dist > maxR) return false;
		double psi = psiGround(dist);
		// The bowl zone is 0.95 crater radii on rugged sites and 2.05 on flat ones. There, only
		// grass, leaves or logs on top count as missing damage; outside it, below 3 psi, nothing
		// does.
		boolean bowl = dist < craterR * (rugged ? 0.95 : 2.05);
		if (!bowl && psi < 3) return false;
		int minY = MC.minY(level);
		int y = MC.getHeight(level, Heightmap.Types.WORLD_SURFACE, x, z) - 1;
		if (y <= minY) return false;
		BlockState s = MC.getBlockState(level, MC.setPos(cursor, x, y, z));
		if (MC.isAir(s)) return false;
		Block b = MC.block(s);
		if (Blocks.isFrozen(b)) return false;
		if (bowl) return b == Blocks.GRASS_BLOCK || Blocks.isLeaves(b) || Blocks.isLog(b);
		if (Blocks.isLeaves(b)) return true;
		// Logs count only at 10 psi or more; any leaves, or soft non-terrain blocks, count
		// wherever psi is at least 3.
		if (Blocks.isLog(b)) return psi >= 10;
		return MC.resistance(b) <= Config.SOFT_RES && !Blocks.TERRAIN.contains(b);
	}

	/**
	 * One-line status of a chunk: distance and psi at its centre, set and queue membership, load
	 * and footprint state, phase and ring progress.
	 */
	public String debugFor(int cx, int cz) {
		long k = key(cx, cz);
		int wx = (cx << 4) + 8, wz = (cz << 4) + 8;
		double dist = Math.sqrt((double) (wx - gx) * (wx - gx) + (double) (wz - gz) * (wz - gz));
		return String.format("d=%.0fm psi=%.1f | processed=%s queued=%s loaded=%s inFoot=%s | phase=%d ring=%d/%d lazyQ=%d",
				dist, psiGround(dist),
				processedChunks.contains(k), lazyQueue.contains(k),
				MC.hasChunk(level, cx, cz),
				withinFootprint(cx, cz),
				phase, ring, maxChunkRing, lazyQueue.size());
	}

	// ---- Cave collapse ------------------------------------------------------

	/** Walks the chunks around ground zero, collapsing open spaces underground and, after the
	 * flood sweep, filling caves near the crater with water. Sweeps again when a chunk was
	 * unloaded. */
	private int caveStep(int budget, long deadline) {
		if (cavePhase >= 3 || budget <= 0) return 0;
		if (cavePhase == 0) {
			// Wait for the flood sweep before collapsing.
			if (floodPlanned && !floodSwept) return 0;
			cavePhase = 1;
		}
		// Cave flooding runs only after the flood sweep, for chunks near the crater.
		boolean floodCaves = floodPlanned && floodSwept;
		double reach = caveScaleR * 4.5 + 12;
		int ccx = gx >> 4, ccz = gz >> 4;
		// Each call processes chunk cost up to 8 when caveCR > 50, else 12; chunks within craterR
		// + 16 cost 3, others 1.
		int chunkBudget = caveCR > 50 ? 8 : 12;
		int modified = 0;
		int cost = 0;
		int iters = 0;
		while (cost < chunkBudget && iters < 1600 && modified < budget && System.nanoTime() < deadline) {
			iters++;
			int cx = ccx + caveCx, cz = ccz + caveCz;
			// The cursor advances before processing. After a full pass the cave work is finished
			// unless an unloaded chunk was seen, which starts one more pass.
			if (++caveCz > caveCR) {
				caveCz = -caveCR;
				if (++caveCx > caveCR) {
					caveCx = -caveCR;
					if (!caveSawPending) {
						cavePhase = 3;
						return modified;
					}
					caveSawPending = false;
				}
			}
			double dx = (cx << 4) + 8 - gx, dz = (cz << 4) + 8 - gz;
			double dist = Math.sqrt(dx * dx + dz * dz);
			if (dist > reach) continue;
			long k = key(cx, cz);
			// Chunks already collapsed are skipped on later passes.
			if (collapseBits.contains(k)) continue;
			if (!MC.hasChunk(level, cx, cz)) { caveSawPending = true; continue; }
			modified += collapseChunk(cx, cz);
			if (floodCaves && dist < craterR * 1.4 + 24) modified += caveFloodChunk(cx, cz);
			collapseBits.add(k);
			cost += dist < craterR + 16 ? 3 : 1;
		}
		return modified;
	}

	/** Scans every second column of a chunk downwards for open gaps and, where the shock
	 * outweighs the strength of the gap's roof, fills the gap (2×2 columns) with rubble. */
	private int collapseChunk(int cx, int cz) {
		int modified = 0;
		int minY = MC.minY(level);
		int maxY = MC.maxY(level) - 1;
		int x0 = cx << 4, z0 = cz << 4;
		for (int lx = 0; lx < 16; lx += 2) {
			for (int lz = 0; lz < 16; lz += 2) {
				int x = x0 + lx, z = z0 + lz;
				double dx = (x + 0.5) - (gx + 0.5), dz = (z + 0.5) - (gz + 0.5);
				double dist = Math.sqrt(dx * dx + dz * dz);
				if (dist > caveScaleR * 4.5 + 8) continue;
				// Scan depth is 1.6 * caveScaleD inside caveScaleR and falls as (caveScaleR /
				// dist)^1.2 outside; for example, at twice caveScaleR it is about 0.70 *
				// caveScaleD.
				int depth = (int) Math.round(caveScaleD
						* (dist < caveScaleR ? 1.6 : Math.min(1.6, 1.6 * Math.pow(caveScaleR / dist, 1.2))));
				if (depth <= 2) continue;
				int surf = surfaceY(x, z, minY, maxY) - 1;
				// Roof of the scan: for a contained burst, gy + depth capped by the surface;
				// inside the cave radius, the bowl floor; otherwise the ground.
				int roofY = contained ? Math.min(surf, gy + depth)
						: dist < caveScaleR ? groundY - (int) Math.round(bowlDepthAt(dist))
						: Math.min(surf, groundY);
				// The scan reaches depth + 8 below the roof, or below gy when contained, but not
				// below minY + 1.
				int floorY = Math.max(minY + 1, (contained ? gy : roofY) - depth - 8);
				// && binds tighter than ||: flat uncontained sites and water bursts start at the
				// surface; others start just below settled ground. Both are capped at roofY.
				int y = Math.min(!rugged && !contained || waterBurst ? surf : settleY(x, z, minY) - 1, roofY);
				boolean solidSeen = false;
				while (y > floorY) {
					BlockState st = MC.getBlockState(level, MC.setPos(cursor, x, y, z));
					// Cells inside the contained cavity never count as open, so the cavity itself
					// is not refilled.
					boolean inCavity = contained && dist < cavityR
							&& Math.abs(y - gy) <= Math.sqrt(cavityR * cavityR - dist * dist);
					// Water counts as a gap only after solid rock was seen or inside the cave
					// radius, so surface water above the first solid is passed over.
					boolean open = !inCavity && (MC.isAir(st)
							|| (solidSeen || dist < caveScaleR) && MC.block(st) == Blocks.WATER);
					if (!open) {
						Block b = MC.block(st);
						if (b != Blocks.WATER) {
							// Very strong rock far enough from the burst stops the scan.
							float res = MC.resistance(b);
							// Very hard rock (1000 to below 100000) more than 0.75 cave radii away
							// by slant distance ends the scan of this column.
							if (res >= 1000 && res < 100000) {
								double dy = Math.max(1, !contained && dob <= 0 ? groundY - y : Math.abs(gy - y));
								if (Math.sqrt(dist * dist + dy * dy) > caveScaleR * 0.75) break;
							}
							solidSeen = true;
						}
						y--;
						continue;
					}
					int gapTop = y;
					int gap;
					// The gap extends through at most 24 air or water cells.
					for (gap = 0; y > minY && gap < 24; gap++, y--) {
						BlockState g = MC.getBlockState(level, MC.setPos(cursor, x, y, z));
						if (!MC.isAir(g) && MC.block(g) != Blocks.WATER) break;
					}
					BlockState roof = MC.getBlockState(level, MC.setPos(cursor, x, gapTop + 1, z));
					float roofRes = !MC.isAir(roof) && MC.block(roof) != Blocks.WATER
							? Blocks.blastRes(MC.block(roof)) : 0f;
					double dy = Math.max(1, !contained && dob <= 0 ? groundY - gapTop : Math.abs(gy - gapTop));
					double slant = Math.sqrt(dist * dist + dy * dy);
					// Stress is (caveScaleR / slant)^2.2 with slant floored at 0.4 radii, at most
					// about 7.5. Roof strength comes in tiers by blast resistance and drops by
					// 0.22 per gap cell beyond 2; collapse needs stress > 0.22 * strength. For
					// example, slant = caveScaleR and a roof of 8.5 or more over a 4-cell gap give
					// 1 > 0.22 * 4 / 1.44.
					double stress = Math.pow(caveScaleR / Math.max(slant, caveScaleR * 0.4), 2.2);
					double strength = (roofRes >= 1000f ? 12.0
							: roofRes >= 8.5f ? 4.0 : roofRes >= 6.3f ? 3.2 : roofRes >= 6.0f ? 2.5 : roofRes >= 3.0f ? 1.3 : 1.0)
							/ (1 + 0.22 * Math.max(0, gap - 2));
					boolean nearCavity = contained && dist < caveScaleR * 2.0;
					if (nearCavity || stress > 0.22 * strength) {
						for (int ox = 0; ox <= 1; ox++) {
							for (int oz = 0; oz <= 1; oz++) {
								int fx = x + ox, fz = z + oz;
								int settle = settleY(fx, fz, minY);
								for (int fy = gapTop; fy > gapTop - gap; fy--) {
									// Fills a 2×2 block of columns, matching the
									// every-second-column scan, only below settled ground. Cells
									// fill with chance 0.72, or 0.97 near a cavity, and only air
									// or water is replaced.
									if (fy < settle && rng.nextFloat() < (nearCavity ? 0.97f : 0.72f)) {
										BlockState cell = MC.getBlockState(level, MC.setPos(cursor, fx, fy, fz));
										if (MC.isAir(cell) || MC.block(cell) == Blocks.WATER) {
											float r = rng.nextFloat();
											Block rubble = r < 0.4f ? Blocks.COBBLESTONE
													: (r < 0.65f ? Blocks.BLACKSTONE
													: (r < 0.85f ? Blocks.BASALT : Blocks.COARSE_DIRT));
											MC.setBlock(level, new BlockPos(fx, fy, fz), MC.defaultState(rubble), Config.SET_FLAGS);
											modified++;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return modified;
	}

	/** Fills air below the flood level under the crater area of a chunk with water. */
	private int caveFloodChunk(int cx, int cz) {
		int modified = 0;
		double dx = (cx << 4) + 8 - gx, dz = (cz << 4) + 8 - gz;
		if (Math.sqrt(dx * dx + dz * dz) > craterR * 1.4 + 24) return 0;
		int minY = MC.minY(level);
		int x0 = cx << 4, z0 = cz << 4;
		for (int lx = 0; lx < 16; lx++) {
			for (int lz = 0; lz < 16; lz++) {
				int x = x0 + lx, z = z0 + lz;
				double ddx = (x + 0.5) - (gx + 0.5), ddz = (z + 0.5) - (gz + 0.5);
				double dist = Math.sqrt(ddx * ddx + ddz * ddz);
				if (dist >= craterR * 1.4) continue;
				// Fills from just below the lower of floodY and the bowl floor down through
				// craterD + 8 blocks, replacing only air.
				int top = Math.min(floodY, groundY - (int) Math.round(bowlDepthAt(dist))) - 1;
				int bottom = Math.max(minY + 1, top - (int) Math.round(craterD) - 8);
				for (int y = top; y > bottom; y--) {
					if (MC.isAir(MC.getBlockState(level, MC.setPos(cursor, x, y, z)))) {
						MC.setBlock(level, new BlockPos(x, y, z), MC.defaultState(Blocks.WATER), Config.SET_FLAGS);
						modified++;
					}
				}
			}
		}
		return modified;
	}

	/** Turns due magma blocks into blackstone, up to 300 per tick; entries in unloaded chunks
	 * are retried 1200 ticks later. */
	private int coolMagmaStep() {
		int cooled = 0;
		while (cooled < 300 && !magmaQueue.isEmpty()) {
			long[] entry = magmaQueue.peekFirst();
			// Stops at the first entry not yet due, so a later entry with an earlier due time
			// waits behind it.
			if (entry[1] > lifeTicks) break;
			magmaQueue.pollFirst();
			// Decodes the packPos layout: x from the top 26 bits, z from the next 26, y from the
			// low 12, each sign-extended by the shifts.
			int x = (int) (entry[0] >> 38);
			int z = (int) (entry[0] << 26 >> 38);
			int y = (int) (entry[0] << 52 >> 52);
			if (!MC.hasChunk(level, x >> 4, z >> 4)) {
				entry[1] = lifeTicks + 1200;
				magmaQueue.addLast(entry);
				continue;
			}
			// Cools only if the block is still magma; the flood may already have turned it into
			// blackstone.
			if (MC.block(MC.getBlockState(level, MC.setPos(cursor, x, y, z))) == Blocks.MAGMA) {
				MC.setBlock(level, new BlockPos(x, y, z), MC.defaultState(Blocks.BLACKSTONE), Config.SET_FLAGS);
				cooled++;
			}
		}
		return cooled;
	}

	// ---- Audit -------------------------------------------------------------

	static int auditStride = 1;

	/** After the build, re-walks the rings every few ticks and requeues chunks that were missed
	 * or still show missing damage. */
	private void auditStep() {
		if (phase < 2) return;
		if (++auditTickGate % (2 * Math.max(1, auditStride)) != 0) return;
		// The first audit resets the ring cursor; the build no longer needs it once phase is 2.
		if (!auditMode) {
			auditMode = true;
			ring = -1;
			ringChunks = new int[0];
			ringIdx = 0;
		}
		int scanned = 0;
		// At most 3500 ring positions per run. A complete pass resets ring to -1 and the next run
		// starts again from the centre.
		while (scanned < 3500) {
			if (ringIdx >= ringChunks.length) {
				ring++;
				if (ring > maxChunkRing) {
					ring = -1;
					return;
				}
				buildRing(ring);
				if (ringChunks.length == 0) continue;
			}
			int cx = ringChunks[ringIdx++], cz = ringChunks[ringIdx++];
			scanned++;
			long k = key(cx, cz);
			// Out-of-footprint chunks are marked processed, as in advanceCursor.
			if (!withinFootprint(cx, cz)) { processedChunks.add(k); continue; }
			if (!MC.hasChunk(level, cx, cz)) continue;
			if (!processedChunks.contains(k)) { lazyQueue.add(k); continue; }
			int wx = (cx << 4) + 8, wz = (cz << 4) + 8;
			double dx = wx - gx, dz = wz - gz;
			if (damageMissing(Math.sqrt(dx * dx + dz * dz), wx, wz)) {
				if (verifyOnly.size() < VERIFY_CAP) verifyOnly.add(k);
				processedChunks.remove(k);
				lazyQueue.add(k);
			}
		}
	}

	/**
	 * Top block from WORLD_SURFACE, clamped to minY..maxY; trees and water count as surface.
	 */
	private int surfaceY(int x, int z, int minY, int maxY) {
		int y = MC.getHeight(level, Heightmap.Types.WORLD_SURFACE, x, z) - 1;
		if (y < minY) y = minY;
		if (y > maxY) y = maxY;
		return y;
	}

	/**
	 * Top of the OCEAN_FLOOR heightmap, so a water column reads as its bed; clamped like surfaceY.
	 */
	private int bedY(int x, int z, int minY, int maxY) {
		int y = MC.getHeight(level, Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
		if (y < minY) y = minY;
		if (y > maxY) y = maxY;
		return y;
	}

	// ---- Flash and entity damage ---------------------------------------------

	/** Thermal flash on living entities with line of sight to the fireball, then schedules the
	 * shock wave. */
	private void flash() {
		Fx.groundZeroFx(this);
		double reach = Math.max(r1b, 64);
		// Full-height square query box that reaches at least 64 blocks even when r1b is smaller.
		AABB box = new AABB(gx - reach, MC.minY(level), gz - reach, gx + reach, MC.maxY(level), gz + reach);
		List<?> entities = MC.getEntities(level, null, box);
		// The fireball point used for distance and line of sight is 3 blocks above gy at the block
		// centre.
		Vec3 origin = new Vec3(gx + 0.5, gy + 3.0, gz + 0.5);
		for (Object o : entities) {
			if (!(o instanceof LivingEntity entity)) continue;
			double dist = Math.sqrt(entity.m_20275_(origin.f_82479_, origin.f_82480_, origin.f_82481_));
			// Skips entities beyond r1b, within 1 block, shielded by a block, or immune to fire.
			if (dist > r1b || dist < 1 || thermallyShielded(origin, entity) || MC.fireImmune(entity)) continue;
			if (dist <= r3) {
				MC.igniteEntity(entity, 8);
				MC.hurt(entity, MC.fireSource(level), 12.0f);
				continue;
			}
			if (dist <= r2b) {
				MC.igniteEntity(entity, 4);
				MC.hurt(entity, MC.fireSource(level), 6.0f);
				continue;
			}
			MC.hurt(entity, MC.fireSource(level), 2.0f);
		}
		// Arrival times for radii up to shockR; shockStep, later in the same tick, starts
		// advancing the front with them.
		arrival = Physics.arrivalTimes(wKt, shockR);
		shockPrevR = 0;
		snapshotShockTargets();
	}

	/** True when a block sits between the fireball and the entity's eyes. */
	private boolean thermallyShielded(Vec3 from, Entity entity) {
		Vec3 eye = MC.eyePos(entity);
		BlockHitResult hit = MC.clip(level,
				new ClipContext(from, eye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
		if (MC.hitType(hit) == HitResult.Type.MISS) return false;
		// A hit counts only if it lies more than 0.9 blocks short of the eyes.
		return dist(from, MC.hitLocation(hit)) < dist(from, eye) - 0.9;
	}

	private static double dist(Vec3 a, Vec3 b) {
		double dx = a.f_82479_ - b.f_82479_;
		double dy = a.f_82480_ - b.f_82480_;
		double dz = a.f_82481_ - b.f_82481_;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Runs once per fully rebuilt chunk. It applies blast damage from ground psi and the same
	 * thermal tiers as flash, but measures horizontal distance from ground zero and has no
	 * line-of-sight test; blast damage also reaches fire-immune entities.
	 */
	private void damageEntitiesIn(int cx, int cz) {
		int x0 = cx << 4, z0 = cz << 4;
		double dx = x0 + 8 - gx, dz = z0 + 8 - gz;
		// Chunks whose centre is beyond maxR + 24 are not queried.
		if (Math.sqrt(dx * dx + dz * dz) > maxR + 24) return;
		AABB box = new AABB(x0, MC.minY(level), z0, x0 + 16, MC.maxY(level), z0 + 16);
		for (Object o : MC.getEntities(level, null, box)) {
			if (!(o instanceof LivingEntity entity)) continue;
			double ex = MC.ex(entity) - gx;
			double ez = MC.ez(entity) - gz;
			double dist = Math.sqrt(ex * ex + ez * ez);
			if (dist > maxR) continue;
			float blast = Physics.entityBlastDamage(psiGround(dist));
			if (blast > 0) MC.hurt(entity, MC.explosionSource(level), blast);
			if (dist <= r1b && !MC.fireImmune(entity)) {
				if (dist <= r3) {
					MC.igniteEntity(entity, 8);
					MC.hurt(entity, MC.fireSource(level), 12.0f);
					continue;
				}
				if (dist <= r2b) {
					MC.igniteEntity(entity, 4);
					MC.hurt(entity, MC.fireSource(level), 6.0f);
					continue;
				}
				MC.hurt(entity, MC.fireSource(level), 2.0f);
			}
		}
	}

	/**
	 * Takes every entity, living or not, in a full-height square of shockR around ground zero.
	 */
	private void snapshotShockTargets() {
		double reach = shockR;
		AABB box = new AABB(gx - reach, MC.minY(level), gz - reach, gx + reach, MC.maxY(level), gz + reach);
		shockTargets = new ArrayList<>();
		for (Entity o : MC.getEntities(level, null, box)) shockTargets.add(o);
	}

	/** Advances the shock front by its arrival times and hits and pushes entities it passed
	 * this tick. */
	private void shockStep(long tick) {
		if (arrival == null || shockPrevR >= shockR) return;
		// Elapsed seconds at 20 ticks per second.
		double t = (tick - startTick) / 20.0;
		int front;
		// Moves the front outward while the next radius's arrival time has passed; for example,
		// with arrival[50] = 1.9, arrival[51] = 2.1 and t = 2.0, the front stops at 50.
		for (front = shockPrevR; front < shockR && arrival[front + 1] <= t; front++) { }
		if (front == shockPrevR) return;
		// Re-snapshots targets when the elapsed tick count is a multiple of 60 and the front
		// moved.
		if ((tick - startTick) % 60 == 0) snapshotShockTargets();
		for (Entity entity : shockTargets) {
			if (entity == null || !MC.isAlive(entity)) continue;
			double dx = MC.ex(entity) - (gx + 0.5);
			double dz = MC.ez(entity) - (gz + 0.5);
			double dy = MC.ey(entity) - gy;
			double dist = Math.sqrt(dx * dx + dz * dz + dy * dy);
			// Hits only the shell between the previous and the new front, using 3D distance from
			// ground zero.
			if (dist <= shockPrevR || dist > front) continue;
			double psi = psiGround(dist);
			float blast = Physics.entityBlastDamage(psi);
			if (blast > 0) MC.hurt(entity, MC.explosionSource(level), blast);
			// Horizontal push is min(6, 0.12 * psi) away from ground zero, and lift is min(1.5,
			// 0.35 * push); for example, psi 20 gives 2.4 and 0.84.
			double push = Math.min(6.0, psi * 0.12);
			double inv = dist < 1 ? 1 : 1 / dist;
			MC.push(entity, dx * inv * push, Math.min(1.5, push * 0.35), dz * inv * push);
			if (entity instanceof Player player) Fx.shockArrives(level, player, psi);
		}
		shockPrevR = front;
	}

	// ---- Persistence hooks -------------------------------------------------

	final boolean floodPlanned;
	final boolean waterBurst;
	final int seaY;
	public final boolean contained;
	public final double cavityR, subsidR, subsidD, surfCf;
	/** Depth of burial in blocks; 0 when the burst is at or above ground. */
	public final int dob;
	/**
	 * Set by floodStep after its last pass; the constructor sets it for water bursts and restores
	 * it on recovery.
	 */
	boolean floodDone = false;
	private boolean floodSawPending = false;
	private boolean floodSwept = false;
	/**
	 * Flood cursor offsets from ground zero, each ranging over -ir..ir.
	 */
	private int floodFX, floodFZ;
	final int floodY;
	final boolean rugged;

	/**
	 * Set on the first audit run, which resets the shared ring cursor once.
	 */
	private boolean auditMode = false;
	private int auditTickGate = 0;

	// ---- Underground collapse and magma cooling -----------------------------

	private final double caveScaleR, caveScaleD;
	private final int caveCR;
	private final ChunkBits collapseBits;
	private boolean caveSawPending = false;
	/**
	 * Cave cursor offsets in chunks; cavePhase is 0 waiting, 1 running, 3 finished.
	 */
	private int caveCx, cavePhase;

	/**
	 * Packs x into bits 38 and up, z into bits 12 to 37, and y into the low 12 bits. Decoding
	 * sign-extends each field, so y covers -2048..2047.
	 */
	static long packPos(int x, int y, int z) {
		return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
	}

	/**
	 * Entries are {packed position, lifeTicks when due}, appended in creation order.
	 */
	private final ArrayDeque<long[]> magmaQueue = new ArrayDeque<>();

	private long lifeTicks = 0;

	private int caveCz;

	private static double sq(double v) { return v * v; }
}
