/*
 * Parses a version-constraint string once and then tests concrete Maven version strings against
 * it. parse picks one constraint type from the string's prefix or shape and stores precomputed
 * bounds. matches reduces the concrete version to integer components and compares them against
 * those bounds. Bounds and versions are packed into a long by encode from their first three
 * components, so every bounded comparison is a single numeric test. Instances are immutable once
 * built.
 */
package raltetia.AntiCaps.mlib.classes.dependencies;

/**
 * A <b>small custom version matcher</b> — deliberately <b>no semver</b>.
 *
 * <p>Maven artifact versions ({@code 4.26.1}, {@code 1.0.0-redis-4-alpha.19},
 * {@code 2.27.0-rc.4}, {@code 3.4}) do not follow semver, so this matcher operates on a few
 * raw, well-understood styles and compares dot-separated numeric components in order.</p>
 *
 * <h3>Supported constraints</h3>
 * <ul>
 *   <li>{@code "default"} / {@code "*"} / {@code "all"} — matches every version.</li>
 *   <li>{@code "4.26.1"} — an <b>exact</b> prefix match: the concrete version's leading
 *       components must equal the declared ones (so {@code 4.26} matches {@code 4.26.1}).</li>
 *   <li>{@code ">=3.0.0"} / {@code "3.0.0+"} — at least {@code 3.0.0} (inclusive).</li>
 *   <li>{@code ">2.0"}    — greater than {@code 2.0}, with missing components treated as
 *       {@code 999} (exclusive).</li>
 *   <li>{@code "<=5.0"}   — at most {@code 5.0}, with missing components treated as
 *       {@code 999} (inclusive).</li>
 *   <li>{@code "<4.0"}    — less than {@code 4.0} (exclusive).</li>
 *   <li>{@code "4.0-5.0"} — inclusive range; missing components of the upper bound default
 *       to {@code 999}.</li>
 * </ul>
 *
 * <p>Comparison uses the first three dot-separated integer components. Non-numeric parts of a
 * component (e.g. the {@code -redis-4-alpha} part) are ignored; only leading digits count.</p>
 */
public final class VersionConstraint {

    /** Kind of constraint; bounds are stored as packed components for fast comparison. */
    private final Type type;
    /**
     * Holds the components in the order they were declared; a shorter array matches more versions.
     */
    private final int[] exactComponents; // for EXACT
    /**
     * For GTE and RANGE this is the inclusive lower bound, and for LT it is the exclusive upper
     * bound.
     */
    private final long lowFloor;         // for GTE / LT / RANGE
    /**
     * Built by ceil with 999 in missing slots, so a shorter bound covers every patch release. For
     * example, <=5.0 gives 5000999, which includes 5.0.7.
     */
    private final long highCeil;         // for LTE / GT / RANGE

    private enum Type { ALWAYS, EXACT, GTE, GT, LTE, LT, RANGE }

    private VersionConstraint(Type type, int[] exact, long low, long high) {
        this.type = type;
        this.exactComponents = exact;
        this.lowFloor = low;
        this.highCeil = high;
    }

    /**
     * Parse a constraint string. See the class docs for the accepted grammar.
     *
     * @param constraint raw constraint, e.g. {@code ">=3.0.0"}
     * @return parsed matcher
     * @throws IllegalArgumentException if the constraint string is null
     */
    public static VersionConstraint parse(String constraint) {
        if (constraint == null) throw new IllegalArgumentException("Version constraint cannot be null");
        String raw = constraint.trim();
        String lower = raw.toLowerCase();

        if (lower.equals("default") || lower.equals("*") || lower.equals("all")) {
            return new VersionConstraint(Type.ALWAYS, null, 0, 0);
        }

        // The + suffix is checked first, so 3.0.0+ gives GTE with a floor of 3000000.
        if (raw.endsWith("+")) {
            return new VersionConstraint(Type.GTE, null, floor(raw.substring(0, raw.length() - 1)), 0);
        }
        // The two-character operators must be tested before > and <, or >=3 would be read as >
        // with the bound =3.
        if (raw.startsWith(">=")) {
            return new VersionConstraint(Type.GTE, null, floor(raw.substring(2)), 0);
        }
        if (raw.startsWith("<=")) {
            return new VersionConstraint(Type.LTE, null, 0, ceil(raw.substring(2)));
        }
        if (raw.startsWith(">")) {
            // >2.0 uses the ceiling 2000999, so 2.0.5 (2000005) fails and 2.1.0 (2001000) passes,
            // which excludes the whole 2.0 line.
            return new VersionConstraint(Type.GT, null, 0, ceil(raw.substring(1)));
        }
        if (raw.startsWith("<")) {
            // <4.0 uses the floor 4000000, so 3.9.9 (3009009) matches and 4.0.0 does not.
            return new VersionConstraint(Type.LT, null, floor(raw.substring(1)), 0);
        }

        // Inclusive range "A-B".
        int dash = raw.indexOf('-');
        // The first dash splits the string, so 4.0-5.0 gives a floor of 4000000 and a ceiling of
        // 5000999. A leading dash, where dash is 0, is not treated as a range, and neither is a
        // dash that starts a pre-release suffix such as 2.27.0-rc.4.
        if (dash > 0 && dash + 1 < raw.length() && Character.isDigit(raw.charAt(dash + 1))) {
            return new VersionConstraint(Type.RANGE, null,
                    floor(raw.substring(0, dash)), ceil(raw.substring(dash + 1)));
        }

        // Otherwise treat as an exact prefix version (e.g. "4.26.1" matches 4.26.1).
        return new VersionConstraint(Type.EXACT, components(raw), 0, 0);
    }

