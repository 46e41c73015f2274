package build.plinto.config

/**
 * A subset of node-semver: parses versions and ranges (caret, tilde, X-ranges, hyphen ranges and
 * `||` alternatives) and picks the newest version matching a range.
 */
internal object NpmVersions {

    data class Version(
        val major: Long,
        val minor: Long,
        val patch: Long,
        val prerelease: List<String>,
    ) : Comparable<Version> {
        /**
         * Build metadata is never stored, so versions differing only after `+` compare equal.
         */
        override fun compareTo(other: Version): Int =
            compareValuesBy(this, other, Version::major, Version::minor, Version::patch)
                .let { if (it != 0) it else comparePrerelease(prerelease, other.prerelease) }

        override fun toString(): String =
            "$major.$minor.$patch" + if (prerelease.isEmpty()) "" else "-${prerelease.joinToString(".")}"

        /** Release line: the major version, or `0.minor` / `0.0.patch` while major is 0. */
        val line: String
            get() = when {
                // For example, 1.4.2 gives "1", 0.3.1 gives "0.3" and 0.0.7 gives "0.0.7".
                major > 0 -> major.toString()
                minor > 0 -> "0.$minor"
                else -> "0.0.$patch"
            }
    }

    fun parse(text: String): Version? {
        // `=` is stripped before `v`, so `=v1.2.3` parses but `v=1.2.3` does not.
        val match = VERSION.matchEntire(text.trim().removePrefix("=").removePrefix("v")) ?: return null
        val (major, minor, patch, prerelease) = match.destructured
        return Version(
            major.toLong(),
            minor.toLong(),
            patch.toLong(),
            if (prerelease.isEmpty()) emptyList() else prerelease.split('.'),
        )
    }

    /**
     * True when [version] satisfies the node-semver [range]. A release satisfies when it falls in
     * at least one `||` alternative and, per node-semver, a pre-release is matched only by a range
     * that opts into that exact major.minor.patch line with its own pre-release.
     */
    fun satisfies(version: String, range: String): Boolean {
        val target = parse(version) ?: return false
        val alternatives = ranges(range) ?: return false
        return alternatives.any { comparators ->
            comparators.all { it.test(target) } && prereleaseAllowed(target, comparators)
        }
    }

    /** True when [range] parses as a semver range. */
    fun isRange(range: String): Boolean = ranges(range) != null

    /** Newest release in [versions] satisfying [range], or null when none does. */
    fun newest(versions: Collection<String>, range: String): String? =
        versions.filter { satisfies(it, range) }.maxByOrNull { parse(it)!! }

    /** A pre-release is matched only by a comparator that opts into the same X-Y-Z line with its own pre-release. */
    private fun prereleaseAllowed(target: Version, comparators: List<Bound>): Boolean =
        target.prerelease.isEmpty() ||
            comparators.any {
                // An internal upper limit such as `<2.0.0-0` needs no exclusion here: no 2.0.0
                // pre-release passes its own test, while a written `>=1.2.3-0` must let 1.2.3-alpha in.
                it.version.prerelease.isNotEmpty() &&
                    it.version.major == target.major &&
                    it.version.minor == target.minor &&
                    it.version.patch == target.patch
            }

    /** Each `||` alternative, as its list of bounds; null when any part is not a semver range. */
    private fun ranges(range: String): List<List<Bound>>? =
        range.split("||").map { comparators(it.trim()) ?: return null }

    // --- internals ---

    private val LOWEST = listOf("0")

    // node-semver's numeric identifiers carry no leading zero (so `0` alone, and `[1-9][0-9]*`).
    private const val NUMBER = """0|[1-9][0-9]*"""
    private val VERSION =
        Regex("""($NUMBER)\.($NUMBER)\.($NUMBER)(?:-([0-9A-Za-z.-]+))?(?:\+[0-9A-Za-z.-]+)?""")
    private val PARTIAL =
        Regex("""($NUMBER|[xX*])?(?:\.($NUMBER|[xX*]))?(?:\.($NUMBER|[xX*]))?(?:-([0-9A-Za-z.-]+))?(?:\+[0-9A-Za-z.-]+)?""")
    /**
     * Two-character operators come first so `<=` is not read as `<` with `=1.0` left over.
     */
    private val OPERATOR = Regex("""^(<=|>=|~>|<|>|=|\^|~)""")

    private class Bound(val operator: String, val version: Version) {
        fun test(other: Version): Boolean {
            val compare = other.compareTo(version)
            return when (operator) {
                "<" -> compare < 0
                "<=" -> compare <= 0
                ">" -> compare > 0
                ">=" -> compare >= 0
                else -> compare == 0 // "=" or bare
            }
        }
    }

