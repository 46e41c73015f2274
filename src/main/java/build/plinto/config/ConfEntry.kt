package build.plinto.config

/** One `key` / `value` pair inside a [ConfObject]. */
data class ConfEntry(
  val key: String,
  val keyPosition: Position,
  val value: ConfValue,
)
