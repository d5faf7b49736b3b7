package dev.norrerel.realnukes;

/**
 * Holds only static tables and formulas; the private constructor keeps it from being instantiated.
 */
public final class Physics {
    private Physics() {}

    /** Selectable yields (kt) and their display names, index for index. */
    public static final double[] YIELDS_KT = { 1, 10, 20, 100, 250, 500, 1200, 2500, 20000, 9000, 350, 70 };
    /**
     * Must stay the same length as YIELDS_KT. The list is not sorted, and 20000 and 9000 select
     * the tabulated curves below.
     */
    public static final String[] YIELD_NAMES = { "1 kt", "10 kt", "20 kt", "100 kt", "250 kt", "500 kt", "1.2 Mt", "2.5 Mt", "20 Mt", "9 Mt", "350 kt", "70 kt" };

    /** Calibration yield (kt) with its own tabulated blast, thermal and crater data. */
    public static final double W20MT = 20_000;

    /**
     * Matches within 1 kt, so 19999.5 still uses the 20 Mt tables.
     */
    private static boolean is20Mt(double yieldKt) { return Math.abs(yieldKt - W20MT) < 1; }

    // 20 Mt: peak overpressure (psi) vs. range (m), log-log interpolated.
    private static final double[] PSI_20MT = { 150, 30, 20, 10, 5, 3, 1.5, 1.0 };
    /**
     * Paired with PSI_20MT index for index. Psi falls as range grows, and logLog clamps outside
     * 150..1.0 psi.
     */
    private static final double[] RNG_20MT = { 2360, 5220, 5910, 8560, 12400, 16300, 24100, 31900 };

    // 20 Mt: thermal fluence (J/cm²) vs. range (m), log-log interpolated.
    private static final double[] Q_20MT = { 35, 11.47, 7.64, 3.82 };
    private static final double[] QRNG_20MT = { 24900, 41000, 50100, 66000 };

    /** Second calibration yield (kt) with its own tabulated blast and thermal data. */
    public static final double W9MT = 9_000;

    private static boolean is9Mt(double yieldKt) { return Math.abs(yieldKt - W9MT) < 1; }

    /**
     * Same pairing rule as the 20 Mt tables: equal lengths and at least two points.
     */
    private static final double[] PSI_9MT = { 200, 20, 5, 1 };
    private static final double[] RNG_9MT = { 1670, 4530, 9520, 24500 };

    private static final double[] Q_9MT = { 35, 12.7, 6.92, 3.61 };
    private static final double[] QRNG_9MT = { 17400, 27400, 35900, 47800 };

    // Containment depth and cavity radius (metres).
    public static double containDepth(double yieldKt) { double d = 100 * Math.cbrt(yieldKt); return yieldKt <= 20 ? d * 0.75 : d; }
    /**
     * Example: 8 kt gives 22 m. containDepth drops to 75% at or below 20 kt, so 20 kt gives about
     * 204 m and 21 kt about 276 m.
     */
    public static double cavityRadius(double yieldKt) { return 11 * Math.cbrt(yieldKt); }

    // Depth-of-burial factor vs. burial depth / containment depth, linearly interpolated.
    private static final double[] DOB_U = { 0.0, 0.10, 0.20, 0.30, 0.41, 0.50, 0.62, 0.75, 0.90, 1.00 };
    private static final double[] DOB_CF = { 1.00, 1.33, 1.62, 1.86, 2.04, 1.98, 1.72, 1.24, 0.52, 0.00 };

    public static double buriedFactor(double depthM, double yieldKt) {
        // yieldKt must be positive so the divisor is nonzero. The scan below stops at DOB_U[9] =
        // 1, since u < 1 there.
        double u = depthM / containDepth(yieldKt);
        if (u <= 0) return 1.0;
        if (u >= 1) return 0.0;
        int i = 1;
        while (DOB_U[i] < u) i++;
        double t = (u - DOB_U[i - 1]) / (DOB_U[i] - DOB_U[i - 1]);
        // Example: u = 0.35 gives t = 0.05/0.11 ≈ 0.45 and a factor of about 1.94. The peak is
        // 2.04 at u = 0.41.
        return DOB_CF[i - 1] + t * (DOB_CF[i] - DOB_CF[i - 1]);
    }

