package build.plinto.config

/**
 * A place in `.conf` text, 1-based. Error texts put it into words, as in "opened at line 1,
 * column 1", so [toString] reads that way.
 */
data class Position(val line: Int, val column: Int) {
    override fun toString(): String = "line $line, column $column"
}
