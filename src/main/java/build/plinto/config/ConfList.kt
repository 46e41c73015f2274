/*
 * Holds an ordered list of values, with the list's source position.
 */
package build.plinto.config

data class ConfList(
  val items: List<ConfValue>,
  override val position: Position,
) : ConfValue
