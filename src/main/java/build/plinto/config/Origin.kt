/*
 * Turns a configuration object into an Origin: exactly one entry must be keyed by a known kind,
 * its value must be a plain string id that fits that kind's pattern, and every other entry is kept
 * as a setting. Failures raise ConfException with the position of the object or value at fault.
 */
package build.plinto.config

data class Origin(
    val kind: String,
    val id: String,
    val settings: Map<String, ConfValue> = emptyMap(),
) {
    companion object {
        fun parse(value: ConfObject): Origin {
            val named = value.entries.filter { it.key in KINDS }
            // Zero kind keys or several kind keys both fail here.
            if (named.size != 1)
                throw ConfException(
                    "origin names one of ${KINDS.keys.joinToString()}, " +
                        "as in origin: { maven = ${KINDS.getValue("maven")} }",
                    value.position,
                )
            val entry = named.single()
            val kind = entry.key
            val body = entry.value
            val id = (body as? ConfString)?.value ?: throw ConfException(
                "origin $kind must be a plain value",
                body.position,
            )
            val valid = when (kind) {
                "go" -> GO_MODULE_PATH.matches(id) && ".." !in id
                "crate" -> CRATE_NAME.matches(id)
                "npm" -> NPM_ORIGIN.matches(id)
                "maven" -> id.split(':').let { it.size == 2 && it.all(PACKAGE_NAME::matches) }
                else -> PACKAGE_NAME.matches(id)
            }
            if (!valid) throw ConfException(
                "origin $kind = $id: expected something like ${KINDS.getValue(kind)}",
                body.position,
            )
            // every entry besides the one naming the origin becomes a setting
            return Origin(kind, id, value.entries.filter { it !== entry }.associate { it.key to it.value })
        }

        // the kinds of origin a project can name, each with an example id
        val KINDS = linkedMapOf(
            "maven" to "org.jetbrains.kotlin:kotlin-stdlib",
            "go" to "golang.org/x/text",
            "crate" to "serde",
            "npm" to "@types/node",
            "toolchain" to "corretto",
        )
    }
}
