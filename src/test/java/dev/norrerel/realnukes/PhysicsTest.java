/*
 * Checks the blast's rules as plain static calls, with no server: the pressure and thermal range
 * curves must invert each other, the buried-burst factor must follow its depth profile, and
 * tabulated yields must interpolate log-log and clamp at their ends. It also checks that
 * Detonation's chunk bitsets and packed chunk and block positions round-trip. Expected values are
 * worked out by hand and compared within a tolerance.
 */
package dev.norrerel.realnukes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules the blast rests on: Physics' curves and Detonation's bookkeeping. */
class PhysicsTest {
    @Test
    void psiAtAndRangeAtPsiAgreeOnTheCurveBeyondItAndWhereTheySaturate() {
        // Yields span small, medium and very large bursts, so each curve segment is crossed at
        // several scales.
        for (double kt : new double[]{1, 20, 1200}) {
            for (double psi : new double[]{1000, 300, 42, 5, 1.2, 1, 0.3}) {
                // Pressure must come back from its own range to within a relative 1e-9, including
                // the 1000 psi case where the curve saturates.
                assertEquals(psi, Physics.psiAt(Physics.rangeAtPsi(psi, kt), kt), psi * 1e-9, kt + " kt, " + psi + " psi");
            }
        }
        // At 10 m from 1 kt the pressure is held at its 1000 psi ceiling.
        assertEquals(1000, Physics.psiAt(10, 1));
        // A pressure above the ceiling still maps to a range: 5000 psi at 8 kt gives 80 m, which
        // is 40 m times cbrt(8) = 2.
        assertEquals(80, Physics.rangeAtPsi(5000, 8), 1e-9);
    }

    @Test
    void thermalRangeInvertsTheFluence() {
        for (double kt : new double[]{1, 100, 1200}) {
            for (double q : new double[]{35, 6, 2}) {
                // The thermal round-trip is held only to a relative 1e-3, far looser than
                // pressure.
                assertEquals(q, Physics.thermalAt(Physics.rangeAtThermal(q, kt), kt), q * 1e-3, kt + " kt, " + q + " J/cm2");
            }
        }
    }

    @Test
    void buriedFactorPeaksAtFourTenthsOfTheContainmentDepthAndVanishesThere() {
        // At zero or negative depth the burst counts as surface, factor 1.
        assertEquals(1, Physics.buriedFactor(0, 1));
        assertEquals(1, Physics.buriedFactor(-5, 1));
        assertEquals(2.04, Physics.buriedFactor(0.41 * Physics.containDepth(1), 1), 1e-9);
        // At 0.35 of the containment depth the factor is interpolated between 1.86 at 0.30 and
        // 2.04 at 0.41: 1.86 + 0.18 × 0.05 / 0.11.
        assertEquals(1.86 + 0.18 * 0.05 / 0.11, Physics.buriedFactor(0.35 * Physics.containDepth(1), 1), 1e-9);
        assertEquals(0, Physics.buriedFactor(Physics.containDepth(1), 1));
        // At or below 20 kt the containment depth is three quarters of 100 m per cube-root kt.
        assertEquals(75 * Math.cbrt(20), Physics.containDepth(20), 1e-9);
        assertEquals(100 * Math.cbrt(21), Physics.containDepth(21), 1e-9);
        // At 20 kt the depth is 75 × cbrt(20), about 203.6 m, so 150 m is about 0.737 of it,
        // between 1.72 at 0.62 and 1.24 at 0.75.
        assertEquals(1.72 + (1.24 - 1.72) * (150 / Physics.containDepth(20) - 0.62) / 0.13, Physics.buriedFactor(150, 20), 1e-9);
    }