    /**
     * @param concrete a real Maven version string (e.g. {@code 4.26.1})
     * @return whether it satisfies this constraint
     */
    public boolean matches(String concrete) {
        // The concrete version is packed once here and used by every bounded case; EXACT compares
        // the raw component array instead.
        int[] c = components(concrete);
        long packed = encode(c);

        switch (type) {
            case ALWAYS:
                return true;
            case EXACT: {
                // Exact prefix: every declared component must be present and equal.
                for (int i = 0; i < exactComponents.length; i++) {
                    // For example, 4.26 matches 4.26.1 but not 4, because the concrete version
                    // runs out of components before the second declared one.
                    if (i >= c.length || c[i] != exactComponents[i]) return false;
                }
                return true;
            }
            case GTE:  return packed >= lowFloor;
            case GT:   return packed > highCeil;   // ceiling acts as the exclusive lower bound
            case LTE:  return packed <= highCeil;
            case LT:   return packed < lowFloor;   // floor acts as the exclusive upper bound
            case RANGE:return packed >= lowFloor && packed <= highCeil;
            default:   return false;
        }
    }

    /** Pack a version's first components into a {@code long} for cheap comparison. */
    private static long floor(String version) {
        return encode(components(version));
    }

    /** Like {@link #floor} but missing components default to 999. */
    private static long ceil(String version) {
        int[] parts = components(version);
        // Each missing slot becomes 999 rather than 0. For example, 5 gives [5, 999, 999], which
        // encodes to 5999999.
        int[] padded = new int[]{
                parts.length > 0 ? parts[0] : 999,
                parts.length > 1 ? parts[1] : 999,
                parts.length > 2 ? parts[2] : 999,
        };
        return encode(padded);
    }

    /**
     * Encode up to the first three numeric components into a sortable {@code long}.
     * <p>Layout: major*1e6 + minor*1e3 + patch. Comparing packed longs is then a
     * single arithmetic comparison.</p>
     */
    private static long encode(int[] parts) {
        long major = parts.length > 0 ? parts[0] : 0;
        long minor = parts.length > 1 ? parts[1] : 0;
        long patch = parts.length > 2 ? parts[2] : 0;
        // Each lower component gets three decimal digits. For example, 4.26.1 encodes to 4026001,
        // and components after the third do not affect the result.
        return major * 1_000_000L + minor * 1_000L + patch;
    }

    /** Split "3.0.0" into {@code [3, 0, 0]}; pre-release / alpha suffixes are tolerated. */
    private static int[] components(String version) {
        // For example, 1.0.0-redis-4-alpha.19 splits into 1, 0, 0-redis-4-alpha and 19, which
        // gives [1, 0, 0, 19].
        String[] tokens = version.trim().split("\\.");
        int[] out = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            String tok = tokens[i];
            // Components like "19-alpha" contribute their leading digits; the rest are ignored.
            int j = 0;
            while (j < tok.length() && Character.isDigit(tok.charAt(j))) j++;
            // A token with no leading digits, such as rc, counts as 0.
            out[i] = j == 0 ? 0 : Integer.parseInt(tok.substring(0, j));
        }
        return out;
    }
}