    // Log-log piecewise interpolation, clamped to the end values
    private static double logLog(double[] xs, double[] ys, double x) {
        // Works for ascending as well as descending xs.
        int n = xs.length;
        // xs must be strictly monotonic with at least two points, and all xs and ys must be
        // positive for the logarithms.
        boolean dec = xs[0] > xs[n - 1];
        if (dec ? x >= xs[0] : x <= xs[0]) return ys[0];
        if (dec ? x <= xs[n - 1] : x >= xs[n - 1]) return ys[n - 1];
        // The end checks above keep x strictly inside the table, so this scan cannot run past n -
        // 1.
        int i = 1; while (dec ? xs[i] > x : xs[i] < x) i++;
        double t = Math.log(x / xs[i - 1]) / Math.log(xs[i] / xs[i - 1]);
        return Math.exp(Math.log(ys[i - 1]) + t * Math.log(ys[i] / ys[i - 1]));
    }

    private static final double[] PSI_1KT = { 1000, 300, 100, 50, 20, 10, 5, 2, 1 };
    private static final double[] RANGE_1KT = { 40, 70, 104, 146, 225, 314, 457, 880, 1400 };
    private static final double THERMAL_FRACTION = 0.35;
    private static final double SURFACE_FACTOR = 0.6;
    private static final double ATTEN_LENGTH_M = 25_000;
    public static final double Q_WOOD_IGNITION = 35;

    /** Blast overpressure (psi) at the given range for a yield, from the cube-root scaled 1-kt curve. */
    public static double psiAt(double slantRange, double yieldKt) {
        // Log-log interpolated inside the table, power-law extrapolated beyond its last point
        double scaled = slantRange / Math.cbrt(yieldKt);
        // Scaled ranges up to 40 m saturate at 1000 psi. Only the 1-kt curve is used, even at the
        // two tabulated yields, so psiAt and rangeAtPsi are not exact inverses there.
        if (scaled <= RANGE_1KT[0]) return PSI_1KT[0];
        int n = RANGE_1KT.length;
        if (scaled >= RANGE_1KT[n - 1]) {
            // Slope of the last segment is about -1.49, so beyond 1400 scaled metres psi falls as
            // range^-1.49.
            double p = Math.log(PSI_1KT[n - 1] / PSI_1KT[n - 2]) / Math.log(RANGE_1KT[n - 1] / RANGE_1KT[n - 2]);
            return PSI_1KT[n - 1] * Math.pow(scaled / RANGE_1KT[n - 1], p);
        }
        int i = 1; while (RANGE_1KT[i] < scaled) i++;
        double t = Math.log(scaled / RANGE_1KT[i - 1]) / Math.log(RANGE_1KT[i] / RANGE_1KT[i - 1]);
        // Example: 1000 kt at 1000 m gives scaled 100, which lies between 70 and 104, and about
        // 111 psi.
        return Math.exp(Math.log(PSI_1KT[i - 1]) + t * Math.log(PSI_1KT[i] / PSI_1KT[i - 1]));
    }

    /** Slant range (m) from which the given overpressure (psi) is still reached — inverse of psiAt. */
    public static double rangeAtPsi(double psi, double yieldKt) {
        if (is20Mt(yieldKt)) return logLog(PSI_20MT, RNG_20MT, psi);
        if (is9Mt(yieldKt)) return logLog(PSI_9MT, RNG_9MT, psi);
        double cbrtY = Math.cbrt(yieldKt);
        int n = PSI_1KT.length;
        if (psi >= PSI_1KT[0]) return RANGE_1KT[0] * cbrtY;
        if (psi <= PSI_1KT[n - 1]) {
            // Exponent is about -0.67. Example: 0.5 psi at 1 kt gives 1400 × 2^0.67 ≈ 2230 m.
            double p = Math.log(RANGE_1KT[n - 1] / RANGE_1KT[n - 2]) / Math.log(PSI_1KT[n - 1] / PSI_1KT[n - 2]);
            return RANGE_1KT[n - 1] * Math.pow(psi / PSI_1KT[n - 1], p) * cbrtY;
        }
        int i = 1; while (PSI_1KT[i] > psi) i++;
        double t = Math.log(psi / PSI_1KT[i - 1]) / Math.log(PSI_1KT[i] / PSI_1KT[i - 1]);
        return Math.exp(Math.log(RANGE_1KT[i - 1]) + t * Math.log(RANGE_1KT[i] / RANGE_1KT[i - 1])) * cbrtY;
    }

    // Crater radius (m): fixed value for the 20 Mt yield, cube-root scaled otherwise.
    public static double craterRadius(double yieldKt) { return is20Mt(yieldKt) ? 520 : 19.3 * Math.cbrt(yieldKt); }

