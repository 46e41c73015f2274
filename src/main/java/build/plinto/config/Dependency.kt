package build.plinto.config

/** A dependency line: a plain package, a Maven artifact, or a Go or Rust module. */
sealed interface Dependency {
    val version: String
    val position: Position

    /** One Maven artifact, written as `Maven-<group>:<artifact> = version`. */
    data class Maven(
        val group: String,
        val artifact: String,
        override val version: String,
        override val position: Position,
    ) : Dependency {
        /**
         * The `group:artifact:version` form, such as `org.example:lib:1.0`.
         */
        val coordinates: String get() = "$group:$artifact:$version"
    }

    /** A module of an ecosystem, such as `Go-golang.org/x/text` or `Rust-serde`. */
    data class Module(
        /** `Go` or `Rust`. */
        val ecosystem: String,
        /** What follows the ecosystem prefix, such as `golang.org/x/text`. */
        val path: String,
        override val version: String,
        override val position: Position,
        /** The `features=a,b` of a crate. */
        val features: List<String> = emptyList(),
        /** `default-features = false` switches them off. Always true for the other ecosystems. */
        val defaultFeatures: Boolean = true,
    ) : Dependency {
        /** The key the module was declared under. */
        val key: String get() = "$ecosystem-$path"

        /** The version followed by its options, in the one-line form that [parse] reads back. */
        val value: String
            get() = listOfNotNull(
                version,
                features.takeIf { it.isNotEmpty() }?.joinToString(",", prefix = "features="),
                "default-features=false".takeUnless { defaultFeatures },
            ).joinToString(" ")
    }

    /** A plain package with its version. */
    data class Package @JvmOverloads constructor(
        val name: String,
        override val version: String,
        override val position: Position,
        /** Every key of the object besides `version`. */
        val settings: Map<String, ConfValue> = emptyMap(),
    ) : Dependency {

        /** Whether the pinned version is this version, or its build line is. */
        fun matches(pinned: String): Boolean =
            pinned == version || VersionLine.buildOf(pinned) == version

        /**
         * Whether a pinned version falls under this version, ignoring a trailing `.x` on both: equal,
         * a longer version below it, or one whose build line is it.
         */
        fun accepts(pinned: String): Boolean {
            // A trailing `.x` is dropped from both sides, so `1.2.x` accepts `1.2`, `1.2.5` and
            // `1.2.x`. The dot in the prefix test stops `1.2` from accepting `1.20`.
            val wanted = version.removeSuffix(".x")
            val candidate = pinned.removeSuffix(".x")
            return candidate == wanted
                || candidate.startsWith("$wanted.")
                || VersionLine.buildOf(candidate) == wanted
        }
    }

