package build.plinto.config

/** A scalar value. Every scalar is text. */
data class ConfString(
    val value: String,
    override val position: Position,
) : ConfValue