    @Test
    void tabulatedYieldsInterpolateLogLogAndClampToTheirEnds() {
        // Past the table's top pressure the range clamps to its nearest end rather than
        // extrapolating.
        assertEquals(2360, Physics.rangeAtPsi(1000, 20000));
        assertEquals(31900, Physics.rangeAtPsi(0.2, 20000));
        assertEquals(12400, Physics.rangeAtPsi(5, 20000), 1e-9);
        // Halfway between 30 and 20 psi in log terms must land halfway between 5220 and 5910 m in
        // log terms, which is the geometric mean of each pair.
        assertEquals(Math.sqrt(5220 * 5910.0), Physics.rangeAtPsi(Math.sqrt(30 * 20.0), 20000), 1e-6);
        assertEquals(1670, Physics.rangeAtPsi(500, 9000));
        assertEquals(24500, Physics.rangeAtPsi(0.5, 9000));
        assertEquals(17400, Physics.rangeAtThermal(100, 9000));
        assertEquals(47800, Physics.rangeAtThermal(1, 9000));
        // With the extra flag set, the 1 J/cm2 range at 20000 kt is 66000 m divided by sqrt(0.6),
        // about 85200 m.
        assertEquals(66000 / Math.sqrt(0.6), Physics.rangeAtThermal(1, 20000, true), 1e-9);
    }

    @Test
    void chunkBitsAddRemoveAndImportIntoOtherRadii() {
        Detonation.ChunkBits b = new Detonation.ChunkBits(-3, 5, 2); // chunks -5..-1 by 3..7
        b.add(Detonation.key(-1, 3));
        b.add(Detonation.key(-5, 7));
        b.add(Detonation.key(-2, 4));
        b.add(Detonation.key(0, 5)); // outside: ignored
        assertTrue(b.contains(Detonation.key(-1, 3)) && b.contains(Detonation.key(-5, 7)));
        assertFalse(b.contains(Detonation.key(0, 5)) || b.contains(Detonation.key(-3, 5)));
        b.remove(Detonation.key(-1, 3));
        // A second remove of the same key must change nothing.
        b.remove(Detonation.key(-1, 3));
        assertFalse(b.contains(Detonation.key(-1, 3)));
        assertTrue(b.contains(Detonation.key(-5, 7)));

        // Re-centred into a narrower grid, what falls outside it is dropped.
        Detonation.ChunkBits narrow = new Detonation.ChunkBits(-3, 5, 1);
        // Importing takes the radius the words were written with; the narrow grid covers chunks
        // -4..-2 by 4..6, so (-2, 4) stays and (-5, 7) falls out.
        narrow.importFrom(2, b.words());
        assertTrue(narrow.contains(Detonation.key(-2, 4)));
        assertFalse(narrow.contains(Detonation.key(-5, 7)) || narrow.contains(Detonation.key(-1, 3)));

        // A full grid of several words imports its square and none of its padding bits.
        Detonation.ChunkBits full = new Detonation.ChunkBits(0, 0, 5);
        // An 11 by 11 grid holds 121 chunks, more than one 64-bit word.
        full.fill();
        Detonation.ChunkBits wide = new Detonation.ChunkBits(0, 0, 40);
        wide.importFrom(5, full.words());
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                // Only the 11 by 11 square around the centre may be set in the wider grid, with no
                // spill from bits past the square's end.
                assertEquals(Math.abs(x) <= 5 && Math.abs(z) <= 5, wide.contains(Detonation.key(x, z)), x + " " + z);
            }
        }
    }

    @Test
    void chunkKeysAndPackedPositionsRoundTrip() {
        long k = Detonation.key(3, -2);
        // Chunk x goes in the high 32 bits and z in the low 32, so z = -2 fills the low word
        // without touching x.
        assertEquals(0x00000003_FFFFFFFEL, k);
        assertEquals(3, (int) (k >> 32));
        assertEquals(-2, (int) k);
        assertEquals(0xFFFFFFFF_00000000L, Detonation.key(-1, 0));

        // Unpacked as coolMagmaStep does: x from the top 26 bits, z from the middle 26, y from the low 12.
        for (int[] p : new int[][]{{0, -64, 0}, {-33554432, -2048, 33554431}, {123456, 319, -98765}, {-1, -1, -1}}) {
            // The cases cover zero, the least and greatest 26-bit x and z, the least 12-bit y and
            // -1 in every field, each sign-extended by shifting left and then arithmetically
            // right.
            long v = Detonation.packPos(p[0], p[1], p[2]);
            assertArrayEquals(p, new int[]{(int) (v >> 38), (int) (v << 52 >> 52), (int) (v << 26 >> 38)});
        }
    }
}
