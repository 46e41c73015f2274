/*
 * Checks ProjectConfig and the dependency, pin and origin types it builds. load reads plinto.conf
 * from a directory, from takes an already parsed Conf, and Dependency.parse and Origin.parse take
 * single entries or objects. Helpers turn a snippet into either a result or an error message, so
 * each case pins the exact wording and the column the error points at.
 */
package build.plinto.config

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ProjectConfigTest {
    /**
     * Parses text with Conf.parse and passes it to ProjectConfig.from, without touching the file
     * system.
     */
    private fun project(text: String): ProjectConfig = ProjectConfig.from(Conf.parse(text))

    private fun failure(text: String): String? = assertFailsWith<ConfException> { project(text) }.message

    /**
     * The snippet must hold exactly one entry, because single() throws otherwise.
     */
    private fun dependency(line: String): Dependency = Dependency.parse(Conf.parse(line).entries.single())

    private fun dependencyFailure(line: String): String? = assertFailsWith<ConfException> { dependency(line) }.message

    @Test
    fun `loads a project's plinto conf`(@TempDir dir: Path) {
        Files.writeString(dir.resolve("plinto.conf"), """
            name: app
            version: 1.0.0
            build: 1.0
            packager: zip
            build-dependencies: { tool = 3.0 }
            dependencies: { lib = { version = 1.2.x, scope = runtime }, Maven-org.x:core = 4.1 }
            test-dependencies: { check = 2.0 }
            origin: { go = golang.org/x/text, branch = main }
            dependency-resolution: { lib = 1.2.7 }
        """.trimIndent())
        val config = ProjectConfig.load(dir)
        // group is null when the file does not set it.
        assertEquals(listOf("app", null, "1.0.0", "1.0", "zip"),
            listOf(config.name, config.group, config.version, config.build, config.packager))
        // packages holds only the plain-package dependencies, in build, regular, test order, so
        // the Maven core entry is left out.
        assertEquals(listOf("tool", "lib", "check"), config.packages.map { it.name })
        // The object form keeps extra settings such as scope as raw values.
        assertEquals("runtime", (config.packages[1].settings["scope"] as ConfString).value)
        // The Maven key splits into group and artifact, and coordinates joins them with the
        // version.
        assertEquals("org.x:core:4.1", (config.dependencies[1] as Dependency.Maven).coordinates)
        assertEquals(Origin("go", "golang.org/x/text", mapOf("branch" to ConfString("main", Position(8, 44)))),
            config.origin)
        assertEquals("1.2.7", config.dependencyResolution.single().version)
        // The pin 1.2.7 lies inside lib's 1.2.x range.
        assertTrue(config.packages[1].accepts(config.dependencyResolution.single().version))
    }

    @Test
    fun `pins are bare versions of other packages`() {
        val head = "name: app\nversion: 1\nbuild: 1\n"
        // A pin must be a bare version; the error points at the inner '{' in column 32.
        assertEquals("dependency-resolution takes a version for 'lib', as in lib = 2.0 (line 4, column 32)",
            failure(head + "dependency-resolution: { lib = { version = 2 } }"))
        // Only plain packages can be pinned, so a Go module key is refused at its own column.
        assertEquals("dependency-resolution picks versions of packages, not of 'Go-x.org/y': its ecosystem picks" +
            " its own (line 4, column 26)", failure(head + "dependency-resolution: { Go-x.org/y = v1.0.0 }"))
        assertEquals("dependency-resolution can't pick a version of app itself (line 4, column 26)",
            failure(head + "dependency-resolution: { app = 2 }"))
        // A config without build fails, reported at the document's start.
        assertEquals("missing required key 'build' (line 1, column 1)", failure("name: app\nversion: 1"))
    }

    @Test
    fun `reads each kind of dependency line`() {
        assertEquals(Dependency.Maven("org.x", "core", "1.0", Position(1, 1)), dependency("Maven-org.x:core = 1.0"))
        // A Rust crate keeps its version and options as one string, and the object form below must
        // parse to the same Module.
        val crate = dependency("Rust-serde = \"1.0.228 features=derive,std default-features=false\"") as Dependency.Module
        assertEquals(listOf("Rust-serde", "1.0.228 features=derive,std default-features=false"),
            listOf(crate.key, crate.value))
        assertEquals(crate, dependency("Rust-serde: { version = 1.0.228, features = [derive, std], default-features = false }"))
        // path is the key without its Go- prefix.
        assertEquals("golang.org/x/text", (dependency("Go-golang.org/x/text = v0.21.0") as Dependency.Module).path)
    }

    @Test
    fun `refuses malformed dependency lines`() {
        // A Maven key must hold exactly one ':', between group and artifact.
        assertEquals("Maven dependency 'Maven-a:b:c' must look like Maven-<group>:<artifact> (line 1, column 1)",
            dependencyFailure("Maven-a:b:c = 1"))
        assertEquals("'Maven-a:b = 1.0-SNAPSHOT': Maven versions must be final releases, not snapshots (line 1, column 1)",
            dependencyFailure("Maven-a:b = 1.0-SNAPSHOT"))
        // Go module versions take no options after them.
        assertEquals("'Go-x.org/y = v1.0.0 features=a': Go module versions are exact semantic versions, as in v1.10.9" +
            " (line 1, column 1)", dependencyFailure("Go-x.org/y = v1.0.0 features=a"))
        // Go modules take no object form, so the whole object is reported as not plain, at its
        // '{'.
        assertEquals("the version of 'Go-x.org/y' must be a plain value (line 1, column 13)",
            dependencyFailure("Go-x.org/y: { version = v1.0.0 }"))
        assertEquals("'Rust-serde = 1.0.0 optional': after the version come only features=a,b and default-features=false" +
            " (line 1, column 1)", dependencyFailure("Rust-serde = 1.0.0 optional"))
        // An unknown field is reported at its own key, column 32.
        assertEquals("'Rust-serde' takes version, features, default-features, not 'path' (line 1, column 32)",
            dependencyFailure("Rust-serde: { version = 1.0.0, path = x }"))
        assertEquals("default-features of 'Rust-serde' is true or false, not 'no' (line 1, column 51)",
            dependencyFailure("Rust-serde: { version = 1.0.0, default-features = no }"))
        // An object-form package without a version field is reported at its '{' in column 6.
        assertEquals("'lib' needs a version, as in { version = 1.0 } (line 1, column 6)", dependencyFailure("lib: { scope = x }"))
        assertEquals("'@x' is neither a package name (letters, digits, '.', '_', '-'), Maven-<group>:<artifact>," +
            " Go-<module path> nor Rust-<crate> (line 1, column 1)", dependencyFailure("\"@x\" = 1"))
    }

    @Test
    fun `a pin matches a version or its build line`() {
        val lib = Dependency.Package("lib", "1.2", Position(1, 1))
        // matches accepts the exact version or that version with a build number after '-'.
        assertTrue(lib.matches("1.2") && lib.matches("1.2-7"))
        assertFalse(lib.matches("1.2.5"))
        assertTrue(lib.accepts("1.2.5") && lib.accepts("1.2.x") && lib.accepts("1.2-3"))
        assertFalse(lib.accepts("1.20"))
        // buildOf keeps the version up to the first build number and gives null when there is
        // none.
        assertEquals("1.2-3", VersionLine.buildOf("1.2-3-4"))
        assertNull(VersionLine.buildOf("1.2"))
    }

    @Test
    fun `an origin names exactly one valid kind`() {
        fun origin(text: String) = assertFailsWith<ConfException> { Origin.parse(Conf.parse(text)) }.message
        val kinds = "origin names one of maven, go, crate, npm, toolchain, as in origin: { maven = org.jetbrains.kotlin:kotlin-stdlib }"
        // A missing kind and two kinds give the same error.
        assertEquals("$kinds (line 1, column 1)", origin("branch = main"))
        assertEquals("$kinds (line 1, column 1)", origin("go = x.org/y\ncrate = serde"))
        // A maven id needs the group:artifact form, and the error points at the value in column 9.
        assertEquals("origin maven = a.b: expected something like org.jetbrains.kotlin:kotlin-stdlib (line 1, column 9)",
            origin("maven = a.b"))
        assertEquals("origin npm must be a plain value (line 1, column 7)", origin("npm = [x]"))
        // A quoted npm id containing '@' and '/' is kept as written.
        assertEquals("@types/node@20", Origin.parse(Conf.parse("npm = \"@types/node@20\"")).id)
    }
}
