// Stands in for the tracker's platform: a build (a value of the build custom field).
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

/**
 * A build; what a CI integration knows of it (…integration.persistence buildId, buildTypeId,
 * server) is kept by that integration.
 */
class XdBuild(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBuild>()
}
