/*
 * Checks WorkspaceConfig in a temp folder. It covers loading a workspace file, rejecting values a
 * workspace can't hold, reading text's output back through from, and how locate and find choose
 * among nested workspace files. Error cases go through from with already parsed text, so they need
 * no file on disk.
 */
package build.plinto.config

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class WorkspaceConfigTest {
    /**
     * JUnit gives each test a fresh temporary folder.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * Creates the folder if needed, writes the workspace file into it and returns the file's path.
     */
    private fun write(folder: Path, text: String): Path =
        Files.writeString(Files.createDirectories(folder).resolve(WorkspaceConfig.FILE_NAME), text)

    private fun failure(text: String): String? =
        assertFailsWith<ConfException> { WorkspaceConfig.from(dir, Conf.parse(text)) }.message

    @Test
    fun `loads a workspace file`() {
        // acme.tools@12 splits into the group acme.tools and the revision 12, read as a Long.
        write(dir, "organization = acme\nversion-group = acme.tools@12\nprojects = [hello, libs/util]\nreleased = [OrdersApi]")
        val workspace = WorkspaceConfig.load(dir)
        assertEquals(listOf("acme", "acme.tools", 12L), listOf(workspace.organization, workspace.versionGroup, workspace.revision))
        assertEquals(listOf("OrdersApi"), workspace.released)
        // Each project name, nested ones like libs/util included, resolves under src/.
        assertEquals(listOf(dir.resolve("src/hello"), dir.resolve("src/libs/util")), workspace.projectDirs)
        assertEquals(dir.resolve(".dependencies"), workspace.dependencies)
        assertEquals(dir.resolve("src"), workspace.sources)
        assertEquals(dir.resolve(WorkspaceConfig.FILE_NAME), workspace.file)
    }

    @Test
    fun `refuses what a workspace can't hold`() {
        // Project names are relative to src/, so a '..' path is refused.
        assertEquals("project '../x' is not a folder in src/: projects are named relative to it, like src/hello-lib" +
            " is hello-lib (line 1, column 13)", failure("projects = [../x]"))
        assertEquals("organization 'Acme' is not an organization's name: lowercase letters, digits and -, as in acme" +
            " (line 1, column 16)", failure("organization = Acme"))
        // A revision of 0 is refused.
        assertEquals("version-group 'g@0': after the @ comes the revision of the group, e.g. g@1030 (line 1, column 17)",
            failure("version-group = g@0"))
        assertEquals("released '.x' is not a package name: a released project is named, like OrdersApi, and its release" +
            " is .dependencies/.x (line 1, column 13)", failure("released = [.x]"))
        assertEquals("a workspace sets no repository: plinto has its own, built in; remove this line (line 2, column 1)",
            failure("projects = []\nrepository = x"))
    }

    @Test
    fun `text is read back by from`() {
        // A name with a space must survive the trip through text and from.
        val text = WorkspaceConfig.text("acme.tools", 3, listOf("hello", "weird name"), organization = "acme")
        val workspace = WorkspaceConfig.from(dir, Conf.parse(text))
        assertEquals(listOf("acme", "acme.tools", 3L, listOf("hello", "weird name")),
            listOf(workspace.organization, workspace.versionGroup, workspace.revision, workspace.projects))
        // Without a revision the group is written with no @, and passing FIRST_ORGANIZATION writes
        // no organization line.
        assertEquals("{\n  version-group = g\n  projects = []\n}\n",
            WorkspaceConfig.text("g", null, emptyList(), WorkspaceConfig.FIRST_ORGANIZATION))
    }

    @Test
    fun `locate picks the innermost workspace unless an outer one claims it`() {
        val middle = dir.resolve("src/app")
        // inner is src/app/src/part, created together with a deep subfolder to start the search
        // from.
        val inner = Files.createDirectories(middle.resolve("src/part/deep")).parent
        write(inner, "version-group = inner")
        write(middle, "version-group = middle\nprojects = [part]")
        // src holds an unparsable file, and the expected results show that locate and find don't
        // fail on it here.
        write(dir.resolve("src"), "broken")
        write(dir, "version-group = outer\nprojects = [other]")
        // middle lists part, so it claims inner; the outer workspace lists only other, so middle
        // wins and inner's file goes into ignored.
        val located = WorkspaceConfig.locate(inner.resolve("deep"))!!
        assertEquals(WorkspaceConfig.Located(WorkspaceConfig.load(middle), listOf(inner.resolve(WorkspaceConfig.FILE_NAME))), located)

        // Now the outer workspace claims app, so the files of both inner and middle are ignored.
        write(dir, "version-group = outer\nprojects = [app]")
        assertEquals(listOf(inner, middle).map { it.resolve(WorkspaceConfig.FILE_NAME) }, WorkspaceConfig.locate(inner)!!.ignored)
        // find gives the outer workspace from inner and from the top folder alike.
        assertEquals(listOf("outer", "outer"), listOf(inner, dir).map { WorkspaceConfig.find(it)!!.versionGroup })
    }
}
