// Stands in for the tracker's platform: what its CI integration keeps on a build.
package jetbrains.youtrack.integration.persistence

import jetbrains.charisma.customfields.persistence.fields.XdBuild

/**
 * The build's id on the CI server, its build type (configuration) id, and the server it ran on:
 * raw properties and a link of the build entity.
 */
val XdBuild.buildId: String? get() = entity.getProperty("buildId") as String?

fun XdBuild.setBuildId(buildId: String?) = setOrDelete("buildId", buildId)

val XdBuild.buildTypeId: String? get() = entity.getProperty("buildTypeId") as String?

fun XdBuild.setBuildTypeId(buildTypeId: String?) = setOrDelete("buildTypeId", buildTypeId)

fun XdBuild.setServer(server: XdVcsServer) {
    entity.setLink("server", server.entity)
}

private fun XdBuild.setOrDelete(name: String, value: String?) {
    if (value == null) entity.deleteProperty(name) else entity.setProperty(name, value)
}
