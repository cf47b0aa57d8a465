// Stands in for the tracker's platform: its issue entity.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdNullableProp
import kotlinx.dnq.xdProp
import kotlinx.dnq.xdRequiredLink

/**
 * An issue of a project, known by "<project short name>-<number>".
 */
open class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>()

    var project: XdProject by xdRequiredLink(XdProject)
    var numberInProject by xdProp(0L)
    var summary by xdNullableProp<String>()

    val idReadable: String get() = "${project.shortName}-$numberInProject"
}
