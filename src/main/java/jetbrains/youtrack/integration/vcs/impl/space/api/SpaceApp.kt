/*
 * Identifies a Space app by id, client id and name; as a data class, equality compares all three.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

data class SpaceApp(val id: String, val clientId: String, val name: String) {
}