    /** A possibly partial version as written in a range: missing or `x`/`*` parts stay null. */
    private class Partial(
        val major: Long?,
        val minor: Long?,
        val patch: Long?,
        val prerelease: List<String>,
    ) {
        val isFull: Boolean get() = patch != null
        fun full() = Version(major!!, minor!!, patch!!, prerelease)
        fun floor() = Version(major ?: 0, minor ?: 0, patch ?: 0, prerelease)
        /**
         * Null when major is a wildcard, leaving the range without a lower bound.
         */
        fun lower() = major?.let { Bound(">=", floor()) }

        /** Upper bound for an X-range left open below the patch (`1.x`, `1.2.x`). */
        fun upperInclusive(): Bound? = when {
            major == null -> null
            // Ending at `-0` keeps pre-releases of the next line out: `1.x` becomes `<2.0.0-0`, so
            // `2.0.0-alpha` fails.
            minor == null -> Bound("<", Version(major + 1, 0, 0, LOWEST))
            patch == null -> Bound("<", Version(major, minor + 1, 0, LOWEST))
            else -> Bound("<=", full())
        }

        /** Bound for a `>` comparator; an X-range rounds up to the next boundary. */
        fun next(): Bound = when {
            // `>*` asks for something above every version, so this bound matches nothing.
            major == null -> Bound("<", Version(0, 0, 0, LOWEST))
            // `>1` means `>=2.0.0`; the next branch turns `>1.2` into `>=1.3.0`.
            minor == null -> Bound(">=", Version(major + 1, 0, 0, emptyList()))
            else -> Bound(">=", Version(major, minor + 1, 0, emptyList()))
        }

        fun caretUpper(): Bound? = when {
            major == null -> null
            // `^0.2.3` gives `<0.3.0-0` and `^0.0.3` gives `<0.0.4-0`, while `^0.0` (no patch)
            // widens to `<0.1.0-0`.
            major <= 0 && minor != null -> when {
                minor <= 0 && patch != null -> Bound("<", Version(0, 0, patch + 1, LOWEST))
                else -> Bound("<", Version(0, minor + 1, 0, LOWEST))
            }
            else -> Bound("<", Version(major + 1, 0, 0, LOWEST))
        }

        fun tildeUpper(): Bound? = when {
            major == null -> null
            minor == null -> Bound("<", Version(major + 1, 0, 0, LOWEST))
            else -> Bound("<", Version(major, minor + 1, 0, LOWEST))
        }
    }

    private fun comparators(text: String): List<Bound>? {
        // This bound has no pre-release, so an empty or wildcard range still rejects every
        // pre-release.
        if (text.isEmpty() || text == "*" || text.lowercase() == "x") {
            return listOf(Bound(">=", Version(0, 0, 0, emptyList())))
        }
        // X - Y: an inclusive range across a partial upper bound.
        HYPHEN.matchEntire(text)?.let { match ->
            val lower = partial(match.groupValues[1]) ?: return null
            val upper = partial(match.groupValues[2]) ?: return null
            return listOfNotNull(lower.lower(), upper.upperInclusive())
        }
        // Allow spaces between an operator and its version (`>= 1.0`), but tokenize comparators apart.
        val spaced = text.replace(Regex("""(<=|>=|<|>|=|\^|~)\s+"""), "$1")
        // The `return null` inside the lambda leaves the function, so one bad token rejects the
        // whole alternative.
        return spaced.split(Regex("""\s+""")).filter { it.isNotEmpty() }.flatMap { comparator(it) ?: return null }
    }

    private fun comparator(token: String): List<Bound>? {
        val operator = OPERATOR.find(token)?.value.orEmpty()
        val partial = partial(token.removePrefix(operator)) ?: return null
        return when (operator) {
            "<" -> listOf(if (partial.isFull) Bound("<", partial.full()) else Bound("<", partial.floor().withLowest()))
            ">" -> listOf(if (partial.isFull) Bound(">", partial.full()) else partial.next())
            "<=" -> listOfNotNull(if (partial.isFull) Bound("<=", partial.full()) else partial.upperInclusive() ?: Bound(">=", Version(0, 0, 0, emptyList())))
            ">=" -> listOf(partial.lower() ?: Bound(">=", Version(0, 0, 0, emptyList())))
            "=", "" -> if (partial.isFull) listOf(Bound("=", partial.full()))
                       else listOfNotNull(partial.lower(), partial.upperInclusive())
            "^" -> listOfNotNull(partial.lower(), partial.caretUpper())
            "~", "~>" -> listOfNotNull(partial.lower(), partial.tildeUpper())
            else -> null
        }
    }

    /** Lowest version at the same numeric version — keeps `<1.2` from matching `1.2.0-alpha`. */
    private fun Version.withLowest() = if (prerelease.isEmpty()) copy(prerelease = LOWEST) else this

    private fun partial(text: String): Partial? {
        val match = PARTIAL.matchEntire(text.trim().removePrefix("v")) ?: return null
        val (major, minor, patch, prerelease) = match.destructured
        val majorValue = partialPart(major)
        // Once a part is a wildcard, later parts are dropped: `x.2.3` is read as fully open.
        val minorValue = partialPart(minor).takeIf { majorValue != null }
        val patchValue = partialPart(patch).takeIf { minorValue != null }
        // A pre-release is kept only on a complete X.Y.Z.
        val prereleaseValue = if (prerelease.isNotEmpty() && patchValue != null) prerelease else ""
        return Partial(majorValue, minorValue, patchValue, if (prereleaseValue.isEmpty()) emptyList() else prereleaseValue.split('.'))
    }

    private fun partialPart(value: String): Long? =
        if (value.isEmpty() || value.lowercase() == "x" || value == "*") null else value.toLong()

    /** SemVer pre-release precedence: a release outranks any of its pre-releases. */
    private fun comparePrerelease(a: List<String>, b: List<String>): Int = when {
        a.isEmpty() && b.isEmpty() -> 0
        a.isEmpty() -> 1
        b.isEmpty() -> -1
        else -> {
            var result = 0
            for (i in 0 until minOf(a.size, b.size)) {
                // Numeric identifiers compare by value, so `-2` sorts before `-10`.
                val numeric = a[i].toLongOrNull()
                val otherNumeric = b[i].toLongOrNull()
                result = when {
                    numeric != null && otherNumeric != null -> numeric.compareTo(otherNumeric)
                    numeric != null -> -1 // numeric identifiers have lower precedence than alphanumeric
                    otherNumeric != null -> 1
                    else -> a[i].compareTo(b[i])
                }
                if (result != 0) break
            }
            // With a shared prefix, the longer list wins: `alpha` < `alpha.1`.
            if (result != 0) result else a.size.compareTo(b.size)
        }
    }

    private val HYPHEN = Regex("""(\S+)\s+-\s+(\S+)""")
}
