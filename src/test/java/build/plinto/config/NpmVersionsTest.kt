/*
 * Checks NpmVersions against npm's semver range rules. satisfies is tested for each operator form
 * and for the pre-release rule, newest is tested over a list of candidates, isRange on its syntax,
 * and parse on the line it reports.
 */
package build.plinto.config

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NpmVersionsTest {
    /**
     * Every version in inside must satisfy the range and none in outside may; the failure message
     * names the pair.
     */
    private fun assertRange(range: String, inside: List<String>, outside: List<String>) {
        for (version in inside) assertTrue(NpmVersions.satisfies(version, range), "$version in $range")
        for (version in outside) assertFalse(NpmVersions.satisfies(version, range), "$version outside $range")
    }

    @Test
    fun `ranges take their npm meaning`() {
        assertRange("^1.2.3", listOf("1.2.3", "1.9.9"), listOf("1.2.2", "2.0.0"))
        // On 0.x versions the caret allows only patch changes, and on 0.0.x only the exact
        // version.
        assertRange("^0.2.3", listOf("0.2.9"), listOf("0.3.0"))
        assertRange("^0.0.3", listOf("0.0.3"), listOf("0.0.4"))
        assertRange("~1.2.3", listOf("1.2.9"), listOf("1.3.0"))
        assertRange("~1", listOf("1.9.0"), listOf("2.0.0"))
        assertRange("1.2.x", listOf("1.2.0", "1.2.9"), listOf("1.3.0"))
        // '*' still excludes pre-releases.
        assertRange("*", listOf("3.0.0"), listOf("1.0.0-rc.1"))
        // A partial upper bound in a hyphen range covers all of 2.3.x, so 2.3.9 is in and 2.4.0 is
        // out.
        assertRange("1.2.3 - 2.3", listOf("1.2.3", "2.3.9"), listOf("1.2.2", "2.4.0"))
        assertRange(">1.2 <=2", listOf("1.3.0", "2.9.9"), listOf("1.2.9", "3.0.0"))
        assertRange(">= 1.0.0 < 2", listOf("1.5.0"), listOf("2.0.0"))
        // '||' joins alternatives, and '=v3.0.0' accepts the leading v.
        assertRange("<1.2 || =v3.0.0", listOf("1.1.9", "3.0.0"), listOf("1.2.0", "3.0.1"))
        // A string that is not a version matches nothing, not even '*'.
        assertFalse(NpmVersions.satisfies("nope", "*"))
    }

    @Test
    fun `a pre-release matches only a range that names its line`() {
        assertRange("^1.2.3", emptyList(), listOf("1.2.4-beta"))
        // Only pre-releases of 1.2.3 pass. beta.10 beats beta.2 because numeric parts compare as
        // numbers, rc sorts after beta, and beta.1 falls below the bound.
        assertRange("^1.2.3-beta.2", listOf("1.2.3-beta.10", "1.2.3-rc", "1.5.0"), listOf("1.2.3-beta.1", "1.2.4-beta"))
        assertRange("1.x", emptyList(), listOf("2.0.0-alpha"))
        assertRange(">=1.2.3-0", listOf("1.2.3-alpha"), listOf("1.2.4-alpha"))
    }

    @Test
    fun `newest picks the highest match and isRange checks the syntax`() {
        // 1.11.0-beta is excluded as a pre-release, 2.0.0 is outside ^1.2, and 1.10.0 beats 1.2.3
        // numerically.
        assertEquals("1.10.0", NpmVersions.newest(listOf("1.2.3", "1.10.0", "2.0.0", "1.11.0-beta"), "^1.2"))
        assertNull(NpmVersions.newest(listOf("1.0.0"), "^2"))
        assertTrue(NpmVersions.isRange("^1.2 || ~3 || 1.0.0 - 2"))
        assertFalse(NpmVersions.isRange("latest"))
        // line keeps the parts up to the first nonzero one: 1.4.2 gives 1, 0.3.1 gives 0.3 and
        // 0.0.7 gives 0.0.7.
        assertEquals(listOf("1", "0.3", "0.0.7"), listOf("1.4.2", "0.3.1", "0.0.7").map { NpmVersions.parse(it)!!.line })
    }
}