    companion object {
        private const val MAVEN_PREFIX = "Maven-"

        /**
         * Every name here needs an entry in SYNTAX, because SYNTAX.getValue throws for a missing
         * one. These names also decide which keys parse treats as modules.
         */
        val ECOSYSTEMS = listOf("Go", "Rust")

        /**
         * How an ecosystem writes a module: nouns and examples for the error texts, the patterns a
         * path and a version must match, and whether it takes features.
         */
        private class ModuleSyntax(
            val noun: String,
            val pathName: String,
            val pathExample: String,
            val path: Regex,
            val version: Regex,
            val versionExample: String,
            val features: Boolean,
        )

        /**
         * Both patterns need exactly three numeric parts without leading zeros, so `01.2.3` and
         * `1.2` fail. Only Go allows a leading `v`, as in v1.10.9. Rust accepts 1.0.228 but not
         * v1.0.228.
         */
        private val SYNTAX = mapOf(
            "Go" to ModuleSyntax(
                "module", "module path", "golang.org/x/text", GO_MODULE_PATH,
                Regex("v?$SEMVER"),
                "v1.10.9", features = false,
            ),
            "Rust" to ModuleSyntax(
                "crate", "crate", "serde", CRATE_NAME,
                Regex(SEMVER),
                "1.0.228", features = true,
            ),
        )

        /** A Rust feature name, also in the `dep/feature` form. */
        private val FEATURE = "[A-Za-z0-9_][A-Za-z0-9_+./-]*".toRegex()

        /**
         * The order here is also the order listed in the error text for an unknown key.
         */
        private val MODULE_KEYS = listOf("version", "features", "default-features")

        /** Reads one dependency line, whose value is either a version or an object of settings. */
        fun parse(entry: ConfEntry): Dependency {
            return when (val value = entry.value) {
                is ConfObject -> when {
                    // Maven keys land in parseModule too, which refuses an object for them
                    entry.key.startsWith(MAVEN_PREFIX) || ECOSYSTEMS.any { entry.key.startsWith("$it-") } -> parseModule(entry.key, value, entry.keyPosition)
                    else -> parsePackage(entry.key, value, entry.keyPosition)
                }

                else -> {
                    // Lists and other non-string values end here. Objects were handled by the
                    // branch above.
                    val version = (value as? ConfString)?.value
                        ?: throw ConfException("the version of '${entry.key}' must be a plain value", value.position)
                    parse(entry.key, version, entry.keyPosition)
                }
            }
        }

        fun parse(key: String, version: String, position: Position): Dependency = when {
            key.startsWith(MAVEN_PREFIX) -> {
                // The key must contain exactly one colon. `Maven-a:b:c` splits into three parts
                // and `Maven-a:` leaves a blank artifact, so both are refused.
                val coordinates = key.removePrefix(MAVEN_PREFIX).split(':')
                if (coordinates.size != 2 || coordinates.any(String::isBlank)) {
                    throw ConfException("Maven dependency '$key' must look like Maven-<group>:<artifact>", position)
                }
                // Any version ending in SNAPSHOT, such as `1.0-SNAPSHOT`, is refused.
                if (version.endsWith("SNAPSHOT")) {
                    throw ConfException("'$key = $version': Maven versions must be final releases, not snapshots", position)
                }

                Maven(coordinates[0], coordinates[1], version, position)
            }

            else -> {
                val ecosystem = ECOSYSTEMS.firstOrNull { key.startsWith("$it-") }
                when {
                    // The first whitespace-separated part is the exact version, the rest are options,
                    // for ecosystems that take features
                    ecosystem != null -> {
                        val parts = version.trim().split("\\s+".toRegex())
                        // Options are only split off for ecosystems that take features. For Go, a
                        // value with options reaches the version pattern whole and is refused
                        // there, because the pattern allows no whitespace.
                        if (SYNTAX.getValue(ecosystem).features && parts.size != 1) {
                            var features = emptyList<String>()
                            var defaultFeatures = true
                            for (option in parts.drop(1)) {
                                when {
                                    option.startsWith("features=") ->
                                        features = option.removePrefix("features=").split(',')

                                    // both spellings are accepted
                                    option == "default-features=false" || option == "default-features=true" ->
                                        defaultFeatures = option.endsWith("true")

                                    else -> throw ConfException(
                                        "'$key = $version': after the version come only features=a,b and default-features=false",
                                        position,
                                    )
                                }
                            }

                            // Only the first part is the version. With `1.0.228 features=derive`,
                            // the module gets version 1.0.228 and features [derive].
                            module(ecosystem, key, parts.first(), features, defaultFeatures, position)
                        } else {
                            module(ecosystem, key, version, emptyList(), true, position)
                        }
                    }

                    // anything else must be a plain package name
                    PACKAGE_NAME.matches(key) -> Package(key, version, position)

                    else -> throw ConfException(
                        "'$key' is neither a package name (letters, digits, '.', '_', '-'), Maven-<group>:<artifact>, Go-<module path> nor Rust-<crate>",
                        position,
                    )
                }
            }
        }

        private fun parsePackage(key: String, value: ConfObject, position: Position): Package {
            val versionEntry = value.entry("version")
                ?: throw ConfException("'$key' needs a version, as in { version = 1.0 }", value.position)
            val version = (versionEntry.value as? ConfString)?.value
                ?: throw ConfException("the version of '$key' must be a plain value", versionEntry.value.position)

            // every other key is kept as a setting
            val settings = value.entries.filter { it.key != "version" }.associate { it.key to it.value }

            // The key here never starts with a Maven or ecosystem prefix, because parse(entry)
            // sends those to parseModule. So parse either returns a Package or throws on a bad
            // name before this cast.
            val parsed = parse(key, version, position) as Package
            // The copy keeps the name, version and position that parse checked and adds only the
            // settings.
            return parsed.copy(settings = settings)
        }

        private fun parseModule(key: String, value: ConfObject, position: Position): Module {
            val ecosystem = ECOSYSTEMS.firstOrNull { key.startsWith("$it-") }
            // Only ecosystems that take features accept an object. Maven and Go keys with an
            // object value get the same error as any other non-plain version.
            if (ecosystem == null || !SYNTAX.getValue(ecosystem).features) {
                throw ConfException("the version of '$key' must be a plain value", value.position)
            }

            // Unknown keys are reported before a missing version, at the first unknown key's own
            // position.
            value.entries.firstOrNull { it.key !in MODULE_KEYS }?.let { unknown ->
                throw ConfException(
                    "'$key' takes ${MODULE_KEYS.joinToString()}, not '${unknown.key}'",
                    unknown.keyPosition,
                )
            }

            val version = value.string("version")
                ?: throw ConfException("'$key' needs a version, as in { version = 1.0.228 }", value.position)

            // A missing `features` key means no features. Each item must be a string.
            val features = value.list("features")?.items.orEmpty().map { item ->
                (item as? ConfString)?.value ?: throw ConfException("the features of '$key' must be plain names", item.position)
            }

            val flag = value.string("default-features")
            val defaultFeatures = when (flag) {
                null, "true" -> true
                "false" -> false
                else -> throw ConfException(
                    "default-features of '$key' is true or false, not '$flag'", value.entry("default-features")!!.value.position
                )
            }

            return module(ecosystem, key, version, features, defaultFeatures, position)
        }

        /** Builds a module after checking its path, version and features. */
        private fun module(
            ecosystem: String,
            key: String,
            version: String,
            features: List<String>,
            defaultFeatures: Boolean,
            position: Position,
        ): Module {
            val syntax = SYNTAX.getValue(ecosystem)
            val path = key.removePrefix("$ecosystem-")
            // '..' is refused even where the path pattern would allow it
            if (!syntax.path.matches(path) || ".." in path) {
                throw ConfException(
                    "$ecosystem ${syntax.noun} '$key' must look like $ecosystem-<${syntax.pathName}>, as in $ecosystem-${syntax.pathExample}", position
                )
            }
            if (!syntax.version.matches(version)) {
                throw ConfException(
                    "'$key = $version': $ecosystem ${syntax.noun} versions are exact semantic versions, as in ${syntax.versionExample}", position
                )
            }
            features.firstOrNull { !FEATURE.matches(it) }?.let { bad ->
                throw ConfException("'$key': '$bad' is not a feature name", position)
            }

            return Module(ecosystem, path, version, position, features, defaultFeatures)
        }
    }
}
