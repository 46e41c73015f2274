package build.plinto.config

/**
 * Reads the version line out of a version: everything before its last `-number` suffix.
 */
object VersionLine {
    /**
     * The greedy match splits at the last dash, so "1.2-3-4" gives "1.2-3"; with no -number suffix
     * this is null.
     */
    fun buildOf(version: String): String? = BUILD.matchEntire(version)?.groupValues?.get(1)
    private val BUILD = """(.+)-[0-9]+""".toRegex()
}
