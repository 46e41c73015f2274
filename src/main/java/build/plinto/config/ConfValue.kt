package build.plinto.config

/** A parsed configuration value: a scalar string, a nested object, or a list. */
sealed interface ConfValue {
    /**
     * Where the value starts, as a 1-based line and column.
     */
    val position: Position
}