    /** Apparent depth (m) of the crater bowl. */
    public static double craterDepth(double yieldKt) { return is20Mt(yieldKt) ? 251 : 9.24 * Math.cbrt(yieldKt); }

    /**
     * Same value as ejectaRadius, and lipHeightAt uses this 2 × crater radius as its outer edge.
     */
    public static double lipRadius(double yieldKt) { return craterRadius(yieldKt) * 2; }

    public static double lipHeight(double yieldKt) { return craterDepth(yieldKt) * 0.25; }

    public static double ejectaRadius(double yieldKt) { return craterRadius(yieldKt) * 2; }

    /** Lip height (m above plane level) at horizontal distance d from zero: rises linearly from
     *  the crater rim to a crest at 18% of the way to the ejecta edge, then falls linearly.
     *  0 outside that ring. */
    public static double lipHeightAt(double d, double yieldKt) {
        double cr = craterRadius(yieldKt);
        if (d <= cr || d >= 2 * cr) return 0;
        double u = (d - cr) / cr; // 0 at the crater rim .. 1 at the ejecta edge
        double hLip = lipHeight(yieldKt);
        double crest = 0.18;      // crest close to the rim
        // 0.18 + 0.82 = 1, so the profile is 0 at both edges and continuous at the crest. Example:
        // at 1000 kt the crater is 193 m and the crest is 23.1 m high at about 228 m.
        return u < crest ? hLip * (u / crest) : hLip * (1 - (u - crest) / 0.82);
    }

    /** Crater floor depth (m below plane level) at distance d from zero. Parabolic bowl. */
    public static double craterDepthAt(double d, double yieldKt) {
        double cr = craterRadius(yieldKt), hCrat = craterDepth(yieldKt);
        if (d >= cr) return 0;
        double k = d / cr; // 0 centre .. 1 crater rim
        // Example: halfway to the rim the floor is 75% of craterDepth.
        return hCrat * (1 - k * k);
    }

    /** Thermal fluence (J/cm²) at the given range for a yield. */
    public static double thermalAt(double slantRange, double yieldKt) {
        // Clamped to 1 m so the inverse-square term never divides by zero. It uses 0.21 of the
        // yield (not THERMAL_FRACTION) with 1e12 J per kt, and r100 turns metres into centimetres
        // for J/cm². Example: 1000 kt at 10 km gives about 11 J/cm².
        if (slantRange < 1) slantRange = 1;
        double eJoules = 0.21 * yieldKt * 1e12;
        double r100 = slantRange * 100;
        return eJoules * Math.exp(-slantRange / ATTEN_LENGTH_M) / (4 * Math.PI * r100 * r100);
    }

    /** Height divided by the cube root of the yield. */
    public static double scaledHeight(double maxHeightAt1kt, double yieldKt) {
        return maxHeightAt1kt / Math.cbrt(yieldKt);
    }

    /** Crater factor: 1.0 up to 12, fading linearly to 0 at 40. */
    public static double craterFactor(double d) {
        if (d <= 12) return 1;
        if (d >= 40) return 0;
        // Example: d = 26 gives 0.5.
        return 1 - (d - 12) / 28;
    }
    /** Blast efficiency: rises from 1.0 at 12 to 2.2 at 180, then falls to a floor of 0.7 by 420. */
    public static double blastEfficiency(double d) {
        if (d <= 12) return 1;
        // Continuous at 180 (value 2.2) and at 420, where the fall ends at exactly 0.7.
        if (d <= 180) return 1 + 1.2 * (d - 12) / 168;
        if (d <= 420) return Math.max(0.7, 2.2 - 1.5 * (d - 180) / 240);
        return 0.7;
    }

