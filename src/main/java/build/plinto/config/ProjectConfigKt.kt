@file:JvmName("ProjectConfigKt")

package build.plinto.config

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
