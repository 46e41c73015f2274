package build.plinto.config

import java.nio.file.Path

/**
 * What a `plinto build` reads from a project's top-level `plinto.conf`.
 *
 * `from(Conf.parse(projectDir.resolve("plinto.conf")))`.
 *
 * [build] names the version line.
 */
data class ProjectConfig @JvmOverloads constructor(
    val name: String,
    val group: String?,
    val version: String,
    val build: String,
    val buildDependencies: List<Dependency>,
    val dependencies: List<Dependency>,
    val testDependencies: List<Dependency>,
    /** The whole file, for the keys this class doesn't model. */
    val raw: ConfObject,
    /** Where the project came from, if the file names an origin. */
    val origin: Origin? = null,
    /** Versions pinned by the `dependency-resolution` block; only packages, never the project
     *  itself. */
    val dependencyResolution: List<Dependency.Package> = emptyList(),
) {
    /**
     * Build, then main, then test dependencies, each in file order; a package listed in two blocks
     * appears twice.
     */
    val packages: List<Dependency.Package>
        get() = (buildDependencies + dependencies + testDependencies).filterIsInstance<Dependency.Package>()

    /** The `packager` key of the file, if set. */
    val packager: String? get() = raw.string("packager")

    companion object {
        const val FILE_NAME = "plinto.conf"

        fun load(projectDir: Path): ProjectConfig {
            return from(Conf.parse(projectDir.resolve(FILE_NAME)))
        }

        // Name, version and build are required; group and origin may be absent.
        fun from(root: ConfObject): ProjectConfig = ProjectConfig(
            name = root.requireString("name"),
            group = root.string("group"),
            version = root.requireString("version"),
            build = root.requireString("build"),
            buildDependencies = dependencies(root, "build-dependencies"),
            dependencies = dependencies(root, "dependencies"),
            testDependencies = dependencies(root, "test-dependencies"),
            raw = root,
            origin = root.obj("origin")?.let(Origin::parse),
            dependencyResolution = dependencyResolution(root)
        )

        const val DEPENDENCY_RESOLUTION = "dependency-resolution"

        /** An absent block means no pins. */
        private fun dependencyResolution(root: ConfObject): List<Dependency.Package> {
            val name = root.string("name")
            // Object values are refused before Dependency.parse, so a pin is always a bare
            // version, such as foo = 2.0.
            return root.obj(DEPENDENCY_RESOLUTION)?.entries?.map { entry ->
                if (entry.value is ConfObject) throw ConfException(
                    "$DEPENDENCY_RESOLUTION takes a version for '${entry.key}', as in ${entry.key} = 2.0",
                    entry.value.position
                )
                val pin = Dependency.parse(entry)
                // Only packages can be pinned; any other kind of dependency is reported at its
                // key.
                if (pin !is Dependency.Package) throw ConfException(
                    "$DEPENDENCY_RESOLUTION picks versions of packages, not of '${entry.key}': its ecosystem picks its own",
                    entry.keyPosition
                )
                // name is the project's own name, so the project can't pin a version of itself.
                if (pin.name == name) throw ConfException(
                    "$DEPENDENCY_RESOLUTION can't pick a version of $name itself",
                    entry.keyPosition
                )
                pin
            } ?: emptyList()
        }

        // An absent block gives an empty list; entries keep their file order.
        private fun dependencies(root: ConfObject, key: String): List<Dependency> =
            root.obj(key)?.entries?.map(Dependency::parse) ?: emptyList()
    }
}

/** A semantic version. */
internal const val SEMVER =
    """(0|[1-9][0-9]*)\.(0|[1-9][0-9]*)\.(0|[1-9][0-9]*)(-[0-9A-Za-z.-]+)?(\+[0-9A-Za-z.-]+)?"""

/** A package name: starts alphanumeric, then alphanumerics, dots, underscores and dashes. */
internal val PACKAGE_NAME = Regex("""[A-Za-z0-9][A-Za-z0-9._-]*""")

/** A Go module path: one or more slash-separated elements. */
internal val GO_MODULE_PATH = Regex("""[A-Za-z0-9][A-Za-z0-9._~-]*(/[A-Za-z0-9._~-]+)*""")

/** A crate name: starts with a letter, at most 64 characters. */
internal val CRATE_NAME = Regex("""[A-Za-z][A-Za-z0-9_-]{0,63}""")

/** An npm package, optionally scoped and optionally with a version. */
internal val NPM_ORIGIN = Regex("""(@[A-Za-z0-9~-][A-Za-z0-9._~-]*/)?[A-Za-z0-9~-][A-Za-z0-9._~-]*(@[0-9]+(\.[0-9]+){0,2})?""")