    /** Slant range (m) where the thermal fluence falls to the given value (inverse of thermalAt).
     *  Without {@code fire} this is {@link #rangeAtThermal(double,double)}. With {@code fire}, the
     *  tabulated yields are divided by sqrt(SURFACE_FACTOR), and other yields are solved by
     *  bisection using the full thermal fraction. */
    public static double rangeAtThermal(double flux, double yieldKt, boolean fire) {
        if (!fire) return rangeAtThermal(flux, yieldKt);
        // sqrt(0.6) ≈ 0.775, so tabulated ranges grow by about 29%.
        if (is20Mt(yieldKt)) return logLog(Q_20MT, QRNG_20MT, flux) / Math.sqrt(SURFACE_FACTOR);
        if (is9Mt(yieldKt)) return logLog(Q_9MT, QRNG_9MT, flux) / Math.sqrt(SURFACE_FACTOR);
        // No table — solve the attenuated inverse-square form by bisection.
        double eJoules = THERMAL_FRACTION * yieldKt * 1e12; double lo = 1, hi = 200_000;
        // 60 halvings of 1..200000 m leave a negligible interval. A flux outside that span returns
        // a value at the nearer bound.
        for (int i = 0; i < 60; i++) {
            double mid = (lo + hi) / 2;
            double f = eJoules * Math.exp(-mid / ATTEN_LENGTH_M) / (4 * Math.PI * mid * mid * 1e4);
            if (f > flux) lo = mid; else hi = mid; // flux falls with distance: bisect onto f(mid)==flux
        }
        return (lo + hi) / 2;
    }
    /**
     * Fixed-point inverse of thermalAt's formula, and flux must be positive. The first guess
     * ignores attenuation, and 12 iterations refine it.
     */
    public static double rangeAtThermal(double flux, double yieldKt) {
        // For the calibration yields use the tabulated data
        if (is20Mt(yieldKt)) return logLog(Q_20MT, QRNG_20MT, flux);
        if (is9Mt(yieldKt)) return logLog(Q_9MT, QRNG_9MT, flux);

        // For other yields, invert the forward formula by fixed-point iteration
        double eJoules = 0.21 * yieldKt * 1e12;
        double r = Math.sqrt(eJoules / (4 * Math.PI * flux)) / 100;
        for (int i = 0; i < 12; i++) r = Math.sqrt(eJoules * Math.exp(-r / ATTEN_LENGTH_M) / (4 * Math.PI * flux)) / 100;
        return r;
    }

    /** Pressure curves for the 1st/2nd/3rd reflection: 2, 4 and 6 times z^0.068. */
    public static double q1st(double zMeters) { return 2.0 * Math.pow(zMeters, 0.068); }
    public static double q2nd(double zMeters) { return 4.0 * Math.pow(zMeters, 0.068); }
    public static double q3rd(double zMeters) { return 6.0 * Math.pow(zMeters, 0.068); }

    /** Shock front speed (m/s) for the given peak overpressure (psi). */
    public static double shockSpeed(double psi) {
        // (γ+1)/(2γ) = 6/7 for γ = 1.4, and pAtm is one atmosphere in psi. Example: 14.696 psi
        // gives about 464 m/s.
        final double c0 = 340.29, pAtm = 14.696;
        return c0 * Math.sqrt(1 + (6.0 * psi) / (7.0 * pAtm));
    }
    /** Cumulative shock arrival times (s), one entry per block of distance 1..maxDistance. */
    public static float[] arrivalTimes(double yieldKt, int maxDistance) {
        // Index 0 stays 0, and each block counts as 1 m passed to psiAt. Far out, each block adds
        // about 2.9 ms. A negative maxDistance throws NegativeArraySizeException.
        float[] t = new float[maxDistance + 1];
        double acc = 0;
        for (int d = 1; d <= maxDistance; d++) {
            acc += 1.0 / shockSpeed(psiAt(d, yieldKt));
            t[d] = (float) acc;
        }
        return t;
    }

    /** Highest block resistance the given overpressure (psi) can still destroy. */
    public static float maxResistanceAt(double psi) {
        // Thresholds are checked in descending order, so the first match wins. structureCapAt uses
        // the same bands.
        if (psi >= 150) return 1250f; // saturated: above every block
        if (psi >= 30) return 9.5f;
        if (psi >= 10) return 6.5f;
        if (psi >= 5) return 6.2f;
        if (psi >= 3) return 4.3f;
        if (psi >= 1.5) return 3.05f;
        if (psi >= 1.0) return 0.35f;
        return 0f;
    }

    /** Structure destruction cap for the given overpressure (psi). */
    public static int structureCapAt(double psi) {
        if (psi >= 150) return 384;
        if (psi >= 30) return 160;
        if (psi >= 10) return 128;
        if (psi >= 5) return 96;
        if (psi >= 3) return 64;
        if (psi >= 1.5) return 16;
        if (psi >= 1.0) return 3;
        return 0;
    }

    /** Entity blast damage: none below 1.2 psi, then 3.2 per psi above 1, capped at 60. */
    public static float entityBlastDamage(double psi) {
        // At 1.2 psi damage jumps straight to 0.64, and the linear part reaches 60 at 19.75 psi.
        if (psi < 1.2) return 0f;
        if (psi >= 20) return 60.0f;
        return (float) Math.min(60.0, (psi - 1.0) * 3.2);
    }
}
