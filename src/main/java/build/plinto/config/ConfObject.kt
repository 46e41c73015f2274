/*
 * Looks up entries by key and checks their kinds: the typed getters return null for an absent key
 * and throw ConfException, at the value's position, when the value has another kind.
 */
package build.plinto.config

/** An ordered object `{ ... }` of entries. */
data class ConfObject(
  val entries: List<ConfEntry>,
  override val position: Position,
) : ConfValue {

  val keys: List<String> get() = entries.map { it.key }

  /**
   * With duplicate keys, the first matching entry wins.
   */
  fun entry(key: String): ConfEntry? = entries.firstOrNull { it.key == key }

  operator fun get(key: String): ConfValue? = entry(key)?.value

  fun string(key: String): String? = when (val value = get(key)) {
    null -> null
    is ConfString -> value.value
    else -> throw ConfException("'$key' must be a plain value", value.position)
  }

  fun obj(key: String): ConfObject? = when (val value = get(key)) {
    null -> null
    is ConfObject -> value
    else -> throw ConfException("'$key' must be an object { ... }", value.position)
  }

  fun list(key: String): ConfList? = when (val value = get(key)) {
    null -> null
    is ConfList -> value
    else -> throw ConfException("'$key' must be a list [ ... ]", value.position)
  }

  /**
   * A missing key is reported at the object's own position, as no entry exists to point at.
   */
  fun requireString(key: String): String =
    string(key) ?: throw ConfException("missing required key '$key'", position)
}
