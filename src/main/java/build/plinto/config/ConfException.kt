package build.plinto.config

/** Thrown for invalid configuration input; the message carries the line and column of [position]. */
class ConfException(
  val reason: String,
  val position: Position,
) : RuntimeException("$reason (line ${position.line}, column ${position.column})")
