/*
 * Shows the library in use: main loads the project config from a directory, prints its name,
 * version, build, origin and all its dependencies, then searches outward for a surrounding
 * workspace and prints its version group and projects. Config errors are not caught here.
 */
package build.plinto.config.example

import build.plinto.config.Dependency
import build.plinto.config.ProjectConfig
import build.plinto.config.WorkspaceConfig
import java.nio.file.Path

/**
 * The library's start: reads the project in the directory given as the argument, then the
 * workspace around it. A [build.plinto.config.ConfException] simply propagates.
 */
fun main(args: Array<String>) {
    // With no argument the sample project path is used, relative to the working directory.
    val dir = Path.of(args.firstOrNull() ?: "example/workspace/src/hello")
    val project = ProjectConfig.load(dir)
    println("project ${project.name} ${project.version} (build ${project.build})")
    project.origin?.let { println("origin ${it.kind} ${it.id}") }
    // The three lists are joined, so build dependencies print first, then regular ones, then test
    // ones.
    for (dependency in project.buildDependencies + project.dependencies + project.testDependencies) {
        // The when has no else branch, so any further Dependency kind must get its own branch
        // here.
        val text = when (dependency) {
            is Dependency.Package -> "${dependency.name} ${dependency.version}"
            is Dependency.Maven -> dependency.coordinates
            is Dependency.Module -> "${dependency.key} ${dependency.value}"
        }
        println("  depends on $text")
    }
    // println returns Unit, so this prints the notice and ends main in one step when no workspace
    // is found.
    val located = WorkspaceConfig.locate(dir) ?: return println("no workspace around $dir")
    val workspace = located.workspace
    // The revision is combined with the group only when a group is set; otherwise group is null
    // and prints as "null".
    val group = workspace.versionGroup?.let { WorkspaceConfig.versionGroupValue(it, workspace.revision) }
    println("workspace ${workspace.dir}: version group $group")
    for (name in workspace.projects) println("  project $name in ${workspace.projectDir(name)}")
}
