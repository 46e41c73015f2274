package build.plinto.config

import java.nio.file.Files
import java.nio.file.Path

/**
 * The plinto-workspace.conf file: it marks a directory as a workspace and lists its
 * projects:
 * ```
 * {
 *   organization  = exampleorg
 *   version-group = exampleorg.greeting@1200
 *   projects      = [hello, "weird name", OrdersApi]
 *   released      = [OrdersApi]
 * }
 * ```
 *
 * The [organization] is the organization the workspace publishes into; it is
 * lowercase letters, digits and -.
 *
 * The [version-group] is written as `group`, or as `group@revision` with a positive
 * revision.
 *
 * The [projects] are folders in src/ by name: src/hello-lib is `hello-lib`.
 *
 * The [released] list names released projects by package name; a release of
 * OrdersApi is in `.dependencies/OrdersApi`.
 */
data class WorkspaceConfig(
  val dir: Path,
  val versionGroup: String?,
  val projects: List<String>,
  val raw: ConfObject,
  /** The revision of the version group: what follows the @ in `version-group`. */
  val revision: Long? = null,
  /** The released projects, by package name. */
  val released: List<String> = emptyList(),
  /** The organization the workspace publishes into; null when the file sets none. */
  val organization: String? = null,
) {
  val file: Path get() = dir.resolve(FILE_NAME)

  /** The workspace's src/ folder, holding every project's source, as src/hello-lib. */
  val sources: Path get() = dir.resolve(SOURCES_DIR)

  /** The directory of a project: its entry relative to src/, absolute and normalized. */
  fun projectDir(entry: String): Path = sources.resolve(entry).toAbsolutePath().normalize()

  /**
   * These paths are absolute and normalized, as [locate]'s chosen path is, so startsWith compares
   * like with like.
   */
  val projectDirs: List<Path> get() = projects.map(::projectDir)

  /** Resolved dependencies live here. */
  val dependencies: Path get() = dir.toAbsolutePath().normalize().resolve(DEPENDENCIES_DIR)

  /** The outcome of locating the workspace enclosing a directory. */
  data class Located(val workspace: WorkspaceConfig, val ignored: List<Path>)

  companion object {
    const val FILE_NAME = "plinto-workspace.conf"
    const val SOURCES_DIR = "src"
    const val DEPENDENCIES_DIR = ".dependencies"

    /** The default organization: [text] writes no organization line for it. */
    const val FIRST_ORGANIZATION = "exampleorg"

    /** A released project's package name, like OrdersApi. */
    private val RELEASED_NAME = Regex("[A-Za-z0-9][A-Za-z0-9._+-]*")

    /**
     * An organization name: lowercase letters, digits and -, at most 39 characters,
     * neither starting nor ending with -.
     */
    private val ORGANIZATION = Regex("[a-z0-9]([a-z0-9-]{0,37}[a-z0-9])?")

    /** Reads the workspace file in [dir]. */
    fun load(dir: Path): WorkspaceConfig = from(dir, Conf.parse(dir.resolve(FILE_NAME)))

    fun from(dir: Path, root: ConfObject): WorkspaceConfig {
      root.entry("repository")?.let {
        throw ConfException(
          "a workspace sets no repository: plinto has its own, built in; remove this line",
          it.keyPosition,
        )
      }
      val group = root.string("version-group")
      val sources = dir.toAbsolutePath().normalize().resolve(SOURCES_DIR)
      val organization = root.string("organization")?.also { text ->
        if (!ORGANIZATION.matches(text)) {
          throw ConfException(
            "organization '$text' is not an organization's name: lowercase letters, digits and -, as in " +
              "acme",
            root["organization"]!!.position,
          )
        }
      }
      // Only the text before the first @ is kept as the group. With an @ present, the rest must be
      // a positive Long, so "g@", "g@0" and "a@b@3" are rejected.
      return WorkspaceConfig(
        dir,
        group?.substringBefore('@'),
        root.list("projects")?.items?.map { item ->
          val entry = (item as? ConfString)?.value
            ?: throw ConfException("projects must be plain values", item.position)
          val project = sources.resolve(entry).normalize()
          // The entry must be relative and stay strictly inside src/ once normalized, so "/x",
          // "../x", "a/../../x" and "." all fail here.
          if (!(Path.of(entry).isAbsolute.not() && project.startsWith(sources) && project != sources)) {
            throw ConfException(
              "project '$entry' is not a folder in $SOURCES_DIR/: projects are named relative to it, " +
                "like $SOURCES_DIR/hello-lib is hello-lib",
              item.position,
            )
          }
          entry
        }.orEmpty(),
        root,
        released = root.list("released")?.items?.map { item ->
          val name = (item as? ConfString)?.value
            ?: throw ConfException("released must be plain values", item.position)
          // The first character cannot be "." and no "/" is allowed, so `.dependencies/<name>`
          // names a single folder directly under it.
          if (!RELEASED_NAME.matches(name)) {
            throw ConfException(
              "released '$name' is not a package name: a released project is named, like OrdersApi" +
                ", and its release is ${DEPENDENCIES_DIR}/$name",
              item.position,
            )
          }
          name
        }.orEmpty(),
        revision =
          group?.takeIf { '@' in it }?.let { value ->
            value.substringAfter('@').toLongOrNull()?.takeIf { it > 0 }
              ?: throw ConfException(
                "version-group '$value': after the @ comes the revision of the group" +
                  ", e.g. ${value.substringBefore('@')}@1030",
                root["version-group"]!!.position,
              )
          },
        organization = organization,
      )
    }

    /** The version-group value as written: the group alone, or group@revision. */
    fun versionGroupValue(group: String, revision: Long?): String =
      revision?.let { "$group@$it" } ?: group

    /** The text of a workspace file with these settings. */
    fun text(
      group: String, revision: Long?, projects: List<String>, organization: String? = null,
    ): String =
      buildString {
        appendLine("{")
        // The first organization is the default and gets no line.
        organization?.takeIf { it != FIRST_ORGANIZATION }?.let { appendLine("  organization = ${ConfEdits.format(it)}") }
        appendLine("  version-group = ${ConfEdits.format(versionGroupValue(group, revision))}")
        // No released line is written, and [from] reads a missing list as empty.
        appendLine("  projects = [${projects.joinToString(", ") { ConfEdits.format(it) }}]")
        appendLine("}")
      }

    /** The workspace enclosing [dir], as [locate] finds it. */
    fun find(dir: Path): WorkspaceConfig? = locate(dir)?.workspace

    /**
     * The workspace enclosing [dir], walking up from it: the innermost workspace file,
     * unless an outer workspace lists a project that contains it. The workspace files
     * passed over that way are the [Located.ignored] ones; outer files that fail to load
     * are skipped.
     */
    fun locate(dir: Path): Located? {
      // This walks from the directory itself up to the filesystem root, innermost first.
      val workspaces = generateSequence(dir.toAbsolutePath().normalize()) { it.parent }
        .filter { Files.isRegularFile(it.resolve(FILE_NAME)) }
        .toList()
      val root = workspaces.firstOrNull() ?: return null
      var workspace: WorkspaceConfig? = null
      var chosen = root
      val shadowed = mutableListOf<Path>()
      for (outer in workspaces.drop(1)) {
        // An outer file that fails to parse or validate is passed over; it neither claims nor
        // blocks the workspaces further out.
        val config = runCatching { load(outer) }.getOrNull() ?: continue
        // The check runs against the current chosen directory, so each outer workspace must list a
        // project containing the one already chosen, not necessarily the starting directory.
        if (config.projectDirs.any { chosen.startsWith(it) }) {
          // This records the file of the workspace being given up, so the innermost file is also
          // listed when an outer one claims it.
          shadowed.add(chosen.resolve(FILE_NAME))
          chosen = outer
          workspace = config
        }
      }
      // When no outer workspace claims it, the innermost file is loaded here, and unlike outer
      // files its load errors propagate.
      return Located(workspace ?: load(chosen), shadowed)
    }
  }
}
